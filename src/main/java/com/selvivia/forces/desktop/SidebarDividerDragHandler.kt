/*
 * Resizes the sidebar from horizontal drags on its divider. It writes clamped widths into shared
 * Compose state and raises a flag while a drag is in progress.
 */
package com.selvivia.forces.desktop

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

/**
 * sidebarWidth is both read and written on every drag event, so whoever owns that state sees the
 * new width as it changes.
 */
internal class SidebarDividerDragHandler(
    private val isDraggingDivider: MutableState<Boolean>,
    private val density: Density,
    private val minWidth: Dp,
    private val maxWidth: Dp,
    private val sidebarWidth: MutableState<Dp>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Drag amounts arrive in pixels, so a 20px move at density 2 adds 10dp before the width is
        // clamped. Cancel clears the flag just as end does.
        detectDragGestures(
            onDragStart = {
                isDraggingDivider.value = true
            },
            onDragEnd = {
                isDraggingDivider.value = false
            },
            onDragCancel = {
                isDraggingDivider.value = false
            },
            onDrag = { change, dragAmount ->
                change.consume()
                val deltaDp = with(density) { dragAmount.x.toDp() }
                sidebarWidth.value = (sidebarWidth.value + deltaDp).coerceIn(minWidth, maxWidth)
            },
        )
    }
}
