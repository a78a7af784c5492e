/*
 * Animated canvas backgrounds, redrawn every frame, whose motion all comes from one looping 0→1
 * value from loopClock. Particle positions come from scatter with a fixed seed and are remembered,
 * so each point keeps its base place and size while only the clock moves it. AmbientBackground
 * draws what an AmbientBackgroundStyle describes; StarcraftBackground is fixed.
 */
package com.selvivia.forcescore.compose.backgrounds

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import com.selvivia.forcesmodels.AmbientBackgroundStyle
import kotlin.math.sin
import kotlin.random.Random

/** A 0 → 1 clock that restarts every [millis]; backgrounds derive all motion from it. */
@Composable
internal fun loopClock(millis: Int): State<Float> = rememberInfiniteTransition(label = "background").animateFloat(
    initialValue = 0f,
    targetValue = 1f,
    animationSpec = infiniteRepeatable(tween(millis, easing = LinearEasing)),
    label = "clock",
)

/** Fixed pseudo-random points (x, y, size in 0..1), the same on every composition. */
private fun scatter(count: Int, seed: Int) = Random(seed).let { r -> List(count) { Triple(r.nextFloat(), r.nextFloat(), r.nextFloat()) } }

/** A theme's ambient layer: its gradient with motes drifting sideways or sparks rising. */
@Composable
fun AmbientBackground(style: AmbientBackgroundStyle, modifier: Modifier = Modifier) {
    // The loop lasts 20 000 ms divided by speed, with speed clamped to at least 0.1 so that zero
    // or negative speeds still give a positive length. Speed 2 gives 10 000 ms; speed 0 gives 200
    // 000 ms.
    val t by loopClock((20_000 / style.speed.coerceAtLeast(0.1f)).toInt())
    val points = remember { scatter(28, 7) }
    val colors = style.colors.map(::Color).ifEmpty { listOf(Color.Black) }
    val particle = Color(style.particleColor)
    Canvas(modifier) {
        // A linear gradient needs at least two colours, so a single colour is doubled into a flat
        // fill.
        drawRect(Brush.verticalGradient(if (colors.size > 1) colors else colors + colors))
        points.forEach { (x, y, s) ->
            when (style.particle) {
                // Motes slide right by one full width per loop and wrap at the right edge through
                // % 1. They bob by 2% of the height once per loop, offset by their size.
                AmbientBackgroundStyle.Particle.MOTES -> drawCircle(
                    color = particle.copy(alpha = 0.25f + 0.2f * s),
                    radius = 6f + 10f * s,
                    center = Offset((x + t) % 1f * size.width, (y + 0.02f * sin((t + s) * 6.28f)) * size.height),
                )
                // Sparks rise by 0.5 to 1.5 heights per loop, depending on size. Adding 2 keeps
                // the value positive before % 1, because Kotlin's % keeps the sign of the left
                // side: y 0.1, t 1 and s 1 give 0.6.
                AmbientBackgroundStyle.Particle.SPARKS -> drawCircle(
                    color = particle,
                    radius = 1.5f + 2f * s,
                    center = Offset(x * size.width, (y - t * (0.5f + s) + 2f) % 1f * size.height),
                )
            }
        }
    }
}

/** A sci-fi night: twinkling stars, a drifting nebula and a scan line sweeping down. */
@Composable
fun StarcraftBackground(modifier: Modifier = Modifier) {
    val t by loopClock(16_000)
    val stars = remember { scatter(60, 11) }
    Canvas(modifier) {
        drawRect(Brush.verticalGradient(listOf(Color(0xFF02060F), Color(0xFF0A1A2E))))
        val nebula = Offset(size.width * (0.3f + 0.4f * t), size.height * 0.4f)
        drawCircle(Brush.radialGradient(listOf(Color(0x663A2A8C), Color.Transparent), nebula, size.minDimension * 0.6f), size.minDimension * 0.6f, nebula)
        stars.forEach { (x, y, s) ->
            val twinkle = 0.5f + 0.5f * sin((t * 4f + s) * 6.28f)
            drawCircle(Color(0xFF9FD8FF).copy(alpha = 0.3f + 0.7f * twinkle), 0.8f + 1.6f * s, Offset(x * size.width, y * size.height))
        }
        // The scan line crosses from top to bottom three times per 16-second loop.
        val scan = (t * 3f % 1f) * size.height
        drawLine(Color(0x5533CCFF), Offset(0f, scan), Offset(size.width, scan), strokeWidth = 2f)
    }
}
