package com.selvivia.forces.desktop

import androidx.compose.animation.core.EaseInOutSine
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
fun getBackgroundContent(state: BackgroundState, modifier: Modifier = Modifier) {
    when (state) {
        is BackgroundState.DarkSpace -> {
            darkSpaceBackground(modifier)
        }
        is BackgroundState.OldWorld -> {
            OldWorldBackground(modifier)
        }
        is BackgroundState.Christmas -> {
            ChristmasBackground(modifier)
        }
    }
}

@Composable
private fun OldWorldBackground(modifier: Modifier = Modifier) {
    // Both phases run from 0 to 360 and restart at 0. Each write invalidates the Canvas, so it
    // redraws every frame.
    var shimmerPhase by remember { mutableStateOf(0f) }
    var glowPhase by remember { mutableStateOf(0f) }

    // Animate old world effects (deferred until after composition)
    LaunchedEffect(Unit) {
        // This waits 100 ms before starting, so the first frame is drawn with phase 0.
        delay(100)
        // animate() with an infiniteRepeatable spec never returns, so the glow animation needs its
        // own LaunchedEffect to run at all. Leaving composition cancels the effect, which stops
        // the loop.
        animate(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(
                animation = tween(12000, easing = LinearEasing),
                repeatMode = RepeatMode.Restart
            )
        ) { value, _ ->
            shimmerPhase = value
        }
    }

    // This is separate from the shimmer effect because the first animate() never finishes. Its
    // 8000 ms period differs from the shimmer's 12000 ms, so the two phases drift apart.
    LaunchedEffect(Unit) {
        delay(100)
        animate(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(
                animation = tween(8000, easing = EaseInOutSine),
                repeatMode = RepeatMode.Restart
            )
        ) { value, _ ->
            glowPhase = value
        }
    }

    Canvas(modifier = modifier.fillMaxSize()) {
        val canvasWidth = size.width
        val canvasHeight = size.height

        // Draw ornate border frame
        drawIlluminatedBorder(
            x = 0f,
            y = 30f,
            dx = canvasWidth,
            horizontal = true
        )
        // Each border sits 30 px in from its edge: two horizontal lines across the full width, two
        // vertical lines down the full height.
        drawIlluminatedBorder(
            x = 0f,
            y = canvasHeight - 30f,
            dx = canvasWidth,
            horizontal = true
        )
        drawIlluminatedBorder(
            x = 30f,
            y = 0f,
            dy = canvasHeight,
            horizontal = false
        )
        drawIlluminatedBorder(
            x = canvasWidth - 30f,
            y = 0f,
            dy = canvasHeight,
            horizontal = false
        )

        // Draw decorative corner flourishes
        drawCornerFlourish(30f, 30f, 0f)
        // Corners share the 30 px inset and turn 90 degrees each, going clockwise from the
        // top-left.
        drawCornerFlourish(canvasWidth - 30f, 30f, 90f)
        drawCornerFlourish(canvasWidth - 30f, canvasHeight - 30f, 180f)
        drawCornerFlourish(30f, canvasHeight - 30f, 270f)

        // Draw center ornamental elements
        for (i in 0 until 5) {
            // x lands at 0.2, 0.35, 0.5, 0.65 and 0.8 of the width, and y alternates between 0.3
            // and 0.7 of the height.
            val x = canvasWidth * (0.2f + (i * 0.15f))
            val y = canvasHeight * (0.3f + ((i % 2) * 0.4f))
            val shimmerAlpha = 0.3f + shimmerPhase * 0.2f

            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(
                        Color(0xFFC5A572).copy(alpha = shimmerAlpha),
                        Color(0xFFD9BB7F).copy(alpha = 0.2f),
                        Color.Transparent
                    ),
                    center = Offset(x, y),
                    radius = 40f
                ),
                radius = 40f,
                center = Offset(x, y),
                alpha = 0.5f
            )
        }

        // Draw mystical glow effects
        for (i in 0 until 3) {
            // x lands at 0.15, 0.5 and 0.85 of the width, and y goes 0.2, 0.8, 0.2 of the height.
            val x = canvasWidth * (0.15f + (i * 0.35f))
            val y = canvasHeight * (0.2f + ((i % 2) * 0.6f))
            val glowAlpha = 0.2f + glowPhase * 0.1f

            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(
                        Color.Cyan.copy(alpha = glowAlpha),
                        Color(0xFF4DD9E6).copy(alpha = 0.1f),
                        Color.Transparent
                    ),
                    center = Offset(x, y),
                    radius = 60f
                ),
                radius = 60f,
                center = Offset(x, y),
                alpha = 0.8f
            )
        }
    }
}

@Composable
private fun ChristmasBackground(modifier: Modifier = Modifier) {
    // Animate snow falling
    var snowPhase by remember { mutableStateOf(0f) }
    var windPhase by remember { mutableStateOf(0f) }

    // Animate christmas effects (deferred until after composition)
    LaunchedEffect(Unit) {
        delay(100)
        animate(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(
                animation = tween(8000, easing = LinearEasing),
                repeatMode = RepeatMode.Restart
            )
        ) { value, _ ->
            snowPhase = value
        }
    }

    // This is separate from the snow effect because the first animate() never returns. The 6000 ms
    // wind period against the 8000 ms snow period keeps the sway from lining up with the fall.
    LaunchedEffect(Unit) {
        delay(100)
        animate(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(
                animation = tween(6000, easing = EaseInOutSine),
                repeatMode = RepeatMode.Restart
            )
        ) { value, _ ->
            windPhase = value
        }
    }

    Canvas(modifier = modifier.fillMaxSize()) {
        // Draw falling snowflakes in three layers: small and faint, medium, large and bright
        for (i in 0 until 15) {
            val snowSpeed = snowPhase
            val windSway = windPhase
            drawSnowflake(
                index = i,
                snowPhase = snowSpeed,
                windPhase = windSway,
                size = 4.dp.toPx(),
                speed = 0.3f,
                opacity = 0.3f
            )
        }

        // The index ranges 0–14, 15–34 and 35–44 don't overlap, so each of the 45 flakes gets a
        // distinct index.
        for (i in 15 until 35) {
            val snowSpeed = snowPhase
            val windSway = windPhase
            drawSnowflake(
                index = i,
                snowPhase = snowSpeed,
                windPhase = windSway,
                size = 6.dp.toPx(),
                speed = 0.6f,
                opacity = 0.5f
            )
        }

        for (i in 35 until 45) {
            val snowSpeed = snowPhase
            val windSway = windPhase
            drawSnowflake(
                index = i,
                snowPhase = snowSpeed,
                windPhase = windSway,
                size = 10.dp.toPx(),
                speed = 1f,
                opacity = 0.8f
            )
        }

        // Draw snow drift at bottom of screen
        val snowDriftBrush = Brush.verticalGradient(
            colors = listOf(
                Color.Transparent,
                Color.White.copy(alpha = 0.4f),
                Color.White.copy(alpha = 0.8f)
            ),
            startY = size.height - 150.dp.toPx(),
            endY = size.height
        )

        // The rect covers the same bottom 150 dp band as the gradient's startY and endY. The
        // gradient therefore fades from transparent at the band's top to 0.8 white at the bottom
        // edge.
        drawRect(brush = snowDriftBrush, topLeft = Offset(0f, size.height - 150.dp.toPx()), size = Size(size.width, 150.dp.toPx()))
    }
}
