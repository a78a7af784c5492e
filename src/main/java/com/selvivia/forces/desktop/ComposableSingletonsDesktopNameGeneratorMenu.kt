/*
 * Provides a Back label and a matching 16 dp back-arrow icon as ready-made composable lambdas;
 * both read onSurfaceVariant from MaterialTheme when they run, so they follow the enclosing theme.
 */
package com.selvivia.forces.desktop

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each val is built once when the object is first used, so every caller reuses the same lambda
 * instance; the icon's null content description makes accessibility services skip it.
 */
object `ComposableSingletons$DesktopNameGeneratorMenuKt` {

    // "Back" label
    internal val backText: @Composable () -> Unit = {
        Text("Back", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    // Back arrow icon
    internal val backArrowIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
