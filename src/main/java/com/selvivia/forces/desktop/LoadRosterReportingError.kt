/*
 * Loads a roster via DesktopRosterLoader; on failure it returns null and writes the exception
 * message, or a fallback prompt, into loadError.
 */
package com.selvivia.forces.desktop

import androidx.compose.runtime.MutableState
import com.selvivia.forcesmodels.ForceInterface

private fun loadRosterReportingError(path: String, loadError: MutableState<String?>): ForceInterface? =
    runCatching { DesktopRosterLoader.load(path) }
        .onFailure { loadError.value = it.message ?: "Link a roster to generate a game plan for this game." }
        .getOrNull()
