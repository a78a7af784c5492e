package com.selvivia.forces.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.forcescore.compose.SnippetTheme
import forces.desktopapp.generated.resources.Res
import forces.desktopapp.generated.resources.allDrawableResources
import org.jetbrains.compose.resources.painterResource

/** "#RRGGBB" or "#AARRGGBB" as a colour; null for anything else. */
private fun snippetColor(hex: String?): Color? =
    hex?.removePrefix("#")?.takeIf { it.length == 6 || it.length == 8 }
        ?.let { runCatching { Color(("FF$it").takeLast(8).toLong(16).toInt()) }.getOrNull() }

/** One force of the roster being made, in its faction's snippet colours, with a remove button. */
@Composable
fun DesktopForceRow(
    force: ForceVO,
    snippetTheme: SnippetTheme?,
    shape: Shape,
    clickAction: () -> Unit,
) {
    val background = snippetColor(snippetTheme?.backgroundColor) ?: MaterialTheme.colorScheme.surfaceVariant
    val foreground = snippetColor(snippetTheme?.forgroundColor) ?: MaterialTheme.colorScheme.onSurfaceVariant
    Surface(shape = shape, color = background, contentColor = foreground, modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            snippetTheme?.imageResourceName?.let { Res.allDrawableResources[it] }?.let {
                Image(painterResource(it), contentDescription = null, modifier = Modifier.size(41.dp))
            }
            Column(Modifier.weight(1f)) {
                Text(force.name, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                Text(force.catalogueName, style = MaterialTheme.typography.bodySmall)
                snippetTheme?.snippet?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = MaterialTheme.typography.labelSmall, maxLines = 2, modifier = Modifier.padding(top = 4.dp))
                }
            }
            IconButton(onClick = clickAction, content = ComposableSingletonsDesktopForceMakeupScreenKt.removeIcon)
        }
    }
}
