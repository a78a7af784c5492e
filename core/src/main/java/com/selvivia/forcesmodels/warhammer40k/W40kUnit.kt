package com.selvivia.forcesmodels.warhammer40k

import com.selvivia.forcesmodels.GenericProfile
import com.selvivia.forcesmodels.GenericUnit

/** A 40k unit read from 10th-edition-shaped profiles (10th and 11th edition). 9th edition units are not. */
interface W40kUnit : GenericUnit {
    val allWeapons: List<W40kWeapon>
}

/** A weapon of a "Ranged Weapons" or "Melee Weapons" profile. */
interface W40kWeapon {
    val name: String
    val range: String
    val attacks: String

    /** "3+" on melee weapons, else null. */
    val weaponSkill: String?

    /** "3+" (or "N/A" for torrents) on ranged weapons, else null. */
    val ballisticsSkill: String?
    val strength: String
    val armourPenetration: String
    val damage: String

    /** The raw keyword text, e.g. "Rapid Fire 1, Lethal Hits", or null when there is none. */
    val keywords: String?
    fun isMelee(): Boolean
}

data class W40kProfileWeapon(
    override val name: String,
    override val range: String,
    override val attacks: String,
    override val weaponSkill: String?,
    override val ballisticsSkill: String?,
    override val strength: String,
    override val armourPenetration: String,
    override val damage: String,
    override val keywords: String?,
    private val melee: Boolean,
) : W40kWeapon {
    override fun isMelee() = melee

    companion object {
        fun from(p: GenericProfile): W40kProfileWeapon? {
            val melee = p.typeName.contains("Melee", ignoreCase = true)
            if (!melee && !p.typeName.contains("Ranged", ignoreCase = true)) return null
            return W40kProfileWeapon(
                name = p.name,
                range = p["Range"] ?: "",
                attacks = p["A"] ?: "",
                weaponSkill = p["WS"],
                ballisticsSkill = p["BS"],
                strength = p["S"] ?: "",
                armourPenetration = p["AP"] ?: "0",
                damage = p["D"] ?: "",
                keywords = p["Keywords"]?.takeUnless { it.isBlank() || it == "-" },
                melee = melee,
            )
        }
    }
}
