/*
 * Maps each game system that has its own force class to that class's constructor. A force is built
 * by matching the roster's gameSystemName exactly against every system's roster names, so
 * "Warhammer 40,000 8th Edition" gets the 9th edition class. Both entry points share this lookup
 * and differ only when it finds nothing. Generic and StarCraft list no roster names, so no roster
 * ever matches them. For an unmatched name, create throws and createOrGeneric falls back to
 * GenericForce.
 */
package com.selvivia.forcesmodels

import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.adeptustitanicus.ATForce
import com.selvivia.forcesmodels.aeronauticaimperialis.AIForce
import com.selvivia.forcesmodels.battlefleetgothic.BFGForce
import com.selvivia.forcesmodels.bloodbowl.BBForce
import com.selvivia.forcesmodels.killteam2e.KT2eForce
import com.selvivia.forcesmodels.killteam3e.KT3eForce
import com.selvivia.forcesmodels.middleearth.MEForce
import com.selvivia.forcesmodels.warcry.WCForce
import com.selvivia.forcesmodels.warhammer40k10e.W40k10eForce
import com.selvivia.forcesmodels.warhammer40k11e.W40k11eForce
import com.selvivia.forcesmodels.warhammer40k9e.W40k9eForce
import com.selvivia.forcesmodels.warhammerageofsigmar.WAOSForce
import com.selvivia.forcesmodels.warhammerageofsigmar4e.WAOS4eForce
import com.selvivia.forcesmodels.warhammerarmiesproject.WAPForce
import com.selvivia.forcesmodels.warhammerlegionsimperialis.HHLIForce
import com.selvivia.forcesmodels.warhammertheoldworld.WTOWForce
import com.selvivia.forcesmodels.warhammerthehorusheresy.WHH2eForce
import com.selvivia.forcesmodels.warhammerthehorusheresy.WHH3eForce
import com.selvivia.forcesmodels.waroftheroihirrim.WRForce

/** Builds the force class of a roster's game system, chosen by the roster's `gameSystemName`. */
object RosterForceFactory {
    /**
     * Each value is a constructor reference that takes the roster. A system that lists roster
     * names in GameSystem but has no entry here is matched and then finds no class, so create
     * throws for it.
     */
    private val forces: Map<GameSystem, (RosterVO) -> ForceInterface> = mapOf(
        GameSystem.warhammer40k9thEdition to ::W40k9eForce,
        GameSystem.warhammer40k10thEdition to ::W40k10eForce,
        GameSystem.warhammer40k11thEdition to ::W40k11eForce,
        GameSystem.warhammerAgeOfSigmar to ::WAOSForce,
        GameSystem.warhammerAgeOfSigmar4thEdition to ::WAOS4eForce,
        GameSystem.warhammerTheHorusHeresy2ndEdition to ::WHH2eForce,
        GameSystem.warhammerTheHorusHeresy3rdEdition to ::WHH3eForce,
        GameSystem.warhammerLegionsImperialis to ::HHLIForce,
        GameSystem.warhammerTheOldWorld to ::WTOWForce,
        GameSystem.warcry to ::WCForce,
        GameSystem.killTeam2ndEdition to ::KT2eForce,
        GameSystem.killTeam3rdEdition to ::KT3eForce,
        GameSystem.aeronauticaImperialis to ::AIForce,
        GameSystem.battlefleetGothic to ::BFGForce,
        GameSystem.adeptusTitanicus to ::ATForce,
        GameSystem.middleEarth to ::MEForce,
        GameSystem.middleEarthWarOfTheRohirrim to ::WRForce,
        GameSystem.bloodBowl to ::BBForce,
        GameSystem.warhammerArmiesProject to ::WAPForce,
    )

    /** Throws for a game system without a force class; the message names the system for the user. */
    fun create(roster: RosterVO): ForceInterface =
        GameSystem.fromRosterName(roster.gameSystemName)?.let(forces::get)?.invoke(roster)
            ?: throw UnsupportedOperationException("Game system not yet supported: ${roster.gameSystemName}")

    /** Like [create], with a [GenericForce] for any other game system. */
    fun createOrGeneric(roster: RosterVO): ForceInterface =
        GameSystem.fromRosterName(roster.gameSystemName)?.let(forces::get)?.invoke(roster) ?: GenericForce(roster)
}
