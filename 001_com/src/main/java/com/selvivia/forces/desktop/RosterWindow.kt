package com.selvivia.forces.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * State holder for one roster document window: its repository plus the
 * observable title, file-info, unsupported-file and raise-request state.
 * Unless given one, each window creates its own repository.
 */
class RosterWindow(
    val id: Long = System.nanoTime(),
    val repository: DesktopRosterRepository = DesktopRosterRepository(),
    unsupported: Pair<String, String>? = null
) {
    /**
     * Shown as the title until something assigns a new value.
     */
    var title: MutableState<String> = mutableStateOf("Forces")
    var showFileInfo: MutableState<Boolean> = mutableStateOf(false)
    /**
     * Starts from the constructor's pair; null means no unsupported-file notice is shown.
     */
    var unsupportedInfo: MutableState<Pair<String, String>?> = mutableStateOf(unsupported)

    /** Counter bumped to ask this window to bring itself to the front. */
    var raiseRequest: MutableState<Int> = mutableStateOf(0)
}
