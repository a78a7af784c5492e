package com.selvivia.forces.desktop

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.rosters.RosterVO

/** Outcome of a desktop roster import. */
data class DesktopImportOutcome(
    val roster: RosterVO,
    val force: ForceVO,
    val matchedCount: Int,
    val totalCount: Int,
    val unmatchedNames: List<String>,
    val repositoryName: String,
    val repositoryId: String,
)
