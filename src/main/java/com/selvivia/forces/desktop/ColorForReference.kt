/*
 * Exposes the view model's colorFor(slice, index) as a two-argument function, so a caller gets one
 * color per faction slice and position.
 */
package com.selvivia.forces.desktop

import androidx.compose.ui.graphics.Color
import com.selvivia.forcescore.meta.models.FactionSlice

private class ColorForReference(
    private val receiver: DesktopMetaViewModel,
) : (FactionSlice, Int) -> Color {
    override fun invoke(
        slice: FactionSlice,
        index: Int,
    ): Color {
        return receiver.colorFor(slice, index)
    }
}
