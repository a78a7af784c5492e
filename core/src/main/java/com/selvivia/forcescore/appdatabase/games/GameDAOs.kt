/*
 * Keeps games and their photos in SQLite through the shared SqliteDb. GameDAO stores each game as
 * JSON beside its row id, and its update reads, changes and writes back inside one io call, which
 * holds the database lock the whole time. GamePhotoDAO keeps photo bytes in a BLOB column and tag
 * ids as one comma-joined string. Its observed refs leave the bytes out, and bytes() loads them
 * for one photo at a time. Every write bumps the shared change counter, so the observe flows emit
 * again.
 */
package com.selvivia.forcescore.appdatabase.games

import com.selvivia.forcescore.appdatabase.DbJson
import com.selvivia.forcescore.appdatabase.SqliteDb
import kotlinx.coroutines.flow.Flow

/** Games, each row the game as JSON under its id. */
class GameDAO internal constructor(private val db: SqliteDb) {
    init {
        db.exec("CREATE TABLE IF NOT EXISTS games (id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT NOT NULL)")
    }

    /**
     * With no id every game is read; with an id the WHERE clause gets the single bound argument,
     * so the list has zero or one entry.
     */
    private fun select(id: Long? = null) =
        db.query("SELECT id, data FROM games" + (if (id != null) " WHERE id = ?" else ""), *listOfNotNull(id).toTypedArray()) {
            DbJson.decodeFromString<GameVO>(it.getString(2)).copy(id = it.getLong(1))
        }

    /**
     * Id 0 lets SQLite pick the id, and that id is returned. Any other id replaces or creates the
     * row under that id and is returned as it is.
     */
    private fun put(game: GameVO): Long =
        if (game.id == 0L) db.write("INSERT INTO games (data) VALUES (?)", DbJson.encodeToString(game))
        else game.id.also { db.write("INSERT OR REPLACE INTO games (id, data) VALUES (?, ?)", it, DbJson.encodeToString(game)) }

    fun observeAll(): Flow<List<GameVO>> = db.observe { select() }

    fun observeById(id: Long): Flow<GameVO?> = db.observe { select(id).firstOrNull() }

    suspend fun getAll(): List<GameVO> = db.io { select() }

    suspend fun get(id: Long): GameVO? = db.io { select(id).firstOrNull() }

    /** Inserts a game with id 0, else stores it under its id; returns the id. */
    suspend fun upsert(game: GameVO): Long = db.io { put(game) }

    /** Changes a stored game in one step; null when there is none. */
    suspend fun update(id: Long, change: (GameVO) -> GameVO): GameVO? =
        db.io { select(id).firstOrNull()?.let(change)?.also(::put) }

    suspend fun delete(id: Long) {
        db.io { db.write("DELETE FROM games WHERE id = ?", id) }
    }
}

/** Game photos as JPEG bytes, with the ids of the tags set on them. */
class GamePhotoDAO internal constructor(private val db: SqliteDb) {
    init {
        db.exec(
            "CREATE TABLE IF NOT EXISTS game_photos (id INTEGER PRIMARY KEY AUTOINCREMENT, gameId INTEGER NOT NULL, " +
                "bytes BLOB NOT NULL, tagIds TEXT NOT NULL DEFAULT '', createdAt INTEGER NOT NULL)",
        )
    }

    fun observeRefs(gameId: Long): Flow<List<GamePhotoRef>> = db.observe {
        db.query("SELECT id, gameId, tagIds, createdAt FROM game_photos WHERE gameId = ? ORDER BY id", gameId) {
            // An empty tagIds string splits into one empty item, which the filter drops, so an
            // untagged photo gets an empty list. setTags drops duplicates before joining, so
            // ["a","b","a"] is stored as "a,b".
            GamePhotoRef(it.getLong(1), it.getLong(2), it.getString(3).split(',').filter(String::isNotEmpty), it.getLong(4))
        }
    }

    fun observeCounts(): Flow<List<GameEntityCount>> = db.observe {
        db.query("SELECT gameId, COUNT(*) FROM game_photos GROUP BY gameId") { GameEntityCount(it.getLong(1), it.getInt(2)) }
    }

    suspend fun bytes(id: Long): ByteArray? = db.io { db.query("SELECT bytes FROM game_photos WHERE id = ?", id) { it.getBytes(1) }.firstOrNull() }

    suspend fun insert(gameId: Long, bytes: ByteArray): Long =
        db.io { db.write("INSERT INTO game_photos (gameId, bytes, createdAt) VALUES (?, ?, ?)", gameId, bytes, System.currentTimeMillis()) }

    suspend fun setTags(id: Long, tagIds: List<String>) {
        db.io { db.write("UPDATE game_photos SET tagIds = ? WHERE id = ?", tagIds.distinct().joinToString(","), id) }
    }

    suspend fun delete(id: Long) {
        db.io { db.write("DELETE FROM game_photos WHERE id = ?", id) }
    }

    suspend fun deleteForGame(gameId: Long) {
        db.io { db.write("DELETE FROM game_photos WHERE gameId = ?", gameId) }
    }
}
