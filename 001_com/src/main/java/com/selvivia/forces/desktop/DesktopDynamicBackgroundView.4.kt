package com.selvivia.forces.desktop

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlinx.coroutines.delay
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

// Synthwave grid with scrolling perspective
private fun DrawScope.drawSynthwaveGrid(
    gridOffset: Float,
    verticalLineOffset: Float,
    horizontalScrollOffset: Float,
    gridColor: Color,
    glowColor: Color
) {
    val width = size.width
    val height = size.height
    
    // The vanishing point of our perspective grid
    val centerX = width / 2
    val horizonY = height * 0.6f
    
    // Vertical lines (the ones that seem to go to the horizon)
    val verticalLines = 20
    val horizontalLineSpacing = width / 10
    
    for (i in -5 until verticalLines + 5) {
        // Kotlin's % keeps the dividend's sign, so negative i stays negative. Positions wrap over
        // 1.5 widths and shift left by a quarter width: width 1000, spacing 100, i=3, no scroll
        // gives 300 - 250 = 50.
        val baseX = (i * horizontalLineSpacing + horizontalScrollOffset) % (width * 1.5f) - width * 0.25f
        
        // Calculate perspective effect - lines get closer together as they approach horizon
        val horizontalDiff = baseX - centerX
        
        // Adjust angle of vertical lines with verticalLineOffset
        val angleScale = 1.0f + verticalLineOffset / 100.0f
        // A verticalLineOffset of 100 doubles each line's distance from center.
        val adjustedBaseX = centerX + horizontalDiff * angleScale
        
        // Draw vertical lines with perspective
        if (adjustedBaseX >= -50 && adjustedBaseX <= width + 50) {
            val path = Path().apply {
                moveTo(adjustedBaseX, horizonY)
                // The bottom end sits 2.5 times as far from center as the top end, so the lines
                // fan out toward the viewer.
                val endX = centerX + horizontalDiff * angleScale * 2.5f
                lineTo(endX, height)
            }
            
            val distanceFromCenter = abs(horizontalDiff) / (width / 2)
            // Lines at the screen edge get 0.5, and the 0.3 floor applies beyond 1.4 half-widths.
            val opacityBase = max(0.3f, 1.0f - distanceFromCenter * 0.5f)
            
            // Constant fade based on the depth of the grid area
            val distanceFromHorizon = height - horizonY
            // This is the same for every line: the horizon is at 0.6 height, so the fade is 1 -
            // 0.4 * 0.3 = 0.88.
            val opacityFade = 1.0f - distanceFromHorizon * 0.3f / height
            
            val finalOpacity = opacityBase * opacityFade
            
            drawPath(
                path = path,
                color = gridColor.copy(alpha = finalOpacity),
                style = Stroke(width = 1.5f)
            )
        }
    }
    
    // Horizontal lines with perspective
    val horizontalLines = 20
    val verticalSpacing = 30.0f
    
    for (i in 0 until horizontalLines) {
        val baseIndex = i - gridOffset / verticalSpacing
        
        // A negative base raised to 2.2 gives NaN, so lines scrolled above the horizon are
        // skipped.
        if (baseIndex < 0) continue
        
        // Non-linear spacing for perspective
        val progress = baseIndex / 10.0f
        // Index 10 lands halfway down the ground area. Past about index 13.7 the line is below the
        // screen and is dropped by the next check.
        val perspectiveY = horizonY + progress.pow(2.2f) * (height - horizonY) * 0.5f
        
        if (perspectiveY >= horizonY && perspectiveY <= height) {
            // Width of horizontal line depends on perspective position
            val distanceFromHorizon = perspectiveY - horizonY
            val maxDistance = height - horizonY
            val perspectiveRatio = (distanceFromHorizon / maxDistance).pow(1.5f)
            
            // The line is 0.1 width at the horizon and grows to 3.1 width at the bottom, running
            // past both sides.
            val lineWidth = width * (0.1f + perspectiveRatio * 3.0f)
            val startX = centerX - lineWidth / 2
            
            val path = Path().apply {
                moveTo(startX, perspectiveY)
                lineTo(startX + lineWidth, perspectiveY)
            }
            
            // Fade lines as they approach horizon
            val opacityFade = min(1.0f, 0.05f + (distanceFromHorizon / maxDistance) * 0.95f)
            
            drawPath(
                path = path,
                color = gridColor.copy(alpha = opacityFade),
                style = Stroke(width = 0.5f + perspectiveRatio * 2)
            )
        }
    }
}

// Animated blue chaos background
@Composable
private fun ChaosBlueBackground(modifier: Modifier = Modifier) {
    // Track animation state for the flowing background
    val animationPhase = remember { mutableStateOf(0f) }
    
    // Start animation when composition begins
    LaunchedEffect(Unit) {
        // This suspends for the life of the effect. The phase runs 0 to 360 every 10 seconds, then
        // jumps back to 0.
        animate(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(
                animation = tween(
                    durationMillis = 10000, // 10 seconds
                    easing = LinearEasing  // Consistent pace
                ),
                repeatMode = RepeatMode.Restart
            )
        ) { value, _ -> 
            animationPhase.value = value
        }
    }
    
    Canvas(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.radialGradient(
                    colors = listOf(
                        Color(0xFF0D0D33),
                        Color(0xFF1A1A4D),
                        Color(0xFF0D0D40)
                    ),
                )
            )
    ) {
        drawChaosBlueBackground(animationPhase, this)
    }
}

// Animated green chaos background
@Composable
private fun ChaosGreenBackground(modifier: Modifier = Modifier) {
    val t = remember { mutableStateOf(0f) }
    LaunchedEffect(Unit) {
        // This runs until the effect is cancelled. It ticks about every 33 ms, adding about 0.27
        // per second without bound.
        while (true) {
            t.value += 0.009f
            delay(33L)
        }
    }
    Canvas(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        Color(0xFF0D1408),
                        Color(0xFF080D04)
                    )
                )
            )
    ) {
        drawChaosGreenBackground(t, this)
    }
}
