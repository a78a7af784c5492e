package com.selvivia.forces.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope
import java.awt.event.WindowFocusListener

/**
 * Disposable for the FrameWindowScope's window-focus listener.
 * Removes the listener when the composable leaves the composition.
 */
internal class WindowFocusDisposable(
    private val scope: FrameWindowScope,
    private val listener: WindowFocusListener,
) : DisposableEffectResult {
    /**
     * Must remove the same listener instance that was added. Otherwise the window keeps calling a
     * listener from a disposed composition.
     */
    override fun dispose() {
        scope.window.removeWindowFocusListener(listener)
    }
}
