/*
 * Tracks the game system repositories installed on disk and reads their data files. The abstract
 * base holds the installed repositories, a flat list of their game system files and the onboarding
 * flag. JvmRepositoryHelper fills all three from the folder tree in `refresh`, which runs at
 * construction and again after every delete, so the lists follow the disk. Game system and
 * catalogue reads go through `load`, which caches each decoded file by path and modification time
 * and prefers the optimizer's JSON copy. `header` pulls ids and names from a file's root tag
 * without a full parse.
 */
package com.selvivia.forcescore.repository

import com.selvivia.bsparse.BSParseK
import com.selvivia.bsparse.vo.catalogues.CatalogueVO
import com.selvivia.bsparse.vo.gameSystems.GameSystemVO
import com.selvivia.forcescore.appdatabase.RosterMetaVO
import com.selvivia.forcescore.repository.RepositoryOptimizer.Companion.CATALOGUE
import com.selvivia.forcescore.repository.RepositoryOptimizer.Companion.DATA_EXTENSIONS
import com.selvivia.forcescore.repository.RepositoryOptimizer.Companion.GAME_SYSTEM
import com.selvivia.forcescore.repository.RepositoryOptimizer.Companion.isGameSystemFile
import com.selvivia.forcescore.repository.RepositoryOptimizer.Companion.parsedCopy
import com.selvivia.forcesmodels.repository.Repository
import com.selvivia.forcesmodels.repository.RepositoryGameSystem
import com.selvivia.forcesmodels.repository.RepositoryVersion
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.KSerializer
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * The installed game system repositories. Blocking: callers use it from click handlers and
 * `withContext(IO)`. Reads throw with a showable message when a file is missing or malformed.
 */
abstract class RepositoryHelper {
    /**
     * Both lists are replaced as a whole by `refresh`, never changed in place.
     */
    protected var installed: List<Repository> = emptyList()
    protected var gameSystems: List<RepositoryGameSystem> = emptyList()
    protected val hasRepositories = MutableStateFlow(false)

    /**
     * The JVM name keeps this getter apart from `getRepositories()`, which would otherwise have
     * the same JVM signature.
     */
    @get:JvmName("repositoriesList")
    val repositories: List<Repository> get() = installed
    fun getRepositories(): List<Repository> = installed

    /** One entry per game system file of each repository's newest version. */
    @get:JvmName("flattenedGameSystemsList")
    val flattenedGameSystems: List<RepositoryGameSystem> get() = gameSystems
    fun getFlattenedGameSystems(): List<RepositoryGameSystem> = gameSystems

    /** Onboarding ends once a repository is installed. */
    val onboardingCompleted: StateFlow<Boolean> get() = hasRepositories

    abstract fun refresh()
    abstract fun getGameSystem(repository: Repository, version: RepositoryVersion, gameSystemFilename: String = version.gameSystemFilename): GameSystemVO

    /** Catalogue file names of [version], only those of the game system [gameSystemId] when given. */
    abstract fun getCatalogueNames(repository: Repository, version: RepositoryVersion, gameSystemId: String? = null): List<String>

    /** By file name, or else by the catalogue's own name. */
    abstract fun getCatalogue(repository: Repository, version: RepositoryVersion, catalogueName: String): CatalogueVO
    abstract fun delete(repository: Repository)

    /** Deletes one game system file with its catalogues, and the repository once it holds no game system. */
    abstract fun deleteGameSystem(entry: RepositoryGameSystem)

    /** Writes the roster last saved at [savedRoster]'s path again beside it, as JSON or as roster XML. */
    fun saveRoster(savedRoster: RosterMetaVO?, gameSystem: GameSystemVO?, asJson: Boolean): File {
        // Throws when there is no saved roster or it has no file path.
        val source = File(savedRoster?.filePath ?: throw IllegalStateException("This roster has not been saved yet"))
        val roster = BSParseK().readRoster(source)
        // Only a roster with a blank game system id gets one filled in; an existing id and name
        // are kept.
        if (gameSystem != null && roster.gameSystemId.isBlank()) {
            roster.gameSystemId = gameSystem.id
            roster.gameSystemName = gameSystem.name
        }
        // The copy keeps the base name beside the source, so `army.ros` becomes `army.json`. With
        // `asJson` false, a `.ros` source is written back to its own file.
        return File(source.parentFile, source.nameWithoutExtension + if (asJson) ".json" else ".ros").also { BSParseK().writeRoster(roster, it) }
    }

    /**
     * An id match wins; a name match is tried only when no id matches and a name is given.
     */
    fun findRepositoryForGameSystem(gameSystemId: String, gameSystemName: String?): RepositoryGameSystem? =
        gameSystems.firstOrNull { it.id == gameSystemId } ?: gameSystems.firstOrNull { gameSystemName != null && it.gameSystemName == gameSystemName }
}

/** Repositories under `~/.forces/repositories/<id>/<version>/` with their `.forces-meta`, read with bsparse. */
class JvmRepositoryHelper(
    private val root: File = File(System.getProperty("user.home"), ".forces/repositories"),
) : RepositoryHelper() {
    /**
     * Keyed by file path; holds the file's modification time when decoded, together with the
     * decoded object.
     */
    private val parsed = ConcurrentHashMap<String, Pair<Long, Any>>()

    /**
     * Fills the lists and the flag before the helper is first used.
     */
    init {
        refresh()
    }

    /**
     * Keeps two refreshes from interleaving their scans and list swaps.
     */
    @Synchronized
    override fun refresh() {
        // Dot folders are skipped and repositories are ordered by folder name.
        installed = root.listFiles { f -> f.isDirectory && !f.name.startsWith(".") }.orEmpty().sortedBy { it.name }.mapNotNull { dir ->
            val versions = dir.listFiles { f -> f.isDirectory && !f.name.startsWith(".") }.orEmpty().sortedBy { it.lastModified() }
                .mapNotNull { v ->
                    val systems = dataFiles(v).filter { it.isGameSystemFile() }.map { it.name }
                    // A version without a game system file is dropped. Its default game system is
                    // the first by file name, for example `a.gst` before `b.gst`.
                    if (systems.isEmpty()) null else RepositoryVersion(v.name, systems.first(), systems)
                }
            // A repository with no usable version is left out, so every listed repository has at
            // least one version.
            if (versions.isEmpty()) return@mapNotNull null
            // A missing meta file gives an empty map; blank values become null and times that are
            // not numbers become null.
            val meta = File(dir, ".forces-meta").takeIf { it.isFile }?.let { RepositoryMetaFormatter.parse(it.readText()) }.orEmpty()
            Repository(
                id = dir.name,
                name = dir.name,
                url = dir.absolutePath,
                versions = versions,
                gameSystemFilename = versions.last().gameSystemFilename,
                githubUrl = meta["githubUrl"]?.ifBlank { null },
                commitSha = meta["commitSha"]?.ifBlank { null },
                lastUpdated = meta["lastUpdated"]?.toLongOrNull(),
                publishedAt = meta["publishedAt"]?.toLongOrNull(),
            )
        }
        gameSystems = installed.flatMap { repo ->
            val version = repo.latestVersion()!!
            // One entry for each game system file of that version, each found by reading its
            // header.
            version.allGameSystemFilenames.map { file ->
                val header = header(File(repo.url, "${version.name}/$file"))
                RepositoryGameSystem(
                    id = header["id"].orEmpty(),
                    displayName = header["name"] ?: file.substringBeforeLast('.'),
                    gameSystemName = header["name"],
                    repository = repo,
                    version = version,
                    gameSystemFilename = file,
                    sourceRepositoryUrl = repo.githubUrl,
                )
            }
        }
        // Set only after both lists have been replaced.
        hasRepositories.value = installed.isNotEmpty()
    }

    override fun getGameSystem(repository: Repository, version: RepositoryVersion, gameSystemFilename: String): GameSystemVO =
        load(File(repository.url, "${version.name}/$gameSystemFilename"), GAME_SYSTEM) { BSParseK().decodeGameSystem(it) }

    /**
     * With a game system id, every catalogue's header is read, and a catalogue without a
     * `gameSystemId` attribute is left out.
     */
    override fun getCatalogueNames(repository: Repository, version: RepositoryVersion, gameSystemId: String?): List<String> =
        dataFiles(File(repository.url, version.name))
            .filter { !it.isGameSystemFile() && (gameSystemId == null || header(it)["gameSystemId"] == gameSystemId) }
            .map { it.name }

    override fun getCatalogue(repository: Repository, version: RepositoryVersion, catalogueName: String): CatalogueVO {
        val dir = File(repository.url, version.name)
        // First tried as a file name with a data extension, then matched against each catalogue's
        // `name` attribute.
        val file = File(dir, catalogueName).takeIf { it.isFile && it.extension.lowercase() in DATA_EXTENSIONS }
            ?: dataFiles(dir).firstOrNull { !it.isGameSystemFile() && header(it)["name"] == catalogueName }
            ?: throw IllegalArgumentException("Catalogue not found: $catalogueName")
        return load(file, CATALOGUE) { BSParseK().decodeCatalogue(it) }
    }

    override fun delete(repository: Repository) {
        // The folder is deleted only when its parent is the root, compared as canonical paths; the
        // lists are refreshed either way.
        File(repository.url).takeIf { it.parentFile?.canonicalFile == root.canonicalFile }?.deleteRecursively()
        refresh()
    }

    override fun deleteGameSystem(entry: RepositoryGameSystem) {
        val dir = File(entry.repository.url, entry.version.name)
        // Deletes the chosen game system file and every catalogue whose `gameSystemId` is that
        // entry's id.
        dataFiles(dir).filter { it.name == entry.gameSystemFilename || (!it.isGameSystemFile() && header(it)["gameSystemId"] == entry.id) }
            .forEach { it.delete() }
        // With no game system file left in the version folder, the whole repository folder goes;
        // `delete` then refreshes.
        if (dataFiles(dir).none { it.isGameSystemFile() }) delete(entry.repository) else refresh()
    }

    /**
     * Extensions are matched case-insensitively; results are sorted by name so the order does not
     * depend on the file system.
     */
    private fun dataFiles(dir: File): List<File> =
        dir.listFiles { f -> f.isFile && f.extension.lowercase() in DATA_EXTENSIONS }.orEmpty().sortedBy { it.name }

    /** Parsed once per file change; the optimizer's JSON copy is used when it is current. */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Any> load(file: File, serializer: KSerializer<T>, decode: (String) -> T): T {
        if (!file.isFile) throw IllegalArgumentException("File not found: ${file.name}")
        val stamp = file.lastModified()
        // A cached value is returned only when the stored time equals the file's current time, so
        // any change to the file decodes it again.
        parsed[file.path]?.takeIf { it.first == stamp }?.let { return it.second as T }
        // The JSON copy is used only when it is at least as new as the source file.
        val json = parsedCopy(file).takeIf { it.isFile && it.lastModified() >= stamp }
        // When a JSON copy is chosen, a decode error is thrown rather than falling back to the
        // XML.
        val value = json?.let { lenientJson.decodeFromString(serializer, it.readText()) } ?: decode(BSParseK().readText(file))
        parsed[file.path] = stamp to value
        return value
    }

    /** The root element's attributes (id, name, gameSystemId), read without parsing the whole file. */
    private fun header(file: File): Map<String, String> {
        // Compressed files (extension ending in `z`) are read in full; others only up to their
        // first 8192 characters. An empty file reads -1, which is clamped to give an empty string.
        val text = if (file.extension.lowercase().endsWith("z")) BSParseK().readText(file) else file.bufferedReader().use { r ->
            CharArray(8192).let { String(it, 0, r.read(it).coerceAtLeast(0)) }
        }
        // Only the first `gameSystem` or `catalogue` tag is used; if none is found in the text
        // read, the map is empty.
        val tag = Regex("<(gameSystem|catalogue)\\b[^>]*>").find(text)?.value ?: return emptyMap()
        // `&amp;` is decoded last, so `&amp;lt;` becomes `&lt;` and not `<`.
        return Regex("(\\w+)=\"([^\"]*)\"").findAll(tag).associate { m ->
            m.groupValues[1] to m.groupValues[2].replace("&quot;", "\"").replace("&apos;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
        }
    }
}
