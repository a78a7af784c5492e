/*
 * Hands the synced roster file's absolute path to the open callback.
 */
package com.selvivia.forces.desktop

import java.io.File

internal suspend fun openSyncedRoster(
    onOpenRoster: (String) -> Unit,
    synced: File,
) {
    onOpenRoster(synced.absolutePath)
}
