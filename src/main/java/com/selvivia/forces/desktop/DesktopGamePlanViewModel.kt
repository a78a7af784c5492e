/*
 * Adapts the shared game-plan view model for desktop, where plan text is produced by a JVM web AI
 * service from the two prompts instead of the base class's HTTP post path.
 */
package com.selvivia.forces.desktop

import com.selvivia.forcesmodels.services.JvmForcesWebAIService
import com.selvivia.forcesmodels.viewmodels.ChatCompletionRequest
import com.selvivia.forcesmodels.viewmodels.ChatCompletionResponse
import com.selvivia.forcesmodels.viewmodels.GamePlanViewModel

class DesktopGamePlanViewModel(
    private val useLocalServer: Boolean = false
) : GamePlanViewModel() {

    /**
     * Created once per view model, so the server choice is fixed at construction; switching
     * servers needs a new instance.
     */
    private val aiService = JvmForcesWebAIService(
        useLocalServer = useLocalServer
    )

    /**
     * Returns a fixed non-null placeholder, and callOpenAI below does not pass it on to the
     * service.
     */
    override suspend fun getApiKey(): String? = "forces-ai-no-key-needed"

    override suspend fun executeHttpPost(
        url: String,
        apiKey: String,
        requestBody: ChatCompletionRequest
    ): ChatCompletionResponse {
        // Any caller reaching this path fails at runtime, so generation has to go through
        // callOpenAI.
        throw UnsupportedOperationException("Desktop routes game-plan calls through JvmForcesWebAIService.")
    }

    /**
     * Sends only the two prompts and the stored device id from DesktopActiveUserReporter, and
     * returns the service's nullable result as it is.
     */
    override suspend fun callOpenAI(
        systemPrompt: String,
        userPrompt: String,
        model: String,
        maxTokens: Int
    ): String? = aiService.performAsyncGamePlanGeneration(
        systemPrompt = systemPrompt,
        userPrompt = userPrompt,
        anonymousDeviceId = DesktopActiveUserReporter.storedDeviceId()
    )
}
