package com.selvivia.forces.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.dp

// Canvas content of the chaos-red background; the glow intensity is read from the animated state on every use.
private fun DrawScope.drawChaosRedBackground(glowIntensity: MutableState<Float>) {
    // All radii scale on width only, so height never changes the proportions.
    val centerX = size.width / 2
    val centerY = size.height / 2

    // Chaos red center with intense red
    val chaosRed = Brush.radialGradient(
        colors = listOf(
            Color(0xFFE61A1A).copy(alpha = glowIntensity.value * 0.8f),
            Color(0xFFCC0D0D).copy(alpha = glowIntensity.value * 0.5f),
            Color(0xFF990505).copy(alpha = glowIntensity.value * 0.3f),
            Color.Transparent
        ),
        center = Offset(centerX, centerY),
        radius = size.width * 0.5f
    )

    // The circle reaches 0.6 of the width but the gradient ends at 0.5, so the outer band draws
    // only the clamped transparent end color.
    drawCircle(
        brush = chaosRed,
        radius = size.width * 0.6f,
        center = Offset(centerX, centerY)
    )

    // Pulsing red rings
    for (i in 0..2) {
        // Each outer ring is fainter and wider: alpha factors 1, 0.7, 0.4; at full glow the radii
        // are 0.25, 0.35, 0.45 of the width.
        drawCircle(
            color = Color(0xFFFF1A1A).copy(alpha = glowIntensity.value * 0.3f * (1f - i * 0.3f)),
            radius = size.width * (0.15f + glowIntensity.value * 0.1f + i * 0.1f),
            center = Offset(centerX, centerY),
            style = Stroke(width = 2.dp.toPx())
        )
    }

    // Eight rays spreading from the center, one every 45 degrees
    for (i in 0..7) {
        rotate(degrees = i * 45f, pivot = Offset(centerX, centerY)) {
            // Shifted up 1dp so the 2dp bar sits centered on the pivot; the gradient is laid out
            // in rotated space, so every ray fades outward alike.
            drawRect(
                brush = Brush.horizontalGradient(
                    colors = listOf(
                        Color(0xFFCC0D0D).copy(alpha = glowIntensity.value * 0.4f),
                        Color(0xFF990505).copy(alpha = glowIntensity.value * 0.2f),
                        Color.Transparent
                    ),
                    startX = centerX,
                    endX = size.width
                ),
                topLeft = Offset(centerX, centerY - 1.dp.toPx()),
                size = Size(size.width * 0.4f, 2.dp.toPx())
            )
        }
    }
}
