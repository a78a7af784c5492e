package com.selvivia.forces.desktop

import com.selvivia.forcescore.analytics.AnalyticsService
import com.selvivia.forcescore.devices.DeviceEnvironment
import com.selvivia.forcescore.devices.DeviceService
import java.util.prefs.Preferences

/**
 * Keeps this install's backend device id in the user preferences and sends the device
 * heartbeat, persisting the id the backend hands back.
 */
object DesktopActiveUserReporter {

    /**
     * The node hangs off the user root, so each OS user account keeps its own stored device id.
     */
    private val prefs = Preferences.userRoot().node("forces/desktop")
    private const val KEY_DEVICE_ID = "deviceId"

    /** The device id persisted by an earlier heartbeat, or null if none was stored yet. */
    fun storedDeviceId(): String? = prefs.get(KEY_DEVICE_ID, null)

    /** Sends the device heartbeat, then flushes any pending analytics events. */
    fun fire() {
        // Captured before the heartbeat so the callback writes to preferences only when the
        // backend returns a different id.
        val priorDeviceId = storedDeviceId()
        // The build counts as debug whenever the jpackage.app-path property is absent.
        DeviceService().heartbeat(
            storedDeviceId = priorDeviceId,
            manufacturer = DesktopPlatform.apiPlatformName(),
            model = System.getProperty("os.version").orEmpty(),
            osFamily = DesktopPlatform.apiPlatformName(),
            appVersion = "2026.9.9",
            environment = DeviceEnvironment.current(
                isDebugBuild = System.getProperty("jpackage.app-path") == null
            ),
            jwt = DesktopAccountTokenStore.token,
            onRegistered = { newId ->
                if (priorDeviceId != newId) prefs.put(KEY_DEVICE_ID, newId)
            },
        )
        AnalyticsService().flushPending()
    }
}
