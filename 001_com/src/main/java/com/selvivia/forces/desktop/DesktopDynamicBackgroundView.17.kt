package com.selvivia.forces.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.cos
import kotlin.math.sin

// Canvas drawing for the Father of Darkness background: cracked ground layers, rune glow,
// rising embers, drifting smoke and a glow along the bottom edge.
private fun DrawScope.drawFatherOfDarknessScene(
    emberCount: Int,
    emberSeeds: List<Float>,
    emberFlow: MutableState<Float>,
    runeGlow: MutableState<Float>
) {
    for (i in 0 until 4) {
        // Layers sit at 80%, 85%, 90% and 95% of the height, with top alpha 0.25, 0.20, 0.15 and
        // 0.10.
        val yBase = size.height * (0.8f + 0.05f * i)
        val crackPath = Path().apply {
            moveTo(0f, yBase)
            for (x in 0..size.width.toInt() step 2) {
                // The path is sampled every 2 px, so the last point can fall short of the width;
                // the lineTo to the bottom-right corner closes that gap.
                val t = x / size.width
                val relief =
                    sin(t * Math.PI.toFloat() * 4 + emberFlow.value * 0.6f + i) * 6f +
                        sin(t * Math.PI.toFloat() * 9 + emberFlow.value * 0.9f) * 3f
                lineTo(x.toFloat(), yBase + relief)
            }
            lineTo(size.width, size.height)
            lineTo(0f, size.height)
            close()
        }
        drawPath(
            crackPath,
            Brush.verticalGradient(
                listOf(
                    Color(0xFFC87820).copy(alpha = (0.25f - 0.05f * i).coerceAtLeast(0f)),
                    Color(0xFF8C3A08).copy(alpha = 0.15f),
                    Color.Transparent
                )
            )
        )
    }
    val runeBrush = Brush.radialGradient(
        listOf(
            Color(0xFFC87820).copy(alpha = 0.35f * runeGlow.value),
            Color(0xFF8C3A08).copy(alpha = 0.18f * runeGlow.value),
            Color.Transparent
        ),
        center = Offset(size.width * 0.5f, size.height * 0.35f),
        radius = size.width * 0.55f
    )
    // The circle uses the brush's center and radius, so the glow fades out exactly at its edge and
    // vanishes when runeGlow is 0.
    drawCircle(
        brush = runeBrush,
        radius = size.width * 0.55f,
        center = Offset(size.width * 0.5f, size.height * 0.35f)
    )

    for (i in 0 until emberCount) {
        // emberSeeds must hold at least emberCount entries.
        val seed = emberSeeds[i]
        // Embers share seven columns, from 7.5% to 92.5% of the width.
        val x = size.width * (0.075f + (i % 7) / 6f * 0.85f)
        val speed = 0.06f + seed % 0.04f
        // Floats keep the dividend's sign under %, so with non-negative flow and seed, yFrac runs
        // from 1.05 (just below the bottom) up toward 0.05, then wraps. Example: flow 10, speed
        // 0.08, seed 0.3 gives 1.1 % 1 = 0.1, so yFrac is 0.95.
        val yFrac = 1.05f - (emberFlow.value * speed + seed) % 1f
        val y = size.height * yFrac
        val drift = sin(emberFlow.value * 1.2f + seed * 3f) * 8f
        val emberRadius = 1.5f + (seed % 3f)
        val flicker = (0.6f + sin(emberFlow.value * 0.9f + seed) * 0.3f).coerceIn(0f, 1f)
        // Embers fade out as they approach the top edge
        val edgeFade = if (yFrac < 0.3f) yFrac / 0.3f else 1f
        val emberColor = if (i % 5 == 0) Color(0xFF3A9040) else Color(0xFFC87820)
        drawCircle(
            color = emberColor,
            radius = emberRadius,
            center = Offset(x + drift, y),
            alpha = flicker * edgeFade
        )
    }
    for (i in 0 until 3) {
        val smokeX = size.width * (0.2f + i * 0.3f + sin(emberFlow.value * 0.15f + i) * 0.08f)
        val smokeY = size.height * (0.55f + i * 0.12f + cos(emberFlow.value * 0.12f + i) * 0.06f)
        val pulse = (0.5f + sin(emberFlow.value * 0.2f + i) * 0.25f).coerceIn(0f, 1f)
        drawCircle(
            brush = Brush.radialGradient(
                listOf(
                    Color(0xFF247830).copy(alpha = 0.18f),
                    Color(0xFF143D18).copy(alpha = 0.09f),
                    Color.Transparent
                ),
                center = Offset(smokeX, smokeY),
                radius = size.width * 0.35f
            ),
            radius = size.width * 0.35f,
            center = Offset(smokeX, smokeY),
            alpha = pulse
        )
    }
    // Above startY the first stop, transparent, is extended, so only the bottom 28% is tinted.
    drawRect(
        brush = Brush.verticalGradient(
            listOf(
                Color.Transparent,
                Color(0xFF8C3A08).copy(alpha = 0.18f),
                Color(0xFFC86614).copy(alpha = 0.28f)
            ),
            startY = size.height * 0.72f,
            endY = size.height
        )
    )
}
