/*
 * Sends two kinds of anonymous reports to the backend at ServerConfig.baseUrl, each carrying the
 * ids and bearer token taken from a ReportingIdentityProvider. ArmyReportingService turns a loaded
 * force into an ArmyReport and sends it from a background coroutine without waiting. A
 * process-wide set of sent armies stops the same army being posted twice.
 * DataIssueReportingService suspends until the server answers and returns either the receipt or an
 * IOException whose message the form can show.
 */
package com.selvivia.forcescore.reporting

import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.settings.ServerConfig
import com.selvivia.forcescore.utils.backendClient
import com.selvivia.forcescore.utils.backgroundScope
import com.selvivia.forcescore.utils.bearer
import com.selvivia.forcescore.utils.jsonBody
import com.selvivia.forcesmodels.ForceInterface
import io.ktor.client.call.body
import io.ktor.client.request.post
import java.io.IOException
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable

/** Sends each loaded army once per run, anonymously, for the meta statistics. */
class ArmyReportingService {
    /** Fire-and-forget `POST /api/reports/armies`; a failed send may be retried by the next load. */
    fun reportArmy(force: ForceInterface, identity: ReportingIdentityProvider) {
        // Anything thrown while reading the force or the identity is logged below, and nothing is
        // sent.
        try {
            val army = ArmyReport(
                reporterId = identity.reporterId(),
                deviceId = identity.deviceId(),
                gameSystem = force.gameSystem.name,
                rosterName = force.roster.name,
                factions = force.subdivisions.map { it.force.catalogueName },
                units = force.units.map { it.name },
                totalCost = force.primaryCost,
            )
            // The ids are blanked so that equality rests on the army alone: the same roster, with
            // equal unit and faction lists and the same cost, gives an equal key whoever loads it.
            val key = army.copy(reporterId = "", deviceId = null)
            // `add` is false when an equal key is already present. The key is added before the
            // send, so a second load made while the first post is still in flight also returns
            // here.
            if (!reported.add(key)) return
            // The token is read on the caller's thread, before the coroutine starts.
            val token = identity.authToken()
            backgroundScope.launch {
                try {
                    backendClient.post("${ServerConfig.baseUrl}/api/reports/armies") {
                        bearer(token)
                        jsonBody(army)
                    }
                } catch (e: Exception) {
                    // Only an exception thrown by the post un-marks the army, so a later load of
                    // the same army sends it again.
                    reported.remove(key)
                    ForcesLog.d("[Reporting] Army report failed: ${e.message}")
                }
            }
        } catch (e: Exception) {
            // This covers building the report and launching the coroutine; failures inside the
            // coroutine are handled by the inner catch.
            ForcesLog.d("[Reporting] Army report skipped: ${e.message}")
        }
    }

    @Serializable
    private data class ArmyReport(
        val reporterId: String,
        val deviceId: String?,
        val gameSystem: String,
        val rosterName: String,
        val factions: List<String>,
        val units: List<String>,
        val totalCost: Int,
    )

    private companion object {
        /**
         * In the companion, so every ArmyReportingService instance shares one set for the process.
         * A concurrent key set lets the caller's thread add keys and the coroutine remove them
         * without a lock.
         */
        val reported: MutableSet<Any> = ConcurrentHashMap.newKeySet()
    }
}

/** What a data issue is about. */
enum class DataIssueCategory(val label: String) {
    WRONG_STATS("Wrong stats or profile"),
    WRONG_POINTS("Wrong points cost"),
    MISSING_ENTRY("Missing unit or option"),
    WRONG_RULES("Wrong rules text"),
    OTHER("Something else"),
}

/** Where the report was opened: the game system and, when known, the catalogue and unit. */
@Serializable
data class DataIssueContext(
    val gameSystem: String,
    val catalogueName: String? = null,
    val unitName: String? = null,
)

/** The report form's start: what the issue is about. */
data class DataIssueLaunch(val context: DataIssueContext)

/**
 * Equality and hashCode compare `attachmentBytes` by array reference, not by content, as with any
 * array in a data class.
 */
data class DataIssueReport(
    val category: DataIssueCategory,
    val details: String,
    val context: DataIssueContext,
    val attachmentBytes: ByteArray? = null,
    val attachmentFilename: String? = null,
)

/** The backend's receipt: the id of the filed report. */
@Serializable
data class DataIssueSubmitted(val id: String)

/** Files reports about wrong or missing game data, optionally with the roster attached. */
class DataIssueReportingService {
    /** `POST /api/reports/data-issues`; a failure carries a message the form can show. */
    suspend fun submit(report: DataIssueReport, identity: ReportingIdentityProvider, launchSource: String): Result<DataIssueSubmitted> =
        withContext(Dispatchers.IO) {
            // The try spans building the request, posting it and decoding the reply, so a reply
            // without an `id` also ends as a failure.
            try {
                val request = DataIssueRequest(
                    reporterId = identity.reporterId(),
                    deviceId = identity.deviceId(),
                    category = report.category,
                    details = report.details,
                    context = report.context,
                    launchSource = launchSource,
                    attachmentFilename = report.attachmentFilename,
                    attachmentBase64 = report.attachmentBytes?.let { Base64.getEncoder().encodeToString(it) },
                )
                Result.success(
                    backendClient.post("${ServerConfig.baseUrl}/api/reports/data-issues") {
                        // The token is read when the request is built on the IO dispatcher.
                        bearer(identity.authToken())
                        jsonBody(request)
                    }.body<DataIssueSubmitted>(),
                )
            } catch (e: Exception) {
                ForcesLog.d("[Reporting] Data issue report failed: ${e.message}")
                // The user-facing message is the same for every cause; the original exception is
                // kept as the cause.
                Result.failure(IOException("Couldn't send the report. Check your connection and try again.", e))
            }
        }

    /**
     * The wire shape of a data issue: the attachment travels as Base64 text, for example 3 bytes
     * become 4 characters.
     */
    @Serializable
    private class DataIssueRequest(
        val reporterId: String,
        val deviceId: String?,
        val category: DataIssueCategory,
        val details: String,
        val context: DataIssueContext,
        val launchSource: String,
        val attachmentFilename: String?,
        val attachmentBase64: String?,
    )
}
