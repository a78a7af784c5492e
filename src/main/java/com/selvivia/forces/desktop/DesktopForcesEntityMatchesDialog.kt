/*
 * Wraps the shared entity-match content in a desktop Compose dialog. This function only sizes the
 * dialog and gives it a background. The shared composable lays out the name, the matching units
 * and the close action.
 */
package com.selvivia.forces.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.selvivia.forcescore.compose.SharedForcesEntityMatchesContent
import com.selvivia.forcescore.viewmodels.AvailableUnit

@Composable
fun DesktopForcesEntityMatchesDialog(
    entityName: String,
    matches: List<AvailableUnit>,
    onDismiss: () -> Unit
) {
    // The same onDismiss runs for an outside click or Escape and for the content's own close
    // action, so every way out calls it.
    Dialog(onDismissRequest = onDismiss) {
        // The width is fixed at 520dp and the height may grow only up to 620dp. The rounded
        // surface background is drawn here so the content sits on a themed panel.
        Box(
            modifier = Modifier
                .width(520.dp)
                .heightIn(max = 620.dp)
                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.TopStart
        ) {
            // Making the content fill the width stretches it across the whole 520dp box.
            SharedForcesEntityMatchesContent(
                entityName = entityName,
                matches = matches,
                onDismiss = onDismiss,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}
