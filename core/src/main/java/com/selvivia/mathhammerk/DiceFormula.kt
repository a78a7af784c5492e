package com.selvivia.mathhammerk

import kotlin.random.Random

/**
 * A sum of dice and a constant, such as 2D3+1: [dice] holds the sides of each die. Built by
 * [Mathhammer.formula]; toString gives that form back so callers can pass the formula on as text.
 */
data class DiceFormula(val dice: List<Int>, val bonus: Int) {
    /** A total below zero counts as zero (a "D3-1" that rolls 1 makes no attacks). */
    fun roll(random: Random): Int = (bonus + dice.sumOf { random.nextInt(1, it + 1) }).coerceAtLeast(0)

    operator fun plus(other: DiceFormula) = DiceFormula(dice + other.dice, bonus + other.bonus)

    override fun toString(): String {
        val terms = dice.groupingBy { it }.eachCount().toSortedMap(reverseOrder())
            .map { (sides, n) -> (if (n > 1) "$n" else "") + "D$sides" }.joinToString("+")
        return when {
            terms.isEmpty() -> "$bonus"
            bonus == 0 -> terms
            bonus > 0 -> "$terms+$bonus"
            else -> "$terms$bonus"
        }
    }
}
