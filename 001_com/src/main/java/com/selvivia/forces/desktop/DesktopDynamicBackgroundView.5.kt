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
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.sin

/**
 * Purple canvas background with a breathing glow and moving waves
 */
@Composable
private fun ChaosPurpleBackground(modifier: Modifier = Modifier) {
    val breathPhase = remember { mutableStateOf(0f) }
    val wavePhase = remember { mutableStateOf(0f) }
    val glowIntensity = remember { mutableStateOf(0.4f) }

    // Animate breathing and wave effects
    LaunchedEffect(Unit) {
        // The loop stops when the composable leaves composition, because LaunchedEffect cancels
        // its coroutine at the delay suspension point.
        while (true) {
            breathPhase.value = breathPhase.value + 0.03f
            wavePhase.value = wavePhase.value + 0.02f

            // Breathing pulse: a base sine wave plus a faster, weaker harmonic
            val breathCycle = breathPhase.value % (2 * PI.toFloat())
            // The sine terms contribute at most ±0.4, so intensity stays within about -0.1 to 0.7.
            glowIntensity.value = 0.3f + 0.3f * sin(breathCycle) + 0.1f * sin(breathCycle * 3f)

            // Each 50 ms tick advances breathPhase by 0.03, so one breath takes about 2π / 0.03 ≈
            // 209 ticks, roughly 10.5 s.
            delay(50)
        }
    }

    // The infinite end offset stretches the gradient diagonally across the full drawn size.
    Canvas(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.linearGradient(
                    colors = listOf(
                        Color(0xFF260D26), // Darker purple
                        Color(0xFF331433), // Medium purple
                        Color(0xFF2D0F2D)  // Purple accent
                    ),
                    start = Offset(0f, 0f),
                    end = Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY)
                )
            )
    ) {
        drawChaosBackground(glowIntensity, wavePhase, breathPhase, this)
    }
}
