package com.selvivia.forces.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Insights
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.selvivia.forcescore.compose.components.SharedThemedDivider
import com.selvivia.forcescore.compose.forcelist.collapseContentIconPainter

@Suppress("unused")
object ComposableSingletons {
    /**
     * Each val here is built once when the object is first used and shared by every caller, so
     * these lambdas must not capture per-call state.
     */
    object DesktopFileDetailsScreenKt {
        // --- composable content lambdas ---
        val closeIcon: @Composable (() -> Unit) = { Icon(collapseContentIconPainter(), contentDescription = "Close", tint = MaterialTheme.colorScheme.primary) }

        val proCardContent: @Composable (ColumnScope.() -> Unit) = { Column(
            modifier = Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A null description marks the icon as decorative, so screen readers skip it and read
            // the title below instead.
            Icon(
                imageVector = Icons.Outlined.Insights,
                contentDescription = null,
                modifier = Modifier.size(40.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Text("Forces Pro", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            // CenterHorizontally only centers the Text box, so wrapped lines also need
            // TextAlign.Center.
            Text(
                "Unlock the Insights tab — see top keywords, types, unit composition, and snippets pulled from your roster.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
            SharedThemedDivider()
            // The card has no action of its own and only points the user to Settings.
            Text(
                "Subscribe to Forces Pro in Settings to unlock.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        } }
    }
}
