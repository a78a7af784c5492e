package com.selvivia.forces.desktop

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
import kotlinx.coroutines.delay

@Composable
private fun SpaceBackground(modifier: Modifier = Modifier) {
    // Animation states
    val nebulaPhase = remember { mutableStateOf(0f) }
    val starTwinkle = remember { mutableStateOf(0f) }
    val shootingStarPhase = remember { mutableStateOf(0f) }
    val parallaxSlow = remember { mutableStateOf(0f) }
    val parallaxMedium = remember { mutableStateOf(0f) }
    val parallaxFast = remember { mutableStateOf(0f) }

    // Animation loop
    LaunchedEffect(Unit) {
        // Keyed on Unit, this loop starts once and runs across recompositions.
        while (true) {
            nebulaPhase.value += 0.005f
            starTwinkle.value += 0.1f
            shootingStarPhase.value += 0.025f
            // The parallax layers move in a 1 : 2.5 : 5 ratio, for example 0.02, 0.05 and 0.1 per
            // second.
            parallaxSlow.value += 0.001f
            parallaxMedium.value += 0.0025f
            parallaxFast.value += 0.005f
            // Each tick waits 50 ms, so phases advance about 20 times a second. Leaving
            // composition cancels the loop at this delay.
            delay(50)
        }
    }

    Canvas(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        Color(0xFF0A0A14),
                        Color(0xFF12121F),
                        Color(0xFF0D0D1A),
                        Color(0xFF0A0A14)
                    )
                )
            )
    ) {
        // Reading the states here redraws the canvas on every tick.
        drawSpaceBackground(
            nebulaPhase.value,
            starTwinkle.value,
            parallaxSlow.value,
            parallaxMedium.value,
            parallaxFast.value,
            shootingStarPhase.value,
            this
        )
    }
}
