package com.selvivia.forces.desktop

import com.selvivia.forcescore.analytics.AnalyticsService
import com.selvivia.forcescore.devices.DeviceEnvironment
import com.selvivia.forcescore.devices.DeviceService
import com.selvivia.forcesmodels.AppCopy
import java.util.prefs.Preferences

/**
 * Keeps this install's backend device id in the user preferences and sends the device
 * heartbeat, persisting the id the backend hands back.
 */
object DesktopActiveUserReporter {
    /**
     * The device id lives in java.util.prefs under the user node forces/desktop.
     * The node hangs off the user root, so each OS user account keeps its own stored device id.
     */
    private val preferences = Preferences.userRoot().node("forces/desktop")
    private const val DEVICE_ID_KEY = "deviceId"

    /** The device id persisted by an earlier heartbeat, or null if none was stored yet. */
    fun storedDeviceId(): String? {
        return preferences.get(DEVICE_ID_KEY, null)
    }

    /**
     * Sends a heartbeat with the stored id, which is null on first run, then flushes queued
     * analytics.
     */
    fun fire() {
        val existingId = preferences.get(DEVICE_ID_KEY, null)
        val deviceService = DeviceService()
        val platform = DesktopPlatform.apiPlatformName()
        val osVersion = System.getProperty("os.version") ?: ""
        val appVersion = AppCopy.appVersion

        deviceService.heartbeat(
            deviceId = existingId,
            platform = platform,
            osVersion = osVersion,
            deviceFamily = DesktopPlatform.apiPlatformName(),
            appVersion = appVersion,
            environment = DeviceEnvironment.current(System.getProperty("jpackage.app-path") == null),
            latestNotifyTokenHex = DesktopAccountTokenStore.getToken(),
            persist = { newId ->
                if (existingId != newId) {
                    // Written only when the heartbeat hands back an id different from the stored
                    // one.
                    preferences.put(DEVICE_ID_KEY, newId)
                }
            }
        )
        AnalyticsService().flushPending()
    }
}
