package com.selvivia.forces.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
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
import kotlin.math.sin

/**
 * Desktop animated backgrounds
 */

// Chaos Red: Blood & Ash heartbeat
@Composable
private fun ChaosRedBackground(modifier: Modifier = Modifier) {
    var heartbeatPhase by remember { mutableStateOf(0f) }
    var glowIntensity by remember { mutableStateOf(0.3f) }
    
    // Runs until the composable leaves composition; 2π / 0.0345 ≈ 182 ticks of 50 ms, so one glow
    // cycle takes about 9.1 s.
    LaunchedEffect(Unit) {
        while(true) {
            heartbeatPhase += 0.0345f
            glowIntensity = 0.3f + (0.4f * sin(heartbeatPhase))
            kotlinx.coroutines.delay(50)
        }
    }
    
    // Layer 1: Dark gradient base
    val gradientBrush = Brush.linearGradient(
        colors = listOf(
            Color(0xFF1A0505),
            Color(0xFF260808),
            Color(0xFF1F0606)
        ),
        start = Offset(0f, 0f),
        end = Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY)
    )
    
    // Layer 2: Heartbeat glow
    Canvas(
        modifier = modifier
            .fillMaxSize()
            .background(gradientBrush)
    ) {
        val centerX = size.width / 2
        val centerY = size.height / 2
        
        // Heartbeat glow layers
        for (i in 0 until 3) {
            // Radii are 0.6, 0.45 and 0.3 of maxDimension with alpha factors 1, 0.7 and 0.4, drawn
            // largest first so the overlaps brighten the centre.
            val radius = size.maxDimension * (0.6f - i * 0.15f)
            val alpha = glowIntensity * (1f - i * 0.3f)
            
            drawCircle(
                color = Color(0xFFFF4500).copy(alpha = alpha),
                radius = radius,
                center = Offset(centerX, centerY)
            )
        }
    }
}

// SNES: Pixel art retro console
@Composable
private fun SNESBackground(modifier: Modifier = Modifier) {
    var scrollOffset by remember { mutableStateOf(0f) }
    var pixelPulse by remember { mutableStateOf(0f) }
    
    LaunchedEffect(Unit) {
        while(true) {
            scrollOffset += 0.05f
            pixelPulse += 0.08f
            kotlinx.coroutines.delay(50)
        }
    }
    
    // Layer 1: Classic SNES gray gradient
    val gradientBrush = Brush.verticalGradient(
        colors = listOf(
            Color(0xFFCFC9CC),
            Color(0xFFD4CED1),
            Color(0xFFCAC4C7)
        )
    )
    
    Canvas(
        modifier = modifier
            .fillMaxSize()
            .background(gradientBrush)
    ) {
        // Scrolling pixel patterns
        val pixelSize = 8f
        // Because the lines are pixelSize apart, wrapping at 8 px makes the scroll look seamless;
        // 0.05 px per tick gives 1 px/s.
        val scroll = scrollOffset % pixelSize
        
        // Vertical scan lines
        for (x in 0 until (size.width / pixelSize).toInt()) {
            drawLine(
                color = Color(0xFF3A5A7C).copy(alpha = 0.3f),
                start = Offset(x * pixelSize + scroll, 0f),
                end = Offset(x * pixelSize + scroll, size.height),
                strokeWidth = 1f
            )
        }
        
        // Horizontal pulse
        val pulseY = (size.height * (0.5f + 0.5f * sin(pixelPulse))) % size.height
        // The sine keeps pulseY in 0..height and the modulo folds height back to 0; 2π / 0.08 ≈ 79
        // ticks, so the 16 px band sweeps once in about 3.9 s.
        drawRect(
            color = Color(0xFF6BAAD7).copy(alpha = 0.2f),
            topLeft = Offset(0f, pulseY),
            size = androidx.compose.ui.geometry.Size(size.width, pixelSize * 2)
        )
    }
}
