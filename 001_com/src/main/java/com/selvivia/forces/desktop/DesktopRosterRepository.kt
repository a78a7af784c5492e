package com.selvivia.forces.desktop

import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.reporting.ArmyReportingService
import com.selvivia.forcescore.rosters.SharedSyncedRosterRepository
import com.selvivia.forcesmodels.ForceInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.koin.java.KoinJavaComponent
import java.io.File

/**
 * Holds the currently loaded force in memory.
 */
class DesktopRosterRepository {
    private val _force = MutableStateFlow<ForceInterface?>(null)
    val force: StateFlow<ForceInterface?> = _force.asStateFlow()

    private val _version = MutableStateFlow(0)
    val version: StateFlow<Int> = _version.asStateFlow()

    private var _filePath: String? = null
    val filePath: String? get() = _filePath

    fun loadForce(force: ForceInterface, filePath: String) {
        _force.value = force
        _filePath = filePath
        // Report the loaded army
        ArmyReportingService().reportArmy(force, DesktopReportingIdentityProvider())
        // Log the load event with its game system
        desktopLogEvent("loaded_roster", mapOf("game_system" to force.getGameSystem().name))
    }

    fun save() {
        // Saving is skipped silently when no force, roster or path is loaded.
        val force = _force.value ?: return
        val roster = force.roster ?: return
        val filePath = _filePath ?: return
        DesktopRosterLoader.save(roster, filePath)
        // Incremented only after the write returned; a failed write throws before this, so
        // observers see completed saves only.
        _version.value += 1
        // Push to synced account after save (non-blocking)
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val repo = KoinJavaComponent.get<SharedSyncedRosterRepository>(
                    SharedSyncedRosterRepository::class.java
                )
                repo.pushToSyncedAccountIfNeeded(File(filePath))
            } catch (e: Exception) {
                ForcesLog.d("[SyncedRosters] Push after save failed: ${e.message}")
            }
        }
    }

    fun clear() {
        _force.value = null
        _filePath = null
    }
}
