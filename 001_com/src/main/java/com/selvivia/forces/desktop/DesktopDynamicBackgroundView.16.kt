package com.selvivia.forces.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.cos
import kotlin.math.sin

private fun DrawScope.drawSynthwaveGridContent(gridColor: Color, glowColor: Color, gridOffset: MutableState<Float>, verticalLineOffset: MutableState<Float>, horizontalScrollOffset: MutableState<Float>) {
    // Draw synthwave grid with animated offset
    val actualGridOffset = gridOffset.value
    // Reading each value inside the draw scope makes this draw pass run again whenever one of the
    // states changes.
    val actualVerticalLineOffset = verticalLineOffset.value
    val actualHorizontalScrollOffset = horizontalScrollOffset.value

    drawSynthwaveGrid(
        actualGridOffset,
        actualVerticalLineOffset,
        actualHorizontalScrollOffset,
        gridColor,
        glowColor
    )

    // Add a glowing horizon line effect
    val horizonGlow = Brush.verticalGradient(
        0.0f to Color.Transparent,
        0.35f to glowColor.copy(alpha = 0.2f),
        0.45f to glowColor.copy(alpha = 0.1f),
        0.55f to Color.Transparent,
        1.0f to Color.Transparent
    )

    // With no size given the rect fills the whole area; Screen blending can only lighten what the
    // grid drew.
    drawRect(
        brush = horizonGlow,
        blendMode = BlendMode.Screen
    )
}

private fun GraphicsLayerScope.applyGridLayerAlpha() {
    // Applies to the whole layer, so everything drawn in it is scaled to 30% opacity.
    alpha = 0.3f
}

private fun DrawScope.drawScanlines() {
    val scanlineHeight = 4f
    // Truncates toward zero, so a height of 802 gives 200 lines and the last 2px stay uncovered; a
    // height under 4 draws nothing.
    val scanlineCount = (size.height / scanlineHeight).toInt()

    // Draw 1px horizontal scanlines with constant opacity
    for (i in 0 until scanlineCount) {
        // One dark 1px line every 4px, leaving a 3px gap between lines.
        val y = i * scanlineHeight
        val opacity = 0.1f
        drawRect(
            color = Color.Black.copy(alpha = opacity),
            topLeft = Offset(0f, y),
            size = Size(size.width, 1f)
        )
    }
}

private fun DrawScope.drawChaosBlueOrbs(animationPhase: MutableState<Float>) {
    val centerX = size.width / 2
    val centerY = size.height / 2

    // Blue orbs that move in a circular pattern
    repeat(3) { index ->
        val angle = animationPhase.value + (index * 120f)
        // Orbit radii are 0.2, 0.3 and 0.4 of the shorter side, e.g. 120, 180 and 240 on an
        // 800x600 area.
        val radius = size.minDimension * (0.2f + index * 0.1f)
        val x = centerX + cos(Math.toRadians(angle.toDouble())).toFloat() * radius
        val y = centerY + sin(Math.toRadians(angle.toDouble())).toFloat() * radius

        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    Color(0xFF3366FF).copy(alpha = 0.3f),
                    Color(0xFF9966FF).copy(alpha = 0.1f),
                    Color.Transparent
                ),
                center = Offset(x, y),
                radius = size.minDimension * 0.3f
            ),
            radius = size.minDimension * 0.3f,
            center = Offset(x, y)
        )
    }
}

private fun DrawScope.drawChaosGreenContent(animationPhase: MutableState<Float>) {
    // Toxic green mist blobs
    repeat(3) { index ->
        val offset = index.toFloat()
        // Ranges 0.3 to 0.7, so the core alpha swings between 0.12 and 0.28.
        val pulse = 0.5f + sin(animationPhase.value * 0.6f + offset * 2f) * 0.2f
        // Blobs sit near 0.2, 0.5 and 0.8 of the width, drifting by up to 5%.
        val centerX = size.width * (0.2f + index * 0.3f + sin(animationPhase.value * 0.12f + offset) * 0.05f)
        val centerY = size.height * (0.35f + index * 0.18f + cos(animationPhase.value * 0.1f + offset) * 0.05f)
        val radius = size.width * (0.3f + index * 0.03f)

        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    Color(0xFF66AA33).copy(alpha = pulse * 0.4f),
                    Color(0xFF376B1A).copy(alpha = pulse * 0.18f),
                    Color.Transparent
                ),
                center = Offset(centerX, centerY),
                radius = radius
            ),
            radius = radius,
            center = Offset(centerX, centerY)
        )
    }

    // Lower acid pool
    val oozeAlpha = 0.22f + sin(animationPhase.value * 0.35f) * 0.07f
    // oozeAlpha ranges 0.15 to 0.29; the rect covers the full area but stays clear above 62% of
    // the height.
    drawRect(
        brush = Brush.verticalGradient(
            colors = listOf(
                Color.Transparent,
                Color(0xFF337319).copy(alpha = oozeAlpha)
            ),
            startY = size.height * 0.62f,
            endY = size.height
        ),
        size = size
    )
}

private fun DrawScope.drawHornedRatContent(animationPhase: MutableState<Float>) {
    // Sickly green mist blobs
    repeat(3) { index ->
        val offset = index.toFloat()
        // Ranges 0.3 to 0.7, giving a core alpha of 0.135 to 0.315.
        val pulse = 0.5f + sin(animationPhase.value * 0.8f + offset * 2.1f) * 0.2f
        val centerX = size.width * (0.2f + index * 0.3f + sin(animationPhase.value * 0.15f + offset) * 0.05f)
        val centerY = size.height * (0.3f + index * 0.2f + cos(animationPhase.value * 0.12f + offset) * 0.05f)
        val radius = size.width * (0.28f + index * 0.04f)

        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    Color(0xFF3DCC14).copy(alpha = pulse * 0.45f),
                    Color(0xFF237A08).copy(alpha = pulse * 0.2f),
                    Color.Transparent
                ),
                center = Offset(centerX, centerY),
                radius = radius
            ),
            radius = radius,
            center = Offset(centerX, centerY)
        )
    }

    // Lower toxic fog
    val oozeAlpha = 0.25f + sin(animationPhase.value * 0.4f) * 0.08f
    // oozeAlpha ranges 0.17 to 0.33, tinting only the lowest 35% of the height.
    drawRect(
        brush = Brush.verticalGradient(
            colors = listOf(
                Color.Transparent,
                Color(0xFF2EAA10).copy(alpha = oozeAlpha)
            ),
            startY = size.height * 0.65f,
            endY = size.height
        ),
        size = size
    )
}
