/*
 * Models a 9th edition 40k roster. W40k9eForce passes its game system and W40k9eUnit's constructor
 * to RosterForce. Each unit builds base and extra StatModel lists and weapons typed by
 * W40k9eWeaponType through shared forcesmodels helpers.
 */
package com.selvivia.forcesmodels.warhammer40k9e

import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.RosterForce
import com.selvivia.forcesmodels.RosterUnit
import com.selvivia.forcesmodels.StatModel
import com.selvivia.forcesmodels.TypedWeapon
import com.selvivia.forcesmodels.baseModels
import com.selvivia.forcesmodels.extraModels
import com.selvivia.forcesmodels.typedWeapons

class W40k9eForce(roster: RosterVO) : RosterForce(roster, GameSystem.warhammer40k9thEdition, ::W40k9eUnit)

/** The weapon types of 8th/9th edition profiles ("Rapid Fire 1" is [Rapidfire]). */
enum class W40k9eWeaponType { Melee, Rapidfire, Assault, Heavy, Pistol, Grenade, Dakka, Macro, Other }

class W40k9eUnit(selection: SelectionVO, costName: String?) : RosterUnit(selection, GameSystem.warhammer40k9thEdition, costName) {
    val baseModels: List<StatModel> = baseModels()
    /**
     * This must stay below baseModels, because property initializers run in declaration order.
     * Moved above, it would be handed baseModels before that list is set.
     */
    val extraModels: List<StatModel> = extraModels(baseModels)
    /**
     * Other, the enum's catch-all constant, is the value given to typedWeapons.
     */
    val allWeapons: List<TypedWeapon<W40k9eWeaponType>> = typedWeapons(W40k9eWeaponType.Other)
}
