/*
 * Loads a roster file's text off the UI thread, builds the roster-summarization prompts from it,
 * sends them to the AI service and writes each stage's result into the caller's Compose state. The
 * roster text and the combined prompt are stored before the network call, so they stay available
 * even when summarization fails. On success the summary is stored, isLoading is cleared and an
 * analytics event is logged. Any exception is turned into errorMessage and also clears isLoading.
 */
package com.selvivia.forces.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.ai.PromptGenerator
import com.selvivia.forcesmodels.services.AsyncPollingConfig
import com.selvivia.forcesmodels.services.JvmForcesWebAIService

import java.io.File
import java.util.zip.ZipFile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun generateRosterSummary(
    selectedGameSystem: GameSystem?,
    filePath: String,
    fileName: String,
    rosterXml: MutableState<String?>,
    useLocalServer: State<Boolean>,
    rawRequest: MutableState<String?>,
    summaryContent: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>
) {
    try {
        // File and zip reads run on Dispatchers.IO so the calling coroutine's thread is not
        // blocked by disk access.
        val xmlContent = withContext(Dispatchers.IO) {
            // .rosz is a zip archive; the roster itself is the first .ros entry inside it
            if (filePath.endsWith(".rosz")) {
                val zipFile = ZipFile(filePath)
                // use closes the archive even when no .ros entry is found and the exception
                // propagates to the catch below.
                zipFile.use { zip ->
                    val rosEntry = zip.entries().asSequence()
                        .find { it.name.endsWith(".ros") }
                        ?: throw Exception("No .ros file found inside $fileName")
                    zip.getInputStream(rosEntry).bufferedReader().readText()
                }
            } else {
                File(filePath).readText()
            }
        }
        // Stored before the AI call, so the PDF export can still read the roster text if
        // summarization later fails.
        rosterXml.value = xmlContent

        val aiService = JvmForcesWebAIService(useLocalServer = useLocalServer.value)

        val systemPrompt = PromptGenerator.getRosterSummarizationSystemPrompt(null)
        val userContent = PromptGenerator.getRosterSummarizationUserPrompt(xmlContent)
        // Both prompts are kept together for display and are set before the request, so they are
        // visible even when the request throws.
        rawRequest.value = "SYSTEM PROMPT\n\n$systemPrompt\n\nUSER MESSAGE\n\n$userContent"

        // Suspends until the asynchronous job's polling finishes, and any failure it throws ends
        // up in the catch.
        val content = aiService.performAsyncRosterSummarization(
            systemPrompt,
            userContent,
            AsyncPollingConfig.DEFAULT,
            DesktopActiveUserReporter.storedDeviceId(),
        )

        summaryContent.value = content
        isLoading.value = false
        desktopLogEvent(
            "ai_roster_summary_viewed",
            mapOf(
                "game_system" to (selectedGameSystem?.name ?: "unknown"),
                "provider" to "forces_ai"
            )
        )
    } catch (e: Exception) {
        errorMessage.value = "Failed to generate summary: ${e.message}"
        isLoading.value = false
    }
}
