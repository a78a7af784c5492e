/*
 * Draws a small, centered, faded title along the top of an enclosing box, but only when
 * DesktopPlatform.isMac is true.
 */
package com.selvivia.forces.desktop

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun BoxScope.WindowTitle(title: String) {
    // Returning early emits nothing, so callers can place it on every platform without their own
    // check.
    if (!DesktopPlatform.isMac) return
    // Aligning to TopCenter needs the BoxScope receiver; the text is drawn at 70% alpha of
    // onSurfaceVariant.
    Text(
        text = title,
        modifier = Modifier
            .fillMaxWidth()
            .align(Alignment.TopCenter)
            .padding(top = 8.dp),
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
        textAlign = TextAlign.Center,
    )
}
