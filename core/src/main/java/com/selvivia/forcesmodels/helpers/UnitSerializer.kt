/*
 * Writes a unit's name, model count, cost, profiles, visible rules and keywords as plain lines for
 * an AI prompt. Sections with nothing to show are left out, and trailing whitespace is trimmed.
 */
package com.selvivia.forcesmodels.helpers

import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.formatCost
import com.selvivia.forcesmodels.selectionTree

/** Writes a unit as plain text for AI prompts. */
object UnitSerializer {
    /** Name, models and cost, then the profiles grouped by type, the rules and the keywords. */
    fun serializeUnit(unit: GenericUnit): String = buildString {
        append("Unit: ").append(unit.name)
        unit.customName?.let { append(" (named \"").append(it).append("\")") }
        append('\n')
        // Counts models across the whole selection tree; a number that is not an integer counts as
        // 1.
        val models = unit.selection.selectionTree().filter { it.type == "model" }.sumOf { it.number.toIntOrNull() ?: 1 }
        if (models > 0) append("Models: ").append(models).append('\n')
        if (unit.cost > 0) append("Cost: ").append(formatCost(unit.cost)).append('\n')
        // Profiles are grouped by type name in first-seen order, and a blank type is headed
        // "Profiles".
        unit.profiles.groupBy { it.typeName }.forEach { (type, profiles) ->
            append('\n').append(type.ifBlank { "Profiles" }).append(":\n")
            profiles.forEach { append("- ").append(it.name).append(": ").append(it.text).append('\n') }
        }
        unit.rules.filterNot { it.isHidden }.takeIf { it.isNotEmpty() }?.let { rules ->
            append("\nRules:\n")
            rules.forEach { append("- ").append(it.name).append(": ").append(it.value).append('\n') }
        }
        if (unit.keywords.isNotEmpty()) append("\nKeywords: ").append(unit.keywords.joinToString(", ")).append('\n')
    }.trimEnd()
}
