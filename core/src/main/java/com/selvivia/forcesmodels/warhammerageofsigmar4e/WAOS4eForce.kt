/*
 * Models a 4th edition Age of Sigmar roster the same way as WAOSForce, under its own game system.
 * WAOS4eUnit reads attacks through the shared AoSAttack.from.
 */
package com.selvivia.forcesmodels.warhammerageofsigmar4e

import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.RosterForce
import com.selvivia.forcesmodels.RosterUnit
import com.selvivia.forcesmodels.warhammerageofsigmar.AoSAttack

class WAOS4eForce(roster: RosterVO) : RosterForce(roster, GameSystem.warhammerAgeOfSigmar4thEdition, ::WAOS4eUnit)

class WAOS4eUnit(selection: SelectionVO, costName: String?) : RosterUnit(selection, GameSystem.warhammerAgeOfSigmar4thEdition, costName) {
    /**
     * AoSAttack.from looks up both "To Hit" and "Hit", so either column name is read.
     */
    val allAttacks: List<AoSAttack> = profiles.mapNotNull(AoSAttack::from)
}
