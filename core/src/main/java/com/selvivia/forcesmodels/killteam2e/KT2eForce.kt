/*
 * Reads Kill Team 2nd edition rosters. The force builds each unit as a KT2eUnit, which keeps every
 * profile that reads as a weapon.
 */
package com.selvivia.forcesmodels.killteam2e

import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GenericProfile
import com.selvivia.forcesmodels.RosterForce
import com.selvivia.forcesmodels.RosterUnit

class KT2eForce(roster: RosterVO) : RosterForce(roster, GameSystem.killTeam2ndEdition, ::KT2eUnit)

class KT2eUnit(selection: SelectionVO, costName: String?) : RosterUnit(selection, GameSystem.killTeam2ndEdition, costName) {
    val weapons: List<KT2eWeapon> = profiles.mapNotNull(KT2eWeapon::from)
}

/** An operative's weapon; [damage] is "normal/critical", e.g. "3/4". Profile names mark melee with "⚔" and ranged with "⌖". */
data class KT2eWeapon(
    val name: String,
    val attacks: String,
    val ballisticSlashWeaponSkill: String,
    val damage: String,
    val specialRules: String,
    val criticalHitRules: String,
    val melee: Boolean,
) {
    companion object {
        /**
         * A profile is a weapon only if it has A, D, and a BS/WS, WS or BS column; otherwise the
         * result is null. The name loses its leading ⚔, ⌖ and spaces. Melee comes from the
         * untrimmed name's ⚔, a type name containing Melee, or a WS column.
         */
        fun from(p: GenericProfile): KT2eWeapon? = KT2eWeapon(
            name = p.name.trimStart('⚔', '⌖', ' '),
            attacks = p["A"] ?: return null,
            ballisticSlashWeaponSkill = p["BS/WS", "WS", "BS"] ?: return null,
            damage = p["D"] ?: return null,
            specialRules = p["SR"]?.takeUnless { it == "-" } ?: "",
            criticalHitRules = p["!"]?.takeUnless { it == "-" } ?: "",
            melee = p.name.startsWith("⚔") || p.typeName.contains("Melee", ignoreCase = true) || p["WS"] != null,
        )
    }
}
