package com.selvivia.forcescore.thumbnails.cache

import com.selvivia.forcescore.appdatabase.SqliteDb
import com.selvivia.forcescore.appdatabase.forcesDir
import java.io.File

/** The unit thumbnail cache, a database of its own so it can be dropped without touching games. */
object ThumbnailDatabaseHolder {
    /** `~/.forces/thumbnails.db`, opened on first use. */
    val database: SqliteDb by lazy {
        SqliteDb(File(forcesDir(), "thumbnails.db")).apply {
            exec(
                "CREATE TABLE IF NOT EXISTS unit_thumbnails (id TEXT PRIMARY KEY, unitName TEXT NOT NULL, " +
                    "normalizedName TEXT NOT NULL, gameSystemId TEXT NOT NULL, imageUrl TEXT, imageData BLOB, " +
                    "dateAdded INTEGER NOT NULL, lastFetchAttempt INTEGER, fetchStatus TEXT NOT NULL, hasCustomImage INTEGER NOT NULL)",
            )
        }
    }

    fun initialize() {
        database
    }
}
