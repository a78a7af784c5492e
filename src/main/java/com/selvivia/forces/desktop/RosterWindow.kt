package com.selvivia.forces.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.selvivia.forcescore.helpers.RosterFileOperations
import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.GenericForce
import java.io.File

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

    /** Shows [force], read from [path], under the roster's name. */
    fun show(force: ForceInterface, path: String) {
        unsupportedInfo.value = null
        repository.loadForce(force, path)
        title.value = RosterFileOperations.displayName(force.roster.name, File(path).name)
    }

    /** Reads [path] into this window, where a roster of an unsupported game system waits behind the notice; false when unreadable. */
    fun open(path: String): Boolean = runCatching { DesktopRosterLoader.loadAny(path) }.onSuccess { force ->
        show(force, path)
        if (force is GenericForce) unsupportedInfo.value = force.roster.gameSystemName to path
    }.isSuccess
}
