/*
 * Wires the shared synced-roster repository to desktop sources: it reads the token from
 * DesktopAccountTokenStore, keeps synced files under the user's home directory and uses a fixed
 * server base address.
 */
package com.selvivia.forces.desktop

import com.selvivia.forcescore.appdatabase.RosterMetaRepository
import com.selvivia.forcescore.rosters.SharedSyncedRosterRepository
import com.selvivia.forcescore.settings.SettingsRepository
import java.io.File

/** Builds the [SharedSyncedRosterRepository] for desktop. */
fun DesktopSyncedRosterRepository(
    settingsRepository: SettingsRepository,
    rosterMetaRepository: RosterMetaRepository,
): SharedSyncedRosterRepository = SharedSyncedRosterRepository(
    settingsRepository,
    rosterMetaRepository,
    { DesktopAccountTokenStore.getToken() },
    {
        // The token and the folder are passed as lambdas, so each value is computed when the
        // shared repository invokes them, not at construction.
        File(System.getProperty("user.home"), ".forces/synced")
    },
    "http://localhost:8080"
)
