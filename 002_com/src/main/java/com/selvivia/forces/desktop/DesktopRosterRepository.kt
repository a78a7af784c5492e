package com.selvivia.forces.desktop

import com.selvivia.forcesmodels.ForceInterface

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class DesktopRosterRepository {
    private val _force = MutableStateFlow<ForceInterface?>(null)
    val force: StateFlow<ForceInterface?> = _force.asStateFlow()

    /** Bumped after every [save]. */
    private val _version = MutableStateFlow(0)
    val version: StateFlow<Int> = _version.asStateFlow()

    private var _filePath: String? = null
    val filePath: String? get() = _filePath

    fun loadForce(force: ForceInterface, filePath: String) {
        _force.value = force
        _filePath = filePath
    }

    /** Writes the loaded force's roster to its original file and signals observers. */
    fun save() {
        // With no force or no path this returns quietly, and version stays unchanged. If the
        // loader throws, version is not bumped either.
        val roster = _force.value?.roster ?: return
        val path = _filePath ?: return
        DesktopRosterLoader.save(roster, path)
        _version.value++
    }

    /**
     * Version is left as it is, so it keeps counting saves across cleared and reloaded forces.
     */
    fun clear() {
        _force.value = null
        _filePath = null
    }
}
