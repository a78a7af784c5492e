package com.selvivia.forces.desktop

import androidx.compose.runtime.mutableStateOf
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.ai.PromptGenerator
import com.selvivia.forcesmodels.helpers.UnitSerializer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import java.io.IOException

/** A unit's AI summary from the Forces AI service ([summarizeUnit]): the local server when that setting is on, else the hosted one. */
internal object UnitAISummaryClient {
    /** Asks the local server; a reply without content throws. */
    suspend fun getAiGeneratedSummary(unit: GenericUnit): String = summarize(unit, useLocalServer = true)

    /** The prompt the service is sent, for the raw-request viewer. */
    fun buildPromptForDebug(unit: GenericUnit): String =
        "SYSTEM PROMPT\n\n${PromptGenerator.getUnitSummarizationSystemPrompt()}\n\nUSER MESSAGE\n\n" +
            PromptGenerator.getUnitSummarizationUserPrompt(UnitSerializer.serializeUnit(unit), unit.gameSystem.displayName)

    /** Through [summarizeUnit], which logs the view and words the failure, thrown here as the error. */
    internal suspend fun summarize(unit: GenericUnit, useLocalServer: Boolean): String {
        val content = mutableStateOf("")
        val error = mutableStateOf<String?>(null)
        summarizeUnit(unit, mutableStateOf(useLocalServer), mutableStateOf(""), content, mutableStateOf(true), error)
        error.value?.let { throw IOException(it) }
        return content.value
    }
}

/** What a summary request reports, in order: the prompt, then the content or an error. */
sealed interface AiStreamEvent {
    data class UnitPrompt(val prompt: String) : AiStreamEvent
    data class UnitContent(val content: String) : AiStreamEvent
    data class UnitComplete(val content: String) : AiStreamEvent
    data class Error(val message: String) : AiStreamEvent
}

/** The hosted service's summary as events; the service answers whole, so content comes as one [AiStreamEvent.UnitComplete]. */
internal object ProxyAISummaryClient {
    fun streamUnitAISummary(unit: GenericUnit): Flow<AiStreamEvent> = flow {
        emit(AiStreamEvent.UnitPrompt(UnitAISummaryClient.buildPromptForDebug(unit)))
        val result = runCatching { UnitAISummaryClient.summarize(unit, useLocalServer = false) }
        emit(result.fold({ AiStreamEvent.UnitComplete(it) }, { AiStreamEvent.Error(it.message ?: "Failed to generate summary") }))
    }
}
