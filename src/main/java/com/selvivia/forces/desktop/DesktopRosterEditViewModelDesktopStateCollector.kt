/*
 * Acts as a flow collector that turns each shared roster-edit state into the view model's desktop
 * state.
 */
package com.selvivia.forces.desktop

import com.selvivia.forcescore.viewmodels.ComposeRosterEditState

import kotlinx.coroutines.flow.FlowCollector

class DesktopRosterEditViewModelDesktopStateCollector(private val viewModel: DesktopRosterEditViewModel) : FlowCollector<ComposeRosterEditState> {
    /**
     * Each emission replaces the previous desktop state.
     */
    override suspend fun emit(value: ComposeRosterEditState) {
        // Mirror each shared state into the desktop state
        viewModel._desktopState.value = viewModel.desktopStateFrom(value)
    }
}
