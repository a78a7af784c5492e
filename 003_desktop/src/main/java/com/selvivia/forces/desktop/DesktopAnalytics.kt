package com.selvivia.forces.desktop

import com.selvivia.forcescore.analytics.AnalyticsService
import com.selvivia.forcescore.devices.DeviceEnvironment
import kotlin.time.Clock

/**
 * Logs a named analytics event from the desktop, tagged with the stored device id,
 * platform, app version and the current time.
 */
fun desktopLogEvent(name: String, params: Map<String, String>? = null) {
    // Nothing is recorded when the forces.debug property is set.
    if (System.getProperty("forces.debug") != null) return
    // The device id is null until a heartbeat has stored one, and such events are still sent;
    // debug detection matches the heartbeat's.
    AnalyticsService().logEvent(
        eventName = name,
        properties = params,
        deviceId = DesktopActiveUserReporter.storedDeviceId(),
        appPlatform = DesktopPlatform.apiPlatformName(),
        appVersion = "2026.9.9",
        occurredAtMs = Clock.System.now().toEpochMilliseconds(),
        environment = DeviceEnvironment.current(
            isDebugBuild = System.getProperty("jpackage.app-path") == null
        ),
    )
}
