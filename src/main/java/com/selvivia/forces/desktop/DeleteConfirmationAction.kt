/*
 * Marks the given entry as the one awaiting delete confirmation by storing it in a shared nullable
 * Compose state when invoked.
 */
package com.selvivia.forces.desktop

import androidx.compose.runtime.MutableState
import com.selvivia.forcesmodels.repository.RepositoryGameSystem

internal class DeleteConfirmationAction(
    private val entry: RepositoryGameSystem,
    private val deleteConfirmation: MutableState<RepositoryGameSystem?>
) : () -> Unit {
    override fun invoke() {
        deleteConfirmation.value = entry
    }
}
