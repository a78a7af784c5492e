/*
 * Selects the first listed graph faction only when none is selected yet; with an empty list or an
 * existing selection, nothing changes.
 */
package com.selvivia.forces.desktop

import androidx.compose.runtime.State
import com.selvivia.forcescore.meta.viewmodels.UnitGraphViewModel

internal fun selectFirstGraphFaction(
    graphFaction: State<String?>,
    graphFactions: State<List<String>>,
    gv: UnitGraphViewModel,
) {
    if (graphFaction.value == null) {
        graphFactions.value.firstOrNull()?.let { gv.selectFaction(it) }
    }
}
