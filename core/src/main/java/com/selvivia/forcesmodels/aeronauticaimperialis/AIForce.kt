/*
 * Reads Aeronautica Imperialis rosters. The force builds each unit as an AIUnit, which keeps every
 * profile that reads as a weapon. A profile reads as a weapon when its type name contains
 * "Weapon", it has a damage value, and it has either an FPR column or at least one range band.
 */
package com.selvivia.forcesmodels.aeronauticaimperialis

import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GenericProfile
import com.selvivia.forcesmodels.RosterForce
import com.selvivia.forcesmodels.RosterUnit

class AIForce(roster: RosterVO) : RosterForce(roster, GameSystem.aeronauticaImperialis, ::AIUnit)

class AIUnit(selection: SelectionVO, costName: String?) : RosterUnit(selection, GameSystem.aeronauticaImperialis, costName) {
    val allWeapons: List<AIWeapon> = profiles.mapNotNull(AIWeapon::from)
}

/** An aircraft weapon: [FPR] is the firepower per range band, "short-medium-long" (e.g. "4-2-1"); [damage] "4+". */
data class AIWeapon(val name: String, val arc: String, val FPR: String, val damage: String, val special: String) {
    companion object {
        fun from(p: GenericProfile): AIWeapon? {
            if (!p.typeName.contains("Weapon", ignoreCase = true)) return null
            // Missing bands become "0" when joined, so Short 4 and Long 1 with no Medium give
            // "4-0-1". If all three are missing and there is no FPR column, the profile is
            // dropped.
            val bands = listOf(p["Short"], p["Medium"], p["Long"])
            return AIWeapon(
                name = p.name,
                arc = p["Fire Arc", "Arc"] ?: "",
                FPR = p["FPR", "Firepower"] ?: bands.takeIf { b -> b.any { it != null } }?.joinToString("-") { it ?: "0" } ?: return null,
                damage = p["Damage", "Dmg"] ?: return null,
                special = p["Special", "Special Rules", "Ammo"]?.takeUnless { it == "-" } ?: "",
            )
        }
    }
}
