/*
 * Consumes a pending faction once: when one is set, it is cleared before its synergies open, so a
 * second call does nothing.
 */
package com.selvivia.forces.desktop

import androidx.compose.runtime.MutableState

internal fun openPendingSynergies(
    pendingSynergiesFaction: MutableState<String?>,
    viewModel: DesktopMetaViewModel,
) {
    val faction = pendingSynergiesFaction.value
    if (faction != null) {
        pendingSynergiesFaction.value = null
        viewModel.openSynergies(faction)
    }
}
