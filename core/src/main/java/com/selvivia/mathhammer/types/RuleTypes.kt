package com.selvivia.mathhammer.types

/** Hit roll rule picked in the calculator. AUTO_HIT travels as its own flag, so it rerolls nothing. */
enum class HitRuleType {
    NONE, REROLL_1S, REROLL_ALL, AUTO_HIT;

    /** The engine's reroll code: 1 rerolls ones, 6 rerolls every failure, -1 rerolls nothing. */
    fun rerollValue(): Int = rerollCode(name)
}

/** Wound roll rule picked in the calculator. */
enum class WoundRuleType {
    NONE, REROLL_1S, REROLL_ALL;

    /** The engine's reroll code, as [HitRuleType.rerollValue]. */
    fun rerollValue(): Int = rerollCode(name)
}

private fun rerollCode(name: String) = when (name) {
    "REROLL_1S" -> 1
    "REROLL_ALL" -> 6
    else -> -1
}
