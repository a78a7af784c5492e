/*
 * Resizes the tree panel when its divider is dragged sideways, clamping the width to its limits.
 * It raises a flag for the duration of the drag.
 */
package com.selvivia.forces.desktop

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

/**
 * This matches the sidebar handler except that drag deltas are subtracted from the width, which
 * suits a panel that sits to the right of its divider.
 */
internal class TreeDividerDragHandler(
    private val isDraggingTreeDivider: MutableState<Boolean>,
    private val density: Density,
    private val treeMinWidth: Dp,
    private val treeMaxWidth: Dp,
    private val treePanelWidth: MutableState<Dp>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // A 30px drag to the right at density 1.5 is 20dp, so a 300dp panel shrinks to 280dp. A
        // leftward drag that would push it past treeMaxWidth stops at that limit.
        detectDragGestures(
            onDragStart = {
                isDraggingTreeDivider.value = true
            },
            onDragEnd = {
                isDraggingTreeDivider.value = false
            },
            onDragCancel = {
                isDraggingTreeDivider.value = false
            },
            onDrag = { change, dragAmount ->
                change.consume()
                val deltaDp = with(density) { dragAmount.x.toDp() }
                // The panel grows as the divider moves left
                treePanelWidth.value = (treePanelWidth.value - deltaDp).coerceIn(treeMinWidth, treeMaxWidth)
            },
        )
    }
}
