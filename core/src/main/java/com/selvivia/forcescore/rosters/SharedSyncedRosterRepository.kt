package com.selvivia.forcescore.rosters

import com.selvivia.forcescore.appdatabase.RosterMetaRepository
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.settings.ServerConfig
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcescore.utils.backendClient
import com.selvivia.forcescore.utils.bearer
import com.selvivia.forcescore.utils.jsonBody
import com.selvivia.forcesmodels.RosterParser
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.request
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable

/** A roster kept in the user's account, as the backend lists it. [token] is its public share link's token. */
@Serializable
data class SyncedRosterSummary(
    val id: String,
    val name: String,
    val gameSystemName: String,
    val token: String? = null,
    /** When the account copy last changed (epoch millis). */
    val updatedAt: Long = 0,
)

/** An account roster and its downloaded copy, if any; [localUpdatedAt] is the version that copy holds. */
data class SyncedRoster(
    val summary: SyncedRosterSummary,
    val localFile: File? = null,
    val localUpdatedAt: Long? = null,
) {
    /** The account copy changed after the local one was taken (or there is none). */
    fun isStale(): Boolean = localFile == null || (localUpdatedAt ?: 0) < summary.updatedAt
}

/** The account's roster storage is full. */
class SyncedRosterQuotaException(message: String = "Roster storage is full") : Exception(message)

enum class LocalCopyDisposition { KEEP, DELETE }

/** Decides what happens to a local roster file once it was moved to the account. */
interface ElevationLocalCopyPolicy {
    suspend fun resolve(file: File): LocalCopyDisposition
}

/** A policy from a yes/no answer: true deletes the local copy. */
fun ElevationLocalCopyPolicy(deleteLocalCopy: suspend (File) -> Boolean): ElevationLocalCopyPolicy =
    object : ElevationLocalCopyPolicy {
        override suspend fun resolve(file: File) = if (deleteLocalCopy(file)) LocalCopyDisposition.DELETE else LocalCopyDisposition.KEEP
    }

/**
 * Rosters kept in the user's account (`/api/rosters`, bearer token of the signed-in account).
 * Downloaded copies live in [syncedDirectory] as `<id>/<name>.json` beside a `version` file, so
 * a file there is known to be the copy of roster `<id>`. Every call needs a token and may throw.
 *
 * [localServerUrl] is the server used while the "use local server" setting is on; otherwise
 * the production address of [ServerConfig] (the sign-in server, whose token this is).
 */
class SharedSyncedRosterRepository(
    private val settingsRepository: SettingsRepository,
    private val rosterMetaRepository: RosterMetaRepository,
    private val tokenProvider: () -> String?,
    private val syncedDirectory: () -> File,
    private val localServerUrl: String,
) {
    private fun api(path: String) =
        (if (settingsRepository.useLocalServer.value) localServerUrl else ServerConfig.PRODUCTION_URL) + "/api/rosters" + path

    private suspend fun send(method: HttpMethod, path: String, block: HttpRequestBuilder.() -> Unit = {}): HttpResponse =
        withContext(Dispatchers.IO) {
            val token = tokenProvider() ?: throw IllegalStateException("Not signed in")
            try {
                backendClient.request(api(path)) {
                    this.method = method
                    bearer(token)
                    block()
                }
            } catch (e: ResponseException) {
                if (e.response.status == HttpStatusCode.InsufficientStorage) throw SyncedRosterQuotaException()
                throw e
            }
        }

    /** Whether the account can take one more roster. */
    suspend fun hasStorageCapacity(): Boolean = send(HttpMethod.Get, "/quota").body<Quota>().let { it.used < it.limit }

    suspend fun list(): List<SyncedRoster> = send(HttpMethod.Get, "").body<RosterList>().rosters.map(::withLocalCopy)

    suspend fun fetchRosterContent(rosterId: String): String = send(HttpMethod.Get, "/$rosterId/content").bodyAsText()

    /** Downloads the account copy into the synced directory and returns the file. */
    suspend fun download(summary: SyncedRosterSummary): File = storeCopy(summary, fetchRosterContent(summary.id))

    /**
     * Uploads a local roster ([content] in the JSON roster form) as a new account roster, keeps a
     * synced copy, then lets [policy] decide about [file]. Throws [SyncedRosterQuotaException] when
     * the account is full.
     */
    suspend fun elevateLocalRoster(
        file: File,
        rosterName: String,
        gameSystemId: String,
        content: String,
        policy: ElevationLocalCopyPolicy,
    ): SyncedRoster {
        val summary = send(HttpMethod.Post, "") { jsonBody(Upload(rosterName, gameSystemId, content)) }.body<SyncedRosterSummary>()
        val copy = storeCopy(summary, content)
        if (policy.resolve(file) == LocalCopyDisposition.DELETE && file.canonicalFile != copy.canonicalFile) {
            file.delete()
        }
        return SyncedRoster(summary, copy, summary.updatedAt)
    }

    /** Uploads [file] again if it is a synced copy; a failed upload is marked in the roster meta and rethrown. */
    suspend fun pushToSyncedAccountIfNeeded(file: File) {
        val id = syncedId(file) ?: return
        val content = withContext(Dispatchers.IO) { file.readText() }
        val name = runCatching { RosterParser.parseRoster(content, isJson = true).name }.getOrNull()?.takeIf { it.isNotBlank() }
        try {
            val summary = send(HttpMethod.Put, "/$id") { jsonBody(Update(name, content)) }.body<SyncedRosterSummary>()
            writeVersion(file.parentFile, summary.updatedAt)
            rosterMetaRepository.markSyncPushFailed(file.absolutePath, false)
        } catch (e: Exception) {
            rosterMetaRepository.markSyncPushFailed(file.absolutePath, true)
            throw e
        }
    }

    /** The account roster [file] is a copy of, with its share token; null if none or unreachable. */
    suspend fun syncedRosterForFile(file: File): SyncedRoster? {
        val id = syncedId(file) ?: return null
        return try {
            SyncedRoster(send(HttpMethod.Get, "/$id").body<SyncedRosterSummary>(), file, readVersion(file.parentFile))
        } catch (e: Exception) {
            ForcesLog.d("[SyncedRosters] Lookup of $id failed: ${e.message}")
            null
        }
    }

    /** Shares the roster by link; returns the link's token. */
    suspend fun publish(rosterId: String): String = send(HttpMethod.Post, "/$rosterId/publish").body<Published>().token

    suspend fun unpublish(rosterId: String) {
        send(HttpMethod.Delete, "/$rosterId/publish")
    }

    /** Deletes the account roster and its downloaded copy. */
    suspend fun deleteRoster(rosterId: String) {
        send(HttpMethod.Delete, "/$rosterId")
        withContext(Dispatchers.IO) { File(syncedDirectory(), rosterId).deleteRecursively() }
    }

    /** Removes every downloaded copy (on sign-out). */
    suspend fun clearDownloads() = withContext(Dispatchers.IO) {
        syncedDirectory().listFiles()?.forEach { it.deleteRecursively() }
        Unit
    }

    private suspend fun storeCopy(summary: SyncedRosterSummary, content: String): File {
        val file = withContext(Dispatchers.IO) {
            val dir = File(syncedDirectory(), summary.id)
            dir.deleteRecursively()
            dir.mkdirs()
            writeVersion(dir, summary.updatedAt)
            File(dir, safeName(summary.name) + ".json").apply { writeText(content) }
        }
        rosterMetaRepository.markSynced(file.absolutePath, summary.id)
        return file
    }

    private fun withLocalCopy(summary: SyncedRosterSummary): SyncedRoster {
        val dir = File(syncedDirectory(), summary.id)
        val file = dir.listFiles { f -> f.extension == "json" }?.firstOrNull()
        return SyncedRoster(summary, file, file?.let { readVersion(dir) })
    }

    /** The roster id of a file inside the synced directory (`<dir>/<id>/<name>.json`). */
    private fun syncedId(file: File): String? {
        val dir = file.absoluteFile.parentFile ?: return null
        return dir.name.takeIf { dir.parentFile?.canonicalFile == syncedDirectory().canonicalFile }
    }

    private fun writeVersion(dir: File, updatedAt: Long) = File(dir, "version").writeText(updatedAt.toString())

    private fun readVersion(dir: File): Long? = runCatching { File(dir, "version").readText().trim().toLong() }.getOrNull()

    private fun safeName(name: String) = name.replace(Regex("[^\\w .-]"), "_").trim().ifEmpty { "Roster" }.take(80)

    @Serializable
    private class Quota(val used: Int, val limit: Int)

    @Serializable
    private class RosterList(val rosters: List<SyncedRosterSummary>)

    @Serializable
    private class Upload(val name: String, val gameSystemName: String, val content: String)

    @Serializable
    private class Update(val name: String?, val content: String)

    @Serializable
    private class Published(val token: String)
}
