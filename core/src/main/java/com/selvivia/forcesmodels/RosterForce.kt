/*
 * Reads a parsed roster into subdivisions, units and cost totals for one game system, recomputing
 * every property from the roster on each access. Cost type names are gathered from the roster and
 * from every selection in every nested force. A stable sort on a points-like name moves that name
 * first and keeps the rest in roster order. Index 0 of that list drives unit costs and totals, and
 * index 2 drives a subdivision's third cost. getRosterSummary joins all of this into text.
 */
package com.selvivia.forcesmodels

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import kotlin.math.roundToInt

/**
 * A force read from [roster] for [gameSystem]: a subdivision per roster force and a unit per top-level
 * unit or model selection, each read by [unitOf] (the game system's unit class).
 */
abstract class RosterForce(
    final override val roster: RosterVO,
    final override val gameSystem: GameSystem,
    private val unitOf: (SelectionVO, String?) -> GenericUnit = { s, cost -> RosterUnit(s, gameSystem, cost) },
) : ForceInterface {
    /** The roster's cost type names: the points type first, then the others in roster order. */
    private val costNames: List<String>
        get() = (roster.costs.asSequence() + forceTree().flatMap { f -> f.selections.flatMap { it.selectionTree() } }.flatMap { it.costs })
            .map { it.name }
            .distinct()
            .sortedByDescending { it.trim().lowercase() in POINTS_NAMES }
            .toList()

    // Flattens the forces depth first, each force followed by its nested forces, so units and
    // costs are read across the whole tree.
    private fun forceTree(): List<ForceVO> = roster.forces.flatMap { it.withNested() }

    // The cost names are computed once here and shared by every subdivision built in this access.
    override val subdivisions: List<SubdivisionInterface>
        get() = costNames.let { names -> forceTree().map { RosterSubdivision(it, names) } }

    override val units: List<GenericUnit>
        get() {
            // This is the points type when one exists, and null gives every unit a cost of 0.
            val costName = costNames.firstOrNull()
            // Only top-level selections of type unit or model become units, so upgrades, other
            // types and anything nested inside a selection are skipped.
            return forceTree().flatMap { f -> f.selections.filter { it.type == "unit" || it.type == "model" }.map { unitOf(it, costName) } }
        }

    // Sums the full selection trees of every force in the main cost type and then rounds, so 997.5
    // becomes 998; with no cost names at all the total is 0.
    override val primaryCost: Int
        get() = costNames.firstOrNull()?.let { c -> forceTree().sumOf { f -> f.selections.sumOf { it.totalCost(c) } } }?.roundToInt() ?: 0

    override fun getRosterSummary(detail: RosterSummaryDetail): String = buildString {
        val costName = costNames.firstOrNull()
        append(roster.name.ifBlank { "Unnamed Roster" }).append(" (").append(gameSystem.displayName)
        if (costName != null) append(", ").append(primaryCost).append(' ').append(costName)
        append(")\n")
        // Indexing units by their selection lets each force's selections be matched to the unit
        // built from them, and selections that are not units are skipped below.
        val units = units.associateBy { it.selection }
        forceTree().forEach { force ->
            val subdivision = RosterSubdivision(force, costNames)
            append('\n').append(subdivision.effectiveName).append(" – ").append(subdivision.type)
            subdivision.subfactionDisplayName()?.let { append(" – ").append(it) }
            append('\n')
            force.selections.forEach { selection ->
                val unit = units[selection] ?: return@forEach
                // A missing or non-numeric number counts as 1, and only counts above 1 get the "3×
                // " prefix.
                val count = selection.number.toIntOrNull() ?: 1
                append("- ").append(if (count > 1) "$count× " else "").append(unit.customName ?: unit.name)
                if (costName != null) append(" (").append(formatCost(unit.cost)).append(' ').append(costName).append(')')
                append('\n')
                if (detail != RosterSummaryDetail.Short) {
                    // drop(1) leaves out the unit itself, and each upgrade name is listed once, in
                    // tree order.
                    val wargear = selection.selectionTree().drop(1).filter { it.type == "upgrade" }.map { it.name }.distinct().toList()
                    if (wargear.isNotEmpty()) append("  ").append(wargear.joinToString(", ")).append('\n')
                }
                if (detail == RosterSummaryDetail.Long && unit.abilities.isNotEmpty()) {
                    append("  Abilities: ").append(unit.abilities.joinToString(", ") { it.name }).append('\n')
                }
            }
        }
    }.trimEnd()

    private companion object {
        // Names are compared after trimming and lowercasing, so "Pts" or " points " also sort
        // first.
        val POINTS_NAMES = setOf("pts", "pts.", "points", "point", "pt")
    }
}

/** Rosters of systems without a force class: units read from their profiles alone. */
class GenericForce(roster: RosterVO) : RosterForce(roster, GameSystem.fromRosterName(roster.gameSystemName) ?: GameSystem.generic)

private class RosterSubdivision(override val force: ForceVO, private val costNames: List<String>) : SubdivisionInterface {
    override val type: String get() = force.name
    override val effectiveName: String get() = force.customName?.takeIf { it.isNotBlank() } ?: force.catalogueName
    override val primaryCost: String get() = cost(0) ?: "0"
    override val tertiaryCost: String? get() = cost(2)
    override val selections: List<SelectionInterface> get() = force.selections.map(::RosterSelection)
    override val rules: List<GenericRule> get() = force.rules.map { it.toGeneric() }

    /**
     * Takes the first upgrade whose name matches SUBFACTION and shows the name of its first child
     * (the chosen option), or the upgrade's own name when it has no child.
     */
    override fun subfactionDisplayName(): String? = force.selections
        .firstOrNull { it.type == "upgrade" && SUBFACTION.containsMatchIn(it.name) }
        ?.let { it.selections.firstOrNull()?.name ?: it.name }

    /**
     * Index 0 is the points type and index 2 the third cost type; a missing index gives null, and
     * the total is formatted as "120" or "7.5".
     */
    private fun cost(index: Int): String? =
        costNames.getOrNull(index)?.let { c -> formatCost(force.selections.sumOf { it.totalCost(c) }) }

    private companion object {
        val SUBFACTION = Regex("detachment|sub-?faction|allegiance|battle formation", RegexOption.IGNORE_CASE)
    }
}

private class RosterSelection(override val selection: SelectionVO) : SelectionInterface {
    override val name: String get() = selection.customName?.takeIf { it.isNotBlank() } ?: selection.name
    override val abilities: List<GenericRule> get() = selection.profiles.asSequence().toProfiles().map { GenericRule(it.name, it.text) }
    override val rules: List<GenericRule> get() = selection.rules.map { it.toGeneric() }
    override val selections: List<SelectionInterface> get() = selection.selections.map(::RosterSelection)
}

private fun ForceVO.withNested(): List<ForceVO> = listOf(this) + forces.flatMap { it.withNested() }

/** 120.0 → "120", 7.5 → "7.5". */
internal fun formatCost(value: Double): String =
    if (value == Math.rint(value)) value.toLong().toString() else String.format(java.util.Locale.ROOT, "%.1f", value)
