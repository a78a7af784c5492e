/*
 * Formats a loadout option as its name followed by the share of armies using it, as a rounded
 * whole percentage.
 */
package com.selvivia.forces.desktop

import com.selvivia.forcescore.meta.models.UnitLoadoutOptionDTO
import kotlin.math.roundToInt

private object LoadoutOptionLabel : (UnitLoadoutOptionDTO) -> CharSequence {
    override fun invoke(option: UnitLoadoutOptionDTO): CharSequence {
        // For example, 0.256 times 100 rounds to 26, so the label reads "Name (26%)".
        return "${option.name} (${(option.percentOfArmiesWithUnit * 100).roundToInt()}%)"
    }
}

/**
 * Each call goes through the single LoadoutOptionLabel instance.
 */
internal fun metaArmyLoadoutLabel(option: UnitLoadoutOptionDTO): CharSequence = LoadoutOptionLabel(option)
