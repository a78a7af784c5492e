package com.selvivia.forcescore.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A small "BETA" pill beside the title of a feature still in testing. Paddings are in dp. */
@Composable
fun BetaTag(
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 10.sp,
    horizontalPadding: Int = 6,
    verticalPadding: Int = 2,
) {
    Text(
        text = "BETA",
        fontSize = fontSize,
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.primary,
        modifier = modifier
            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.15f), RoundedCornerShape(50))
            .padding(horizontal = horizontalPadding.dp, vertical = verticalPadding.dp),
    )
}

private val shimmerColors = listOf(Color(0xFF4F8CFF), Color(0xFFB36BFF), Color(0xFFFF6B9A), Color(0xFF4F8CFF))

/**
 * The "AI" gradient, moved one full period as [phase] runs 0 → 1, so a repeating phase loops
 * without a jump: the shift (600, 0) projects onto the 300×300 gradient axis as exactly its length.
 */
private fun shimmerBrush(phase: Float) = Brush.linearGradient(
    colors = shimmerColors,
    start = Offset(phase * 600f, 0f),
    end = Offset(phase * 600f + 300f, 300f),
    tileMode = TileMode.Repeated,
)

/**
 * A box with a moving gradient border that marks AI features. Callers name the phase [phase] or
 * [shimmerPhase]; the content draws its own rounded background inside.
 */
@Composable
fun ShimmerBorderBox(
    modifier: Modifier = Modifier,
    phase: Float = 0f,
    shimmerPhase: Float = phase,
    cornerRadius: Dp = 10.dp,
    borderWidth: Dp = 1.5.dp,
    content: @Composable BoxScope.() -> Unit,
) {
    val shape = RoundedCornerShape(cornerRadius)
    Box(
        modifier = modifier.clip(shape).border(borderWidth, shimmerBrush(shimmerPhase), shape).padding(borderWidth),
        content = content,
    )
}

/** A circle filled with the same moving gradient, behind a centred AI icon. */
@Composable
fun ShimmerCircleBackground(
    phase: Float = 0f,
    shimmerPhase: Float = phase,
    size: Dp = 32.dp,
    diameter: Dp = size,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    Box(
        modifier = modifier.size(diameter).clip(CircleShape).background(shimmerBrush(shimmerPhase), alpha = 0.35f),
        contentAlignment = Alignment.Center,
        content = content,
    )
}

/** How a force row shows a "useless knowledge" snippet: its text, hex colours and a faction image. */
data class SnippetTheme(
    val snippet: String,
    val backgroundColor: String?,
    val forgroundColor: String?,
    val imageResourceName: String?,
)
