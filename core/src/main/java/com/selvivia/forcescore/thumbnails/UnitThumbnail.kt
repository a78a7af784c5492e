/*
 * Stores unit pictures per game system in the thumbnail database's unit_thumbnails table. Lookups
 * go by the normalized unit name, so differences in case or surrounding spaces don't matter. When
 * several rows share a name and system, both read methods prefer a custom image and then the
 * newest date added. Rows are written whole, with positional values.
 */
package com.selvivia.forcescore.thumbnails

import com.selvivia.forcescore.appdatabase.SqliteDb
import com.selvivia.forcescore.appdatabase.longOrNull
import com.selvivia.forcescore.thumbnails.cache.ThumbnailDatabaseHolder
import java.sql.ResultSet

enum class ThumbnailStatus { PENDING, FOUND, NOT_FOUND, ERROR }

/** A unit's picture for one game system: fetched from [imageUrl] or picked by the user. */
data class UnitThumbnail(
    val id: String,
    val unitName: String,
    val normalizedName: String,
    val gameSystemId: String,
    val imageUrl: String?,
    val imageData: ByteArray?,
    val dateAdded: Long,
    val lastFetchAttempt: Long?,
    val fetchStatus: ThumbnailStatus,
    val hasCustomImage: Boolean,
) {
    /** The image bytes to draw. */
    val thumbnailData: ByteArray? get() = imageData

    /**
     * " Space Marine " becomes "space marine"; inner spaces and punctuation stay as they are.
     */
    companion object {
        /** The lookup key of a unit name: trimmed and lower case, as the meta screens key them. */
        fun normalizeName(name: String): String = name.trim().lowercase()
    }
}

interface UnitThumbnailRepository {
    suspend fun getThumbnail(unitName: String, gameSystemId: String): UnitThumbnail?

    /** The stored thumbnails of [unitNames], keyed by [UnitThumbnail.normalizeName]. */
    suspend fun getThumbnails(unitNames: Collection<String>, gameSystemId: String): Map<String, UnitThumbnail>

    suspend fun saveThumbnail(thumbnail: UnitThumbnail)

    suspend fun deleteThumbnail(id: String)
}

/** Keeps thumbnails in the thumbnail database, so every instance sees the same ones. */
class UnitThumbnailRepositoryImpl(private val db: SqliteDb = ThumbnailDatabaseHolder.database) : UnitThumbnailRepository {
    /**
     * A stored status that is not an enum constant's name makes valueOf throw for the whole query.
     */
    private fun ResultSet.thumbnail() = UnitThumbnail(
        id = getString("id"),
        unitName = getString("unitName"),
        normalizedName = getString("normalizedName"),
        gameSystemId = getString("gameSystemId"),
        imageUrl = getString("imageUrl"),
        imageData = getBytes("imageData"),
        dateAdded = getLong("dateAdded"),
        lastFetchAttempt = longOrNull("lastFetchAttempt"),
        fetchStatus = ThumbnailStatus.valueOf(getString("fetchStatus")),
        hasCustomImage = getBoolean("hasCustomImage"),
    )

    /**
     * Custom images sort first and newer rows come next, and only the first row is returned.
     */
    override suspend fun getThumbnail(unitName: String, gameSystemId: String): UnitThumbnail? = db.io {
        db.query(
            "SELECT * FROM unit_thumbnails WHERE normalizedName = ? AND gameSystemId = ? ORDER BY hasCustomImage DESC, dateAdded DESC",
            UnitThumbnail.normalizeName(unitName), gameSystemId,
        ) { it.thumbnail() }.firstOrNull()
    }

    /**
     * Names are normalized once, so unitNames that differ only in case or surrounding spaces give
     * a single key.
     */
    override suspend fun getThumbnails(unitNames: Collection<String>, gameSystemId: String): Map<String, UnitThumbnail> {
        val wanted = unitNames.map(UnitThumbnail::normalizeName).toSet()
        return db.io {
            // Every row of the system is read and then filtered in memory. The ascending order
            // matters because associateBy keeps the last row per name. That makes a custom, then
            // the newest, row win, as in getThumbnail.
            db.query("SELECT * FROM unit_thumbnails WHERE gameSystemId = ? ORDER BY hasCustomImage, dateAdded", gameSystemId) { it.thumbnail() }
        }.filter { it.normalizedName in wanted }.associateBy { it.normalizedName }
    }

    override suspend fun saveThumbnail(thumbnail: UnitThumbnail) {
        with(thumbnail) {
            db.io {
                // With no column list, the ten values must follow the table's column order, and a
                // row that conflicts on a unique key is replaced.
                db.write(
                    "INSERT OR REPLACE INTO unit_thumbnails VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    id, unitName, normalizedName, gameSystemId, imageUrl, imageData, dateAdded, lastFetchAttempt, fetchStatus.name, hasCustomImage,
                )
            }
        }
    }

    override suspend fun deleteThumbnail(id: String) {
        // Deleting an id that has no row changes nothing.
        db.io { db.write("DELETE FROM unit_thumbnails WHERE id = ?", id) }
    }
}
