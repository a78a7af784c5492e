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
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

@Composable
private fun VoxelBackground(modifier: Modifier = Modifier) {
    val pixelGridPhase = remember { mutableStateOf(0f) }
    // The loop ends only when this effect leaves composition, which cancels it at the delay.
    LaunchedEffect(Unit) {
        while (true) {
            // This phase grows by 0.2 per second and is never wrapped.
            pixelGridPhase.value += 0.01f
            delay(50L)
        }
    }
    Canvas(modifier = modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF2B2A2E), Color(0xFF1F1D21), Color(0xFF262428)))))    { drawVoxelBackground(pixelGridPhase, this) }
}

@Composable
private fun OldWorldBackground(modifier: Modifier = Modifier) {
    val shimmerPhase = remember { mutableStateOf(0f) }
    val glowPhase = remember { mutableStateOf(0f) }
    LaunchedEffect(Unit) {
        while (true) {
            // Wrapping at 1 keeps the phase in [0, 1), so one cycle is 50 steps of 50 ms, 2.5 s;
            // glow is |sin| of it, ranging 0..1 and peaking twice per cycle.
            shimmerPhase.value = (shimmerPhase.value + 0.02f) % 1f
            glowPhase.value = abs(sin(shimmerPhase.value * PI.toFloat() * 2f))
            delay(50L)
        }
    }
    // An infinite end offset stretches the gradient diagonally to the bottom-right corner of the
    // canvas.
    Canvas(modifier = modifier.fillMaxSize().background(Brush.linearGradient(colors = listOf(Color(0xFFF0F0EC), Color(0xFFE6E3DA), Color(0xFFEBE9E2)), start = Offset(0f, 0f), end = Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY))))    { drawOldWorldBackground(shimmerPhase, glowPhase, this) }
}

// Draws a wavy gradient stroke along a horizontal or vertical edge, one curve segment every 40px.
private fun DrawScope.drawIlluminatedBorder(startX: Float, startY: Float, endX: Float = startX, endY: Float = startY, isHorizontal: Boolean) {
    val path = Path()
    if (isHorizontal) {
        val length = endX - startX
        // Points run every 40px from the start, so a 100px edge gives i = 0..2 and ends at 80px,
        // short of the end; under 40px only the moveTo is made, and a negative length leaves the
        // path empty.
        for (i in 0..(length / 40).toInt()) {
            val x = startX + i * 40f
            val y = startY + sin(i * 0.5f) * 10f
            if (i == 0) path.moveTo(x, y) else path.cubicTo(x - 20f, startY - sin(i * 0.5f) * 10f, x - 10f, startY + sin(i * 0.5f) * 10f, x, startY + sin(i * 0.5f) * 10f)
        }
    } else {
        val length = endY - startY
        for (i in 0..(length / 40).toInt()) {
            val y = startY + i * 40f
            val x = startX + sin(i * 0.5f) * 10f
            if (i == 0) path.moveTo(x, y) else path.cubicTo(startX - sin(i * 0.5f) * 10f, y - 20f, startX + sin(i * 0.5f) * 10f, y - 10f, startX + sin(i * 0.5f) * 10f, y)
        }
    }
    drawPath(path, Brush.linearGradient(colors = listOf(Color(0xFF8C6E43).copy(alpha = 0.4f), Color.Cyan.copy(alpha = 0.2f), Color(0xFFC5A572).copy(alpha = 0.3f))), style = Stroke(width = 2f))
}
