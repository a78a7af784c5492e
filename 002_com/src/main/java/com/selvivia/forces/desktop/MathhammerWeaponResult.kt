package com.selvivia.forces.desktop

/**
 * Result for one weapon: damage and models-killed distributions,
 * each with its plain-language facts.
 */
data class MathhammerWeaponResult(
  val weaponName: String,
  val isMelee: Boolean,
  val damageResults: List<Pair<String, Double>>,
  val damageFacts: List<String>,
  val modelsKilledResults: List<Pair<String, Double>>,
  val modelsKilledFacts: List<String>,
)
