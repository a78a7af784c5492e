package com.selvivia.forces.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.cos
import kotlin.math.sin

/**
 * Draws the chaos purple background: a radial glow, layered wavy bands and orbiting light orbs.
 */
private fun DrawScope.drawChaosPurpleBackground(
    glowIntensity: MutableState<Float>,
    wavePhase: MutableState<Float>,
    breathPhase: MutableState<Float>,
) {
    val width = size.width
    val height = size.height
    val centerX = width / 2
    val centerY = height / 2

    // Deep purple background with subtle gradient
    val backgroundGradient = Brush.radialGradient(
        colors = listOf(
            Color(0xFFCC33CC).copy(alpha = glowIntensity.value * 0.6f),
            Color(0xFFE64DB3).copy(alpha = glowIntensity.value * 0.4f),
            Color(0xFFFF66CC).copy(alpha = glowIntensity.value * 0.2f),
            Color.Transparent,
        ),
        center = Offset(centerX, centerY),
        radius = width * 0.4f,
    )

    // The brush fades to transparent at 0.4 × width and clamps beyond it, so only the inner part
    // of this 0.7 × width circle is visible.
    drawCircle(
        brush = backgroundGradient,
        radius = width * 0.7f,
        center = Offset(centerX, centerY),
    )

    // Animated wave-like patterns representing chaos
    val waveCount = 5
    val wavePath = Path()

    for (wave in 0 until waveCount) {
        // One Path is reused for all bands; without reset each band would also fill every earlier
        // one.
        wavePath.reset()
        val waveHeight = 30f
        // Integer waveCount / 2 is 2, so bands sit at −80, −40, 0, 40 and 80 px from center.
        val waveY = centerY + (wave - waveCount / 2) * 40f

        wavePath.moveTo(0f, centerY)

        // Generate wave points
        for (x in 0..width.toInt() step 2) {
            // Spans 0..1, giving one full sine period across the width; each band is phase-shifted
            // by 0.5 rad.
            val normalizedX = x / width
            val sineY = sin(
                normalizedX * 3.1415927f * 2 + wavePhase.value + wave * 0.5f,
            ) * waveHeight
            val breathOffset = sin(breathPhase.value) * 10f
            val y = waveY + sineY + breathOffset

            wavePath.lineTo(x.toFloat(), y)
        }

        // Complete the path
        wavePath.lineTo(width, height)
        // Closing along the bottom edge fills the area below the curve.
        wavePath.lineTo(0f, height)
        wavePath.close()

        // Wave color varies by position
        val waveColors = listOf(
            Color(0xFF9933CC).copy(alpha = 0.1f * (1f - wave * 0.15f)),
            Color(0xFFFF66CC).copy(alpha = 0.05f * (1f - wave * 0.15f)),
        )

        drawPath(
            path = wavePath,
            brush = Brush.verticalGradient(
                colors = waveColors,
            ),
        )
    }

    // Floating orbs representing chaotic forces
    val orbCount = 4
    for (orb in 0 until orbCount) {
        // Orbs start a quarter turn apart.
        val orbPhase = breathPhase.value * 0.5f + orb * 3.1415927f / 2
        val orbX = centerX + cos(orbPhase * 0.7f + orb) * width * 0.3f
        val orbY = centerY + sin(orbPhase * 0.5f + orb) * height * 0.2f
        // Radius stays within 30..70 px, so it never reaches zero.
        val orbRadius = 50f + sin(orbPhase) * 20f

        val orbGradient = Brush.radialGradient(
            colors = listOf(
                Color(0xFFFF99FF).copy(alpha = 0.4f),
                Color(0xFFCC4DE6).copy(alpha = 0.2f),
                Color(0xFF9933CC).copy(alpha = 0.1f),
                Color.Transparent,
            ),
            center = Offset(orbX, orbY),
            radius = orbRadius,
        )

        drawCircle(
            brush = orbGradient,
            radius = orbRadius,
            center = Offset(orbX, orbY),
        )

        // Inner glow
        drawCircle(
            color = Color(0xFFFFCCFF)
                .copy(alpha = glowIntensity.value * 0.3f),
            radius = orbRadius * 0.15f,
            center = Offset(orbX - orbRadius * 0.2f, orbY - orbRadius * 0.2f),
        )
    }
}
