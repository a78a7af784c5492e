package com.selvivia.forcesmodels

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO

/** How much [ForceInterface.getRosterSummary] tells: units, also their wargear, also their abilities. */
enum class RosterSummaryDetail { Short, Medium, Long }

/** A rule, ability or profile shown as text; views leave hidden ones out. */
data class GenericRule(val name: String, val value: String, val isHidden: Boolean = false)

/**
 * A parsed roster seen through its game system. [roster] is the very object that was parsed, so edits
 * made to it are what gets saved. Everything else is read from it on each access.
 */
interface ForceInterface {
    val roster: RosterVO
    val gameSystem: GameSystem

    /** One per roster force (detachment), nested forces included. */
    val subdivisions: List<SubdivisionInterface>

    /** The units of every subdivision, in roster order. */
    val units: List<GenericUnit>

    /** The roster's total in its main cost type (points), rounded; 0 when it has no costs. */
    val primaryCost: Int

    /** A plain-text list of the roster ("- 3× Scouts (120 pts)" lines) for AI prompts. */
    fun getRosterSummary(detail: RosterSummaryDetail): String

    /** Older callers use the getter form. */
    @Suppress("INAPPLICABLE_JVM_NAME")
    @JvmName("gameSystemOf")
    fun getGameSystem(): GameSystem = gameSystem
}

/** One force (detachment) of a roster. Costs are bare numbers as text, e.g. "995". */
interface SubdivisionInterface {
    val force: ForceVO

    /** The force entry's name, e.g. "Army Roster" or "Patrol Detachment". */
    val type: String

    /** The force's custom name, or its catalogue name. */
    val effectiveName: String
    val primaryCost: String

    /** The third cost type's total (e.g. command points), or null when the roster has none. */
    val tertiaryCost: String?
    val selections: List<SelectionInterface>
    val rules: List<GenericRule>

    /** The chosen detachment or subfaction, or null. */
    fun subfactionDisplayName(): String?
}

/** A selection with its profiles as text ([abilities]), its rules and its child selections. */
interface SelectionInterface {
    val selection: SelectionVO
    val name: String
    val abilities: List<GenericRule>
    val rules: List<GenericRule>
    val selections: List<SelectionInterface>
}
