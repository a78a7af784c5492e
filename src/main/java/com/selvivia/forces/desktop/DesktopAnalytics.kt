package com.selvivia.forces.desktop

import com.selvivia.forcescore.analytics.AnalyticsService
import com.selvivia.forcescore.devices.DeviceEnvironment
import com.selvivia.forcesmodels.AppCopy
import kotlin.time.Clock

/**
 * Logs a named analytics event from the desktop, tagged with the stored device id,
 * platform, app version and the current time.
 * Desktop analytics event write. No-op whenever the `forces.debug` system
 * property is set.
 */
internal fun desktopLogEvent(name: String, params: Map<String, String>? = null) {
    // Any value of forces.debug, even "false", suppresses events, unlike
    // DesktopBuildConfig.isDebug, which needs exactly "true".
    if (System.getProperty("forces.debug") != null) return
    // anonDeviceId stays null until a heartbeat has stored a device id.
    AnalyticsService().logEvent(
        name = name,
        params = params,
        anonDeviceId = DesktopActiveUserReporter.storedDeviceId(),
        platform = DesktopPlatform.apiPlatformName(),
        appVersion = AppCopy.appVersion,
        timestampMillis = Clock.System.now().toEpochMilliseconds(),
        environment = DeviceEnvironment.current(System.getProperty("jpackage.app-path") == null),
    )
}
