package com.selvivia.forcescore.repository

import com.selvivia.forcescore.viewmodels.GameSystemRepository
import com.selvivia.forcesmodels.repository.Repository
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.plugins.onDownload
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.Serializable
import java.io.File
import java.util.zip.ZipInputStream

@Serializable
internal data class CommitInfo(val sha: String, val message: String = "", val author: String? = null, val date: Long? = null)

/** A version to install: the git [ref] to fetch and the folder [versionName] it is installed under. */
internal data class RemoteVersion(val ref: String, val versionName: String, val sha: String, val publishedAt: Long?, val release: ReleaseInfo?)

/**
 * The catalogue server under [baseUrl]: `GET repositories/manifest.json` (the game systems on offer),
 * `repositories/<id>/releases` and `repositories/<id>/commits` (newest first), and
 * `repositories/<id>/archive/<ref>.zip` (one top folder of .gst/.cat files).
 */
internal class RepositoryServer(private val baseUrl: String, val client: HttpClient) {
    suspend fun manifest(): List<GameSystemRepository> = get("repositories/manifest.json")
    suspend fun releases(id: String): List<ReleaseInfo> = get("repositories/$id/releases")
    suspend fun commits(id: String): List<CommitInfo> = get("repositories/$id/commits")
    fun archiveUrl(id: String, ref: String) = "${baseUrl.trimEnd('/')}/repositories/$id/archive/$ref.zip"

    suspend fun archive(id: String, ref: String, onProgress: (Float) -> Unit): ByteArray = client.get(archiveUrl(id, ref)) {
        expectSuccess = true
        onDownload { sent, total -> if (total != null && total > 0) onProgress(sent.toFloat() / total) }
    }.body()

    /** The newest commit when [commits], else the newest release. */
    suspend fun latest(id: String, commits: Boolean): RemoteVersion? =
        if (commits) commits(id).firstOrNull()?.toVersion() else releases(id).firstOrNull()?.toVersion()

    /** Downloads [version] of [id], replaces any installed copy and writes its meta file. */
    suspend fun install(files: PlatformFileOperations, id: String, version: RemoteVersion, githubUrl: String, onProgress: (Float) -> Unit): Repository {
        val bytes = archive(id, version.ref) { onProgress(it * 0.6f) }
        files.getLocalRepositories().find { it.id == id }?.let { files.deleteRepositoryForUpdate(it) }
        val info = RepositoryInfo(id, id, version.versionName, archiveUrl(id, version.ref), githubUrl)
        val repository = files.processRepositoryDownload(bytes, info, { onProgress(0.6f + it.progress * 0.35f) }, client)
        files.writeRepositoryMeta(repository.copy(publishedAt = version.publishedAt), version.sha, githubUrl)
        files.optimizeRepository(repository)
        onProgress(1f)
        return files.getLocalRepositories().firstOrNull { it.id == repository.id } ?: repository
    }

    /** Compares [repository] with the newest version on the server, file by file. */
    suspend fun checkUpdate(repository: Repository): UpdateCheckResult {
        val installed = repository.latestVersion()
        val commits = RepositoryVersionHistory.usesCommits(installed?.name)
        val latest = latest(repository.id, commits) ?: return UpdateCheckResult(hasUpdate = false)
        val current = if (commits) latest.sha == repository.commitSha else latest.versionName == installed?.name
        if (current) return UpdateCheckResult(hasUpdate = false)
        val remote = unzipTopFolder(archive(repository.id, latest.ref) {})
        val local = File(repository.url, installed?.name.orEmpty()).listFiles { f -> f.isFile && !f.name.startsWith(".") }.orEmpty().associateBy { it.name }
        return UpdateCheckResult(
            hasUpdate = true,
            availableVersion = if (commits) UpdateCheckResult.NEW_COMMITS else latest.versionName,
            filesAdded = (remote.keys - local.keys).sorted(),
            filesUpdated = remote.filter { (name, bytes) -> local[name]?.readBytes()?.contentEquals(bytes) == false }.keys.sorted(),
            filesDeleted = (local.keys - remote.keys).sorted(),
            selectedRelease = latest.release,
        )
    }

    /** Decoded whatever content type the server names, so static file hosting serves too. */
    private suspend inline fun <reified T> get(path: String): T =
        lenientJson.decodeFromString<T>(client.get("${baseUrl.trimEnd('/')}/$path") { expectSuccess = true }.bodyAsText())
}

internal fun ReleaseInfo.toVersion() = RemoteVersion(tagName, tagName, sha, publishedAt, this)
internal fun CommitInfo.toVersion() = RemoteVersion(sha, sha.take(7), sha, date, null)

/** The files of an archive by their path below its top folder. */
internal fun unzipTopFolder(bytes: ByteArray): Map<String, ByteArray> = ZipInputStream(bytes.inputStream()).use { zip ->
    generateSequence { zip.nextEntry }.filter { !it.isDirectory }
        .associate { it.name.substringAfter('/') to zip.readBytes() }
}
