package com.selvivia.forcesmodels

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.RuleVO
import com.selvivia.bsparse.vo.SelectionVO

/** A characteristics profile: [typeName] such as "Unit" or "Ranged Weapons", characteristics by name. */
data class GenericProfile(val name: String, val typeName: String, val characteristics: Map<String, String>) {
    /** The first of the characteristics [names] present (ignoring case), trimmed. */
    operator fun get(vararg names: String): String? = names.firstNotNullOfOrNull { n ->
        characteristics.entries.firstOrNull { it.key.equals(n, ignoreCase = true) }?.value?.trim()
    }

    /** The profile as one line: a lone characteristic's text, or "A 2 · BS 3+ · …". */
    val text: String
        get() = characteristics.values.singleOrNull() ?: characteristics.entries.joinToString(" · ") { "${it.key} ${it.value}" }
}

/** A unit of a roster: a top-level unit or model selection with everything chosen inside it. */
interface GenericUnit {
    val selection: SelectionVO
    val gameSystem: GameSystem
    val name: String get() = selection.name
    val customName: String? get() = selection.customName?.takeIf { it.isNotBlank() }

    /** The cost in the roster's main cost type over the whole selection. */
    val cost: Double

    /** Every visible profile in the selection tree, each (type, name) once, in roster order. */
    val profiles: List<GenericProfile>

    /** Ability profiles ("Abilities", "Ability", …) as text. */
    val abilities: List<GenericRule>
    val rules: List<GenericRule>

    /** The unit's category names, e.g. "Infantry". */
    val keywords: List<String>
}

/** The shared unit reader; each system's unit class adds the weapons it reads from [profiles]. */
open class RosterUnit(
    final override val selection: SelectionVO,
    final override val gameSystem: GameSystem,
    costName: String?,
) : GenericUnit {
    final override val cost: Double = costName?.let { selection.totalCost(it) } ?: 0.0
    final override val profiles: List<GenericProfile> = selection.selectionTree().flatMap { it.profiles }.toProfiles()
    final override val abilities: List<GenericRule>
        get() = profiles.filter { it.typeName.contains("abilit", ignoreCase = true) }.map { GenericRule(it.name, it.text) }
    final override val rules: List<GenericRule>
        get() = selection.selectionTree().flatMap { it.rules }.map { it.toGeneric() }.distinctBy { it.name }.toList()
    final override val keywords: List<String> get() = selection.categories.map { it.name }
}

/** This selection and every selection inside it, depth first. */
fun SelectionVO.selectionTree(): Sequence<SelectionVO> = sequence {
    yield(this@selectionTree)
    selections.forEach { yieldAll(it.selectionTree()) }
}

/** The selection tree's costs named [costName]; a roster's costs already count each selection's number. */
fun SelectionVO.totalCost(costName: String): Double =
    selectionTree().sumOf { s -> s.costs.filter { it.name == costName }.sumOf { it.value } }

/** Visible profiles, each (type, name) once. */
fun Sequence<ProfileVO>.toProfiles(): List<GenericProfile> = filterNot { it.hidden }
    .map { p -> GenericProfile(p.name, p.typeName.orEmpty(), p.characteristics.associate { it.name to it.value }) }
    .distinctBy { it.typeName to it.name }
    .toList()

fun RuleVO.toGeneric() = GenericRule(name, description.orEmpty(), hidden)
