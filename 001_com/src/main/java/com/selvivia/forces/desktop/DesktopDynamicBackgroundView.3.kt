package com.selvivia.forces.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
private fun SynthwaveGridView(
    modifier: Modifier = Modifier,
    gridColor: Color = Color(0xFFFF00FF).copy(alpha = 0.6f), // Magenta
    glowColor: Color = Color(0xFF00F2FF).copy(alpha = 0.8f), // Cyan glow
    animationSpeed: Float = 8f // Animation speed multiplier
) {
    // Animation state for infinite movement effect
    val gridOffset = remember { mutableStateOf(0f) }
    val verticalLineOffset = remember { mutableStateOf(0f) }
    val horizontalScrollOffset = remember { mutableStateOf(0f) }

    // Animate the grid offsets in three parallel coroutines
    LaunchedEffect(Unit) {
        // Keyed on Unit, so these loops start once and keep the animationSpeed they first saw. A
        // new speed does not restart them, and leaving composition cancels all three.
        launch {
            // The state holders themselves are passed, not their values, so the loop can write
            // them while onDraw reads the current value.
            animateGridOffset(animationSpeed, gridOffset)
        }
        launch {
            animateVerticalLineOffset(animationSpeed, verticalLineOffset)
        }
        launch {
            animateHorizontalScroll(animationSpeed, horizontalScrollOffset)
        }
    }

    // Box stacks its children in order, so the glow canvas draws over the gradient grid.
    Box(modifier = modifier.fillMaxSize()) {
        // Background grid layer
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color(0xFF0D0026), // Deep purple top
                            Color(0xFF260D4D), // Dark purple middle
                            Color(0xFF401A66)  // Lighter purple bottom
                        )
                    )
                )
                .blur(0.5.dp), // Slight blur
            onDraw = {
                drawSynthwaveGrid(
                    gridColor = gridColor,
                    glowColor = glowColor,
                    gridOffset = gridOffset,
                    verticalLineOffset = verticalLineOffset,
                    horizontalScrollOffset = horizontalScrollOffset,
                    drawScope = this
                )
            }
        )

        // Foreground glowing lines layer
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // The transform applies only to this glow layer and leaves the background grid
                    // unchanged.
                    applyGridLayerTransform(this)
                },
            onDraw = {
                drawGlowLines(drawScope = this)
            }
        )
    }
}
