/*
 * Draws the title bar of an undecorated window and acts on the window through its WindowState: the
 * three round buttons close it, minimise it, or toggle between maximised and floating placement.
 * An AWT focus listener feeds a remembered flag. When that flag is false, the buttons turn the
 * outline colour and the title dims to half alpha. The buttons sit at the start edge, and the icon
 * and title are centred across the whole bar.
 */
package com.selvivia.forces.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import java.awt.event.WindowEvent
import org.koin.compose.koinInject
import java.awt.event.WindowFocusListener

/** Height of [WindowTitleBar]; window content starts below it on macOS. */
val windowTitleBarHeight = 32.dp

/**
 * The title bar of an undecorated macOS window: close, minimise and zoom buttons (grey while the
 * window is in the background, as native ones are), the app icon and the centred title.
 */
@Composable
fun WindowTitleBar(
    title: String,
    icon: Painter?,
    windowState: WindowState,
    onCloseRequest: () -> Unit,
    windowScope: FrameWindowScope,
) {
    // Seeded from the window's current focus, so the first frame is right before any focus event
    // arrives.
    var focused by remember { mutableStateOf(windowScope.window.isFocused) }
    // Keyed on windowScope, so a new scope registers a fresh listener. The listener only writes
    // the flag, and each write recomposes the bar.
    DisposableEffect(windowScope) {
        val listener = object : WindowFocusListener {
            override fun windowGainedFocus(e: WindowEvent?) { focused = true }
            override fun windowLostFocus(e: WindowEvent?) { focused = false }
        }
        windowScope.window.addWindowFocusListener(listener)
        // The effect block must end with its disposal result, which is built from the same scope
        // and listener that were just registered.
        WindowFocusDisposable(windowScope, listener)
    }
    // Main draws the bar outside the window content's theme, so it applies the theme itself.
    ForcesTheme(koinInject()) {
        Box(
            modifier = Modifier.fillMaxWidth().height(windowTitleBarHeight).background(MaterialTheme.colorScheme.surface),
            contentAlignment = Alignment.Center,
        ) {
            // Aligned to the start inside a Box whose default alignment is centre, so the buttons
            // do not shift the centred title row.
            Row(
                modifier = Modifier.align(Alignment.CenterStart).padding(start = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                TrafficLight(Color(0xFFFF5F57), focused, onCloseRequest)
                TrafficLight(Color(0xFFFEBC2E), focused) { windowState.isMinimized = true }
                TrafficLight(Color(0xFF28C840), focused) {
                    // Only Maximized maps back to Floating; any other placement becomes Maximized.
                    // For example, Floating goes to Maximized, and so does Fullscreen.
                    windowState.placement =
                        if (windowState.placement == WindowPlacement.Maximized) WindowPlacement.Floating else WindowPlacement.Maximized
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Color.Unspecified leaves the painter's own colours untinted; the 16dp icon is
                // skipped entirely when no painter is given.
                icon?.let { Icon(it, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.Unspecified) }
                Text(
                    title,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = if (focused) 1f else 0.5f),
                )
            }
        }
    }
}

@Composable
private fun TrafficLight(color: Color, active: Boolean, onClick: () -> Unit) {
    // A 12dp circle filled with the button's colour while active, and with the theme
    // outlineVariant otherwise.
    Box(
        Modifier.size(12.dp).clip(CircleShape)
            .background(if (active) color else MaterialTheme.colorScheme.outlineVariant)
            .clickable(onClick = onClick),
    )
}
