/*
 * Asks the top-units view model to load data for one game system, identified by its reportedName()
 * string.
 */
package com.selvivia.forces.desktop

import com.selvivia.forcescore.meta.viewmodels.MetaTopUnitsViewModel
import com.selvivia.forcesmodels.GameSystem

internal fun loadTopUnits(
    topUnitsViewModel: MetaTopUnitsViewModel,
    gameSystem: GameSystem,
) {
    topUnitsViewModel.load(gameSystem.reportedName())
}
