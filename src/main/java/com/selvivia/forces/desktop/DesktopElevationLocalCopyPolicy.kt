package com.selvivia.forces.desktop

import androidx.compose.runtime.MutableState
import com.selvivia.forcescore.rosters.ElevationLocalCopyPolicy
import com.selvivia.forcescore.rosters.LocalCopyDisposition
import java.io.File
import kotlinx.coroutines.CompletableDeferred

/**
 * Desktop implementation of [ElevationLocalCopyPolicy] backed by Compose state.
 * Stores a [CompletableDeferred] in the state and waits until it is completed,
 * then clears the state again.
 */
internal class DesktopElevationLocalCopyPolicy(val elevateDisposition: MutableState<CompletableDeferred<LocalCopyDisposition>?>) : ElevationLocalCopyPolicy {
    /**
     * Suspends until whoever observes the state completes the deferred.
     */
    override suspend fun resolve(file: File): LocalCopyDisposition {
        val deferred = CompletableDeferred<LocalCopyDisposition>()
        // A non-null value marks a pending decision. If it is never completed, this call never
        // returns.
        elevateDisposition.value = deferred
        // Cleared once a disposition arrives, or when the wait is cancelled.
        return try { deferred.await() } finally { elevateDisposition.value = null }
    }
}
