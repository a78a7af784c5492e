package com.selvivia.forces.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.selvivia.forcesmodels.services.JvmForcesWebAIService

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Generates an AI summary for the given roster file.
 *
 * The [useLocalServerState] flag is passed to [JvmForcesWebAIService] to choose
 * between the local and the default server.
 *
 * @param filePath Path of the roster file
 * @param fileName Name of the roster file
 * @param useLocalServerState State holding the local vs default server selection
 * @param summaryContentState State to update with the generated summary
 * @param isLoadingState State to set loading indicator
 * @param errorMessageState State to set error message if generation fails
 */
private suspend fun generateRosterSummary(
    filePath: String,
    fileName: String,
    useLocalServerState: State<Boolean>,
    summaryContentState: MutableState<String>,
    isLoadingState: MutableState<Boolean>,
    errorMessageState: MutableState<String>
) {
    try {
        // The roster file is read on the IO dispatcher, off the caller's thread.
        val rosterXml = withContext(Dispatchers.IO) {
            rosterXmlContent(filePath, fileName)
        }

        // The server choice is read once here, so switching it later does not affect this request.
        val aiService = JvmForcesWebAIService(useLocalServer = useLocalServerState.value)
        val summary = aiService.summarizeRoster(rosterXml = rosterXml, rosterFilename = null)

        summaryContentState.value = summary
        isLoadingState.value = false

    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Any other Exception lands here; a null message shows as "null".
        errorMessageState.value = "Failed to generate summary: ${e.message}"
        isLoadingState.value = false
    }
}
