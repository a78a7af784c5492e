package com.selvivia.forces.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.delay

@Composable
private fun SolarpunkBackground(modifier: Modifier = Modifier) {
    // Animated gradient background + floating leaf shapes
    var sunPhase by remember { mutableStateOf(0f) }

    // Keyed on Unit, the loop starts once when this enters composition and is cancelled when it
    // leaves.
    LaunchedEffect(Unit) {
        // Advance the sun phase roughly once per frame
        while (true) {
            // One orbit takes 1 / 0.0035 ≈ 286 ticks, about 4.6 s at 16 ms per tick; cos and sin
            // repeat every whole unit, so the phase is never wrapped.
            sunPhase = sunPhase + 0.0035f
            delay(16L)
        }
    }

    Box(modifier = modifier.fillMaxSize()) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Gradient + sun only (shapes rendered in a separate composable)
            val w = size.width
            val h = size.height

            // Gentle sky-to-earth gradient
            val topColor = Color(0xFFFFE7B2) // warm sunrise
            val midColor = Color(0xFFEAFFE0) // soft fresh green tint
            val bottomColor = Color(0xFFDFF7D5) // earthy green

            val skyBrush = Brush.linearGradient(
                colors = listOf(topColor, midColor, bottomColor),
                start = Offset(0f, 0f),
                end = Offset(w, h)
            )
            drawRect(brush = skyBrush)

            // Draw a small monochrome sun that moves along an ellipse as sunPhase advances
            val sunRadius = (minOf(w, h) * 0.035f).coerceAtLeast(16f)
            val margin = 28f
            val travelLeft = margin
            val travelRight = w - margin
            val travelTop = margin + sunRadius
            // Keeps the orbit in the upper half of the canvas.
            val travelBottom = h * 0.5f - sunRadius * 0.6f
            val centerX = (travelLeft + travelRight) / 2f
            val centerY = (travelTop + travelBottom) / 2f
            val halfX = (travelRight - travelLeft) / 2f
            val halfY = (travelBottom - travelTop) / 2f

            val fade = 0.95f
            // Dividing by fade enlarges the ellipse by about 5%, so at phase 0 the sun centre sits
            // halfX / 0.95 from centreX, a little past travelRight.
            val px = centerX + halfX * cos(2f * Math.PI * sunPhase).toFloat() / fade
            val py = centerY + halfY * sin(2f * Math.PI * sunPhase).toFloat() / fade

            // Monochrome sun color (soft white/yellow)
            val sunColor = Color(0xFFFFF8E1).copy(alpha = 1f)
            drawCircle(color = sunColor, radius = sunRadius, center = Offset(px, py))
        }
        val shapeColors = listOf(
            Color(0xFF7FAE3A),
            Color(0xFF4F8E2C),
            Color(0xFFA6D47F),
            Color(0xFFC4A93A),
            Color(0xFFD9943A),
            Color(0xFFE8B85B)
        )
        val gradColors = listOf(
            Color(0xFFFDFAF0).copy(alpha = 0.5f),
            Color(0xFFF7E8B8).copy(alpha = 0.35f),
            Color(0xFFE8D9A8).copy(alpha = 0.45f)
        )
        // Drawn after the Canvas inside the Box, so the leaves sit above the sky and sun.
        FloatingShapesBackground(shapeType = FloatingShapeType.Leaf, shapeColors = shapeColors, gradientColors = gradColors, modifier = Modifier.fillMaxSize())
    }
}

private fun DrawScope.drawLeafPath(cx: Float, cy: Float, size: Float, color: Color) {
    // Simple leaf shape (rounded petal)
    val r = size / 2f
    val w = size / 3f
    // Two mirrored cubic curves make a petal size tall and at most about size / 3 wide on each
    // side of cx.
    val path = Path().apply {
        moveTo(cx, cy - r)
        cubicTo(cx + w, cy - r * 0.6f, cx + w, cy + r * 0.6f, cx, cy + r)
        cubicTo(cx - w, cy + r * 0.6f, cx - w, cy - r * 0.6f, cx, cy - r)
        close()
    }
    drawPath(path, color)
    // simple leaf vein for a hint of detail
    val vein = color.copy(alpha = (color.alpha * 0.55f).coerceIn(0f, 1f))
    val veinStart = Offset(cx, cy - r * 0.95f)
    val veinEnd = Offset(cx, cy + r * 0.95f)
    // Width is 4% of size but never below 1 px, so small leaves still show a vein.
    drawLine(color = vein, start = veinStart, end = veinEnd, strokeWidth = (size * 0.04f).coerceAtLeast(1f))
}

@Composable
private fun FairyFlossBackground(modifier: Modifier = Modifier) {
    val shapeColors = listOf(
        Color(0xFFFFB3D9),
        Color(0xFFB3D9FF),
        Color(0xFFF2CCFF),
        Color(0xFFFFE6B3),
        Color(0xFFD9FFE6),
        Color(0xFFFFCCE6)
    )
    val gradColors = listOf(
        Color(0xFFF2D9F2).copy(alpha = 0.3f),
        Color(0xFFD9E6FF).copy(alpha = 0.2f),
        Color(0xFFF2D9F2).copy(alpha = 0.3f)
    )
    FloatingShapesBackground(shapeType = FloatingShapeType.Star, shapeColors = shapeColors, gradientColors = gradColors, modifier = modifier)
}
