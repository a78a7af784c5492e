package com.selvivia.forces.desktop

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.appdatabase.RosterMetaRepository
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.modifiers.ProfileBaker
import com.selvivia.forcescore.modifiers.ProfileRehydrator

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Writes the roster to [customPath] or to a free file name under ~/.forces/rosters,
 * then records, elevates or pushes it and reports the final path to [onComplete].
 */
suspend fun DesktopRosterEditViewModel.saveRosterToFile(customPath: String?, rosterToSave: RosterVO, onComplete: (String) -> Unit) {
    try {
        // A custom path is used as given, with no renaming if the file already exists.
        val outputFile = if (customPath != null) {
            File(customPath)
        } else {
            val outputDir = File(System.getProperty("user.home"), ".forces/rosters")
            outputDir.mkdirs()

            val ext = if (settingsRepository.useExperimentalJsonRosterFormat.value) "json" else "ros"
            // Slashes are replaced so the roster name cannot add extra directories under the
            // rosters folder.
            val baseFileName = rosterName.replace("/", "_").replace("\\", "_")
            var fileName = "$baseFileName.$ext"
            var file = File(outputDir, fileName)

            var fileCounter = 1
            // Name collision example: if "Army.ros" exists, this tries "Army 1.ros", then "Army
            // 2.ros".
            while (file.exists()) {
                fileName = "$baseFileName $fileCounter.$ext"
                file = File(outputDir, fileName)
                fileCounter++
            }
            file
        }

        outputFile.parentFile?.mkdirs()

        // Bake profiles of every force that has resources before writing;
        // they are rehydrated in memory once the file is written, or once writing fails.
        val bakedForces = mutableListOf<Pair<ForceVO, RosterEditingResources>>()
        try {
            rosterToSave.forces?.forEach { force ->
                val resources = getOrLoadResourcesForForce(force)
                if (resources != null) {
                    bakedForces.add(force to resources)
                    ProfileBaker.bakeForce(force, rosterToSave, resources)
                }
            }

            // The format follows the output file's own extension, so a custom ".json" path is written
            // as JSON whatever the setting says.
            DesktopRosterLoader.save(rosterToSave, outputFile.absolutePath)
        } finally {
            // Rehydrate the baked forces.
            for ((force, resources) in bakedForces) {
                ProfileRehydrator.rehydrateForce(force, resources, rosterToSave)
            }
        }

        // Only default-path saves to the Forces account are elevated.
        val savePath = if (!saveToForcesAccount || customPath != null) {
            null
        } else {
            elevateNewRoster(outputFile, rosterToSave)
        }

        if (savePath == null) {
            // Not elevated: record meta for the local file.
            try {
                val rosterMetaRepository = RosterMetaRepository(rosterMetaDAO)
                rosterMetaRepository.recordRoster(rosterToSave, outputFile.absolutePath)
            } catch (e: Exception) {
                ForcesLog.d("Failed to record roster meta after save: ${e.message}")
            }
        }

        // The callback runs on Main before any sync push, so the caller gets the path without
        // waiting for the push.
        withContext(Dispatchers.Main) {
            onComplete(savePath ?: outputFile.absolutePath)
        }

        // Push to the synced account only when the roster was not elevated.
        if (savePath == null) {
            try {
                syncedRosterRepository.pushToSyncedAccountIfNeeded(outputFile)
            } catch (e: Exception) {
                ForcesLog.d("[SyncedRosters] Push after save failed: ${e.message}")
            }
        }
    } catch (e: Exception) {
        // On any failure onComplete is never called; the error is only printed.
        println("Failed to save roster: ${e.message}")
    }
}
