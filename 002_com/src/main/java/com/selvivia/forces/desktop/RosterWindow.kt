package com.selvivia.forces.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Unless given one, each window creates its own repository.
 */
internal class RosterWindow(
    val id: Long = System.nanoTime(),
    val repository: DesktopRosterRepository = DesktopRosterRepository(),
    unsupported: Pair<String, String>? = null
) {
    var title: MutableState<String> = mutableStateOf("Forces")
    var showFileInfo: MutableState<Boolean> = mutableStateOf(false)
    /**
     * Null means there is no unsupported-file info to show.
     */
    var unsupportedInfo: MutableState<Pair<String, String>?> = mutableStateOf(unsupported)
}
