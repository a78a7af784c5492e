/*
 * Installs and manages game-system repositories under ~/.forces/repositories, with one folder per
 * repository name and a subfolder per version. processRepositoryDownload takes downloaded bytes
 * through unpacking (a ZIP archive or a raw index), an optional fetch of the data files listed in
 * index.xml, a RepositoryHelper refresh and a match against the refreshed list, reporting progress
 * from 0.1 to 1.0. Listing, plain deletion and the game-system and catalogue lookups delegate to
 * that helper. The update deletion, metadata writing and optimizing work on folders directly,
 * found through each Repository's url.
 */
package com.selvivia.forces.desktop

import com.selvivia.forcescore.repository.DownloadProgress
import com.selvivia.forcescore.repository.DownloadStatus
import com.selvivia.forcescore.repository.PlatformFileOperations
import com.selvivia.forcescore.repository.RepositoryHelper
import com.selvivia.forcescore.repository.RepositoryInfo
import com.selvivia.forcescore.repository.RepositoryMetaFormatter
import com.selvivia.forcescore.repository.RepositoryOptimizer
import com.selvivia.forcesmodels.repository.Repository
import com.selvivia.forcesmodels.repository.RepositoryVersion

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipInputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Desktop (JVM) file operations using java.io.File directly.
 */
class DesktopPlatformFileOperations(
    private val repositoryHelper: RepositoryHelper
) : PlatformFileOperations {

    // Repositories are stored in ~/.forces/repositories/
    private val repositoriesDir: File
        get() {
            // Evaluated on every access, so the path is rebuilt from user.home each time and
            // mkdirs creates the folder when it is missing.
            val home = System.getProperty("user.home")
            return File(home, ".forces/repositories").also {
                it.mkdirs()
            }
        }

    override suspend fun processRepositoryDownload(
        indexData: ByteArray,
        repositoryInfo: RepositoryInfo,
        onProgress: (DownloadProgress) -> Unit,
        httpClient: HttpClient
    ): Repository {
        // All file and network work runs on the IO dispatcher, and the block's last expression,
        // actualRepo, is the return value.
        return withContext(Dispatchers.IO) {
            println("📥 Download: '${repositoryInfo.name}' version='${repositoryInfo.version}' indexUrl=${repositoryInfo.indexUrl} (${indexData.size} bytes)")
            onProgress(DownloadProgress(0.1f, DownloadStatus.EXTRACTING))

            // 1. Prepare destination directory, named after the sanitized repository name
            val repoDirName = repositoryInfo.name.replace(" ", "_").replace("/", "-").replace("\\", "-").replace(":", "-").replace("*", "-").replace("?", "-")
            // Spaces become underscores and the characters / \ : * ? become hyphens, so "Fleet:
            // Core/Ext" maps to "Fleet-_Core-Ext". deleteRepositoryForUpdate repeats the same
            // mapping to find this folder.
            val repoBaseDir = File(repositoriesDir, repoDirName)

            // 2. Wipe only the version subdirectory before extracting so stale files from a
            // previous download are removed while other versions survive.
            val repoDir = File(repoBaseDir, repositoryInfo.version)
            if (repoDir.exists()) {
                println("🧹 Clearing existing version dir before extract: ${repoDir.absolutePath}")
                repoDir.deleteRecursively()
            }
            
            repoDir.mkdirs()

            // 3. Process Data
            // On desktop: try to extract ZIP, else save index/metadata
            if (isZipFile(indexData)) {
                // Extract to a temp dir first, then copy the contents of the first
                // top-level folder directly into repoDir.
                val tempExtractDir = File(System.getProperty("java.io.tmpdir"),
                    "forces_repo_${System.currentTimeMillis()}")
                tempExtractDir.mkdirs()
                extractZip(indexData, tempExtractDir)
                val topLevelDirs = tempExtractDir.listFiles { f -> f.isDirectory }
                if (!topLevelDirs.isNullOrEmpty()) {
                    // Only the first directory that listFiles returns is used, and that order is
                    // not defined. An archive with several top-level folders copies just one, and
                    // loose top-level files in the archive are ignored.
                    val wrapperDir = topLevelDirs[0]
                    var copiedFileCount = 0
                    wrapperDir.listFiles()?.forEach { src ->
                        val dest = File(repoDir, src.name)
                        if (src.isDirectory) {
                            src.copyRecursively(dest, overwrite = true)
                        } else {
                            val srcSize = src.length()
                            src.copyTo(dest, overwrite = true)
                            // Verify the copy produced the expected byte count.
                            if (dest.length() != srcSize) {
                                throw IOException(
                                    "File copy verification failed for ${src.name}: size mismatch"
                                )
                            }
                            copiedFileCount++
                        }
                    }
                    println("📦 Extracted archive from '${wrapperDir.name}' → $copiedFileCount files into ${repoDir.absolutePath}")
                } else {
                    println("⚠️ Archive contained no nested folder — nothing extracted")
                }
                // Removed once the copy finishes. When the archive has no top-level folder,
                // repoDir stays empty.
                tempExtractDir.deleteRecursively()
            } else {
                // Not a ZIP: save the raw data as "index.bsi"
                File(repoDir, "index.bsi").writeBytes(indexData)
            }

            // 4. GitHub source archives already contain the needed files, so the
            // data-file fetch is skipped for them.
            val isGitHubArchive = repositoryInfo.indexUrl.contains("github.com") &&
                repositoryInfo.indexUrl.contains("/archive/")
            // A plain substring test on indexUrl: both "github.com" and "/archive/" must appear to
            // skip the data-file fetch.
            if (!isGitHubArchive) {
                // 5. Post-Processing: Fetch data files referenced by index.xml
                onProgress(DownloadProgress(0.2f, DownloadStatus.DOWNLOADING))
                val indexContent = parseIndex(repoDir)
                // parseIndex reads index.xml from the version folder. A raw index saved as
                // index.bsi yields no data files unless an index.xml also exists there.
                val dataFiles = indexContent?.dataFiles ?: emptyList()

                if (dataFiles.isNotEmpty()) {
                    var completed = 0
                    val totalFiles = dataFiles.size
                    // The fetch loop spreads 0.7 of the bar over the files. With 4 files each step
                    // is 0.175, moving progress 0.2 → 0.375 → 0.55 → 0.725 → 0.9, while the
                    // remaining count reported goes 3, 2, 1, 0.
                    val downloadStepPercent = 0.7f / totalFiles
                    var progress = 0.2f

                    for (dataFile in dataFiles) {
                        try {
                            // Only data files that resolve inside repoDir are fetched and saved
                            val targetFile = File(repoDir, dataFile.path)
                            val repoRoot = repoDir.canonicalFile
                            val targetCanonical = targetFile.canonicalFile
                            // Canonical paths resolve ".." and symbolic links. An entry such as
                            // "../x.cat" therefore falls outside repoRoot and is neither fetched
                            // nor written, yet it still advances progress.
                            if (targetCanonical.path.startsWith(repoRoot.path + File.separator)) {
                                // Data URLs are built relative to the index: everything before the
                                // last slash of indexUrl, then the entry's path. So
                                // "a/b/index.xml" plus "data/x.cat" gives "a/b/data/x.cat".
                                val baseUrl = repositoryInfo.indexUrl.substringBeforeLast("/")
                                val dataUrl = "$baseUrl/${dataFile.path}"

                                val response = httpClient.get(dataUrl)
                                val content = response.body<ByteArray>()

                                // Save data file directly
                                targetCanonical.parentFile?.mkdirs()
                                targetCanonical.writeBytes(content)

                                // A fetched ZIP is kept as written and is also unpacked into the
                                // version folder's root, not beside the saved file.
                                if (isZipFile(content)) {
                                    extractZip(content, repoDir)
                                }
                            }
                        } catch (e: Exception) {
                            // Skip files that fail to download
                        }
                        // Runs after the try, so failed and skipped entries still count toward
                        // completion and progress.
                        completed++
                        progress += downloadStepPercent
                        onProgress(DownloadProgress(progress, DownloadStatus.DOWNLOADING, totalFiles - completed, dataFile.path))
                    }
                }
            } else {
                onProgress(DownloadProgress(0.9f, DownloadStatus.EXTRACTING))
            }

            // 6. Refresh repository helper to pick up the new repo
            onProgress(DownloadProgress(0.95f, DownloadStatus.EXTRACTING))
            // The refresh comes after all writes so the matching below reads a list taken once the
            // new folder exists.
            repositoryHelper.refresh()

            // Log all repositories the refresh found so we can diagnose match failures.
            println("🔄 refresh() registered ${repositoryHelper.repositories.size} repositories:")
            repositoryHelper.repositories.forEach { repo ->
                println("   • id=${repo.id} name='${repo.name}' url=${repo.url} gstFiles=${repo.versions.flatMap { it.allGameSystemFilenames }}")
            }

            // 7. Return the registered repository matching this download, or a fallback
            // built from repositoryInfo when none matches. An exact match wins over a loose one.
            val matchedRepo = repositoryHelper.repositories.find { repo ->
                repo.id == repoDirName ||
                repo.name == repositoryInfo.name ||
                repo.id == repositoryInfo.id ||
                File(repo.url) == repoBaseDir
            } ?: repositoryHelper.repositories.find { repo ->
                // Loose match: compare lowercase alphanumerics, either containing the other
                val a = repo.name.lowercase().replace(Regex("[^a-z0-9]"), "")
                // This loose pass runs only when no repository met any exact test. Names are
                // lowercased and cut to a-z and 0-9, so "Star Fleet (Core)" becomes
                // "starfleetcore" and matches a download named "Star Fleet" by containment. The
                // first repository in list order that passes wins, and names with no letters or
                // digits never loose-match.
                val b = repositoryInfo.name.lowercase().replace(Regex("[^a-z0-9]"), "")
                a.isNotEmpty() && b.isNotEmpty() && (a.contains(b) || b.contains(a))
            }
            // The fallback points at the repository's base folder, not the version folder, with a
            // single version whose game-system file is "game.gst".
            val actualRepo = matchedRepo ?: Repository(
                id = repositoryInfo.id,
                name = repositoryInfo.name,
                url = repoBaseDir.absolutePath,
                versions = listOf(RepositoryVersion(version = repositoryInfo.version, gameSystemFilename = "game.gst")),
                gameSystemFilename = "game.gst"
            )

            if (repositoryInfo.githubUrl.isNotBlank()) actualRepo.githubUrl = repositoryInfo.githubUrl

            if (matchedRepo == null) {
                println("⚠️ No registered repository matched '${repositoryInfo.name}' after refresh — returning synthetic fallback (id=${actualRepo.id}). The download likely produced no recognizable game-system file.")
            } else {
                println("✅ Download complete → matched repository id=${actualRepo.id} name='${actualRepo.name}'")
            }

            onProgress(DownloadProgress(1.0f, DownloadStatus.COMPLETE))
            actualRepo
        }
    }

    override suspend fun getLocalRepositories(): List<Repository> {
        // Calls refresh before reading repositories, so the result is whatever the helper holds
        // after that refresh.
        repositoryHelper.refresh()
        return repositoryHelper.repositories
    }

    override suspend fun deleteRepository(repository: Repository) {
        repositoryHelper.delete(repository)
    }

    override suspend fun writeRepositoryMeta(repository: Repository, commitSha: String, githubUrl: String) {
        val repoDir = File(repository.url)
        // Writes nothing when the url is not an existing directory. Otherwise .forces-meta is
        // overwritten with the commit, the URL, the current time in milliseconds and the publish
        // date.
        if (!repoDir.isDirectory) return
        File(repoDir, ".forces-meta").writeText(
            RepositoryMetaFormatter.format(
                commitSha,
                githubUrl,
                System.currentTimeMillis(),
                repository.publishedAt
            )
        )
    }

    override suspend fun optimizeRepository(repository: Repository): Int {
        // Runs on the Default dispatcher. Files the optimizer fails on are logged and skipped, and
        // its Int result is returned unchanged.
        return withContext(Dispatchers.Default) {
            RepositoryOptimizer().optimize(
                File(repository.url)
            ) { file, e ->
                println("optimizeRepository: skipped ${file.name} — ${e.message}")
            }
        }
    }

    override suspend fun deleteRepositoryForUpdate(repository: Repository) {
        // Try direct URL if it lies inside the repositories dir
        val dirByUrl = File(repository.url)
        // Three lookups run in order, and the first that finds a folder deletes it and returns.
        // They are: the url folder if it sits under the repositories folder, then the
        // sanitized-name folder, then a scan of version folders for a .gst naming this id.
        if (dirByUrl.isDirectory && dirByUrl.absolutePath.startsWith(repositoriesDir.absolutePath)) {
            dirByUrl.deleteRecursively()
            return
        }
        // Try repos-dir sanitized subdirectory (matches what processRepositoryDownload creates)
        val repoDirName = repository.name.replace(" ", "_").replace("/", "-").replace("\\", "-").replace(":", "-").replace("*", "-").replace("?", "-")
        val repoSubDir = File(repositoriesDir, repoDirName)
        // Removes the whole repository folder, every version included, not just one version
        // subfolder.
        if (repoSubDir.exists()) { repoSubDir.deleteRecursively(); return }
        // Broad scan: find the top-level repos-dir entry that contains a .gst whose header matches this id
        repositoriesDir.listFiles { f -> f.isDirectory }?.forEach { topDir ->
            topDir.listFiles { f -> f.isDirectory }?.forEach { versionDir ->
                versionDir.listFiles { f -> f.extension == "gst" }?.forEach { gst ->
                    try {
                        // The whole file is read, then only its first 2048 characters are searched
                        // for this repository's id attribute. Files that fail to read are skipped.
                        val header = gst.readText().take(2048)
                        if (header.contains("id=\"${repository.id}\"")) {
                            // A match deletes the top-level folder holding that version folder,
                            // and the non-local return leaves all three loops at once.
                            topDir.deleteRecursively()
                            return
                        }
                    } catch (_: Exception) {}
                }
            }
        }
    }

    override suspend fun getGameSystem(
        repository: Repository,
        version: RepositoryVersion
    ): Any? {
        return repositoryHelper.getGameSystem(repository, version)
    }

    override suspend fun getCatalogueNames(
        repository: Repository,
        version: RepositoryVersion
    ): List<String> {
        return repositoryHelper.getCatalogueNames(repository, version)
    }

    // --- Helpers ---

    private fun isZipFile(data: ByteArray): Boolean {
        // Needs more than four bytes and compares the first four with the ZIP local-file-header
        // signature. A buffer of exactly four bytes is never treated as a ZIP.
        return data.size > 4 && data[0] == 0x50.toByte() && data[1] == 0x4B.toByte() &&
               data[2] == 0x03.toByte() && data[3] == 0x04.toByte()
    }

    private fun extractZip(data: ByteArray, targetDir: File) {
        // Entries are checked against the canonical target. Names that resolve outside it, such as
        // "../x", are skipped, and reading continues with the next entry.
        val targetRoot = targetDir.canonicalFile
        ZipInputStream(ByteArrayInputStream(data)).use { zipIn ->
            var entry = zipIn.nextEntry
            while (entry != null) {
                val filePath = File(targetDir, entry.name)
                val canonicalPath = filePath.canonicalFile
                // Skip entries that would be written outside targetDir
                val insideTarget = canonicalPath == targetRoot ||
                    canonicalPath.path.startsWith(targetRoot.path + File.separator)
                if (insideTarget) {
                    if (entry.isDirectory) {
                        filePath.mkdirs()
                    } else {
                        filePath.parentFile?.mkdirs()
                        // Existing files are overwritten. copyTo reads only the current entry
                        // because ZipInputStream ends each entry's stream at its boundary.
                        FileOutputStream(filePath).use { out ->
                            zipIn.copyTo(out)
                        }
                    }
                }
                zipIn.closeEntry()
                entry = zipIn.nextEntry
            }
        }
    }

    private fun parseIndex(repoDir: File): IndexContent? {
        val indexXml = File(repoDir, "index.xml")
        if (indexXml.exists()) {
            val xmlContent = indexXml.readText()
            // Collect the filePath attribute of each dataIndexEntry
            val regex = Regex("<dataIndexEntry[^>]*filePath=\"([^\"]+)\"[^>]*>")
            // The pattern needs filePath in double quotes inside a dataIndexEntry start tag, and
            // it takes matches in document order. Duplicates are kept, so a repeated path is
            // fetched twice.
            val files = regex.findAll(xmlContent).map { DataFile(it.groupValues[1]) }.toList()
            return IndexContent(files)
        }
        
        // A missing index.xml gives null, which the caller treats as no data files.
        return null
    }

    private data class IndexContent(val dataFiles: List<DataFile>)
    private data class DataFile(val path: String)
}
