package com.selvivia.forces.desktop

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlin.math.cos
import kotlin.math.sin

@Composable
private fun SNESBackground(modifier: Modifier = Modifier) {
    var scrollOffset by remember { mutableStateOf(0f) }
    var pixelPulse by remember { mutableStateOf(0.6f) }

    // Keyed on Unit, this starts once when the composable enters composition and is cancelled when
    // it leaves, which stops both loops.
    LaunchedEffect(Unit) {
        // animate suspends for as long as an infinite spec runs, so the scroll animation is
        // launched in its own child coroutine; awaited inline, it would keep the pulse animation
        // from ever starting.
        launch {
            animate(
                initialValue = 0f,
                targetValue = 1024f,
                animationSpec = infiniteRepeatable(
                    animation = tween(30000, easing = LinearEasing),
                    repeatMode = RepeatMode.Restart
                )
            ) { value, _ -> scrollOffset = value }
        }
        animate(
            initialValue = 0.6f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(1500, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse
            )
        ) { value, _ -> pixelPulse = value }
    }

    Canvas(modifier = modifier.fillMaxSize()) {
        // Perspective floor: widening gradient lines with vertical grid ticks
        for (row in 0 until 20) {
            // At row 19 the factor is 3.85, so the line is wider than the canvas; the topLeft x
            // centres it, so both ends run off screen.
            val perspective = 1f + row * 0.15f
            val y = size.height * 0.5f + row * 20f
            // At row 19 this is 0.015, so alpha never goes negative within 20 rows.
            val opacity = 0.3f - row * 0.015f

            drawRect(
                brush = Brush.horizontalGradient(
                    colors = listOf(
                        Color(0xFF4F436B).copy(alpha = opacity),
                        Color(0xFF918A99).copy(alpha = opacity * 0.8f),
                        Color(0xFF4F436B).copy(alpha = opacity)
                    )
                ),
                topLeft = Offset((size.width - size.width * perspective) / 2, y - 1f),
                size = Size(size.width * perspective, 2f)
            )

            for (col in 0 until 8) {
                val spacing = size.width * perspective / 8
                val x = (size.width - size.width * perspective) / 2 + spacing * col
                drawRect(
                    color = Color(0xFF4F436B).copy(alpha = opacity * 0.5f),
                    topLeft = Offset(x + spacing / 2 - 0.5f, y - 50f),
                    size = Size(1f, 100f)
                )
            }
        }

        // Floating 3x3 pixel clusters
        for (i in 0 until 6) {
            // i % 3 places the clusters at 10%, 50% and 90% of the width, and i / 3 at 20% and 50%
            // of the height.
            val baseX = size.width * (0.1f + i % 3 * 0.4f)
            val baseY = size.height * (0.2f + i / 3 * 0.3f)
            val blockSize = 16f

            for (row in 0 until 3) {
                for (col in 0 until 3) {
                    // Over one 30 s sweep, scrollOffset * 0.5 covers 512 radians, about 81 sine
                    // cycles. Subtracting one blockSize centres the 3x3 cluster on its base point.
                    val blockX = baseX + sin(scrollOffset * 0.5f + i) * 20f + col * blockSize - blockSize
                    val blockY = baseY + cos(scrollOffset * 0.3f + i) * 15f + row * blockSize - blockSize
                    drawRect(
                        color = Color(
                            red = 0.31f + row * 0.1f,
                            green = 0.26f + col * 0.1f,
                            blue = 0.68f - (row + col) * 0.05f
                        ).copy(alpha = 0.4f + sin(pixelPulse + i) * 0.2f),
                        topLeft = Offset(blockX, blockY),
                        size = Size(blockSize, blockSize)
                    )
                }
            }
        }

        // Horizontal colour bands
        for (i in 0 until 3) {
            val yOffset = size.height * (0.1f + i * 0.35f)
            drawRect(
                brush = Brush.horizontalGradient(
                    colors = listOf(
                        Color.Transparent,
                        Color(0xFF8B4A6B).copy(alpha = 0.3f),
                        Color(0xFF9B7A4B).copy(alpha = 0.3f),
                        Color(0xFF5B7A4B).copy(alpha = 0.3f),
                        Color(0xFF4B6A7A).copy(alpha = 0.3f),
                        Color(0xFF4F436B).copy(alpha = 0.3f),
                        Color(0xFF6B4A7B).copy(alpha = 0.3f),
                        Color.Transparent
                    )
                ),
                topLeft = Offset(0f, yOffset - 2f),
                size = Size(size.width, 4f),
                alpha = 0.5f + sin(scrollOffset + i) * 0.3f
            )
        }

        // Scanlines every 4px
        for (line in 0..(size.height / 4).toInt()) {
            drawRect(
                color = Color.Black.copy(alpha = 0.05f),
                topLeft = Offset(0f, line * 4f),
                size = Size(size.width, 1f)
            )
        }
    }
}

@Composable
private fun VoxelBackground(modifier: Modifier = Modifier) {
    var pixelGridPhase by remember { mutableStateOf(0f) }

    LaunchedEffect(Unit) {
        animate(
            initialValue = 0f,
            targetValue = 2 * Math.PI.toFloat(),
            animationSpec = infiniteRepeatable(
                animation = tween(5000, easing = LinearEasing),
                repeatMode = RepeatMode.Restart
            )
        ) { value, _ -> pixelGridPhase = value }
    }

    Canvas(modifier = modifier.fillMaxSize()) {
        val blockSize = 32.dp.toPx()
        // The two extra blocks, plus the inclusive loops below, keep partial blocks covered at the
        // right and bottom edges.
        val rows = (size.height / blockSize).toInt() + 2
        val cols = (size.width / blockSize).toInt() + 2

        for (row in 0..rows) {
            for (col in 0..cols) {
                // Alpha stays within 0.03..0.07.
                val alpha = 0.05f + sin(pixelGridPhase + (row + col) * 0.2f) * 0.02f
                drawRect(
                    color = Color(0xFF737073).copy(alpha = alpha),
                    topLeft = Offset(col * blockSize, row * blockSize),
                    size = Size(blockSize - 1, blockSize - 1)
                )
            }
        }
    }
}
