/*
 * Holds one immutable snapshot of the desktop force-makeup screen: the roster, its forces and cost
 * limits, the catalogues, the warnings, and the loading and error flags. The defaults describe a
 * screen that is still loading, with nothing chosen.
 */
package com.selvivia.forces.desktop

import com.selvivia.bsparse.vo.CostLimitVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.viewmodels.ForceWarning

data class DesktopForceMakeupState(
    val roster: RosterVO? = null,
    val forces: List<ForceVO> = emptyList(),
    val costLimits: List<CostLimitVO> = emptyList(),
    val canProceed: Boolean = false,
    val availableCatalogues: List<String> = emptyList(),
    val isLoading: Boolean = true,
    val errorMessage: String? = null,
    val forceWarnings: List<ForceWarning> = emptyList()
)
