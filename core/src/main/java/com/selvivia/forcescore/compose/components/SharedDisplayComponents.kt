/*
 * Small shared pieces of display UI. The markdown support works in two steps. SharedMarkdownText
 * decides per line whether it is blank, a heading, a bullet or a paragraph, and inlineMarkdown
 * turns each line's text into an AnnotatedString by walking matches of markdownInline.
 * SharedExpandableText learns from its own text layout whether it needs a toggle, and the loading
 * dots take their frames from an infinite transition.
 */
package com.selvivia.forcescore.compose.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

/** A divider in the theme's outline colour, faint. */
@Composable
fun SharedThemedDivider(modifier: Modifier = Modifier) {
    HorizontalDivider(modifier = modifier, color = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f))
}

/**
 * A bold section title in the primary colour, with 8 dp above and below.
 */
@Composable
fun SharedSectionHeader(title: String, modifier: Modifier = Modifier) {
    Text(
        text = title,
        style = MaterialTheme.typography.labelLarge,
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.primary,
        modifier = modifier.padding(vertical = 8.dp),
    )
}

/** An icon and label on the left, the value on the right. */
@Composable
fun SharedFileInfoRow(label: String, value: String, icon: ImageVector, modifier: Modifier = Modifier) {
    Row(modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        // After the 16 dp icon, the label takes 30% of the remaining width and the value 70%,
        // aligned to its end.
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(start = 8.dp).weight(0.3f))
        Text(value, textAlign = TextAlign.End, modifier = Modifier.weight(0.7f))
    }
}

/** [text] cut to [lineLimit] lines (0: no limit) with a "more"/"less" toggle when it overflows. */
@Composable
fun SharedExpandableText(
    text: String,
    lineLimit: Int,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    color: Color = Color.Unspecified,
) {
    // Both states are keyed on text, so new text starts collapsed with its overflow unknown.
    var expanded by remember(text) { mutableStateOf(false) }
    var overflows by remember(text) { mutableStateOf(false) }
    // The toggle stays while expanded because the full text no longer overflows.
    val toggles = overflows || expanded
    Column(modifier.clickable(enabled = toggles) { expanded = !expanded }) {
        // A lineLimit of 0 or less never cuts the text, so no overflow is found and no toggle
        // shows. onTextLayout updates overflow only while collapsed, since the expanded layout
        // would report none and hide the toggle. Five lines of text with lineLimit 3 overflow and
        // show "more".
        Text(
            text = text,
            style = style,
            color = color,
            maxLines = if (lineLimit <= 0 || expanded) Int.MAX_VALUE else lineLimit,
            overflow = TextOverflow.Ellipsis,
            onTextLayout = { if (!expanded) overflows = it.hasVisualOverflow },
        )
        if (toggles) Text(if (expanded) "less" else "more", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
    }
}

/**
 * Six groups, in alternation order: bold, star italic, underscore italic, code, link label and
 * URL. Bold is tried before single-star italic, so **x** is not read as italics. The lazy
 * quantifiers stop at the first closing marker, and a URL cannot contain whitespace.
 */
private val markdownInline = Regex("""\*\*(.+?)\*\*|\*(.+?)\*|_(.+?)_|`(.+?)`|\[(.+?)]\((\S+?)\)""")

/** Line-based markdown: headings, bullet and numbered lists, paragraphs; bold, italic, code and links inline. */
@Composable
fun SharedMarkdownText(markdown: String, modifier: Modifier = Modifier, textColor: Color = LocalContentColor.current) {
    val linkColor = MaterialTheme.colorScheme.primary
    val type = MaterialTheme.typography
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Lines are trimmed, so indentation is dropped and each line is classified on its own.
        markdown.lines().forEach { raw ->
            val line = raw.trim()
            val heading = Regex("^(#{1,6})\\s+(.*)").find(line)
            val bullet = Regex("^[-*+]\\s+(.*)").find(line)
            when {
                // A blank line adds 4 dp on top of the column's 4 dp spacing.
                line.isEmpty() -> Spacer(Modifier.height(4.dp))
                // One or two # marks give titleMedium and three to six give titleSmall; the marks
                // need whitespace after them.
                heading != null -> Text(
                    inlineMarkdown(heading.groupValues[2], linkColor),
                    style = if (heading.groupValues[1].length <= 2) type.titleMedium else type.titleSmall,
                    fontWeight = FontWeight.Bold,
                    color = textColor,
                )
                // A bullet needs -, * or + followed by whitespace, so *italic* at the start of a
                // line stays a paragraph.
                bullet != null -> Row {
                    Text("•", color = textColor, modifier = Modifier.width(16.dp))
                    Text(inlineMarkdown(bullet.groupValues[1], linkColor), style = type.bodyMedium, color = textColor)
                }
                else -> Text(inlineMarkdown(line, linkColor), style = type.bodyMedium, color = textColor)
            }
        }
    }
}

internal fun inlineMarkdown(text: String, linkColor: Color): AnnotatedString = buildAnnotatedString {
    var last = 0
    markdownInline.findAll(text).forEach { m ->
        append(text.substring(last, m.range.first))
        // Groups that took no part in the match come back empty, so the first non-empty one shows
        // which form matched. If none of the first four has text, the match was a link.
        val (bold, star, under, code, label, url) = m.destructured
        when {
            bold.isNotEmpty() -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(bold) }
            // Only one of the two italic groups can be non-empty, so joining them yields that one.
            star.isNotEmpty() || under.isNotEmpty() -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(star + under) }
            code.isNotEmpty() -> withStyle(SpanStyle(fontFamily = FontFamily.Monospace)) { append(code) }
            else -> withLink(LinkAnnotation.Url(url, TextLinkStyles(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline)))) { append(label) }
        }
        // Plain text resumes right after the match. For "a **b** c" the match covers indexes 2 to
        // 6, so "a " is plain, "b" is bold, and " c" is added after the loop.
        last = m.range.last + 1
    }
    // The text after the last match, or all of it when nothing matched.
    append(text.substring(last))
}

/** Three dots pulsing one after another while the AI works. */
@Composable
fun SharedAILoadingView(modifier: Modifier = Modifier) {
    // phase climbs from 0 to 3 every 1.2 s and restarts. Its whole part picks the lit dot, so each
    // of the three dots is bright for about 400 ms in turn.
    val phase by rememberInfiniteTransition(label = "ai").animateFloat(
        initialValue = 0f,
        targetValue = 3f,
        animationSpec = infiniteRepeatable(tween(1200), RepeatMode.Restart),
        label = "dots",
    )
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        repeat(3) { i ->
            Box(
                Modifier.size(12.dp)
                    .alpha(if (phase.toInt() == i) 1f else 0.3f)
                    .background(MaterialTheme.colorScheme.primary, CircleShape),
            )
        }
    }
}

/** How the user stats (`compose.stats.SharedUserStatsSection`) come about. */
@Composable
fun SharedStatsDataCalculationExplanation(modifier: Modifier = Modifier) {
    // Fixed text only; it reads nothing from the stats themselves.
    Column(modifier.padding(horizontal = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("How your stats are calculated", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        listOf(
            "Rosters are the files in your recent list that still open on this computer.",
            "Factions, units and game systems count once per roster; the share is the part of your rosters that has them.",
            "Average points is the mean cost of the rosters that have one.",
            "Games are the played games you recorded; the win rate counts a draw as half a win.",
        ).forEach { Text("• $it", style = MaterialTheme.typography.bodyMedium) }
    }
}
