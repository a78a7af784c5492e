package com.selvivia.forcescore.devices

import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.settings.ServerConfig
import com.selvivia.forcescore.utils.backendClient
import com.selvivia.forcescore.utils.backgroundScope
import com.selvivia.forcescore.utils.jsonBody
import io.ktor.client.call.body
import io.ktor.client.request.post
import kotlinx.coroutines.launch
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Where the app runs: a development run (not an installed package) or a release. */
@Serializable
enum class DeviceEnvironment {
    @SerialName("development") DEVELOPMENT,
    @SerialName("production") PRODUCTION,
    ;

    companion object {
        fun current(isDebugBuild: Boolean): DeviceEnvironment = if (isDebugBuild) DEVELOPMENT else PRODUCTION
    }
}

/** Registers this install with the backend (active-user counts); the backend names the device. */
class DeviceService {
    /**
     * Sends the heartbeat in the background (`POST /api/devices/heartbeat`) and hands the device id
     * the backend answers to [persist]. Failures are only logged; the next launch tries again.
     */
    fun heartbeat(
        deviceId: String?,
        platform: String,
        osVersion: String,
        deviceFamily: String,
        appVersion: String,
        environment: DeviceEnvironment,
        latestNotifyTokenHex: String?,
        persist: (String) -> Unit,
    ) {
        val request = Heartbeat(deviceId, platform, osVersion, deviceFamily, appVersion, environment, latestNotifyTokenHex)
        backgroundScope.launch {
            try {
                persist(backendClient.post("${ServerConfig.baseUrl}/api/devices/heartbeat") { jsonBody(request) }.body<Registered>().deviceId)
            } catch (e: Exception) {
                ForcesLog.d("[Devices] Heartbeat failed: ${e.message}")
            }
        }
    }

    @Serializable
    private class Heartbeat(
        val deviceId: String?,
        val platform: String,
        val osVersion: String,
        val deviceFamily: String,
        val appVersion: String,
        val environment: DeviceEnvironment,
        val latestNotifyTokenHex: String?,
    )

    @Serializable
    private class Registered(val deviceId: String)
}
