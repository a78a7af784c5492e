package com.selvivia.mathhammerk

/**
 * Distributions of one simulation, each outcome value → number of runs that ended with it.
 * A family fills the maps it has a meaning for and leaves the others empty.
 */
data class MathhammerResults(
    val damageResults: Map<Int, Int>,
    val modelsKilledResults: Map<Int, Int> = emptyMap(),
    /** Unmodified 6s to hit (BFG: critical damage on the target). */
    val criticalHitsResults: Map<Int, Int> = emptyMap(),
    /** Damage lost on models that an attack slew with points to spare (40k). */
    val unallocatedDamageResults: Map<Int, Int> = emptyMap(),
    /** Keyed by [BFGHullState.ordinal]. */
    val hullStateResults: Map<Int, Int> = emptyMap(),
)

/**
 * One 40k weapon against one defender unit. Rolls are the number needed (3 means 3+), AP is zero
 * or negative, reroll codes are those of `HitRuleType.rerollValue()`. The weapon's keywords are
 * folded in by [Warhammer40KKeywordDetector.applyTo], which reads the situational fields.
 */
data class Warhammer40KFlowParams(
    val attackerAttacksFormula: String,
    val attackerModelCount: Int,
    val attackerToHit: Int,
    val rerollHitsType: Int,
    /** Auto-hit (the AUTO_HIT rule or Torrent): no hit roll, so no critical hits. */
    val rerollHits1: Boolean,
    val rerollWoundsType: Int,
    val attackerStrength: Int,
    val attackerArmourPenetration: Int,
    val attackerWeaponDamage: String,
    val defenderToughness: Int,
    val defenderSave: Int,
    val defenderCover: Int,
    val defenderReducesAPBy: Int?,
    val defenderReducesDamageBy: Int?,
    val defenderInvulnerableSave: Int?,
    val defenderModelMaxWounds: Int,
    val defenderFeelNoPain: Int? = null,
    /** Rapid Fire and Melta apply. */
    val targetWithinHalfDistance: Boolean = false,
    /** Blast adds an attack per five of these. */
    val defenderModelCount: Int = 1,
    /** Heavy applies. */
    val attackerStationary: Boolean = false,
    /** 11th edition: the caller drops melee cover; the dice sequence is the same. */
    val is11e: Boolean = false,
    val lethalHits: Boolean = false,
    /** Extra hits per critical hit, as a formula ("1", "D3"). */
    val sustainedHits: String? = null,
    val devastatingWounds: Boolean = false,
    /** +1 to wound, taking the charge as made. */
    val lance: Boolean = false,
)

/**
 * One Age of Sigmar attack profile; rend is a magnitude. Build 4th edition params with
 * [WarhammerAgeOfSigmar4eFlowParams].
 */
data class WarhammerAgeOfSigmarFlowParams(
    val attackerModelCount: Int,
    val attackerAttacksFormula: String,
    val attackerToHit: Int,
    val rerollHitsType: Int,
    /** Auto-hit: no hit roll. */
    val rerollHits1: Boolean,
    val attackerToWound: Int,
    val attackerRend: Int,
    val attackerDamage: String,
    val defenderSave: Int,
    val defenderCover: Int,
    val defenderWard: Int?,
    val defenderModelMaxWounds: Int,
    /** 3 or 4: cover adds 1 to saves in 3rd edition and takes 1 from hit rolls in 4th. */
    val edition: Int = 3,
)

/** The 4th edition form of [WarhammerAgeOfSigmarFlowParams]; the two share every field. */
@Suppress("FunctionName")
fun WarhammerAgeOfSigmar4eFlowParams(
    attackerModelCount: Int,
    attackerAttacksFormula: String,
    attackerToHit: Int,
    rerollHitsType: Int,
    rerollHits1: Boolean,
    attackerToWound: Int,
    attackerRend: Int,
    attackerDamage: String,
    defenderSave: Int,
    defenderCover: Int,
    defenderWard: Int?,
    defenderModelMaxWounds: Int,
) = WarhammerAgeOfSigmarFlowParams(
    attackerModelCount, attackerAttacksFormula, attackerToHit, rerollHitsType, rerollHits1,
    attackerToWound, attackerRend, attackerDamage, defenderSave, defenderCover, defenderWard,
    defenderModelMaxWounds, edition = 4,
)

/** A Horus Heresy shooting attack; [attackerToHit] is the Ballistic Skill characteristic ("4" hits on 3+). */
data class HorusHeresyFlowParams(
    val attackerAttacksFormula: String,
    val attackerModelCount: Int,
    val attackerToHit: String,
    val rerollHitsType: Int,
    val attackerStrength: Int,
    val attackerArmourPenetration: Int,
    val attackerWeaponDamage: String,
    val defenderToughness: Int,
    val defenderSave: Int,
    val defenderCover: Int,
)

/** Kill Team fight: damage is "normal/crit", special rules are the weapon's text ("Lethal 5+, Brutal"). */
data class KillteamMeleeFlowParams(
    val attackerAttacks: Int,
    val attackerWeaponSkill: Int,
    val attackerWeaponDamage: String,
    val attackerSpecialAction: String,
    val defenderAttacks: Int,
    val defenderWeaponSkill: Int,
)

/** Kill Team shooting against [defenderDefence] defence dice saving on [defenderSave]. */
data class KillteamRangedFlowParams(
    val attackerAttacks: Int,
    val attackerBallisticSkill: Int,
    val attackerDamage: String,
    val attackerSpecialAction: String,
    val defenderDefence: Int,
    val defenderSave: Int,
)

/** A Warcry attack action; damage is "hit/crit". Conditions change no dice here. */
data class WarcryFlowParams(
    val attackerAttacks: Int,
    val attackerStrength: Int,
    val defenderToughness: Int,
    val attackerWeaponDamage: String,
    val attackerSpecialAction: String,
)

/**
 * Aeronautica Imperialis fire: [attackerAttacks] dice hit on [defenderDefence]+, each hit then
 * damages on [attackerToPass]+. Special rules change no dice here.
 */
data class AeronauticaImperialisFlowParams(
    val attackerAttacks: Int,
    val defenderDefence: Int,
    val attackerToPass: Int,
    val weaponSpecial: String,
)

/** One Battlefleet Gothic attack: every armament fires in order at the same target. */
data class BattlefleetGothicFlowParams(
    val armaments: List<BFGArmamentParams>,
    val shooter: BFGShooterParams,
    val target: BFGTargetParams,
)

/** [count] is firepower, lance strength, torpedo salvo or bomber squadron size. */
sealed class BFGArmamentParams {
    abstract val count: Int

    /** A bombardment cannon rolls on the gunnery table but hits and crits on 4+. */
    data class Battery(override val count: Int, val bombardment: Boolean = false) : BFGArmamentParams()
    data class Lance(override val count: Int) : BFGArmamentParams()
    data class Torpedoes(override val count: Int) : BFGArmamentParams()
    data class Bombers(override val count: Int) : BFGArmamentParams()
}

/** [halfEffect]: the firing ship is crippled or braced, so batteries and lances fire at half strength. */
data class BFGShooterParams(
    val rangeCm: Int,
    val throughBlastMarkers: Boolean,
    val lockOn: Boolean,
    val halfEffect: Boolean,
)

/** [frontArmour] faces a closing or abeam shooter, [rearArmour] one the target moves away from. */
data class BFGTargetParams(
    val targetClass: BFGTargetClass,
    val aspect: BFGTargetAspect,
    val frontArmour: Int,
    val shields: Int,
    val hullPoints: Int,
    val turrets: Int,
    val rearArmour: Int,
    val isBraced: Boolean,
    val isCrippled: Boolean,
    val shieldsDown: Boolean,
)

enum class BFGTargetClass { ESCORT, CAPITAL_SHIP }

enum class BFGTargetAspect { CLOSING, MOVING_AWAY, ABEAM }

enum class BFGHullState { UNHARMED, CRIPPLED, DESTROYED }
