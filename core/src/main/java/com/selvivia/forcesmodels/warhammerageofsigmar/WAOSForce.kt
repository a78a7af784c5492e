/*
 * Models an Age of Sigmar roster. WAOSForce passes its game system and WAOSUnit's constructor to
 * RosterForce. Each unit keeps, as AoSAttack values, the profiles AoSAttack.from can read. The 4th
 * edition unit reuses this class.
 */
package com.selvivia.forcesmodels.warhammerageofsigmar

import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GenericProfile
import com.selvivia.forcesmodels.RosterForce
import com.selvivia.forcesmodels.RosterUnit

class WAOSForce(roster: RosterVO) : RosterForce(roster, GameSystem.warhammerAgeOfSigmar, ::WAOSUnit)

class WAOSUnit(selection: SelectionVO, costName: String?) : RosterUnit(selection, GameSystem.warhammerAgeOfSigmar, costName) {
    val allAttacks: List<AoSAttack> = profiles.mapNotNull(AoSAttack::from)
}

/** A weapon profile of Age of Sigmar (3rd edition names "To Hit", 4th edition "Hit"). */
data class AoSAttack(
    val name: String,
    val range: String,
    val attacks: String,
    val toHit: String,
    val toWound: String,
    val rend: String,
    val damage: String,
    val ability: String?,
) {
    companion object {
        /**
         * To hit and to wound are required: if either lookup is null, from returns null and
         * mapNotNull drops the profile. Range, attacks and damage default to an empty string and
         * rend defaults to "-". An ability that is blank or exactly "-" becomes null.
         */
        fun from(p: GenericProfile): AoSAttack? = AoSAttack(
            name = p.name,
            range = p["Range", "Rng"] ?: "",
            attacks = p["Attacks", "Atk"] ?: "",
            toHit = p["To Hit", "Hit"] ?: return null,
            toWound = p["To Wound", "Wound", "Wnd"] ?: return null,
            rend = p["Rend", "Rnd"] ?: "-",
            damage = p["Damage", "Dmg"] ?: "",
            ability = p["Ability"]?.takeUnless { it.isBlank() || it == "-" },
        )
    }
}
