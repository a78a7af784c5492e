package com.selvivia.forcescore.mathhammer

import com.selvivia.forcesmodels.battlefleetgothic.BFGShipStats

/** A common 40k defender profile; saves are the roll needed (3 means 3+). */
data class W40k10ePreset(
    val label: String,
    val toughness: Int,
    val save: Int,
    val invulnerableSave: Int?,
    val health: Int,
)

/** A common Age of Sigmar defender profile. */
data class AoSMathhammerPreset(
    val label: String,
    val save: Int,
    val ward: Int?,
    val health: Int,
)

/** A common Battlefleet Gothic target; [hits] is the ship's hull points. */
data class BFGMathhammerPreset(
    val label: String,
    val isEscort: Boolean,
    val prowArmour: Int,
    val flankArmour: Int,
    val shields: Int,
    val turrets: Int,
    val hits: Int,
) {
    companion object {
        /** A target with the defences of a roster's ship, e.g. "Same as this ship". */
        fun fromShip(label: String, stats: BFGShipStats, isEscort: Boolean) = BFGMathhammerPreset(
            label = label,
            isEscort = isEscort,
            prowArmour = stats.prowArmour,
            flankArmour = stats.flankArmour,
            shields = stats.shields,
            turrets = stats.turrets,
            hits = stats.hits,
        )
    }
}

/** The defender profiles the calculator offers, so a user can compare weapons against typical targets. */
class GetMathhammerPresetsUseCase {
    val w40k10ePresets = listOf(
        W40k10ePreset("Light infantry", toughness = 3, save = 5, invulnerableSave = null, health = 1),
        W40k10ePreset("Power armour", toughness = 4, save = 3, invulnerableSave = null, health = 2),
        W40k10ePreset("Heavy armour", toughness = 5, save = 2, invulnerableSave = 4, health = 3),
        W40k10ePreset("Monster", toughness = 10, save = 3, invulnerableSave = 5, health = 14),
        W40k10ePreset("Light vehicle", toughness = 9, save = 3, invulnerableSave = null, health = 10),
        W40k10ePreset("Battle tank", toughness = 11, save = 2, invulnerableSave = null, health = 13),
    )
    val aoSPresets = listOf(
        AoSMathhammerPreset("Light infantry", save = 5, ward = null, health = 1),
        AoSMathhammerPreset("Armoured infantry", save = 4, ward = null, health = 2),
        AoSMathhammerPreset("Elite infantry", save = 3, ward = 6, health = 3),
        AoSMathhammerPreset("Cavalry", save = 4, ward = null, health = 5),
        AoSMathhammerPreset("Monster", save = 4, ward = null, health = 16),
    )
    val bfgPresets = listOf(
        BFGMathhammerPreset("Escort", isEscort = true, prowArmour = 5, flankArmour = 5, shields = 1, turrets = 1, hits = 1),
        BFGMathhammerPreset("Light cruiser", isEscort = false, prowArmour = 6, flankArmour = 5, shields = 1, turrets = 2, hits = 6),
        BFGMathhammerPreset("Cruiser", isEscort = false, prowArmour = 6, flankArmour = 5, shields = 2, turrets = 2, hits = 8),
        BFGMathhammerPreset("Grand cruiser", isEscort = false, prowArmour = 6, flankArmour = 5, shields = 3, turrets = 3, hits = 10),
        BFGMathhammerPreset("Battleship", isEscort = false, prowArmour = 6, flankArmour = 5, shields = 4, turrets = 4, hits = 12),
    )
}
