/*
 * Holds fixed composable content as vals of one object: short text labels, 16dp or 18dp icons, and
 * submenu chevrons that call SubmenuChevron. Because each is a val of an object, every reader gets
 * the same lambda instance rather than a new one. Theme colors are read inside each lambda, so the
 * tint follows whatever MaterialTheme is active where the content is composed. Most icons use an
 * onSurface tint. The edit icons drop it to 40% alpha, and the overflow and close icons use other
 * theme colors.
 */
package com.selvivia.forces.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.symbol_close_24
import forces.forcescore.generated.resources.symbol_edit_24
import forces.forcescore.generated.resources.symbol_edit_note
import forces.forcescore.generated.resources.symbol_network_intelligence_24
import org.jetbrains.compose.resources.painterResource

/**
 * The object is initialized on first access, and all of its vals are created together at that
 * point.
 */
public object `ComposableSingletons$PlayViewKt` {
    internal val webSearchText: @Composable () -> Unit = @Composable {
        Text(text = "Web Search")
    }
    /**
     * Identical in icon, size and tint to webSearchDestinationIcon, but a separate instance, so
     * editing one leaves the other unchanged.
     */
    internal val webSearchIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Default.Search,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.onSurface
        )
    }
    internal val femaleText: @Composable () -> Unit = @Composable {
        Text("Female")
    }
    internal val maleText: @Composable () -> Unit = @Composable {
        Text("Male")
    }
    internal val flagIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Default.Flag,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.onSurface
        )
    }
    internal val webSearchDestinationIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Default.Search,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.onSurface
        )
    }
    /**
     * painterResource resolves the generated drawable during composition, and the 0.4 alpha makes
     * this icon appear muted next to the full-tint icons.
     */
    internal val editNoteIcon: @Composable () -> Unit = @Composable {
        Icon(
            painter = painterResource(Res.drawable.symbol_edit_note),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f)
        )
    }
    /**
     * submenuChevron, webSearchChevron, aiChevron and spareSubmenuChevron all render
     * SubmenuChevron, each as its own lambda instance.
     */
    internal val submenuChevron: @Composable () -> Unit = @Composable {
        SubmenuChevron()
    }
    /**
     * Draws the same drawable, size and tint as aiSummaryIcon.
     */
    internal val aiIcon: @Composable () -> Unit = @Composable {
        Icon(
            painter = painterResource(Res.drawable.symbol_network_intelligence_24),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.onSurface
        )
    }
    internal val webSearchChevron: @Composable () -> Unit = @Composable {
        SubmenuChevron()
    }
    internal val editIcon: @Composable () -> Unit = @Composable {
        Icon(
            painter = painterResource(Res.drawable.symbol_edit_24),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f)
        )
    }
    internal val aiText: @Composable () -> Unit = @Composable {
        Text("AI")
    }
    internal val aiChevron: @Composable () -> Unit = @Composable {
        SubmenuChevron()
    }
    internal val spareSubmenuChevron: @Composable () -> Unit = @Composable {
        SubmenuChevron()
    }
    /**
     * Together with closeIcon, this is one of only two icons here with a contentDescription, so
     * accessibility services announce it. The others pass null and are skipped.
     */
    internal val moreOptionsIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Default.MoreVert,
            contentDescription = "More options",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
        )
    }
    internal val aiSummaryIcon: @Composable () -> Unit = @Composable {
        Icon(
            painter = painterResource(Res.drawable.symbol_network_intelligence_24),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.onSurface
        )
    }
    internal val reportSentText: @Composable () -> Unit = @Composable {
        Text("Report sent.")
    }
    /**
     * This is the only lambda with a RowScope receiver, so it fits a slot typed RowScope.() ->
     * Unit but not the plain () -> Unit slots the other vals suit.
     */
    internal val okText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "OK")
    }
    /**
     * Uses the primary color instead of onSurface, so it stands out from the other icons.
     */
    internal val closeIcon: @Composable () -> Unit = @Composable {
        Icon(
            painter = painterResource(Res.drawable.symbol_close_24),
            contentDescription = "Close",
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }
}
