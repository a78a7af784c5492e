package com.selvivia.forcescore.helpers

import com.selvivia.forcesmodels.GameSystem

/** Turns engine distributions into chart rows and short facts, and reads weapon stats for the engine. */
class MathhammerChartHelper {
    companion object {
        /** Outcome → runs as (outcome, percent of [totalRuns]) rows, lowest outcome first. */
        fun mapResults(totalRuns: Int, results: Map<Int, Int>): List<Pair<String, Double>> =
            results.toSortedMap().map { (outcome, runs) -> "$outcome" to runs * 100.0 / totalRuns }

        /** Systems whose rules act on critical (unmodified 6) hits, so their charts show them. */
        fun shouldShowCriticalHits(gameSystem: GameSystem): Boolean = gameSystem in CRITICAL_HIT_SYSTEMS

        private val CRITICAL_HIT_SYSTEMS = setOf(
            GameSystem.warhammer40k10thEdition,
            GameSystem.warhammer40k11thEdition,
            GameSystem.warhammerAgeOfSigmar,
            GameSystem.warhammerAgeOfSigmar4thEdition,
            GameSystem.killTeam2ndEdition,
            GameSystem.killTeam3rdEdition,
            GameSystem.warcry,
            GameSystem.battlefleetGothic,
        )

        /** The expected outcome of [mapResults] rows. */
        fun meanValue(results: List<Pair<String, Double>>): Double =
            results.sumOf { (outcome, percent) -> (outcome.toDoubleOrNull() ?: 0.0) * percent / 100 }

        /** Markdown facts shown beside a chart: the average, the likeliest outcome, the chance of none. */
        fun generateFacts(
            results: List<Pair<String, Double>>,
            statLabel: String = "damage",
            criticalHitsResults: List<Pair<String, Double>> = emptyList(),
            showCriticalHits: Boolean = false,
        ): List<String> {
            val likeliest = results.maxByOrNull { it.second } ?: return emptyList()
            val none = results.filter { (it.first.toDoubleOrNull() ?: 0.0) <= 0 }.sumOf { it.second }
            return listOfNotNull(
                "Average $statLabel: **${"%.1f".format(meanValue(results))}**",
                "Most likely: **${likeliest.first}** (${"%.0f".format(likeliest.second)}%)",
                "Chance of no $statLabel: **${"%.0f".format(none)}%**",
                "Average critical hits: **${"%.1f".format(meanValue(criticalHitsResults))}**"
                    .takeIf { showCriticalHits && criticalHitsResults.isNotEmpty() },
            )
        }

        object StatParser {
            /** "3+" → 3; "*", "-" and blanks → null. */
            fun parseToHit(value: String?): Int? = value?.trim()?.removeSuffix("+")?.toIntOrNull()

            fun parseToWound(value: String?): Int? = parseToHit(value)

            /** "-1" → -1, "1" → 1, "-" → null. */
            fun parseRend(value: String?): Int? = value?.trim()?.toIntOrNull()
        }

        object WeaponModifier {
            /** "User"/"U" keeps the model's strength, "+1", "-1" and "x2" modify it, a number replaces it. */
            fun parseMeleeStrength(weaponStrength: String, modelStrength: Int): Int {
                val s = weaponStrength.trim().lowercase()
                val n = s.drop(1).toIntOrNull()
                return when (s.firstOrNull()) {
                    '+' -> modelStrength + (n ?: 0)
                    '-' -> modelStrength - (n ?: 0)
                    'x' -> modelStrength * (n ?: 1)
                    else -> s.toIntOrNull() ?: modelStrength
                }
            }

            /** Rapid fire doubles a plain shot count at half range; a dice expression stays as it is. */
            fun adjustAttacksForRapidFire(attacks: String, isRapidFire: Boolean, withinHalfRange: Boolean): String =
                if (isRapidFire && withinHalfRange) attacks.toIntOrNull()?.times(2)?.toString() ?: attacks else attacks

            /** Dakka "4/2" gives the first value at half range and the second beyond. */
            fun adjustAttacksForDakka(attacks: String, isDakka: Boolean, withinHalfRange: Boolean): String {
                val parts = attacks.split("/")
                return if (isDakka && parts.size == 2) parts[if (withinHalfRange) 0 else 1].trim() else attacks
            }
        }
    }
}
