/*
 * Provides the reporting identity on desktop: a random UUID reporter ID is kept in settings and
 * created on first request, and the device ID and auth token come from other desktop stores.
 */
package com.selvivia.forces.desktop

import com.selvivia.forcescore.reporting.ReportingIdentityProvider
import com.selvivia.forcescore.settings.SettingsStore
import java.util.UUID

class DesktopReportingIdentityProvider(
    private val settings: SettingsStore = SettingsStore()
) : ReportingIdentityProvider {

    override fun reporterId(): String {
        val existing = settings.getString(REPORTER_ID_KEY, "")
        // A missing key reads as the empty default, so a new ID is generated and saved only once.
        if (existing.isNotBlank()) return existing

        val newId = UUID.randomUUID().toString()
        settings.setString(REPORTER_ID_KEY, newId)
        return newId
    }

    override fun deviceId(): String? = DesktopActiveUserReporter.storedDeviceId()

    override fun authToken(): String? = DesktopAccountTokenStore.getToken()

    companion object {
        const val REPORTER_ID_KEY = "armyReporterId"
    }
}
