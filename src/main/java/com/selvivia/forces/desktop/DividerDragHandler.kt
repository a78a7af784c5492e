/*
 * Turns horizontal pointer drags on a divider into a new sidebar width, clamped between a minimum
 * and a maximum, and records in shared state whether a drag is in progress.
 */
package com.selvivia.forces.desktop

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

/**
 * The two MutableState values are supplied from outside, so the width and drag flag written here
 * are seen wherever those states are read.
 */
private class DividerDragHandler(
    private val isDraggingDivider: MutableState<Boolean>,
    private val density: Density,
    private val minWidth: Dp,
    private val maxWidth: Dp,
    private val sidebarWidth: MutableState<Dp>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Only the x component of each drag step changes the width, so vertical motion is ignored;
        // e.g. 240 dp plus a 30 dp step with a 250 dp maximum gives 250 dp. Consuming the change
        // marks the event as handled.
        detectDragGestures(
            onDragStart = { isDraggingDivider.value = true },
            onDragEnd = { isDraggingDivider.value = false },
            onDragCancel = { isDraggingDivider.value = false },
            onDrag = { change, dragAmount ->
                change.consume()
                // Horizontal drag distance converted from pixels to Dp
                val delta = with(density) { dragAmount.x.toDp() }
                sidebarWidth.value = (sidebarWidth.value + delta).coerceIn(minWidth, maxWidth)
            },
        )
    }
}
