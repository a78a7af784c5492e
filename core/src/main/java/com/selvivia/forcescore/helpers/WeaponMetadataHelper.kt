package com.selvivia.forcescore.helpers

import com.selvivia.forcesmodels.TypedWeapon
import com.selvivia.forcesmodels.warhammer40k.W40kWeapon

/** A weapon's stat line, shown beside its charts; [skill] is BS or WS, null where the model's is used. */
data class WeaponMetadata(
    val range: String,
    val attacks: String?,
    val skill: String?,
    val strength: String,
    val armourPenetration: String,
    val damage: String,
    val keywords: List<String>,
)

object WeaponMetadataHelper {
    /** The stat line of a 40k weapon (10th/11th or 9th-edition shape); null for other weapons. */
    fun extractMetadata(weapon: Any?): WeaponMetadata? = when (weapon) {
        is W40kWeapon -> WeaponMetadata(
            range = weapon.range,
            attacks = weapon.attacks,
            skill = if (weapon.isMelee()) weapon.weaponSkill else weapon.ballisticsSkill,
            strength = weapon.strength,
            armourPenetration = weapon.armourPenetration,
            damage = weapon.damage,
            keywords = weapon.keywords.splitKeywords(),
        )
        is TypedWeapon<*> -> WeaponMetadata(
            range = weapon.range,
            attacks = weapon.numberOfAttacks,
            skill = null,
            strength = weapon.strength,
            armourPenetration = weapon.armourPenetration,
            damage = weapon.damage,
            keywords = listOf(weapon.classification.name),
        )
        else -> null
    }

    private fun String?.splitKeywords() = orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
}
