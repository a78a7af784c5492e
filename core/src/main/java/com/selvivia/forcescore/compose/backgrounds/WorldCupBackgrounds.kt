/*
 * Draws national flags as animated canvas backgrounds. FlagBackground paints in a fixed order: the
 * whole area in the first colour, then the layout's stripes or shapes, the optional canton, the
 * optional centred disc, and last a translucent sheen moved by an 8-second loopClock. Each public
 * composable is a one-line preset that passes colours, a FlagLayout and optional weights, canton
 * and disc. Sizes scale with the canvas; crosses and discs are measured against its smaller side.
 */
package com.selvivia.forcescore.compose.backgrounds

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.TileMode

/**
 * How FlagBackground uses the colour list: Horizontal, Vertical and Quarters draw every colour;
 * NordicCross and Diagonal draw each colour after the first; Cross, Saltire and Diamond draw only
 * the second.
 */
internal enum class FlagLayout { Horizontal, Vertical, NordicCross, Cross, Saltire, Diamond, Quarters, Diagonal }

/**
 * A plain flag in [colors] laid out by [layout] (stripes sized by [weights]; crosses and shapes use
 * the first colour as ground), with an optional top-left [canton] and centred [disc], under a
 * light sheen that sweeps across like cloth in the wind.
 */
@Composable
internal fun FlagBackground(
    colors: List<Color>,
    layout: FlagLayout,
    modifier: Modifier,
    weights: List<Float> = List(colors.size) { 1f },
    canton: Color? = null,
    disc: Color? = null,
    discRadius: Float = 0.12f,
) {
    val t by loopClock(8_000)
    Canvas(modifier) {
        val (w, h) = size
        val m = size.minDimension
        val c = Offset(w / 2, h / 2)
        // colors must not be empty; Cross, Saltire and Diamond also read colors[1].
        drawRect(colors[0])
        when (layout) {
            FlagLayout.Horizontal, FlagLayout.Vertical -> {
                var at = 0f
                colors.forEachIndexed { i, color ->
                    val part = weights[i] / weights.sum()
                    if (layout == FlagLayout.Horizontal) drawRect(color, Offset(0f, at * h), Size(w, part * h))
                    else drawRect(color, Offset(at * w, 0f), Size(part * w, h))
                    at += part
                }
            }
            // Each later colour is a narrower bar drawn on top, first 20% and then 10% of the
            // height, with the upright centred at 36% of the width.
            FlagLayout.NordicCross -> colors.drop(1).forEachIndexed { i, color ->
                val bar = h * (0.2f - 0.1f * i)
                drawRect(color, Offset(w * 0.36f - bar / 2, 0f), Size(bar, h))
                drawRect(color, Offset(0f, (h - bar) / 2), Size(w, bar))
            }
            FlagLayout.Cross -> {
                // Both arms are 20% of the smaller side wide and centred.
                drawRect(colors[1], Offset((w - m * 0.2f) / 2, 0f), Size(m * 0.2f, h))
                drawRect(colors[1], Offset(0f, (h - m * 0.2f) / 2), Size(w, m * 0.2f))
            }
            FlagLayout.Saltire -> {
                // Corner-to-corner strokes, 15% of the smaller side wide.
                drawLine(colors[1], Offset.Zero, Offset(w, h), m * 0.15f)
                drawLine(colors[1], Offset(0f, h), Offset(w, 0f), m * 0.15f)
            }
            // The corners sit at 8% and 92% of the width and at 10% and 90% of the height.
            FlagLayout.Diamond -> drawPath(
                Path().apply { moveTo(w * 0.08f, h / 2); lineTo(w / 2, h * 0.1f); lineTo(w * 0.92f, h / 2); lineTo(w / 2, h * 0.9f); close() },
                colors[1],
            )
            // Index i goes to column i % 2 and row i / 2: 0 is top left, 1 top right, 2 bottom
            // left, 3 bottom right.
            FlagLayout.Quarters -> colors.forEachIndexed { i, color ->
                drawRect(color, Offset(i % 2 * w / 2, i / 2 * h / 2), Size(w / 2, h / 2))
            }
            // Bands run from bottom left to top right at 35%, 20% and then 5% of the smaller side,
            // each drawn over the last.
            FlagLayout.Diagonal -> colors.drop(1).forEachIndexed { i, color ->
                drawLine(color, Offset(0f, h), Offset(w, 0f), m * (0.35f - 0.15f * i))
            }
        }
        // Because it is drawn after the layout, the canton covers the top-left 40% by 50% of
        // whatever lies there.
        canton?.let { drawRect(it, Offset.Zero, Size(w * 0.4f, h * 0.5f)) }
        disc?.let { drawCircle(it, m * discRadius, c) }
        // The band's start moves one width to the right per loop. Repeated tiling copies the
        // five-stop band past its ends, so the sheen covers the whole flag.
        drawRect(
            Brush.linearGradient(
                listOf(Color.Transparent, Color.White.copy(alpha = 0.12f), Color.Transparent, Color.Black.copy(alpha = 0.12f), Color.Transparent),
                start = Offset(t * w, 0f),
                end = Offset(t * w + w, h * 0.3f),
                tileMode = TileMode.Repeated,
            ),
        )
    }
}

private val White = Color.White
/**
 * Alternates starting with a, so 13 gives 7 of a and 6 of b.
 */
private fun stripes(count: Int, a: Color, b: Color) = List(count) { if (it % 2 == 0) a else b }

@Composable fun CanadaBackground(modifier: Modifier = Modifier) = FlagBackground(listOf(Color(0xFFD80621), White, Color(0xFFD80621)), FlagLayout.Vertical, modifier, listOf(1f, 2f, 1f), disc = Color(0xFFD80621))
@Composable fun GhanaBackground(modifier: Modifier = Modifier) = FlagBackground(listOf(Color(0xFFCE1126), Color(0xFFFCD116), Color(0xFF006B3F)), FlagLayout.Horizontal, modifier, disc = Color.Black, discRadius = 0.08f)
@Composable fun BrazilBackground(modifier: Modifier = Modifier) = FlagBackground(listOf(Color(0xFF009C3B), Color(0xFFFFDF00)), FlagLayout.Diamond, modifier, disc = Color(0xFF002776), discRadius = 0.2f)
/**
 * A single Horizontal colour fills the flag, and the canton and the small disc are laid on it.
 */
@Composable fun AustraliaBackground(modifier: Modifier = Modifier) = FlagBackground(listOf(Color(0xFF00008B)), FlagLayout.Horizontal, modifier, canton = Color(0xFFC8102E), disc = White, discRadius = 0.06f)
@Composable fun NewZealandBackground(modifier: Modifier = Modifier) = FlagBackground(listOf(Color(0xFF00247D)), FlagLayout.Horizontal, modifier, canton = Color(0xFFC8102E), disc = Color(0xFFCC142B), discRadius = 0.06f)
@Composable fun PanamaBackground(modifier: Modifier = Modifier) = FlagBackground(listOf(White, Color(0xFFDA121A), Color(0xFF072357), White), FlagLayout.Quarters, modifier)
/**
 * Weights 5, 1 and 2 give stripes of 5/8, 1/8 and 2/8 of the height.
 */
@Composable fun CuracaoBackground(modifier: Modifier = Modifier) = FlagBackground(listOf(Color(0xFF002B7F), Color(0xFFF9E814), Color(0xFF002B7F)), FlagLayout.Horizontal, modifier, listOf(5f, 1f, 2f))
@Composable fun CaboVerdeBackground(modifier: Modifier = Modifier) = FlagBackground(listOf(Color(0xFF003893), White, Color(0xFFCF2027), White, Color(0xFF003893)), FlagLayout.Horizontal, modifier, listOf(6f, 1f, 1f, 1f, 3f))
@Composable fun BosniaBackground(modifier: Modifier = Modifier) = FlagBackground(listOf(Color(0xFF002395), Color(0xFFFECB00), Color(0xFF002395)), FlagLayout.Vertical, modifier, listOf(2f, 1f, 1f))
@Composable fun ParaguayBackground(modifier: Modifier = Modifier) = FlagBackground(listOf(Color(0xFFD52B1E), White, Color(0xFF0038A8)), FlagLayout.Horizontal, modifier)
@Composable fun JordanBackground(modifier: Modifier = Modifier) = FlagBackground(listOf(Color.Black, White, Color(0xFF007A3D)), FlagLayout.Horizontal, modifier)
@Composable fun ScotlandBackground(modifier: Modifier = Modifier) = FlagBackground(listOf(Color(0xFF005EB8), White), FlagLayout.Saltire, modifier)
@Composable fun NorwayBackground(modifier: Modifier = Modifier) = FlagBackground(listOf(Color(0xFFBA0C2F), White, Color(0xFF00205B)), FlagLayout.NordicCross, modifier)
/**
 * With one colour after the ground, NordicCross draws only the 20% bar.
 */
@Composable fun SwedenBackground(modifier: Modifier = Modifier) = FlagBackground(listOf(Color(0xFF006AA7), Color(0xFFFECC02)), FlagLayout.NordicCross, modifier)
@Composable fun SenegalBackground(modifier: Modifier = Modifier) = FlagBackground(listOf(Color(0xFF00853F), Color(0xFFFDEF42), Color(0xFFE31B23)), FlagLayout.Vertical, modifier, disc = Color(0xFF00853F), discRadius = 0.08f)
@Composable fun DRCongoBackground(modifier: Modifier = Modifier) = FlagBackground(listOf(Color(0xFF007FFF), Color(0xFFF7D618), Color(0xFFCE1021)), FlagLayout.Diagonal, modifier)
@Composable fun USABackground(modifier: Modifier = Modifier) = FlagBackground(stripes(13, Color(0xFFB22234), White), FlagLayout.Horizontal, modifier, canton = Color(0xFF3C3B6E))
@Composable fun MoroccoBackground(modifier: Modifier = Modifier) = FlagBackground(listOf(Color(0xFFC1272D)), FlagLayout.Horizontal, modifier, disc = Color(0xFF006233), discRadius = 0.15f)
@Composable fun SwitzerlandBackground(modifier: Modifier = Modifier) = FlagBackground(listOf(Color(0xFFDA291C), White), FlagLayout.Cross, modifier)
@Composable fun EnglandBackground(modifier: Modifier = Modifier) = FlagBackground(listOf(White, Color(0xFFCE1124)), FlagLayout.Cross, modifier)
@Composable fun JapanBackground(modifier: Modifier = Modifier) = FlagBackground(listOf(White), FlagLayout.Horizontal, modifier, disc = Color(0xFFBC002D), discRadius = 0.3f)
@Composable fun ArgentinaBackground(modifier: Modifier = Modifier) = FlagBackground(listOf(Color(0xFF74ACDF), White, Color(0xFF74ACDF)), FlagLayout.Horizontal, modifier, disc = Color(0xFFF6B40E), discRadius = 0.07f)
/**
 * A white canton over the nine stripes, which are 5 white and 4 blue.
 */
@Composable fun UruguayBackground(modifier: Modifier = Modifier) = FlagBackground(stripes(9, White, Color(0xFF0038A8)), FlagLayout.Horizontal, modifier, canton = White)
