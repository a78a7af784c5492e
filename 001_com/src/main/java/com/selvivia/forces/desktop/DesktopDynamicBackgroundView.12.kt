package com.selvivia.forces.desktop

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.rotate
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Draws one floating shape. Its position, wobble, rotation, pulse and opacity
 * are derived from its index as a seed and the current animation phases.
 */
private fun DrawScope.drawFloatingShape(
    shapeType: FloatingShapeType,
    index: Int,
    floatPhase: Float,
    wobblePhase: Float,
    colors: List<Color>,
    shapeSize: Float,
    speedMultiplier: Float,
    baseOpacity: Float
) {
    // Index 0 gives seed 7 and index 1 gives 24, so neighbouring shapes get unrelated phases and
    // positions.
    val seed = (index * 17 + 7).toFloat()
    // The fractional part of seed * 0.13 places the shape across the width; seed 7 gives 0.91 and
    // seed 24 gives 0.12.
    val xBase = (seed * 0.13f) % 1f * size.width
    // This keeps each shape's speed between 0.7 and 1.3 times the multiplier; seed 7 gives 0.7 +
    // 0.2 = 0.9.
    val floatSpeed = speedMultiplier * (0.7f + (seed * 0.2f) % 0.6f)

    // Vertical float, wrapping around below the bottom edge
    val yOffset = size.height - (floatPhase * 80f * floatSpeed + seed * 40f) % (size.height + 150f)

    // Horizontal wobble and drift
    val wobble = sin(wobblePhase + seed * 0.7f) * 25f * (if (speedMultiplier >= 1f) 1.2f else 0.8f)
    val drift = sin(floatPhase * 2f + seed * 0.5f) * 15f
    val rotation = sin(wobblePhase * 1.5f + seed) * 15f
    // The size pulses between 0.9 and 1.1 of shapeSize.
    val scalePulse = 1f + sin(wobblePhase * 2f + seed * 0.3f) * 0.1f

    // colors must be non-empty, or the Int remainder throws; a negative index would give a
    // negative slot and fail the lookup.
    val shapeColor = colors[index % colors.size]
    // The sine term keeps opacity between 0.2 and 1.0 times baseOpacity, so shapes fade but never
    // fully vanish.
    val opacity = baseOpacity * (0.6f + sin(floatPhase * 3f + seed) * 0.4f)

    val shapeX = xBase + wobble + drift
    val shapeY = yOffset
    val scaledSize = shapeSize * scalePulse

    // The angle is in degrees, within plus or minus 15, and pivots on the shape's own centre so it
    // tilts in place.
    rotate(rotation, pivot = Offset(shapeX, shapeY)) {
        when (shapeType) {
            FloatingShapeType.Heart ->
                drawHeartPath(shapeX, shapeY, scaledSize, shapeColor.copy(alpha = opacity))

            FloatingShapeType.Star ->
                drawStarPath(shapeX, shapeY, scaledSize, shapeColor.copy(alpha = opacity))

            FloatingShapeType.Leaf ->
                drawLeafPath(shapeX, shapeY, scaledSize, shapeColor.copy(alpha = opacity))
        }
    }
}

/**
 * Heart shape drawing
 */
private fun DrawScope.drawHeartPath(centerX: Float, centerY: Float, size: Float, color: Color) {
    val path = Path()

    // Heart dimensions
    val width = size
    val height = size

    // Every heart point below is a fraction of a size-by-size box whose top-left corner is found
    // here from the centre.
    val left = centerX - width / 2
    val top = centerY - height / 2

    path.moveTo(left + width * 0.78469f, top + height * 0.00045f)
    path.cubicTo(
        left + width * 0.71700f, top + height * 0.00045f,
        left + width * 0.65660f, top + height * 0.03601f,
        left + width * 0.61713f, top + height * 0.09161f
    )
    // The top notch sits at the horizontal middle, about 24% of the height down.
    path.lineTo(left + width * 0.50000f, top + height * 0.23605f)
    path.lineTo(left + width * 0.38287f, top + height * 0.09112f)
    path.cubicTo(
        left + width * 0.34340f, top + height * 0.03556f,
        left + width * 0.28300f, top + height * 0.00000f,
        left + width * 0.21531f, top + height * 0.00000f
    )
    path.cubicTo(
        left + width * 0.09640f, top + height * 0.00000f,
        left + width * 0.00000f, top + height * 0.10969f,
        left + width * 0.00000f, top + height * 0.24497f
    )
    path.cubicTo(
        left + width * 0.00000f, top + height * 0.36385f,
        left + width * 0.08867f, top + height * 0.45269f,
        left + width * 0.15287f, top + height * 0.53804f
    )
    path.cubicTo(
        left + width * 0.21684f, top + height * 0.62311f,
        left + width * 0.28080f, top + height * 0.70811f,
        left + width * 0.34476f, top + height * 0.79315f
    )
    path.lineTo(left + width * 0.48835f, top + height * 0.98406f)
    // The bottom tip is at the middle of the box's lower edge.
    path.cubicTo(
        left + width * 0.49224f, top + height * 0.98920f,
        left + width * 0.49611f, top + height * 0.99437f,
        left + width * 0.50000f, top + height
    )
    path.cubicTo(
        left + width * 0.50389f, top + height * 0.99483f,
        left + width * 0.50776f, top + height * 0.98969f,
        left + width * 0.51165f, top + height * 0.98452f
    )
    path.cubicTo(
        left + width * 0.55951f, top + height * 0.92087f,
        left + width * 0.60737f, top + height * 0.85727f,
        left + width * 0.65524f, top + height * 0.79364f
    )
    path.cubicTo(
        left + width * 0.71920f, top + height * 0.70860f,
        left + width * 0.78317f, top + height * 0.62357f,
        left + width * 0.84713f, top + height * 0.53853f
    )
    path.cubicTo(
        left + width * 0.91133f, top + height * 0.45318f,
        left + width, top + height * 0.36434f,
        left + width, top + height * 0.24542f
    )
    path.cubicTo(
        left + width, top + height * 0.11014f,
        left + width * 0.90360f, top + height * 0.00045f,
        left + width * 0.78469f, top + height * 0.00045f
    )
    path.close()

    drawPath(path, color)
}

/**
 * Star shape drawing
 */
private fun DrawScope.drawStarPath(centerX: Float, centerY: Float, size: Float, color: Color) {
    val path = Path()

    val outerRadius = size / 2
    val innerRadius = outerRadius * 0.4f
    val points = 5
    // Minus a quarter turn puts the first point straight up, since y grows downward.
    val startAngle = -PI.toFloat() / 2

    // Ten vertices 36 degrees apart, alternating between outer and inner radius.
    for (i in 0 until points * 2) {
        val radius = if (i % 2 == 0) outerRadius else innerRadius
        val currentAngle = startAngle + i * PI.toFloat() / points
        val x = centerX + radius * cos(currentAngle)
        val y = centerY + radius * sin(currentAngle)

        if (i == 0) {
            path.moveTo(x, y)
        } else {
            path.lineTo(x, y)
        }
    }
    path.close()

    drawPath(path, color)
}

/**
 * KAWAII GUMMY BACKGROUND
 * Floating hearts over a soft gradient
 */
@Composable
private fun KawaiiGummyBackground(modifier: Modifier = Modifier) {
    FloatingShapesBackground(
        FloatingShapeType.Heart,
        shapeColors = listOf(
            Color(0xFFFF66A0),
            Color(0xFFE680CC),
            Color(0xFFB380E6),
            Color(0xFF99D9D9),
            Color(0xFFFFB3CC),
            Color(0xFFD999F2)
        ),
        gradientColors = listOf(
            Color(0xFF3F2659).copy(alpha = 0.3f),
            Color(0xFF593373).copy(alpha = 0.2f),
            Color(0xFF3F2659).copy(alpha = 0.3f)
        ),
        modifier = modifier
    )
}
