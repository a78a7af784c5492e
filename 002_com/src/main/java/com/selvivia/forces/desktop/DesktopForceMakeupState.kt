package com.selvivia.forces.desktop

import com.selvivia.bsparse.vo.CostLimitVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.viewmodels.ForceWarning

/**
 * The defaults describe the state before loading finishes: loading is shown, there is no roster,
 * and proceeding is blocked.
 */
data class DesktopForceMakeupState(
    val roster: RosterVO? = null,
    val forces: List<ForceVO> = emptyList(),
    val costLimits: List<CostLimitVO> = emptyList(),
    val canProceed: Boolean = false,
    val availableCatalogues: List<String> = emptyList(),
    val isLoading: Boolean = true,
    val error: String? = null,
    val forceWarnings: List<ForceWarning> = emptyList(),
)
