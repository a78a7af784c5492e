/*
 * Runs one AI analysis of a unit and reports the result through Compose state holders. The
 * serialized unit and its game system's display name are sent, then either the reply or an error
 * message is written back, with the loading flag cleared either way.
 */
package com.selvivia.forces.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.helpers.UnitSerializer
import com.selvivia.forcesmodels.services.JvmForcesWebAIService

internal suspend fun analyzeUnitSummary(unit: GenericUnit, useLocalServer: State<Boolean>, summaryContent: MutableState<String>, isLoading: MutableState<Boolean>, errorMessage: MutableState<String>) {
    try {
        // The server choice is read once here, so changing the flag mid-request doesn't affect
        // this call.
        val aiService = JvmForcesWebAIService(useLocalServer = useLocalServer.value)
        val unitData = UnitSerializer.serializeUnit(unit)
        val gameSystem = unit.gameSystem.displayName

        val analysis = aiService.analyzeUnit(
            unitData = unitData,
            gameSystem = gameSystem,
            customPrompt = null
        )

        summaryContent.value = analysis
        isLoading.value = false
    } catch (e: Exception) {
        // summaryContent keeps its previous text on failure.
        errorMessage.value = "Failed to generate analysis: ${e.message}"
        isLoading.value = false
    }
}
