package com.selvivia.forces.desktop

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.rosters.ElevationLocalCopyPolicy
import com.selvivia.forcescore.rosters.LocalCopyDisposition
import com.selvivia.forcescore.rosters.SharedSyncedRosterRepository
import com.selvivia.forcescore.rosters.SyncedRosterQuotaException
import com.selvivia.forcesmodels.RosterParser
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Uploads a desktop local roster file through the shared repository so it becomes a
 * synced roster, and reports the outcome in a snackbar. Quota failures and other
 * failures get different messages. The elevating flag and the pending local-copy
 * choice are always cleared when the upload ends.
 */
internal class ElevateLocalRosterAction(
        private val filePath: String,
        private val syncedRosterRepository: SharedSyncedRosterRepository,
        private val snackbarHostState: SnackbarHostState,
        private val isElevating: MutableState<Boolean>,
        private val elevateDisposition:
                MutableState<CompletableDeferred<LocalCopyDisposition>?>,
        private val onOpenRoster: (String) -> Unit,
        /** Asks the user what to do with the local copy unless the caller settles it. */
        private val policy: ElevationLocalCopyPolicy = DesktopElevationLocalCopyPolicy(elevateDisposition),
) {
    suspend operator fun invoke() {
        // Set before the try so the finally block clears it on every exit path.
        isElevating.value = true
        try {
            val loaded = DesktopRosterLoader.loadAny(filePath)
            // A blank roster name falls back to the file name without extension, e.g.
            // "/rosters/Guard.json" gives "Guard".
            val rosterName =
                    loaded.roster.name.ifBlank {
                        File(filePath).nameWithoutExtension
                    }
            val gameSystemName = loaded.gameSystem.name
            val jsonContent =
                    RosterParser.encodeRoster(
                            loaded.roster,
                            prettyPrint = true,
                    )

            // Checked before any upload. When full, return@let leaves only this lambda, so the
            // finally block still resets both states.
            syncedRosterRepository.hasStorageCapacity().let { hasCapacity ->
                if (!hasCapacity) {
                    snackbarHostState.showSnackbar(
                            "Roster storage is full. Delete a synced roster or upgrade your plan."
                    )
                    return@let
                }
                // The policy asks the user what to do with the local copy through
                // `elevateDisposition`; the finally block below clears it.

                val result =
                        syncedRosterRepository.elevateLocalRoster(
                                File(filePath),
                                rosterName,
                                gameSystemName,
                                jsonContent,
                                policy,
                        )
                // Logged only after elevateLocalRoster returns without throwing.
                desktopLogEvent("synced_roster_uploaded", mapOf("game_system" to gameSystemName))
                snackbarHostState.showSnackbar("Roster is now synced with your account")
                // Open the local copy of the synced roster, if there is one, on the main thread.
                result.localFile?.let { file ->
                    withContext(Dispatchers.Main) { onOpenRoster(file.absolutePath) }
                }
            }
        } catch (e: SyncedRosterQuotaException) {
            // Same text as the capacity check, for when the repository itself rejects on quota.
            // This catch precedes the generic one, so quota failures get this message.
            snackbarHostState.showSnackbar(
                    "Roster storage is full. Delete a synced roster or upgrade your plan."
            )
        } catch (e: Exception) {
            ForcesLog.d("[SyncedRosters] Upload failed: ${e.message}")
            snackbarHostState.showSnackbar("Couldn't upload this roster. Please try again.")
        } finally {
            // Cleared on success, full storage and failure alike, so the next elevation starts
            // with no stale pending choice.
            isElevating.value = false
            elevateDisposition.value = null
        }
    }

}
