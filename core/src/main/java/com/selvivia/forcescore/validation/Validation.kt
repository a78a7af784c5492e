/*
 * Checks a roster against the min/max limits in its catalogue data and turns each broken limit
 * into a message that can be shown. validateForce checks the force entry's category limits and
 * every root entry's limits. It then walks the force's selections and checks each child entry,
 * link and group that could go under them. forceEntryErrors counts forces per force entry. Both
 * use message for the limit rules, with limits and counts taken from EntryContext so that
 * modifiers are included.
 */
package com.selvivia.forcescore.validation

import com.selvivia.bsparse.vo.ConstraintVO
import com.selvivia.bsparse.vo.EntryBaseVO
import com.selvivia.bsparse.vo.ForceEntryVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionEntryBaseVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.modifiers.EntryContext
import com.selvivia.forcescore.modifiers.entryIdMatches

/** The limits a force or roster breaks, as messages to show; empty when it is valid. */
data class ValidationResult(val errors: List<String> = emptyList()) {
    val isValid: Boolean get() = errors.isEmpty()
}

/** Checks min/max constraints of the catalogue data (modifiers applied) against a roster. */
internal object RosterValidator {
    /**
     * A whole number drops its fraction, so 3.0 prints as "3" and 2.5 prints as "2.5".
     */
    private fun fmt(n: Double) = if (n % 1.0 == 0.0) n.toLong().toString() else n.toString()

    fun message(name: String, type: String, limit: Double, count: Double): String? = when {
        // A negative max never reports, so -1 acts as no limit; min has no such guard. For
        // example, a max of 3 with 4 selected gives "Name: at most 3 allowed (4 selected)".
        type == "max" && limit >= 0 && count > limit -> "$name: at most ${fmt(limit)} allowed (${fmt(count)} selected)"
        type == "min" && count < limit -> "$name: at least ${fmt(limit)} required (${fmt(count)} selected)"
        else -> null
    }

    /**
     * Only selections limits are checked. For a hidden entry, min limits are dropped but max
     * limits still apply.
     */
    private fun check(
        name: String,
        constraints: List<ConstraintVO>,
        owners: List<EntryBaseVO?>,
        context: EntryContext,
        childId: String,
        hidden: Boolean,
        out: MutableList<String>,
    ) = constraints.filter { it.field == "selections" && !(hidden && it.type == "min") }.forEach { c ->
        message(name, c.type, context.number(owners, c.id, c.value), context.count(c, childId))?.let(out::add)
    }

    /** A force's category limits (from its force entry), its units' limits, and the limits inside each unit. */
    fun validateForce(force: ForceVO, roster: RosterVO, resources: RosterEditingResources): ValidationResult {
        val out = mutableListOf<String>()
        val context = EntryContext(roster, force)
        // When the force entry is not found in resources, category checks are skipped.
        resources.forceEntry(force.entryId)?.categoryLinks?.forEach { link ->
            check(resources.categoryName(link.targetId) ?: link.name, link.constraints, listOf(link), context, link.targetId, false, out)
        }
        resources.rootSelectionEntryLinks.forEach { link ->
            val entry = resources.entry(link.targetId) ?: return@forEach
            val owners = listOf(link, entry)
            // The child id passed for counting is the entry's id, not the link's.
            check(link.name.ifBlank { entry.name }, link.constraints + entry.constraints, owners, context, entry.id, context.hidden(owners, entry.hidden || link.hidden), out)
        }
        resources.rootSelectionEntries.forEach { entry ->
            check(entry.name, entry.constraints, listOf(entry), context, entry.id, context.hidden(listOf(entry), entry.hidden), out)
        }
        // Walks the force's selection tree depth first. At each selection, it checks the limits of
        // the entries that could go under it.
        fun visit(selection: SelectionVO, parents: List<SelectionVO>) {
            val path = parents + selection
            val inner = EntryContext(roster, force, path)
            val ids = selection.entryId.split("::")
            // Each part of the id, split on "::", is looked up both as an entry and as a group.
            // Parts that match neither are dropped.
            val containers: List<SelectionEntryBaseVO> = ids.mapNotNull { resources.entry(it) } + ids.mapNotNull { id -> resources.group(id) }
            fun children(container: SelectionEntryBaseVO) {
                container.selectionEntries.forEach { check("${selection.name} › ${it.name}", it.constraints, listOf(it), inner, it.id, inner.hidden(listOf(it), it.hidden), out) }
                container.entryLinks.forEach { link ->
                    val target = resources.entry(link.targetId) ?: resources.group(link.targetId) ?: return@forEach
                    // Link checks pass hidden as false, so their min limits always apply.
                    check("${selection.name} › ${link.name.ifBlank { target.name }}", link.constraints + target.constraints, listOf(link, target), inner, target.id, false, out)
                }
                container.selectionEntryGroups.forEach { group ->
                    check("${selection.name} › ${group.name}", group.constraints, listOf(group), inner, group.id, inner.hidden(listOf(group), group.hidden), out)
                    // A group's members sit directly under the selection, so the recursion stays
                    // within the same selection.
                    children(group)
                }
            }
            containers.forEach(::children)
            selection.selections.forEach { visit(it, path) }
        }
        force.selections.forEach { visit(it, emptyList()) }
        // Identical messages, such as the same child limit reported under two selections with one
        // name, are kept once.
        return ValidationResult(out.distinct())
    }

    /** How many forces of each force entry the roster has, against the force entries' limits. */
    fun forceEntryErrors(roster: RosterVO, forceEntries: List<ForceEntryVO>): List<String> {
        val context = EntryContext(roster, null)
        return forceEntries.distinctBy { it.id }.flatMap { entry ->
            val count = roster.forces.count { entryIdMatches(it.entryId, entry.id) }.toDouble()
            // Each constraint of the entry is checked against this count, whatever its field or
            // scope.
            entry.constraints.mapNotNull { c -> message(entry.name, c.type, context.number(listOf(entry), c.id, c.value), count) }
        }
    }
}
