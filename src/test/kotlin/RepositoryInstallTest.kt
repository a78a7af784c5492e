import com.selvivia.forcescore.repository.DownloadProgress
import com.selvivia.forcescore.repository.DownloadStatus
import com.selvivia.forcescore.repository.JvmRepositoryHelper
import com.selvivia.forcescore.repository.PlatformFileOperations
import com.selvivia.forcescore.repository.RepositoryInfo
import com.selvivia.forcescore.repository.RepositoryMetaFormatter
import com.selvivia.forcescore.repository.RepositoryOptimizer
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcescore.viewmodels.AddGameSystemViewModel
import com.selvivia.forcescore.viewmodels.DownloadOption
import com.selvivia.forcescore.viewmodels.RepositoryManagerViewModel
import com.selvivia.forcesmodels.repository.Repository
import com.selvivia.forcesmodels.repository.RepositoryVersion
import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class RepositoryInstallTest {
    /** What the desktop's file operations do, on a test folder: unzip the archive's top folder into `<id>/<version>`. */
    private class Files(val helper: JvmRepositoryHelper, val root: File) : PlatformFileOperations {
        override suspend fun processRepositoryDownload(indexData: ByteArray, repositoryInfo: RepositoryInfo, onProgress: (DownloadProgress) -> Unit, httpClient: HttpClient): Repository {
            ZipInputStream(indexData.inputStream()).use { zip ->
                generateSequence { zip.nextEntry }.forEach { File(root, "${repositoryInfo.name}/${repositoryInfo.version}/${it.name.substringAfter('/')}").apply { parentFile.mkdirs() }.writeBytes(zip.readBytes()) }
            }
            helper.refresh()
            return helper.repositories.single { it.id == repositoryInfo.id }
        }
        override suspend fun getLocalRepositories() = helper.refresh().let { helper.repositories }
        override suspend fun deleteRepository(repository: Repository) = helper.delete(repository)
        override suspend fun writeRepositoryMeta(repository: Repository, commitSha: String, githubUrl: String) =
            File(repository.url, ".forces-meta").writeText(RepositoryMetaFormatter.format(commitSha, githubUrl, 1L, repository.publishedAt))
        override suspend fun optimizeRepository(repository: Repository) = RepositoryOptimizer().optimize(File(repository.url)) { _, e -> throw e }
        override suspend fun deleteRepositoryForUpdate(repository: Repository) = File(repository.url).deleteRecursively().let { helper.refresh() }
        override suspend fun getGameSystem(repository: Repository, version: RepositoryVersion) = helper.getGameSystem(repository, version)
        override suspend fun getCatalogueNames(repository: Repository, version: RepositoryVersion) = helper.getCatalogueNames(repository, version)
    }

    private fun archive(tag: String, vararg extra: String) = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip ->
            (listOf("tiny.gst", "rangers.cat") + extra).forEach { name ->
                zip.putNextEntry(ZipEntry("tiny-$tag/$name"))
                zip.write(javaClass.getResource("/roster/${name.replace("extra", "rangers")}")!!.readBytes())
            }
        }
    }.toByteArray()

    @Test
    fun `a game system installs from the server and its update check sees the newer release`(@TempDir root: File) = runBlocking {
        var releases = """[{"tagName":"v1","sha":"aaa1111","publishedAt":1000}]"""
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val body = when (ex.requestURI.path) {
                "/repositories/manifest.json" -> """[{"id":"tiny","gameSystem":"generic","displayName":"Tiny Wars","githubUrl":"https://git.example/tiny","future":1}]""".toByteArray()
                "/repositories/tiny/releases" -> releases.toByteArray()
                "/repositories/tiny/archive/v1.zip" -> archive("v1")
                "/repositories/tiny/archive/v2.zip" -> archive("v2", "extra.cat")
                else -> null
            }
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            val helper = JvmRepositoryHelper(root)
            val files = Files(helper, root)
            val add = AddGameSystemViewModel(files, SettingsRepository()) { base }
            withTimeout(10_000) { while (add.availableGameSystems.isEmpty() && add.errorMessage.value == null) delay(20) }
            assertEquals(null, add.errorMessage.value)
            add.downloadGameSystem(add.availableGameSystems.single(), DownloadOption.LATEST_RELEASE)
            withTimeout(10_000) { add.downloadComplete.first { it || add.errorMessage.value != null } }
            assertEquals(null, add.errorMessage.value)

            val repo = helper.repositories.single()
            assertEquals(listOf("v1", "aaa1111", "https://git.example/tiny", 1000L), listOf(repo.latestVersion()!!.name, repo.commitSha, repo.githubUrl, repo.publishedAt))
            assertEquals("Tiny Wars", helper.flattenedGameSystems.single().gameSystemName)
            assertEquals(listOf("rangers.cat"), helper.getCatalogueNames(repo, repo.latestVersion()!!, "gs"))
            assertTrue(File(repo.url, "v1/.parsed/rangers.cat.json").isFile)
            assertEquals("Rangers", helper.getCatalogue(repo, repo.latestVersion()!!, "Rangers").name)

            releases = """[{"tagName":"v2","sha":"bbb2222"},{"tagName":"v1","sha":"aaa1111"}]"""
            val manager = RepositoryManagerViewModel(files, SettingsRepository()) { base }
            manager.checkForUpdates()
            withTimeout(10_000) { manager.updateCheckStatus.first { it == DownloadStatus.COMPLETE || it == DownloadStatus.ERROR } }
            val update = manager.repositoryUpdates.value.getValue("tiny")
            assertEquals(Triple(true, "v2", listOf("extra.cat")), Triple(update.hasUpdate, update.availableVersion, update.filesAdded))

            manager.updateRepository(repo)
            withTimeout(10_000) { manager.downloadStatus.first { it == DownloadStatus.COMPLETE || it == DownloadStatus.ERROR } }
            assertEquals(listOf("v2"), helper.repositories.single().versions.map { it.name })
        } finally {
            server.stop(0)
        }
    }
}
