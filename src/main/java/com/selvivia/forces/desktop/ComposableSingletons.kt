/*
 * Holds Compose UI fragments as lambda values, so screens can pass them as slot content instead of
 * rebuilding the lambdas. The file details screen's close icon and Pro upsell card sit in a nested
 * object. The stats screen's tooltip nests the explanation lambda inside a fixed-width surface.
 * The refresh icon uses the same height as the other header icons.
 */
package com.selvivia.forces.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.Insights
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.compose.components.SharedStatsDataCalculationExplanation
import com.selvivia.forcescore.compose.components.SharedThemedDivider
import com.selvivia.forcescore.compose.forcelist.collapseContentIconPainter

@Suppress("unused")
object ComposableSingletons {
    /**
     * Groups the lambdas of the file details screen, reached as
     * ComposableSingletons.DesktopFileDetailsScreenKt.closeIcon and so on.
     */
    object DesktopFileDetailsScreenKt {
        // --- composable content lambdas ---
        val closeIcon: @Composable (() -> Unit) = { Icon(collapseContentIconPainter(), contentDescription = "Close", tint = MaterialTheme.colorScheme.primary) }

        /**
         * ColumnScope receiver lets this fill a Column-scoped content slot, such as a card body.
         * Its own inner Column centers five children with 12dp between each, so four gaps add 48dp
         * of spacing inside the 24dp padding.
         */
        val proCardContent: @Composable (ColumnScope.() -> Unit) = { Column(
            modifier = Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A null contentDescription marks the icon as decorative, so screen readers skip it
            // and announce only the title and text below.
            Icon(
                imageVector = Icons.Outlined.Insights,
                contentDescription = null,
                modifier = Modifier.size(40.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Text("Forces Pro", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text(
                "Unlock the Insights tab — see top keywords, types, unit composition, and snippets pulled from your roster.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Separates the feature pitch above from the instruction on where to subscribe below.
            SharedThemedDivider()
            Text(
                "Subscribe to Forces Pro in Settings to unlock.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        } }
    }

    // Shared composable content of the desktop stats screen.
    // Rounded, fixed-width surface holding the stats calculation explanation.
    val statsTooltip: @Composable () -> Unit = {
        Surface(
            shape = RoundedCornerShape(10.dp),
            color = MaterialTheme.colorScheme.surfaceContainer,
            modifier = Modifier.width(480.dp),
            content = statsExplanation,
        )
    }

    /**
     * statsTooltip reads this property only when its lambda runs during composition, after the
     * object is fully initialized, so declaring it below statsTooltip does not leave its content
     * null.
     */
    val statsExplanation: @Composable () -> Unit = {
        SharedStatsDataCalculationExplanation(
            modifier = Modifier.padding(horizontal = 0.dp, vertical = 16.dp)
        )
    }

    /**
     * Sized by desktopHeaderIconSize to match the other header icons. The description text is what
     * screen readers announce.
     */
    val refreshStatsIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Refresh, "Refresh Stats", Modifier.size(desktopHeaderIconSize), MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
