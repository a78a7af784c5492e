package com.selvivia.forcesmodels.scoring

import kotlinx.serialization.Serializable

/**
 * A way of scoring a game: the score categories of each round and how many rounds there are. It
 * is the default for the game systems whose name starts with [gameSystemPrefix].
 */
@Serializable
data class ScoringRuleset(val id: String, val name: String, val categories: List<String>, val rounds: Int, val gameSystemPrefix: String? = null)

object ScoringRulesets {
    val all = listOf(
        ScoringRuleset("w40k", "Warhammer 40,000", listOf("Primary", "Secondary"), rounds = 5, "warhammer40k"),
        ScoringRuleset("aos", "Age of Sigmar", listOf("Objectives", "Battle tactic"), rounds = 5, "warhammerAgeOfSigmar"),
        ScoringRuleset("killteam", "Kill Team", listOf("Crit op", "Tac op", "Kill op"), rounds = 4, "killTeam"),
        ScoringRuleset("custom", "Custom", listOf("Points"), rounds = 5),
    )

    fun byId(id: String?): ScoringRuleset? = all.firstOrNull { it.id == id }

    /** The default ruleset of a game's system (a `GameSystem` name), or null. */
    fun forGameSystem(gameSystem: String?): ScoringRuleset? =
        all.firstOrNull { it.gameSystemPrefix != null && gameSystem?.startsWith(it.gameSystemPrefix) == true }
}

@Serializable
data class ScoringConfiguration(
    val rulesetId: String? = null,
    val categories: List<String> = listOf("Points"),
    val rounds: Int = 5,
)

/** Points one player scored in one category of one round (negative to correct a mistake). */
@Serializable
data class ScoreEvent(val playerId: String, val round: Int, val category: String, val points: Int)

/**
 * A game's score sheet: every score as an event, so totals are sums and each player's latest
 * entry can be undone (and redone, until a new score is recorded).
 */
@Serializable
data class ScoringSession(
    val gameId: Long,
    val configuration: ScoringConfiguration = ScoringConfiguration(),
    val playerIds: List<String> = listOf(ME, OPPONENT),
    val round: Int = 1,
    val events: List<ScoreEvent> = emptyList(),
    val undone: List<ScoreEvent> = emptyList(),
) {
    fun total(playerId: String): Int = events.filter { it.playerId == playerId }.sumOf { it.points }

    fun score(playerId: String, round: Int, category: String): Int =
        events.filter { it.playerId == playerId && it.round == round && it.category == category }.sumOf { it.points }

    fun canUndo(playerId: String? = null): Boolean = events.any { playerId == null || it.playerId == playerId }

    fun canRedo(): Boolean = undone.isNotEmpty()

    fun record(event: ScoreEvent): ScoringSession = copy(events = events + event, undone = emptyList())

    /** Takes back the latest score of [playerId], or the latest of anyone when null. */
    fun undo(playerId: String? = null): ScoringSession {
        val index = events.indexOfLast { playerId == null || it.playerId == playerId }
        if (index < 0) return this
        return copy(events = events.filterIndexed { i, _ -> i != index }, undone = undone + events[index])
    }

    fun redo(): ScoringSession = if (undone.isEmpty()) this else copy(events = events + undone.last(), undone = undone.dropLast(1))

    companion object {
        const val ME = "me"
        const val OPPONENT = "opponent"

        fun create(gameId: Long, ruleset: ScoringRuleset?) = ScoringSession(
            gameId = gameId,
            configuration = ruleset?.let { ScoringConfiguration(it.id, it.categories, it.rounds) } ?: ScoringConfiguration(),
        )
    }
}
