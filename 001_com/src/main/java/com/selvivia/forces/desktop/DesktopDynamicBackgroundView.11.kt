package com.selvivia.forces.desktop

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.cos
import kotlin.math.sin

// Desktop-specific dynamic background with parallax stars and moving nebula clouds

private fun DrawScope.drawNebulae(phase: Float) {
    // Create several nebula clouds with different colors and positions
    
    // Purple nebula - top left
    val nebula1X = size.width * 0.3f + sin(phase * 0.5f) * 20f
    // Using different sin and cos rates on each axis makes the cloud wander instead of looping a
    // circle. The offsets are fixed pixels, not scaled with size.
    val nebula1Y = size.height * 0.25f + cos(phase * 0.3f) * 15f
    
    // The gradient's centre and radius match the circle's so the colour fades to transparent
    // exactly at the edge, without a hard rim.
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(
                Color(0xFF612099).copy(alpha = 0.15f), // Deep purple
                Color(0xFF9C4DFF).copy(alpha = 0.08f), // Violet
                Color.Transparent
            ),
            center = Offset(nebula1X, nebula1Y),
            radius = 150f
        ),
        radius = 150f,
        center = Offset(nebula1X, nebula1Y)
    )
    
    // Cyan nebula - center right
    val nebula2X = size.width * 0.7f + cos(phase * 0.4f) * 25f
    val nebula2Y = size.height * 0.6f + sin(phase * 0.6f) * 20f
    
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(
                Color(0xFF00D4FF).copy(alpha = 0.12f), // Cyan
                Color(0xFF0099CC).copy(alpha = 0.06f), // Dark cyan
                Color.Transparent
            ),
            center = Offset(nebula2X, nebula2Y),
            radius = 120f
        ),
        radius = 120f,
        center = Offset(nebula2X, nebula2Y)
    )
    
    // Pink nebula - bottom left
    val nebula3X = size.width * 0.15f + sin(phase * 0.7f) * 15f
    val nebula3Y = size.height * 0.75f + cos(phase * 0.5f) * 18f
    
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(
                Color(0xFFFF6B9D).copy(alpha = 0.1f), // Pink
                Color(0xFFCC3380).copy(alpha = 0.05f), // Dark pink
                Color.Transparent
            ),
            center = Offset(nebula3X, nebula3Y),
            radius = 100f
        ),
        radius = 100f,
        center = Offset(nebula3X, nebula3Y)
    )
}

private fun DrawScope.drawDistantStars(twinkle: Float, parallax: Float) {
    // Very small, distant stars with slow movement (furthest layer)
    repeat(80) { index ->
        val seed = (index * 31 + 17).toFloat()
        // Taking the fractional part keeps each star inside [0, width) and fixes it to its index,
        // so positions stay the same from frame to frame. For example, index 0 gives seed 17, and
        // 17 × 0.127 = 2.159, so x lands at 0.159 × width.
        val baseX = (seed * 0.127f % 1.0f) * size.width
        val baseY = (seed * 0.089f % 1.0f) * size.height
        
        // Slow parallax movement for distant stars
        val parallaxX = baseX + sin(parallax + seed * 0.1f) * 2f
        // The drift is at most 2 by 1.5 px here, against 5 by 4 for medium stars and 10 by 8 for
        // close stars. This growing amplitude is what gives the parallax depth.
        val parallaxY = baseY + cos(parallax + seed * 0.15f) * 1.5f
        
        // Mapping sin into [0, 1] puts alpha between 0.2 and 0.5. Adding the seed offsets each
        // star's phase so the stars don't pulse together.
        val starTwinkle = sin(twinkle * (0.5f + seed % 0.5f) + seed) * 0.5f + 0.5f
        val alpha = 0.2f + starTwinkle * 0.3f
        
        drawRect(
            color = Color.White.copy(alpha = alpha),
            topLeft = Offset(parallaxX, parallaxY),
            size = androidx.compose.ui.geometry.Size(1f, 1f)
        )
    }
}

private fun DrawScope.drawMediumStars(twinkle: Float, parallax: Float) {
    // Medium distance stars with moderate movement
    repeat(40) { index ->
        val seed = (index * 47 + 23).toFloat()
        val baseX = (seed * 0.173f % 1.0f) * size.width
        val baseY = (seed * 0.113f % 1.0f) * size.height
        
        // Moderate parallax movement
        val parallaxX = baseX + sin(parallax + seed * 0.08f) * 5f
        val parallaxY = baseY + cos(parallax + seed * 0.12f) * 4f
        
        val starTwinkle = sin(twinkle * (0.8f + seed % 0.4f) + seed) * 0.5f + 0.5f
        val alpha = 0.4f + starTwinkle * 0.4f
        
        // Slight color variation for realistic starfield
        val color = when (seed.toInt() % 4) {
            0 -> Color(0xFFE6F0FF) // Cool white
            1 -> Color(0xFFFFF0D9) // Warm white
            2 -> Color(0xFFB3D9FF) // Pale blue
            else -> Color.White
        }
        
        drawRect(
            color = color.copy(alpha = alpha),
            topLeft = Offset(parallaxX, parallaxY),
            size = androidx.compose.ui.geometry.Size(2f, 2f)
        )
    }
}

private fun DrawScope.drawCloseStars(twinkle: Float, parallax: Float) {
    // Closest stars with fastest movement and largest size
    repeat(15) { index ->
        val seed = (index * 67 + 41).toFloat()
        val baseX = (seed * 0.211f % 1.0f) * size.width
        val baseY = (seed * 0.157f % 1.0f) * size.height
        
        // Fast parallax movement for close stars
        val parallaxX = baseX + sin(parallax + seed * 0.06f) * 10f
        val parallaxY = baseY + cos(parallax + seed * 0.09f) * 8f
        
        val starTwinkle = sin(twinkle * (1.2f + seed % 0.3f) + seed) * 0.5f + 0.5f
        // Alpha runs from 0.6 to 1.0, so the glow alpha at 0.3 of it runs from 0.18 to 0.3.
        val alpha = 0.6f + starTwinkle * 0.4f
        
        // Draw close stars with a soft glow effect
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    Color(0xFFE066FF).copy(alpha = alpha * 0.3f), // Outer glow
                    Color.Transparent
                ),
                center = Offset(parallaxX, parallaxY),
                radius = 6f
            ),
            radius = 6f,
            center = Offset(parallaxX, parallaxY)
        )
        
        // Shifting the 3×3 square back by 1.5 px centres it on the glow, which the smaller layers
        // skip.
        drawRect(
            color = Color.White.copy(alpha = alpha),
            topLeft = Offset(parallaxX - 1.5f, parallaxY - 1.5f),
            size = androidx.compose.ui.geometry.Size(3f, 3f)
        )
    }
}
