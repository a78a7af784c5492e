/*
 * Suspends until the deferred pair is completed, then returns that pair.
 */
package com.selvivia.forces.desktop

import kotlinx.coroutines.CompletableDeferred

private suspend fun awaitReceived(received: CompletableDeferred<Pair<String, String>>): Pair<String, String> =
    received.await()
