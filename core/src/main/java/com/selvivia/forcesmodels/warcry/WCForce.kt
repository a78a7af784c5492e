/*
 * Models a Warcry roster. WCForce passes the roster, its game system and WCUnit's constructor to
 * RosterForce. Each WCUnit keeps, as WCWeapon values, the profiles that WCWeapon.from can read.
 */
package com.selvivia.forcesmodels.warcry

import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GenericProfile
import com.selvivia.forcesmodels.RosterForce
import com.selvivia.forcesmodels.RosterUnit

class WCForce(roster: RosterVO) : RosterForce(roster, GameSystem.warcry, ::WCUnit)

class WCUnit(selection: SelectionVO, costName: String?) : RosterUnit(selection, GameSystem.warcry, costName) {
    val allWeapons: List<WCWeapon> = profiles.mapNotNull(WCWeapon::from)
}

/** A fighter's weapon; [damage] is "hit/crit", e.g. "1/4". */
data class WCWeapon(val name: String, val range: String, val attacks: String, val strength: String, val damage: String) {
    companion object {
        /**
         * If the attacks, strength or damage lookup yields null, from returns null and mapNotNull
         * drops the profile. A missing range becomes an empty string, so a profile with A, S and
         * Dmg but no Range still counts as a weapon.
         */
        fun from(p: GenericProfile): WCWeapon? = WCWeapon(
            name = p.name,
            range = p["Range"] ?: "",
            attacks = p["Attacks", "A"] ?: return null,
            strength = p["Strength", "S"] ?: return null,
            damage = p["Damage", "D", "Dmg"] ?: return null,
        )
    }
}
