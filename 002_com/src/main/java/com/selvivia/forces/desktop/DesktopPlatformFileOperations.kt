package com.selvivia.forces.desktop

import com.selvivia.forcescore.repository.DownloadProgress
import com.selvivia.forcescore.repository.DownloadStatus
import com.selvivia.forcescore.repository.PlatformFileOperations
import com.selvivia.forcescore.repository.RepositoryHelper
import com.selvivia.forcescore.repository.RepositoryInfo
import com.selvivia.forcesmodels.repository.Repository
import com.selvivia.forcesmodels.repository.RepositoryVersion
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DesktopPlatformFileOperations(
    private val repositoryHelper: RepositoryHelper,
) : PlatformFileOperations {
    private fun getRepositoriesDir(): File {
        val forcesDir = File(System.getProperty("user.home"), ".forces/repositories")
        forcesDir.mkdirs()
        return forcesDir
    }

    override suspend fun processRepositoryDownload(
        indexData: ByteArray,
        repositoryInfo: RepositoryInfo,
        onProgress: (DownloadProgress) -> Unit,
        httpClient: HttpClient,
    ): Repository =
        withContext(Dispatchers.IO) {
            onProgress(DownloadProgress(0.1f, DownloadStatus.EXTRACTING))

            // Create repository directory with versioned subfolder
            val repoName = repositoryInfo.name.replace(" ", "_").replace("/", "-").replace("\\", "-").replace(":", "-").replace("*", "-").replace("?", "-")
            val repoBaseDir = File(getRepositoriesDir(), repoName)
            val repoDir = File(repoBaseDir, repositoryInfo.version)
            repoDir.mkdirs()

            // The downloaded data is either a ZIP archive or a single data file
            if (isZipFile(indexData)) {
                // Extract to a temp dir first, then copy the contents of its first top-level folder
                val tempDir = File(System.getProperty("java.io.tmpdir"), "forces_repo_${System.currentTimeMillis()}")
                tempDir.mkdirs()
                extractZip(indexData, tempDir)

                // Find the content folder inside the extracted archive
                val extractedContent = tempDir.listFiles { file -> file.isDirectory }
                if (extractedContent != null && extractedContent.isNotEmpty()) {
                    val contentFolder = extractedContent[0]
                    // Copy all files from content folder to repoDir
                    contentFolder.listFiles()?.forEach { file ->
                        val targetFile = File(repoDir, file.name)
                        if (file.isDirectory) {
                            file.copyRecursively(targetFile, overwrite = true)
                        } else {
                            val sourceSize = file.length()
                            file.copyTo(targetFile, overwrite = true)

                            // Verify copy
                            if (targetFile.length() != sourceSize) {
                                throw IOException("File copy verification failed for ${file.name}: size mismatch")
                            }
                        }
                    }
                }
                tempDir.deleteRecursively()
            } else {
                // Direct data file - write as-is
                val dataFile = File(repoDir, "index.bsi")
                dataFile.writeBytes(indexData)
            }

            // GitHub archive URLs already contain all files
            // Other repos need individual data file downloads
            val isGitHub = repositoryInfo.indexUrl.contains("github.com") && repositoryInfo.indexUrl.contains("/archive/")

            if (isGitHub) {
                // Archive already has all files - skip to parsing
                onProgress(DownloadProgress(0.9f, DownloadStatus.EXTRACTING))
            } else {
                // Parse index.xml to download data files
                onProgress(DownloadProgress(0.2f, DownloadStatus.DOWNLOADING))

                val indexContent = parseIndex(repoDir)
                val dataFiles = indexContent?.dataFiles ?: emptyList()

                if (dataFiles.isNotEmpty()) {
                    val progressPerFile = 0.7f / dataFiles.size
                    var currentProgress = 0.2f

                    dataFiles.forEachIndexed { index, dataFile ->
                        try {
                            val dataFilePath = File(repoDir, dataFile.path)
                            if (!dataFilePath.canonicalPath.startsWith(repoDir.canonicalPath + File.separator)) {
                                throw IOException("Data file path is outside the repository directory: ${dataFile.path}")
                            }

                            val dataUrl = "${repositoryInfo.indexUrl.substringBeforeLast("/")}/${dataFile.path}"

                            // Data files sit next to the index file
                            val response = httpClient.get(dataUrl)
                            val bytes = response.body<ByteArray>()

                            // Save data file
                            dataFilePath.parentFile?.mkdirs()
                            dataFilePath.writeBytes(bytes)

                            // If it's a ZIP, extract it
                            if (isZipFile(bytes)) {
                                extractZip(bytes, repoDir)
                            }
                        } catch (e: Exception) {
                            // Skip files that fail to download
                        }

                        currentProgress += progressPerFile
                        onProgress(
                            DownloadProgress(
                                currentProgress,
                                DownloadStatus.DOWNLOADING,
                                dataFiles.size - index - 1,
                                dataFile.path,
                            ),
                        )
                    }
                }
            }

            onProgress(DownloadProgress(0.95f, DownloadStatus.EXTRACTING))

            // Refresh RepositoryHelper to scan new files
            repositoryHelper.refresh()

            // Find the repository that was just created by RepositoryHelper
            val repositories = repositoryHelper.repositories
            val createdRepo =
                repositories.firstOrNull { repo ->
                    // Match by name, ID or directory
                    repo.id == repoName || repo.name == repositoryInfo.name ||
                        repo.id == repositoryInfo.id ||
                        File(repo.url) == repoBaseDir ||
                        // Or close enough (similar name)
                        repo.name.lowercase().replace(Regex("[^a-z0-9]"), "")
                            .contains(repositoryInfo.name.lowercase().replace(Regex("[^a-z0-9]"), "")) ||
                        repositoryInfo.name.lowercase().replace(Regex("[^a-z0-9]"), "")
                            .contains(repo.name.lowercase().replace(Regex("[^a-z0-9]"), ""))
                }

            val repository =
                createdRepo ?: Repository(
                    id = repositoryInfo.id,
                    name = repositoryInfo.name,
                    url = repoBaseDir.absolutePath,
                    versions = listOf(RepositoryVersion(repositoryInfo.version, "game.gst")),
                    gameSystemFilename = "game.gst",
                )

            // Store GitHub URL for update checking
            if (repositoryInfo.githubUrl.isNotBlank()) {
                repository.githubUrl = repositoryInfo.githubUrl
            }

            onProgress(DownloadProgress(1.0f, DownloadStatus.COMPLETE))
            repository
        }

    override suspend fun getLocalRepositories(): List<Repository> {
        // Refresh RepositoryHelper to pick up new repositories
        repositoryHelper.refresh()
        return repositoryHelper.repositories
    }

    override suspend fun deleteRepository(repository: Repository) {
        repositoryHelper.delete(repository)
    }

    override suspend fun writeRepositoryMeta(repository: Repository, commitSha: String, githubUrl: String) {
        val repoDir = File(repository.url)
        if (!repoDir.isDirectory) return
        File(repoDir, ".forces-meta").writeText(
            "commitSha=$commitSha\ngithubUrl=$githubUrl\nlastUpdated=${System.currentTimeMillis()}\n",
        )
    }

    override suspend fun optimizeRepository(repository: Repository): Int =
        withContext(Dispatchers.Default) { optimizeRepositoryImpl(repository) }

    override suspend fun deleteRepositoryForUpdate(repository: Repository) {
        // Try to find the repository folder by repository.url (most reliable)
        val repoDirFromUrl = File(repository.url)
        if (repoDirFromUrl.isDirectory && repoDirFromUrl.absolutePath.startsWith(getRepositoriesDir().absolutePath)) {
            repoDirFromUrl.deleteRecursively()
            return
        }

        // Fallback: try to find by name
        val repoName = repository.name.replace(" ", "_").replace("/", "-").replace("\\", "-").replace(":", "-").replace("*", "-").replace("?", "-")
        val repoDir = File(getRepositoriesDir(), repoName)

        if (repoDir.exists()) {
            repoDir.deleteRecursively()
            return
        }

        // Final fallback: search all repository folders for matching files
        // This handles cases where folder name doesn't match repository name
        getRepositoriesDir().listFiles()?.filter { it.isDirectory }?.forEach { folder ->
            // Look for any version subfolder
            folder.listFiles()?.filter { it.isDirectory }?.forEach { versionFolder ->
                // Check if this version folder contains files matching the repository ID
                versionFolder.listFiles()?.filter { it.extension == "gst" }?.forEach { gstFile ->
                    // Check the start of the game system file for the repository ID
                    try {
                        val content = gstFile.readText()
                        if (content.take(2048).contains("id=\"${repository.id}\"")) {
                            folder.deleteRecursively()
                            return
                        }
                    } catch (e: Exception) {
                        // Continue if we can't read the file
                    }
                }
            }
        }
    }

    override suspend fun getGameSystem(
        repository: Repository,
        version: RepositoryVersion,
    ): Any? = repositoryHelper.getGameSystem(repository, version)

    override suspend fun getCatalogueNames(
        repository: Repository,
        version: RepositoryVersion,
    ): List<String> = repositoryHelper.getCatalogueNames(repository, version)

    private fun isZipFile(data: ByteArray): Boolean {
        // ZIP file magic number: 0x50 0x4B 0x03 0x04 ("PK\x03\x04")
        return data.size > 4 &&
            data[0] == 0x50.toByte() &&
            data[1] == 0x4B.toByte() &&
            data[2] == 0x03.toByte() &&
            data[3] == 0x04.toByte()
    }

    private fun extractZip(
        zipData: ByteArray,
        targetDir: File,
    ) {
        ZipInputStream(ByteArrayInputStream(zipData)).use { zipInputStream ->
            val targetPath = targetDir.canonicalPath + File.separator
            var entry: ZipEntry? = zipInputStream.nextEntry

            while (entry != null) {
                val destFile = File(targetDir, entry.name)

                // Skip entries that would be written outside the target directory
                if (destFile.canonicalPath.startsWith(targetPath)) {
                    if (entry.isDirectory) {
                        destFile.mkdirs()
                    } else {
                        destFile.parentFile?.mkdirs()
                        destFile.outputStream().use { outputStream ->
                            zipInputStream.copyTo(outputStream)
                        }
                    }
                }

                zipInputStream.closeEntry()
                entry = zipInputStream.nextEntry
            }
        }
    }

    private fun parseIndex(repoDir: File): IndexContent? {
        // Simple regex parsing of index.xml
        val indexFile =
            File(repoDir, "index.xml").takeIf { it.exists() }
                ?: return null

        val content = indexFile.readText()

        // Simple XML parsing for dataIndexEntry
        val dataFiles = mutableListOf<DataFile>()
        val regex = """<dataIndexEntry[^>]*filePath="([^"]+)"[^>]*>""".toRegex()

        regex.findAll(content).forEach { match ->
            val path = match.groupValues[1]
            dataFiles.add(DataFile(path))
        }

        return IndexContent(dataFiles)
    }

    private data class IndexContent(
        val dataFiles: List<DataFile>,
    )

    private data class DataFile(
        val path: String,
    )
}
