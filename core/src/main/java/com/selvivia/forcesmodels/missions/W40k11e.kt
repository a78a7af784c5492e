package com.selvivia.forcesmodels.missions

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.selectionTree

/** What a 40k 11th-edition army is built to do; the two players' dispositions set the mission. */
enum class W40k11eDisposition(val displayName: String, val description: String) {
    TakeAndHold("Take and Hold", "Board control: take objectives early and keep them."),
    PurgeTheFoe("Purge the Foe", "Attrition: trade units well and destroy the enemy."),
    Disruption("Disruption", "Hit and run: pressure the enemy and perform actions."),
    Reconnaissance("Reconnaissance", "Speed and reach: be everywhere on the battlefield."),
    PriorityAssets("Priority Assets", "Actions: reach key locations and complete tasks while holding objectives."),
}

object W40k11eForceDispositions {
    /** The disposition a 40k 11th-edition roster records (as a selection or category name), or null. */
    fun dispositionOf(roster: RosterVO): W40k11eDisposition? {
        if (GameSystem.fromRosterName(roster.gameSystemName) != GameSystem.warhammer40k11thEdition) return null
        val names = roster.forces.asSequence().flatMap(::names).toList()
        return W40k11eDisposition.entries.firstOrNull { d -> names.any { it.contains(d.displayName, ignoreCase = true) } }
    }

    fun fromRoster(roster: RosterVO): String? = dispositionOf(roster)?.displayName

    private fun names(force: ForceVO): Sequence<String> =
        force.categories.asSequence().map { it.name } +
            force.selections.asSequence().flatMap { it.selectionTree() }.flatMap { s -> sequenceOf(s.name) + s.categories.map { it.name } } +
            force.forces.asSequence().flatMap(::names)
}

/**
 * A deployment pattern on the 60"×44" board: the first player's [zone] and half of the [objectives]
 * (x, y inch pairs from the top-left corner); the other half mirrors them through the centre, which
 * always holds an objective.
 */
enum class W40k11eDeploymentPattern(val displayName: String, val description: String, val zone: FloatArray, val objectives: FloatArray) {
    DawnOfWar("Dawn of War", "Zones along the long edges, 12\" deep.", floatArrayOf(0f, 0f, 60f, 0f, 60f, 12f, 0f, 12f), floatArrayOf(30f, 6f, 10f, 22f)),
    HammerAndAnvil("Hammer and Anvil", "Zones along the short edges, 18\" deep.", floatArrayOf(0f, 0f, 18f, 0f, 18f, 44f, 0f, 44f), floatArrayOf(9f, 22f, 30f, 8f)),
    SearchAndDestroy(
        "Search and Destroy",
        "Opposite table quarters, more than 9\" from the centre.",
        floatArrayOf(0f, 0f, 30f, 0f, 30f, 13f, 25.5f, 14.2f, 22.2f, 17.5f, 21f, 22f, 0f, 22f),
        floatArrayOf(15f, 11f, 45f, 11f),
    ),
    SweepingEngagement(
        "Sweeping Engagement",
        "Stepped zones along the long edges.",
        floatArrayOf(0f, 0f, 60f, 0f, 60f, 8f, 30f, 8f, 30f, 14f, 0f, 14f),
        floatArrayOf(15f, 10f, 44f, 20f),
    ),
}

/** A pattern as shapes in 0…1 board coordinates (y grows downward), as the PDF map draws it. */
object W40k11eMapGeometry {
    const val BOARD_WIDTH = 60f
    const val BOARD_HEIGHT = 44f
    const val ASPECT_RATIO = BOARD_WIDTH / BOARD_HEIGHT
    const val FIRST_PLAYER_RGB = 0x2F6FD1
    const val SECOND_PLAYER_RGB = 0xC8372D

    data class NormPoint(val x: Float, val y: Float)

    data class Polygon(val points: List<NormPoint>, val colorRgb: Int)

    data class Geometry(val polygons: List<Polygon>, val objectives: List<NormPoint>)

    fun normalize(pattern: W40k11eDeploymentPattern): Geometry {
        fun points(inches: FloatArray, mirrored: Boolean) = inches.toList().chunked(2) { (x, y) ->
            if (mirrored) NormPoint(1f - x / BOARD_WIDTH, 1f - y / BOARD_HEIGHT) else NormPoint(x / BOARD_WIDTH, y / BOARD_HEIGHT)
        }
        return Geometry(
            polygons = listOf(Polygon(points(pattern.zone, false), FIRST_PLAYER_RGB), Polygon(points(pattern.zone, true), SECOND_PLAYER_RGB)),
            objectives = listOf(NormPoint(0.5f, 0.5f)) + points(pattern.objectives, false) + points(pattern.objectives, true),
        )
    }
}
