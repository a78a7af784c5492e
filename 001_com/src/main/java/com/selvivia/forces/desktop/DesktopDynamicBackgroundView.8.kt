package com.selvivia.forces.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import kotlinx.coroutines.delay
import kotlin.math.sin

private fun DrawScope.drawCornerFlourish(x: Float, y: Float, rotation: Float) {
    // A rotated curl with an outline and small highlights.
    rotate(degrees = rotation, pivot = Offset(x, y)) {
        val curlWidth = 2f
        val curlLength = 30f

        val path = Path().apply {
            moveTo(x, y)
            cubicTo(x, y + 20f, x + 20f, y + curlLength, x + curlLength, y + curlLength)
            cubicTo(x + 25f, y + 20f, x + 20f, y + 15f, x + 15f, y + 15f)
        }

        // Outline
        drawPath(
            path = path,
            color = Color(0xFF8C6E43).copy(alpha = 0.5f),
            style = Stroke(width = curlWidth)
        )

        // Highlights along the curve
        drawCircle(
            color = Color(0xFFC5A572).copy(alpha = 0.4f),
            radius = 4f,
            center = Offset(x + 15f, y + 15f)
        )

        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    Color.Cyan.copy(alpha = 0.6f),
                    Color(0xFF4DD9E6).copy(alpha = 0.3f)
                ),
                center = Offset(x + 20f, y + 10f),
                radius = 3f
            ),
            radius = 3f,
            center = Offset(x + 20f, y + 10f)
        )
    }
}

/**
 * Christmas background with snow falling
 */
@Composable
private fun ChristmasBackground(modifier: Modifier = Modifier) {
    val snowPhase = remember { mutableStateOf(0f) }
    val windPhase = remember { mutableStateOf(0f) }

    // Animate snow and wind
    LaunchedEffect(Unit) {
        while (true) {
            // Reading these states inside the Canvas redraws it on each 50 ms tick. The loop stops
            // when the effect leaves composition.
            snowPhase.value += 0.015f
            windPhase.value += 0.008f
            delay(50)
        }
    }

    Canvas(
        modifier = modifier
            .fillMaxSize()
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        Color(0xFFF5F5F0),
                        Color(0xFF737B85),
                        Color(0xFF8C949E),
                        Color(0xFFF5F5F0),
                    )
                )
            )
    ) {
        // Falling snow particles
        val snowCount = 70
        // Every third flake shares a layer, giving small slow faint, medium, and large fast bright
        // flakes.
        repeat(snowCount) { i ->
            val layer = i % 3
            val speed = when (layer) {
                0 -> 0.8f
                1 -> 1.3f
                else -> 2.0f
            }
            val size = when (layer) {
                0 -> 2f
                1 -> 3.5f
                else -> 5f
            }
            val opacity = when (layer) {
                0 -> 0.25f
                1 -> 0.45f
                else -> 0.7f
            }

            drawSnowflake(
                index = i,
                snowPhase = snowPhase.value * speed,
                windPhase = windPhase.value,
                size = size,
                speed = speed,
                opacity = opacity
            )
        }
    }
}

private fun DrawScope.drawSnowflake(
    index: Int,
    snowPhase: Float,
    windPhase: Float,
    size: Float,
    speed: Float,
    opacity: Float
) {
    // The seed depends only on the index, so each flake keeps the same lane and timing on every
    // frame.
    val seed = index * 7 + 13
    // Fractional part of seed × 0.1 gives a horizontal slot. Index 0 has seed 13, so 1.3 gives 0.3
    // and the flake sits at 30% of the width.
    val xBase = ((seed * 0.1f) % 1f) * this.size.width
    // The multiplier stays in 0.8 to 1.2. Seed 13 gives 3.9 % 0.4 = 0.3, so 1.1 × speed.
    val fallSpeed = speed * (0.8f + ((seed * 0.3f) % 0.4f))
    // The remainder runs over the height plus 100 and the draw point shifts up 50, so flakes
    // appear 50 above the top and leave 50 below the bottom before wrapping. For height 800, y
    // spans -50 to 850.
    val yOffset = ((snowPhase * 200f * fallSpeed) + (seed * 50f)) % (this.size.height + 100f)

    // Wind drift
    val windOffset = sin(windPhase * 2f + seed * 0.5f) * 30f * (if (speed >= 1.0f) 1.5f else 1.0f)

    // Gentle sway as it falls
    val swayOffset = sin(snowPhase * 3f + seed) * 10f

    val x = xBase + windOffset + swayOffset
    val y = yOffset - 50f

    // Twinkle the opacity over time
    val alpha = opacity * (0.7f + sin(snowPhase * 5f + seed) * 0.3f)

    drawCircle(
        color = Color.White.copy(alpha = alpha),
        radius = size / 2,
        center = Offset(x, y)
    )
}
