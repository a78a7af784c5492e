package com.selvivia.bsparse.vo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/*
 * Constraints and modifiers with their conditions and repeats, as the data files write them; the
 * roster editor evaluates them.
 */

/** What a query counts: [field] (selections or a cost type id) of [childId] within [scope]. */
@Serializable
abstract class QueryBaseVO {
    var field: String = ""
    var scope: String = ""
    var value: Double = 0.0
    var percentValue: Boolean = false
    var shared: Boolean = true
    var includeChildSelections: Boolean = false
    var includeChildForces: Boolean = false
}

/** A [type] "min" or "max" limit. */
@Serializable
@SerialName("constraint")
class ConstraintVO : QueryBaseVO() {
    var id: String = ""
    var type: String = "max"
}

/** [type]: lessThan, greaterThan, equalTo, notEqualTo, atLeast, atMost, instanceOf, notInstanceOf. */
@Serializable
@SerialName("condition")
class ConditionVO : QueryBaseVO() {
    var childId: String? = null
    var type: String = "equalTo"
}

/** [type] "and" or "or". */
@Serializable
@SerialName("conditionGroup")
class ConditionGroupVO {
    var type: String = "and"
    var conditions: MutableList<ConditionVO> = mutableListOf()
    var conditionGroups: MutableList<ConditionGroupVO> = mutableListOf()
}

/** Applies the modifier [repeats] times per [value] counted. */
@Serializable
@SerialName("repeat")
class RepeatVO : QueryBaseVO() {
    var childId: String? = null
    var repeats: Int = 1
    var roundUp: Boolean = false
}

/** Changes [field] of its entry: [type] set, increment, decrement, append, add, remove, set-primary, unset-primary. */
@Serializable
@SerialName("modifier")
class ModifierVO {
    var type: String = "set"
    var field: String = ""
    var value: String = ""
    var repeats: MutableList<RepeatVO> = mutableListOf()
    var conditions: MutableList<ConditionVO> = mutableListOf()
    var conditionGroups: MutableList<ConditionGroupVO> = mutableListOf()
}

/** Modifiers that share repeats and conditions. */
@Serializable
@SerialName("modifierGroup")
class ModifierGroupVO {
    var repeats: MutableList<RepeatVO> = mutableListOf()
    var conditions: MutableList<ConditionVO> = mutableListOf()
    var conditionGroups: MutableList<ConditionGroupVO> = mutableListOf()
    var modifiers: MutableList<ModifierVO> = mutableListOf()
    var modifierGroups: MutableList<ModifierGroupVO> = mutableListOf()
}
