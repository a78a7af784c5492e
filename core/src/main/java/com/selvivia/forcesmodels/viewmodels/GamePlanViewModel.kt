/*
 * Holds each input of a game plan in its own state flow, builds a labelled text prompt from them,
 * and parses the model's Markdown reply into a GamePlan. A platform subclass supplies the key and
 * the model call. load seeds the inputs from a force, the dialog edits them, and generatePlan
 * reads them through userPrompt. Only the roster summary comes from the force passed to
 * generatePlan, so the other lines show whatever was last loaded or edited. isGenerating,
 * errorMessage and plan report each run's progress and outcome.
 */
package com.selvivia.forcesmodels.viewmodels

import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.RosterSummaryDetail
import com.selvivia.forcesmodels.missions.AoSBattleTacticData
import com.selvivia.forcesmodels.missions.DeploymentMapData
import com.selvivia.forcesmodels.missions.Mission
import com.selvivia.forcesmodels.missions.SecondaryMissionData
import com.selvivia.forcesmodels.missions.W40k11eDeploymentPattern
import com.selvivia.forcesmodels.missions.W40k11eDisposition
import com.selvivia.forcesmodels.missions.W40k11eForceDispositions
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The AI game-plan generator: holds the plan's inputs for the plan dialog, turns a force and those
 * choices into prompts, and parses the reply into [plan]. Platforms reach the model through [callOpenAI].
 */
abstract class GamePlanViewModel {
    val gameSystem = MutableStateFlow(GameSystem.generic)
    val armyFaction = MutableStateFlow("")
    val detachment = MutableStateFlow("")
    /**
     * Zero means no known limit, and userPrompt then leaves out the Points line.
     */
    val pointsLimit = MutableStateFlow(0)
    val enemyArmy = MutableStateFlow("")
    val selectedMission = MutableStateFlow<Mission?>(null)
    val selectedDeploymentMap = MutableStateFlow<DeploymentMapData?>(null)
    val selectedDeploymentPattern = MutableStateFlow<W40k11eDeploymentPattern?>(null)
    /**
     * load sets this from the roster, and it is null for any roster outside 40k 11th edition; load
     * never sets opponentDisposition.
     */
    val ownDisposition = MutableStateFlow<W40k11eDisposition?>(null)
    val opponentDisposition = MutableStateFlow<W40k11eDisposition?>(null)
    val selectedSecondaries = MutableStateFlow<List<SecondaryMissionData>>(emptyList())
    val selectedBattleTactics = MutableStateFlow<List<AoSBattleTacticData>>(emptyList())

    val plan = MutableStateFlow<GamePlan?>(null)
    val isGenerating = MutableStateFlow(false)
    val errorMessage = MutableStateFlow<String?>(null)

    abstract suspend fun getApiKey(): String?

    abstract suspend fun executeHttpPost(url: String, apiKey: String, requestBody: ChatCompletionRequest): ChatCompletionResponse

    /** The model's reply to the two prompts, or null when it gave none. */
    abstract suspend fun callOpenAI(systemPrompt: String, userPrompt: String, model: String, maxTokens: Int): String?

    /** Fills the inputs from [force]; [opponentFaction] comes from the game the plan is for. */
    fun load(force: ForceInterface, opponentFaction: String? = null) {
        val roster = force.roster
        gameSystem.value = force.gameSystem
        // Stays empty when the roster has no forces.
        armyFaction.value = roster.forces.firstOrNull()?.catalogueName.orEmpty()
        detachment.value = force.subdivisions.firstOrNull()?.subfactionDisplayName().orEmpty()
        // Takes the first cost limit whose value parses as a number and truncates to a positive
        // Int, for example "2000.0" gives 2000 while "0" or "abc" is skipped; with none, the
        // force's primary cost is used.
        pointsLimit.value = roster.costLimits.firstNotNullOfOrNull { l -> l.value.toDoubleOrNull()?.toInt()?.takeIf { it > 0 } } ?: force.primaryCost
        enemyArmy.value = opponentFaction.orEmpty()
        ownDisposition.value = W40k11eForceDispositions.dispositionOf(roster)
    }

    /** Asks the model for a plan for [force]; the plan or the failure also lands in [plan] / [errorMessage]. */
    suspend fun generatePlan(force: ForceInterface): GamePlan? {
        // A previous plan stays in plan while a new run is in progress and after it fails.
        isGenerating.value = true
        errorMessage.value = null
        return try {
            val reply = callOpenAI(SYSTEM_PROMPT, userPrompt(force), MODEL, MAX_TOKENS)
            // A null reply becomes "", which parse rejects, so it shows as "Failed to generate
            // game plan: The AI reply held no plan".
            GamePlan.parse(reply.orEmpty()).also { plan.value = it }
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine still stops instead of reporting it as a
            // failure.
            if (e is CancellationException) throw e
            errorMessage.value = "Failed to generate game plan: ${e.message}"
            null
        } finally {
            // Runs on success, failure and cancellation alike.
            isGenerating.value = false
        }
    }

    fun userPrompt(force: ForceInterface): String = buildString {
        fun line(label: String, value: String?) {
            // Null or blank values add no line, so an empty secondaries list (joined to "") is
            // left out.
            if (!value.isNullOrBlank()) append(label).append(": ").append(value).append('\n')
        }
        line("Game system", gameSystem.value.displayName)
        line("My army", armyFaction.value)
        line("Detachment", detachment.value)
        line("Points", pointsLimit.value.takeIf { it > 0 }?.toString())
        // The opponent line is always written, as "unknown" when no faction is known.
        line("Opponent", enemyArmy.value.ifBlank { "unknown" })
        line("Mission", selectedMission.value?.let { "${it.name} (${it.description})" })
        line("Deployment", selectedDeploymentMap.value?.let { "${it.name} (${it.description})" })
        line("Deployment pattern", selectedDeploymentPattern.value?.let { "${it.displayName} (${it.description})" })
        line("My force disposition", ownDisposition.value?.let { "${it.displayName} (${it.description})" })
        line("Opponent's force disposition", opponentDisposition.value?.let { "${it.displayName} (${it.description})" })
        line("Secondary missions", selectedSecondaries.value.joinToString { it.name })
        line("Battle tactics", selectedBattleTactics.value.joinToString { it.name })
        append("\nMy roster:\n").append(force.getRosterSummary(RosterSummaryDetail.Medium))
    }

    companion object {
        const val MODEL = "gpt-4o-mini"
        const val MAX_TOKENS = 4_000
        const val SYSTEM_PROMPT =
            "You are an experienced tabletop wargaming coach. Write a game plan for the player's army against " +
                "the opponent, for the mission and choices given. Reply in Markdown only: a first line \"# <plan title>\", " +
                "then sections \"## <heading>\" each with \"- \" bullet points: Army Overview, Deployment, " +
                "Turn by Turn, Key Threats, Scoring. Keep bullets short and name units as the roster does."
    }
}
