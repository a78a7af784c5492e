/*
 * Fetches the minimum allowed version for a platform from the backend and turns it into one of
 * three results: a failed request or an undecodable body gives Unknown, an app version strictly
 * below the minimum gives UpdateRequired with the backend's message and links, and anything else
 * gives UpToDate. The comparison is done by compareVersions, a pure function that needs no
 * network.
 */
package com.selvivia.forcescore.helpers

import com.selvivia.forcescore.settings.ServerConfig
import com.selvivia.forcescore.utils.backendClient
import com.selvivia.forcesmodels.AppCopy
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import kotlinx.serialization.Serializable

/** Asks the backend for the oldest app version still allowed on this platform. */
object MinVersionChecker {
    sealed class MinVersionResult {
        data object UpToDate : MinVersionResult()

        /** The backend did not answer; the app stays usable. */
        data object Unknown : MinVersionResult()

        data class UpdateRequired(
            val minVersion: String,
            val message: String?,
            val downloadUrl: String?,
            val downloadUrl2: String?,
        ) : MinVersionResult()
    }

    /**
     * Optional fields default to null, so a body with only minVersion decodes; a body without
     * minVersion fails decoding and ends in Unknown.
     */
    @Serializable
    private class MinVersion(
        val minVersion: String,
        val message: String? = null,
        val downloadUrl: String? = null,
        val downloadUrl2: String? = null,
    )

    /** [UpdateRequired][MinVersionResult.UpdateRequired] only when [appVersion] is below the minimum; never throws. */
    suspend fun checkIfNeeded(
        platform: String,
        appVersion: String = AppCopy.appVersion,
        baseUrl: String = ServerConfig.baseUrl,
    ): MinVersionResult {
        val min = try {
            backendClient.get("$baseUrl/api/min-version") { parameter("platform", platform) }.body<MinVersion>()
        } catch (e: Exception) {
            ForcesLog.d("[MinVersion] Check failed: ${e.message}")
            return MinVersionResult.Unknown
        }
        /**
         * Equal versions count as up to date; only a strictly lower app version requires an
         * update.
         */
        return if (compareVersions(appVersion, min.minVersion) < 0) {
            MinVersionResult.UpdateRequired(min.minVersion, min.message, min.downloadUrl, min.downloadUrl2)
        } else {
            MinVersionResult.UpToDate
        }
    }

    /** Compares dotted versions part by part as numbers ("2026.9.10" > "2026.9.9"); missing parts count as 0. */
    fun compareVersions(a: String, b: String): Int {
        // Each part keeps only its leading digits and anything else becomes 0: "2.10.0-beta" gives
        // [2, 10, 0, 0].
        val x = a.split('.', '-').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
        val y = b.split('.', '-').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
        // The shorter list is padded with 0, so "1.2" equals "1.2.0" but is below "1.2.1".
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }
}
