/*
 * Lists the meta browser's screens as serializable routes; the data objects take no arguments, and
 * the data classes carry the names to show.
 */
package com.selvivia.forces.desktop

import kotlinx.serialization.Serializable

/** Routes for the meta browser. */
sealed interface MetaRoute {
    @Serializable data object Landing : MetaRoute
    @Serializable data class GameSystemDetail(val gameSystemName: String) : MetaRoute
    @Serializable data class ArmyDetail(val gameSystemName: String, val armyType: String) : MetaRoute
    @Serializable data class TopUnits(val gameSystemName: String) : MetaRoute
    /**
     * Equality compares all three names, so the same unit name under two armies gives two distinct
     * routes.
     */
    @Serializable data class UnitDetail(val gameSystemName: String, val armyType: String, val unitName: String) : MetaRoute
    @Serializable data object TournamentResults : MetaRoute
}
