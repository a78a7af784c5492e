package com.selvivia.forcescore.analytics

import com.selvivia.forcescore.devices.DeviceEnvironment
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.settings.ServerConfig
import com.selvivia.forcescore.utils.backendClient
import com.selvivia.forcescore.utils.backendJson
import com.selvivia.forcescore.utils.backgroundScope
import com.selvivia.forcescore.utils.jsonBody
import io.ktor.client.request.post
import java.io.File
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable

/**
 * Usage events. Each event is first appended to a queue file, one JSON object a line, and leaves it
 * only once the backend took it (`POST /api/analytics/events`), so events logged offline are sent
 * on a later flush. Instances share the queue.
 */
class AnalyticsService(
    private val queue: File = File(System.getProperty("user.home"), ".forces/analytics-queue.jsonl"),
    private val baseUrl: () -> String = { ServerConfig.baseUrl },
) {
    fun logEvent(
        name: String,
        params: Map<String, String>?,
        anonDeviceId: String?,
        platform: String,
        appVersion: String,
        timestampMillis: Long,
        environment: DeviceEnvironment,
    ) {
        val line = backendJson.encodeToString(Event(name, params.orEmpty(), anonDeviceId, platform, appVersion, timestampMillis, environment))
        try {
            synchronized(fileLock) {
                queue.parentFile?.mkdirs()
                queue.appendText(line + "\n")
            }
        } catch (e: Exception) {
            ForcesLog.d("[Analytics] Could not queue $name: ${e.message}")
        }
        flushPending()
    }

    /** Sends the queued events in the background. */
    fun flushPending() {
        backgroundScope.launch { flush() }
    }

    /** Sends the queued events; true when none are left. */
    internal suspend fun flush(): Boolean = flushing.withLock {
        try {
            val lines = synchronized(fileLock) { if (queue.exists()) queue.readLines() else emptyList() }
            if (lines.isEmpty()) return@withLock true
            val events = lines.mapNotNull { runCatching { backendJson.decodeFromString<Event>(it) }.getOrNull() }
            backendClient.post("${baseUrl()}/api/analytics/events") { jsonBody(Batch(events)) }
            // Only a flush removes lines, and flushes take turns, so the sent ones are still the first ones.
            synchronized(fileLock) { queue.writeText(queue.readLines().drop(lines.size).joinToString("") { it + "\n" }) }
            true
        } catch (e: Exception) {
            ForcesLog.d("[Analytics] Flush failed, events kept: ${e.message}")
            false
        }
    }

    @Serializable
    private class Event(
        val name: String,
        val params: Map<String, String>,
        val anonDeviceId: String?,
        val platform: String,
        val appVersion: String,
        val timestampMillis: Long,
        val environment: DeviceEnvironment,
    )

    @Serializable
    private class Batch(val events: List<Event>)

    private companion object {
        val fileLock = Any()
        val flushing = Mutex()
    }
}
