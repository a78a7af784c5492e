package com.selvivia.forcesmodels.repository

/** An installed data repository: its files live under the local directory [url]. */
data class Repository(
    val id: String,
    val name: String,
    val url: String,
    @get:JvmName("versionsList")
    val versions: List<RepositoryVersion>,
    val gameSystemFilename: String,
    var githubUrl: String? = null,
    val commitSha: String? = null,
    /** When the files were installed or updated, epoch milliseconds. */
    val lastUpdated: Long? = null,
    /** When the installed release was published, epoch milliseconds. */
    val publishedAt: Long? = null,
) {
    /** Older callers use the getter form. */
    fun getVersions(): List<RepositoryVersion> = versions

    /** The newest version: [versions] are kept oldest first. */
    fun latestVersion(): RepositoryVersion? = versions.lastOrNull()
}

/** One version of a repository; [name] is the version label. A version can hold several game system files. */
data class RepositoryVersion(
    val version: String,
    val gameSystemFilename: String,
    @get:JvmName("allGameSystemFilenamesList")
    val allGameSystemFilenames: List<String> = listOf(gameSystemFilename),
) {
    val name: String get() = version

    /** Older callers use the getter form. */
    fun getAllGameSystemFilenames(): List<String> = allGameSystemFilenames
}

/**
 * One game system file (`.gst`) of an installed repository version. [displayName] is the user's custom
 * name if set, else [gameSystemName]; [sourceRepositoryUrl] "local://imported" means it gets no updates.
 */
data class RepositoryGameSystem(
    val id: String,
    val displayName: String,
    val gameSystemName: String?,
    val repository: Repository,
    val version: RepositoryVersion,
    val gameSystemFilename: String,
    val sourceRepositoryUrl: String? = null,
) {
    /** The older shape one repositories screen reads. */
    data class MetaData(val gameSystemName: String, val gameSystemUuid: String)

    val metaData: MetaData get() = MetaData(gameSystemName ?: displayName, id)
    val data: RepositoryGameSystem get() = this
}
