package com.selvivia.forcesmodels.services

import com.selvivia.forcescore.settings.ServerConfig
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.content.TextContent
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** How an async AI job is polled: every [intervalMillis], at most [maxAttempts] times. */
data class AsyncPollingConfig(
    val intervalMillis: Long = 2_000,
    val maxAttempts: Int = 90,
) {
    companion object {
        val DEFAULT = AsyncPollingConfig()
    }
}

/** One client for all services: the callers make a service per request and never close it. */
private val client by lazy {
    HttpClient(CIO) {
        install(HttpTimeout) {
            connectTimeoutMillis = 5_000
            // The direct (non-job) calls wait for the whole AI reply.
            requestTimeoutMillis = 120_000
        }
    }
}

/**
 * The app backend's AI calls (`/api/ai/…`). Every call throws on failure with the server's message,
 * which the callers show after "Failed to …:".
 */
class JvmForcesWebAIService internal constructor(private val baseUrl: String) {
    constructor(useLocalServer: Boolean = false) : this(ServerConfig.baseUrl(useLocalServer))

    /** Notes for one unit from its selection (as JSON). */
    suspend fun generateUnitNotes(selectionJson: String, factionName: String?, gameSystemName: String?): String =
        post("unit-notes", "selection" to selectionJson, "factionName" to factionName, "gameSystemName" to gameSystemName)

    /** Notes for a whole roster from its plain-text list. */
    suspend fun generateForceNotes(factionName: String?, gameSystemName: String, rosterSummary: String): String =
        post("force-notes", "factionName" to factionName, "gameSystemName" to gameSystemName, "rosterSummary" to rosterSummary)

    suspend fun summarizeRoster(rosterXml: String, rosterFilename: String?): String =
        post("roster-summary", "rosterXml" to rosterXml, "rosterFilename" to rosterFilename)

    suspend fun analyzeUnit(unitData: String, gameSystem: String, customPrompt: String?): String =
        post("unit-analysis", "unitData" to unitData, "gameSystem" to gameSystem, "customPrompt" to customPrompt)

    /** A roster summary from ready prompts, as a job polled per [config] (long replies outlast one request). */
    suspend fun performAsyncRosterSummarization(
        systemPrompt: String,
        userContent: String,
        config: AsyncPollingConfig = AsyncPollingConfig.DEFAULT,
        anonymousDeviceId: String? = null,
    ): String = runJob("roster-summary", config, systemPrompt, userContent, anonymousDeviceId)

    suspend fun performAsyncGamePlanGeneration(
        systemPrompt: String,
        userPrompt: String,
        anonymousDeviceId: String? = null,
        config: AsyncPollingConfig = AsyncPollingConfig.DEFAULT,
    ): String = runJob("game-plan", config, systemPrompt, userPrompt, anonymousDeviceId)

    private suspend fun post(path: String, vararg fields: Pair<String, String?>): String = call(path, fields).content()

    private suspend fun runJob(kind: String, config: AsyncPollingConfig, systemPrompt: String, userPrompt: String, deviceId: String?): String {
        val job = call("jobs", arrayOf("kind" to kind, "systemPrompt" to systemPrompt, "userPrompt" to userPrompt, "anonymousDeviceId" to deviceId))
        val jobId = job.string("jobId") ?: throw IOException("The AI server started no job")
        repeat(config.maxAttempts) {
            delay(config.intervalMillis)
            val status = call("jobs/$jobId", null)
            when (status.string("status")) {
                "done" -> return status.content()
                "failed" -> throw IOException(status.string("error") ?: "The AI job failed")
            }
        }
        throw IOException("The AI reply took too long; please try again")
    }

    /** POSTs [fields] as a JSON object, or GETs when there are none; returns the reply's JSON object. */
    private suspend fun call(path: String, fields: Array<out Pair<String, String?>>?): JsonObject {
        val response = client.request("$baseUrl/api/ai/$path") {
            if (fields != null) {
                method = HttpMethod.Post
                setBody(TextContent(buildJsonObject { fields.forEach { (k, v) -> put(k, v) } }.toString(), ContentType.Application.Json))
            }
        }
        val json = runCatching { Json.parseToJsonElement(response.bodyAsText()).jsonObject }.getOrNull()
        if (!response.status.isSuccess()) throw IOException(json?.string("error") ?: "The AI server answered ${response.status}")
        return json ?: throw IOException("The AI server sent an unreadable reply")
    }

    private fun JsonObject.string(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull

    private fun JsonObject.content() = string("content") ?: throw IOException("The AI server sent no content")
}
