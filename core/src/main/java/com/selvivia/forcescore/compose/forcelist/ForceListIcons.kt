package com.selvivia.forcescore.compose.forcelist

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloseFullscreen
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvivia.forcesmodels.GameSystem
import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.symbol_campaign_24
import forces.forcescore.generated.resources.symbol_download_24
import forces.forcescore.generated.resources.symbol_info_24
import org.jetbrains.compose.resources.painterResource

@Composable fun campaignIconPainter(): Painter = painterResource(Res.drawable.symbol_campaign_24)
@Composable fun downloadIconPainter(): Painter = painterResource(Res.drawable.symbol_download_24)
@Composable fun infoIconPainter(): Painter = painterResource(Res.drawable.symbol_info_24)
@Composable fun discordIconPainter(): Painter = rememberVectorPainter(Icons.Default.Forum)
@Composable fun linkIconPainter(): Painter = rememberVectorPainter(Icons.Default.Link)
@Composable fun settingsIconPainter(): Painter = rememberVectorPainter(Icons.Default.Settings)
@Composable fun collapseContentIconPainter(): Painter = rememberVectorPainter(Icons.Default.CloseFullscreen)
@Composable fun folderIconPainter(): Painter = rememberVectorPainter(Icons.Default.Folder)
@Composable fun legendsIconPainter(): Painter = rememberVectorPainter(Icons.Default.Star)

/** The icon of a catalogue group ("Imperium", "Chaos", "Xenos"), or null: callers then show its initial. */
@Composable
fun groupIconPainterFor(groupName: String): Painter? = when (groupName.trim().lowercase()) {
    "imperium" -> Icons.Default.Shield
    "chaos" -> Icons.Default.LocalFireDepartment
    "xenos" -> Icons.Default.Public
    else -> null
}?.let { rememberVectorPainter(it) }

/** A game system's short code on a tinted [shape], where a list names the system. */
@Composable
fun SharedGameSystemCircleBadge(
    gameSystem: GameSystem,
    size: Dp = 36.dp,
    shape: Shape = CircleShape,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier.size(size).clip(shape).background(MaterialTheme.colorScheme.primaryContainer),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = gameSystem.shortName().uppercase(),
            fontSize = (size.value * 0.24f).sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            color = MaterialTheme.colorScheme.onPrimaryContainer,
        )
    }
}

/** The points cost of a force, in a primary pill. */
@Composable
fun SharedPrimaryCostPill(cost: String, modifier: Modifier = Modifier) =
    CostPill(cost, MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.onPrimary, modifier)

/** A secondary cost (e.g. command points), in a tertiary pill. */
@Composable
fun SharedTertiaryCostPill(cost: String, modifier: Modifier = Modifier) =
    CostPill(cost, MaterialTheme.colorScheme.tertiary, MaterialTheme.colorScheme.onTertiary, modifier)

@Composable
internal fun CostPill(cost: String, container: Color, content: Color, modifier: Modifier = Modifier) {
    Text(
        text = cost,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.SemiBold,
        color = content,
        modifier = modifier.background(container, RoundedCornerShape(50)).padding(horizontal = 8.dp, vertical = 2.dp),
    )
}
