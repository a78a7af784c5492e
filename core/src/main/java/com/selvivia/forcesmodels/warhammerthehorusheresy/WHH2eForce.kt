/*
 * Models a Horus Heresy 2nd edition roster. WHH2eForce passes its game system and WHH2eUnit's
 * constructor to RosterForce. Each unit gathers base and extra StatModels, then weapons typed by
 * WHH2eWeaponType, through shared forcesmodels helpers.
 */
package com.selvivia.forcesmodels.warhammerthehorusheresy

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

class WHH2eForce(roster: RosterVO) : RosterForce(roster, GameSystem.warhammerTheHorusHeresy2ndEdition, ::WHH2eUnit)

/** The weapon types of Horus Heresy 2nd edition profiles ("Rapid Fire" is [Rapidfire]). */
enum class WHH2eWeaponType { Melee, Rapidfire, Assault, Heavy, Pistol, Ordnance, Salvo, Other }

class WHH2eUnit(selection: SelectionVO, costName: String?) : RosterUnit(selection, GameSystem.warhammerTheHorusHeresy2ndEdition, costName) {
    val baseModels: List<StatModel> = baseModels()
    /**
     * This depends on baseModels being set first; property initializers run top to bottom, so keep
     * it below that line.
     */
    val extraModels: List<StatModel> = extraModels(baseModels)
    val allWeapons: List<TypedWeapon<WHH2eWeaponType>> = typedWeapons(WHH2eWeaponType.Other)
}
