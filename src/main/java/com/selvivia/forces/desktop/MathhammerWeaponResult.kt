package com.selvivia.forces.desktop

import com.selvivia.forcescore.helpers.WeaponMetadata

/**
 * Each results list pairs a label with a number; metadata may be null, and outcomeLabel
 * defaults to "Models Killed".
 */
data class MathhammerWeaponResult(
    val weaponName: String,
    val isMelee: Boolean,
    val damageResults: List<Pair<String, Double>>,
    val damageFacts: List<String>,
    val modelsKilledResults: List<Pair<String, Double>>,
    val modelsKilledFacts: List<String>,
    val metadata: WeaponMetadata? = null,
    val outcomeLabel: String = "Models Killed",
)
