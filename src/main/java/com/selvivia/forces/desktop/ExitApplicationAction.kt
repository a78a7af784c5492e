/*
 * Wraps an ApplicationScope as a plain no-argument function that exits the application when
 * invoked.
 */
package com.selvivia.forces.desktop

import androidx.compose.ui.window.ApplicationScope

/**
 * Function reference to [ApplicationScope.exitApplication].
 */
internal class ExitApplicationAction(
    private val receiver: ApplicationScope,
) : () -> Unit {
    override fun invoke() {
        receiver.exitApplication()
    }
}
