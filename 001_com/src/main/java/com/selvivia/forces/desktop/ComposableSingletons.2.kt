package com.selvivia.forces.desktop

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selvivia.forcescore.compose.components.SharedStatsDataCalculationExplanation

// Shared composable content of the desktop stats screen.
internal object ComposableSingletons {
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
     * Declared after statsTooltip but still safe, because the tooltip reads this property only
     * when its lambda runs, after the object is initialized. Padding is vertical only, so the
     * explanation keeps the surface's full 480dp width.
     */
    val statsExplanation: @Composable () -> Unit = {
        SharedStatsDataCalculationExplanation(
            modifier = Modifier.padding(horizontal = 0.dp, vertical = 16.dp)
        )
    }

    /**
     * Sized by DesktopHeaderIconSize to match the other header icons. The description text is what
     * screen readers announce.
     */
    val refreshStatsIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Refresh, "Refresh Stats", Modifier.size(DesktopHeaderIconSize), MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
