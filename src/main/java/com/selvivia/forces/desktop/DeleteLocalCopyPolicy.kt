/*
 * Supplies a desktop local-copy policy that gives the same answer for every file.
 */
package com.selvivia.forces.desktop

import com.selvivia.forcescore.rosters.ElevationLocalCopyPolicy
import com.selvivia.forcescore.rosters.LocalCopyDisposition

import java.io.File

// --- Policy for Desktop ---

object DeleteLocalCopyPolicy : ElevationLocalCopyPolicy {
    /**
     * The file is never read or checked; every call resolves to DELETE.
     */
    override suspend fun resolve(file: File): LocalCopyDisposition = LocalCopyDisposition.DELETE
}
