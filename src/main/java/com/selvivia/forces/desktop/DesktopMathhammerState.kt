package com.selvivia.forces.desktop

import com.selvivia.forcescore.mathhammer.AoSMathhammerPreset
import com.selvivia.forcescore.mathhammer.BFGMathhammerPreset
import com.selvivia.forcescore.mathhammer.W40k10ePreset
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.battlefleetgothic.BFGFireArc
import com.selvivia.mathhammer.types.HitRuleType
import com.selvivia.mathhammer.types.WoundRuleType
import com.selvivia.mathhammerk.BFGTargetAspect

/**
 * Immutable snapshot of the calculator inputs and results. Fields for every game system sit side
 * by side whatever gameSystem holds, so changing gameSystem through copy() leaves the other
 * systems' values as they were. Being a data class, equality compares every property, including
 * the lists and recalculating, so any single changed field makes a new, unequal state. Null in the
 * optional Int fields is kept distinct from zero.
 */
data class DesktopMathhammerState(
    val gameSystem: GameSystem = GameSystem.warhammer40k10thEdition,
    val units: List<GenericUnit> = emptyList(),
    val selectedUnit: GenericUnit? = null,
    val numberOfModels: Int = 1,
    val save: Int = 3,
    val defenderHealth: Int = 2,
    val meleeCover: Int = 0,
    val rangedCover: Int = 0,
    val hitRollRuleType: HitRuleType = HitRuleType.NONE,
    val woundRollRuleType: WoundRuleType = WoundRuleType.NONE,
    val toughness: Int = 4,
    val invulnerableSave: Int? = null,
    val defenderReducesAPBy: Int? = null,
    val defenderReducesDamageBy: Int? = null,
    val w40k10ePresets: List<W40k10ePreset> = emptyList(),
    val w40kPreset: W40k10ePreset? = null,
    val ward: Int? = null,
    // Age of Sigmar defender fields
    val aoSPresets: List<AoSMathhammerPreset> = emptyList(),
    val aosPreset: AoSMathhammerPreset? = null,
    val targetWithinHalfDistance: Boolean = false,
    val defenderFeelNoPain: Int? = null,
    val defenderModelCount: Int = 1,
    val attackerStationary: Boolean = false,
    // Kill Team defender fields
    val ktDefenderAttacks: Int = 3,
    val ktDefenderWeaponSkill: Int = 4,
    val ktDefenderDefence: Int = 3,
    val aiRange: String = "short",
    // BFG target fields
    val bfgAspect: BFGTargetAspect = BFGTargetAspect.CLOSING,
    val bfgFiringArc: BFGFireArc = BFGFireArc.LEFT,
    val bfgRangeCm: Int = 30,
    val bfgProwArmour: Int = 6,
    val bfgFlankArmour: Int = 5,
    val bfgShields: Int = 2,
    val bfgTurrets: Int = 2,
    val bfgHits: Int = 8,
    val bfgIsEscort: Boolean = false,
    val bfgBraced: Boolean = false,
    val bfgCrippled: Boolean = false,
    val bfgShieldsDown: Boolean = false,
    val bfgLockOn: Boolean = false,
    val bfgHalfEffect: Boolean = false,
    val bfgThroughBlastMarkers: Boolean = false,
    val bfgPresets: List<BFGMathhammerPreset> = emptyList(),
    val results: List<MathhammerWeaponResult> = emptyList(),
    val recalculating: Boolean = false
)
