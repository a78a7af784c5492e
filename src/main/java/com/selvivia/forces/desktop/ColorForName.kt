/*
 * Wraps the view model's colorFor lookup as a (String) -> Color function object.
 */
package com.selvivia.forces.desktop

import androidx.compose.ui.graphics.Color

private class ColorForName(
    private val viewModel: DesktopMetaViewModel,
) : (String) -> Color {
    override fun invoke(name: String): Color {
        return viewModel.colorFor(name)
    }
}
