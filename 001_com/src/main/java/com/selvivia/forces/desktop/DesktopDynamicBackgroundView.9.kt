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
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlinx.coroutines.delay

// Pixel-art backdrop: stars, speed lines, a drifting checkerboard and expanding rings
// drawn over a vertical gradient, all driven by four phase values.
@Composable
private fun GenesisBackground(modifier: Modifier = Modifier) {
    val speedLinePhase = remember { mutableStateOf(0f) }
    val checkerPhase = remember { mutableStateOf(0f) }
    val ringPhase = remember { mutableStateOf(0f) }
    val starPhase = remember { mutableStateOf(0f) }

    val pixel = 4f

    // Advance every phase once per 50 ms tick
    LaunchedEffect(Unit) {
        while (true) {
            speedLinePhase.value += 0.15f
            checkerPhase.value += 0.01f
            ringPhase.value += 0.015f
            starPhase.value += 0.02f
            // One 50 ms tick gives about 20 updates a second; each state write triggers a redraw,
            // and the loop ends when the effect leaves composition.
            delay(50)
        }
    }

    Canvas(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xFF0D1B2A),
                        Color(0xFF1B263B),
                        Color(0xFF415A77),
                        Color(0xFF778DA9)
                    )
                )
            )
    ) {
        val w = size.width
        val h = size.height

        val starCount = 180
        repeat(starCount) { i ->
            val x = ((hash01(i * 13) * 10000).toInt() % w.toInt()).toFloat()
            val yRaw = ((hash01(i * 77) * 10000).toInt() % h.toInt()).toFloat()
            // Stars fall 12 px per phase unit, so 0.24 px per tick, wrapping back to the top at h.
            val y = (yRaw + starPhase.value * 12f) % h

            // A star is at full alpha when (floor(phase × 10) + i) % 8 == 0. That is about one
            // star in eight, and the bright set moves on every 5 ticks (250 ms).
            val flicker = if (((starPhase.value * 10f).toInt() + i) % 8 == 0) 1f else 0.6f
            drawRect(Color(0xFFCCCCFF).copy(alpha = flicker), topLeft = Offset(x, y), size = Size(pixel, pixel))
        }

        val beamCount = 12
        repeat(beamCount) { i ->
            val baseX = (w / beamCount) * i
            // Beams drift right by 4.5 px per tick (0.15 × 30) and wrap at w.
            val offsetX = (baseX + speedLinePhase.value * 30f) % w

            repeat((h / pixel).toInt()) { row ->
                val yRaw = row * pixel
                val y = (yRaw + speedLinePhase.value * 90f) % h
                // Fade follows the row index, not the wrapped y. It runs from 1 on row 0 toward 0
                // on the last row.
                val fade = 1f - (row / (h / pixel))
                drawRect(
                    Color.White.copy(alpha = 0.25f * fade),
                    topLeft = Offset(offsetX, y),
                    size = Size(6f, pixel)
                )
            }
        }

        val checkerSize = 32
        val cols = (w / checkerSize).toInt()
        val rows = (h / checkerSize).toInt()

        // The ranges are inclusive, so one extra column and row cover the partial cell at the
        // right and bottom edges.
        for (x in 0..cols) {
            for (y in 0..rows) {
                // The shift grows by 1 every 6.25 ticks; each step flips parity and swaps light
                // and dark cells.
                val shift = (checkerPhase.value * 16).toInt()
                val light = (x + y + shift) % 2 == 0
                drawRect(
                    color = if (light) Color.White.copy(alpha = 0.12f) else Color.Black.copy(alpha = 0.18f),
                    topLeft = Offset(x * checkerSize.toFloat(), y * checkerSize.toFloat()),
                    size = Size(checkerSize.toFloat(), checkerSize.toFloat())
                )
            }
        }

        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(Color.White.copy(alpha = 0.12f), Color.White.copy(alpha = 0.03f))
            ),
            radius = 0.2f * h,
            center = Offset(w * 0.7f, h * 0.15f)
        )

        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(Color(0xFF60A5FA).copy(alpha = 0.18f), Color(0xFF60A5FA).copy(alpha = 0.04f))
            ),
            radius = 0.18f * w,
            center = Offset(w * 0.82f, h * 0.68f)
        )

        val centerX = w / 2f
        val ringCount = 3
        repeat(ringCount) { i ->
            val base = 80f + i * 55f
            // Rings start at radii 80, 135 and 190, grow 1.2 px per tick, and snap back after
            // growing 0.6 × h.
            val radius = base + ((ringPhase.value * 80f) % (h * 0.6f))
            drawCircle(
                color = Color.White.copy(alpha = 0.22f - i * 0.06f),
                radius = radius,
                center = Offset(centerX, h * 0.82f),
                style = Stroke(width = pixel)
            )
        }
    }
}
