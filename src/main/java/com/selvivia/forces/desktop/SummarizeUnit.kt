/*
 * Builds the summarization prompts for a unit, asks the web AI service for a summary and writes
 * the outcome into Compose state. rawRequest receives the locally generated system and user
 * prompts. summaryContent receives the service reply, and errorMessage receives the text of a
 * failure. isLoading is cleared on success and on ordinary failure, but not on cancellation.
 */
package com.selvivia.forces.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.ai.PromptGenerator
import com.selvivia.forcesmodels.helpers.UnitSerializer
import com.selvivia.forcesmodels.services.JvmForcesWebAIService
import kotlinx.coroutines.CancellationException

internal suspend fun summarizeUnit(
    unit: GenericUnit,
    useLocalServer: State<Boolean>,
    rawRequest: MutableState<String>,
    summaryContent: MutableState<String>,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
) {
    try {
        // The local-server choice is read once, when the call starts, so later toggles do not
        // affect a request already running.
        val aiService = JvmForcesWebAIService(useLocalServer = useLocalServer.value)
        val unitData = UnitSerializer.serializeUnit(unit)
        val systemPrompt = PromptGenerator.getUnitSummarizationSystemPrompt()
        val userMessage = PromptGenerator.getUnitSummarizationUserPrompt(unitData, unit.gameSystem.displayName)
        // This is set before the network call, so the prompt text stays visible even if
        // analyzeUnit throws.
        rawRequest.value =
            "SYSTEM PROMPT\n\n$systemPrompt\n\nUSER MESSAGE\n\n$userMessage"
        summaryContent.value =
            aiService.analyzeUnit(unitData, unit.gameSystem.displayName, null)
        isLoading.value = false
        // This analytics event fires only after a reply has been stored.
        desktopLogEvent("ai_unit_summary_viewed", mapOf("game_system" to unit.gameSystem.name, "provider" to "forces_ai"))
    } catch (e: CancellationException) {
        // Rethrowing keeps coroutine cancellation working, so a cancelled request neither reports
        // an error nor clears isLoading.
        throw e
    } catch (e: Exception) {
        errorMessage.value = "Failed to generate analysis: ${e.message}"
        isLoading.value = false
    }
}
