package com.selvivia.forces.desktop

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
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

    /** Bumped after every [save]. */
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

    /** Writes the loaded force's roster to its original file and signals observers. */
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

    /**
     * Version is left as it is, so it keeps counting saves across cleared and reloaded forces.
     */
    fun clear() {
        _force.value = null
        _filePath = null
    }
}

/**
 * CompositionLocal that holds the injected [DesktopRosterRepository] instance.
 * Reading it without a provided value throws.
 */
val LocalRosterRepository: ProvidableCompositionLocal<DesktopRosterRepository> = compositionLocalOf<DesktopRosterRepository> {
    // Runs only when no provider supplies a repository, so a missing provider fails at first read.
    error("No DesktopRosterRepository provided")
}
