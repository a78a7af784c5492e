/*
 * Models an 11th edition 40k roster. W40k11eForce hands RosterForce its game system and
 * W40k11eUnit's constructor. Each unit reads its weapons with the same W40kProfileWeapon.from as
 * the 10th edition unit.
 */
package com.selvivia.forcesmodels.warhammer40k11e

import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.RosterForce
import com.selvivia.forcesmodels.RosterUnit
import com.selvivia.forcesmodels.warhammer40k.W40kProfileWeapon
import com.selvivia.forcesmodels.warhammer40k.W40kUnit
import com.selvivia.forcesmodels.warhammer40k.W40kWeapon

class W40k11eForce(roster: RosterVO) : RosterForce(roster, GameSystem.warhammer40k11thEdition, ::W40k11eUnit)

class W40k11eUnit(selection: SelectionVO, costName: String?) : RosterUnit(selection, GameSystem.warhammer40k11thEdition, costName), W40kUnit {
    /**
     * Only profiles whose type name contains Melee or Ranged, in any case, become weapons.
     */
    override val allWeapons: List<W40kWeapon> = profiles.mapNotNull(W40kProfileWeapon::from)
}
