package com.selvivia.forcescore.repository

import com.selvivia.bsparse.BSParseK
import com.selvivia.forcesmodels.repository.Repository
import com.selvivia.forcesmodels.repository.RepositoryVersion
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.UserAgent
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File

/** The app version sent with every request of [createHttpClient]; Main sets it at startup. */
object JvmHttpClientConfig {
    var appVersion: String = "dev"
}

internal val lenientJson = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    coerceInputValues = true
}

/**
 * A client for the app's servers with JSON bodies. Short connect and read timeouts make a missing
 * server fail fast; callers check the status and close the client after use.
 */
fun createHttpClient(): HttpClient = HttpClient(CIO) {
    install(ContentNegotiation) { json(lenientJson) }
    install(HttpTimeout) {
        connectTimeoutMillis = 5_000
        socketTimeoutMillis = 20_000
    }
    install(UserAgent) { agent = "ForcesDesktop/${JvmHttpClientConfig.appVersion}" }
}

/** What to install: [id] is the server's repository id and also its folder name; [indexUrl] the archive. */
data class RepositoryInfo(
    val id: String,
    val name: String,
    val version: String,
    val indexUrl: String,
    val githubUrl: String,
)

enum class DownloadStatus { IDLE, CHECKING_UPDATE, DOWNLOADING, EXTRACTING, COMPLETE, ERROR }

data class DownloadProgress(
    val progress: Float,
    val status: DownloadStatus,
    val remainingFiles: Int = 0,
    val currentFile: String? = null,
)

/** A release on the repository server: a tag, the commit it points at and when it was published (epoch ms). */
@Serializable
data class ReleaseInfo(
    val tagName: String,
    val name: String = tagName,
    val sha: String = "",
    val publishedAt: Long? = null,
)

/** The result of comparing an installed repository with the newest one on the server. */
data class UpdateCheckResult(
    val hasUpdate: Boolean,
    /** The new tag, or [NEW_COMMITS] for a repository installed from a commit. */
    val availableVersion: String? = null,
    val filesAdded: List<String> = emptyList(),
    val filesUpdated: List<String> = emptyList(),
    val filesDeleted: List<String> = emptyList(),
    val selectedRelease: ReleaseInfo? = null,
) {
    /** The name one repositories screen reads. */
    val updateAvailable: Boolean get() = hasUpdate

    companion object {
        const val NEW_COMMITS = "new commits available"
    }
}

/** One installable version in the version menu; [ref] is the tag or commit sha to download. */
data class RepositoryVersionOption(
    val label: String,
    val detail: String,
    val isInstalled: Boolean,
    val ref: String,
) {
    val displayName: String get() = label
}

/** Repositories installed from a commit are named by its short sha; those from a release by the tag. */
object RepositoryVersionHistory {
    private val sha = Regex("[0-9a-f]{7,40}")

    fun usesCommits(installedVersionName: String?): Boolean = installedVersionName != null && sha.matches(installedVersionName)

    fun installedLabel(versionName: String, commitSha: String?): String =
        if (usesCommits(versionName)) "Commit ${(commitSha ?: versionName).take(7)}" else "Version $versionName"
}

/** The `.forces-meta` file in a repository's folder: `key=value` lines. */
object RepositoryMetaFormatter {
    fun format(commitSha: String, githubUrl: String, lastUpdatedMillis: Long, publishedAt: Long?): String =
        "commitSha=$commitSha\ngithubUrl=$githubUrl\nlastUpdated=$lastUpdatedMillis\n" + (publishedAt?.let { "publishedAt=$it\n" } ?: "")

    fun parse(metaText: String): Map<String, String> =
        metaText.lines().mapNotNull { line -> line.split('=', limit = 2).takeIf { it.size == 2 }?.let { it[0].trim() to it[1].trim() } }.toMap()

    /** Data an older app version copied in from its own bundle (`source=embedded`), not installed by the user. */
    fun isEmbeddedInstall(metaText: String): Boolean = parse(metaText)["source"] == "embedded"
}

/**
 * Parses every data file once and keeps the result as JSON in `.parsed/`, which [JvmRepositoryHelper]
 * reads instead of the XML: decoding JSON is several times faster than the XML route.
 */
class RepositoryOptimizer {
    fun optimize(dir: File, onSkip: (File, Exception) -> Unit): Int = dir.walkTopDown()
        .onEnter { !it.name.startsWith(".") || it == dir }
        .filter { it.isFile && it.extension.lowercase() in DATA_EXTENSIONS }
        .count { file ->
            try {
                val text = BSParseK().readText(file)
                val json = if (file.isGameSystemFile()) {
                    lenientJson.encodeToString(GAME_SYSTEM, BSParseK().decodeGameSystem(text))
                } else {
                    lenientJson.encodeToString(CATALOGUE, BSParseK().decodeCatalogue(text))
                }
                parsedCopy(file).apply { parentFile.mkdirs() }.writeText(json)
                true
            } catch (e: Exception) {
                onSkip(file, e)
                false
            }
        }

    internal companion object {
        val DATA_EXTENSIONS = setOf("gst", "gstz", "cat", "catz")
        val GAME_SYSTEM = com.selvivia.bsparse.vo.gameSystems.GameSystemVO.serializer()
        val CATALOGUE = com.selvivia.bsparse.vo.catalogues.CatalogueVO.serializer()

        fun File.isGameSystemFile() = extension.lowercase().startsWith("gst")
        fun parsedCopy(file: File) = File(file.parentFile, ".parsed/${file.name}.json")
    }
}

/** The file work a platform does for the repository view models; the desktop implements it on java.io. */
interface PlatformFileOperations {
    /** Installs a downloaded archive (or index) as [RepositoryInfo.version] of the repository and returns it. */
    suspend fun processRepositoryDownload(
        indexData: ByteArray,
        repositoryInfo: RepositoryInfo,
        onProgress: (DownloadProgress) -> Unit,
        httpClient: HttpClient,
    ): Repository

    suspend fun getLocalRepositories(): List<Repository>
    suspend fun deleteRepository(repository: Repository)
    suspend fun writeRepositoryMeta(repository: Repository, commitSha: String, githubUrl: String)
    suspend fun optimizeRepository(repository: Repository): Int
    suspend fun deleteRepositoryForUpdate(repository: Repository)
    suspend fun getGameSystem(repository: Repository, version: RepositoryVersion): Any?
    suspend fun getCatalogueNames(repository: Repository, version: RepositoryVersion): List<String>
}
