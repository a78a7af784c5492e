/*
 * Evaluates catalogue modifiers against a roster and writes their results into profiles before
 * saving. EntryContext answers condition and repeat questions by counting selections, forces or
 * costs in a scope relative to the roster, the force and the chain of parent selections.
 * `modified` walks the modifiers and nested modifier groups of the given owners and folds each
 * applicable one into a value; `number`, `text` and `hidden` are the concrete folds. ProfileBaker
 * uses the text fold to overwrite characteristics, keeping each prior value in a shared weak map.
 * ProfileRehydrator reads that map back, so values can only be restored after they have been
 * baked.
 */
package com.selvivia.forcescore.modifiers

import com.selvivia.bsparse.vo.CharacteristicVO
import com.selvivia.bsparse.vo.ConditionGroupVO
import com.selvivia.bsparse.vo.ConditionVO
import com.selvivia.bsparse.vo.EntryBaseVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.ModifierGroupVO
import com.selvivia.bsparse.vo.ModifierVO
import com.selvivia.bsparse.vo.QueryBaseVO
import com.selvivia.bsparse.vo.RepeatVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.RosterEditingResources
import java.util.Collections
import java.util.WeakHashMap
import kotlin.math.ceil
import kotlin.math.floor

/** True when a roster element's [entryId] (`link::entry` for linked entries) names the entry [id]. */
internal fun entryIdMatches(entryId: String, id: String) = entryId == id || entryId.split("::").contains(id)

/**
 * Depth first: the selection itself, then each child's subtree in order.
 */
internal fun SelectionVO.flatten(): List<SelectionVO> = listOf(this) + selections.flatMap { it.flatten() }

/**
 * Where a catalogue entry is looked at from: the roster, its force and the parent selections
 * (nearest last), plus the selection being built or checked. Conditions and repeats count in it.
 */
internal class EntryContext(
    val roster: RosterVO?,
    val force: ForceVO?,
    val parents: List<SelectionVO> = emptyList(),
    val self: SelectionVO? = null,
) {
    /**
     * With no parent selection, "parent" means the force's top-level selections. Any scope other
     * than self, parent or roster uses the force's selections.
     */
    private fun scopeSelections(scope: String): List<SelectionVO> = when (scope) {
        "self" -> self?.selections.orEmpty()
        "parent" -> parents.lastOrNull()?.selections ?: force?.selections.orEmpty()
        "roster" -> roster?.forces.orEmpty().flatMap { it.selections }
        else -> force?.selections.orEmpty()
    }

    /**
     * A null or "any" child id matches every selection. Otherwise a selection matches by its entry
     * id (including a linked `link::entry` id), its entry group, or one of its categories.
     */
    private fun matches(selection: SelectionVO, childId: String?) = childId == null || childId == "any" ||
        entryIdMatches(selection.entryId, childId) || selection.entryGroupId == childId || selection.categories.any { it.entryId == childId }

    /** What [query] counts of [childId]: selections (by their number), forces, or a cost type's total. */
    fun count(query: QueryBaseVO, childId: String?): Double {
        // The "forces" field counts the roster's forces regardless of scope.
        if (query.field == "forces") return roster?.forces.orEmpty().count { childId == null || childId == "any" || it.entryId == childId }.toDouble()
        val direct = scopeSelections(query.scope)
        // With child selections included, each selection in scope is expanded to its whole subtree
        // before matching.
        val found = (if (query.includeChildSelections) direct.flatMap { it.flatten() } else direct).filter { matches(it, childId) }
        return if (query.field == "selections") {
            // A selection's `number` is summed, and a non-numeric number counts as 1. Any other
            // field is treated as a cost type id, and that cost's values are summed.
            found.sumOf { it.number.toDoubleOrNull() ?: 1.0 }
        } else {
            found.sumOf { s -> s.costs.filter { it.typeId == query.field }.sumOf { it.value } }
        }
    }

    private fun isInstance(scope: String, id: String?): Boolean {
        val node = when (scope) {
            "self" -> self
            "parent" -> parents.lastOrNull()
            else -> null
        }
        // Self and parent test the selection's entry id or its categories. Other scopes compare
        // the id with the force's entry or catalogue id.
        return if (node == null) force?.entryId == id || force?.catalogueId == id else node.entryId.let { id != null && entryIdMatches(it, id) } || node.categories.any { it.entryId == id }
    }

    fun holds(condition: ConditionVO): Boolean {
        // Both "instanceOf" and "notInstanceOf" end in "nstanceOf". The positive type returns the
        // instance test as is, and the other type returns it negated.
        if (condition.type.endsWith("nstanceOf")) return (condition.type == "instanceOf") == isInstance(condition.scope, condition.childId)
        val n = count(condition, condition.childId)
        val v = condition.value
        // An unknown condition type never holds.
        return when (condition.type) {
            "lessThan" -> n < v
            "greaterThan" -> n > v
            "equalTo" -> n == v
            "notEqualTo" -> n != v
            "atLeast" -> n >= v
            "atMost" -> n <= v
            else -> false
        }
    }

    fun holds(conditions: List<ConditionVO>, groups: List<ConditionGroupVO>, all: Boolean = true): Boolean {
        val results = conditions.map(::holds) + groups.map { holds(it.conditions, it.conditionGroups, it.type == "and") }
        // In "or" mode, an empty list of conditions and groups holds. In "and" mode it holds as
        // well, because `all` is true for an empty list.
        return if (all) results.all { it } else results.isEmpty() || results.any { it }
    }

    /** How often a modifier applies: 0 when its conditions fail, else once per repeat step (at most once for "set"). */
    private fun times(repeats: List<RepeatVO>, conditions: List<ConditionVO>, groups: List<ConditionGroupVO>, once: Boolean): Int {
        if (!holds(conditions, groups)) return 0
        if (repeats.isEmpty()) return 1
        // Each repeat adds whole steps times its `repeats`. Example: value 3 with 7 counted gives
        // floor(7/3) = 2 steps, or 3 steps with `roundUp`. A value of 0 or below adds nothing.
        val n = repeats.sumOf { r ->
            val steps = if (r.value <= 0) 0.0 else count(r, r.childId) / r.value
            (if (r.roundUp) ceil(steps) else floor(steps)).toInt() * r.repeats
        }
        // A "set" applies at most once, however many steps its repeats count.
        return if (once) n.coerceAtMost(1) else n
    }

    /** [initial] with the modifiers of [owners] on [field] applied, in data order. */
    fun <T> modified(owners: List<EntryBaseVO?>, field: String, initial: T, step: (T, ModifierVO) -> T): T {
        var value = initial
        fun visit(modifiers: List<ModifierVO>, groups: List<ModifierGroupVO>, factor: Int) {
            // A group whose conditions fail, or whose repeat count is 0, skips its whole subtree.
            if (factor == 0) return
            modifiers.filter { it.field == field }.forEach { m ->
                repeat(factor * times(m.repeats, m.conditions, m.conditionGroups, m.type == "set")) { value = step(value, m) }
            }
            // A group's repeat count multiplies the counts of everything nested in it. A group
            // applying twice that holds a modifier applying three times applies it six times.
            groups.forEach { g -> visit(g.modifiers, g.modifierGroups, factor * times(g.repeats, g.conditions, g.conditionGroups, false)) }
        }
        // Null owners are skipped. Owners are visited in list order, so an earlier owner's "set"
        // can be overridden by a later owner's modifiers.
        owners.filterNotNull().forEach { visit(it.modifiers, it.modifierGroups, 1) }
        return value
    }

    /**
     * A non-numeric modifier value counts as 0. Unknown modifier types leave the value unchanged.
     */
    fun number(owners: List<EntryBaseVO?>, field: String, initial: Double) = modified(owners, field, initial) { v, m ->
        val x = m.value.toDoubleOrNull() ?: 0.0
        when (m.type) {
            "set" -> x
            "increment" -> v + x
            "decrement" -> v - x
            else -> v
        }
    }

    /**
     * "increment" and "decrement" change only a leading integer and keep the rest: "4+"
     * incremented by 1 becomes "5+". Text with no leading digits is returned unchanged. "append"
     * joins with a space and trims.
     */
    fun text(owners: List<EntryBaseVO?>, field: String, initial: String) = modified(owners, field, initial) { v, m ->
        when (m.type) {
            "set" -> m.value
            "append" -> "$v ${m.value}".trim()
            "increment", "decrement" -> Regex("^-?\\d+").find(v)?.let { n ->
                val delta = (m.value.toIntOrNull() ?: 0) * if (m.type == "increment") 1 else -1
                (n.value.toInt() + delta).toString() + v.substring(n.range.last + 1)
            } ?: v
            else -> v
        }
    }

    /**
     * `toBoolean` is true only for "true", ignoring case, so any other "set" value makes the entry
     * visible.
     */
    fun hidden(owners: List<EntryBaseVO?>, initial: Boolean) =
        modified(owners, "hidden", initial) { v, m -> if (m.type == "set") m.value.toBoolean() else v }
}

/** Characteristic values before baking, restored by [ProfileRehydrator]. */
private val bakedOriginals: MutableMap<CharacteristicVO, String> = Collections.synchronizedMap(WeakHashMap())

/** Writes modifier-applied characteristics (e.g. +1 to a weapon's strength) into a force's profiles before it is saved. */
object ProfileBaker {
    // Mutates the force's characteristic objects in place. Each selection is evaluated with the
    // chain of its parent selections as context.
    fun bakeForce(force: ForceVO, roster: RosterVO, resources: RosterEditingResources) {
        fun visit(selection: SelectionVO, parents: List<SelectionVO>) {
            val context = EntryContext(roster, force, parents, selection)
            // A linked `link::entry` id is looked up by its last part.
            val entry = resources.entry(selection.entryId.substringAfterLast("::"))
            selection.profiles.forEach { profile ->
                val owners = listOf(resources.profile(profile.id), entry)
                profile.characteristics.forEach { c ->
                    val baked = context.text(owners, c.typeId, c.value)
                    // Only changed values are recorded, so unmodified characteristics never enter
                    // the map.
                    if (baked != c.value) {
                        // `putIfAbsent` keeps the first original, so baking twice still restores
                        // the base value rather than a baked one.
                        bakedOriginals.putIfAbsent(c, c.value)
                        c.value = baked
                    }
                }
            }
            selection.selections.forEach { visit(it, parents + selection) }
        }
        force.selections.forEach { visit(it, emptyList()) }
    }
}

/** Puts back the characteristic values [ProfileBaker] replaced, so the roster in memory keeps its base values. */
object ProfileRehydrator {
    /**
     * Walks every selection of the force at any depth. Removing each entry as it is restored means
     * each characteristic is put back once, and characteristics that were never baked are left
     * untouched.
     */
    fun rehydrateForce(force: ForceVO, resources: RosterEditingResources, roster: RosterVO? = null) {
        force.selections.flatMap { it.flatten() }.flatMap { it.profiles }.flatMap { it.characteristics }
            .forEach { c -> bakedOriginals.remove(c)?.let { c.value = it } }
    }
}
