package com.selvivia.forces.desktop

import com.selvivia.forcescore.featureflags.RemoteFeatureFlags
import com.selvivia.forcescore.helpers.ForcesLog
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.attribute.PosixFilePermission

/**
 * File-backed bearer-token store for the desktop account session.
 *
 * The token lives in `~/.forces/credentials`. On POSIX filesystems the file is
 * restricted to the owner (0600 via [Files.setPosixFilePermissions]); on
 * non-POSIX filesystems the plain file is used as is.
 */
object DesktopAccountTokenStore {
    /**
     * Resolved on every call from user.home, so it follows the property's current value.
     */
    private fun getPath(): Path {
        return Paths.get(
            System.getProperty("user.home"),
            ".forces",
            "credentials"
        )
    }

    /** Property form of [getToken] and [setToken]; assigning null clears the store. */
    var token: String?
        @JvmName("tokenOrNull") get() = getToken()
        @JvmName("assignToken") set(value) = if (value == null) clear() else setToken(value)

    fun getToken(): String? {
        return try {
            val path = getPath()
            if (Files.exists(path)) {
                // Surrounding whitespace is dropped, and an empty or blank file counts as no
                // token.
                Files.readString(path).trim().ifBlank { null }
            } else {
                null
            }
        } catch (e: Exception) {
            // Any read failure is logged and returned as no token, never thrown.
            ForcesLog.d("[Account] Could not read credentials: ${e.message}")
            null
        }
    }

    /**
     * Write failures are only logged, and feature flags are re-keyed even when the write failed.
     */
    fun setToken(token: String) {
        try {
            val path = getPath()
            // Creates ~/.forces if it is missing, since writeString needs the parent directory to
            // exist.
            Files.createDirectories(path.parent)
            Files.writeString(path, token)
            // Owner-only on POSIX; best-effort elsewhere.
            restrictPermissions(path)
        } catch (e: Exception) {
            ForcesLog.d("[Account] Could not write credentials: ${e.message}")
        }
        // Re-key feature flags to the new caller.
        refreshFlagsForNewCaller(token)
    }

    fun clear() {
        try {
            Files.deleteIfExists(getPath())
        } catch (e: Exception) {
            ForcesLog.d("[Account] Could not clear credentials: ${e.message}")
        }
        // Flags are re-keyed with a null token even if the deletion failed.
        refreshFlagsForNewCaller(null)
    }

    private fun refreshFlagsForNewCaller(token: String?) {
        RemoteFeatureFlags.refreshAfterAuthChange(token)
    }

    private fun restrictPermissions(path: Path) {
        try {
            Files.setPosixFilePermissions(
                path,
                setOf(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE)
            )
        } catch (_: UnsupportedOperationException) {
            // Non-POSIX filesystem — the file keeps its default permissions.
        } catch (e: Exception) {
            ForcesLog.d("[Account] Could not restrict credential permissions: ${e.message}")
        }
    }
}
