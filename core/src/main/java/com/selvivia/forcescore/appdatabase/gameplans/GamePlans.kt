/*
 * Stores generated game plans as JSON rows in one SQLite table and tells when a plan's roster has
 * changed since. GamePlanRecordDAO keeps each record's JSON in a data column, copies gameId into
 * its own column for filtering and counting, and takes the row id back from the table on every
 * read. Its observe queries run again after any write through the shared SqliteDb.
 * GamePlanHistoryRepository fills in the creation time, roster file name and SHA-256 fingerprint
 * before inserting, and that fingerprint is later compared with a fresh one of the roster file.
 */
package com.selvivia.forcescore.appdatabase.gameplans

import com.selvivia.forcescore.appdatabase.DbJson
import com.selvivia.forcescore.appdatabase.SqliteDb
import com.selvivia.forcescore.appdatabase.games.GameEntityCount
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable

/** A generated game plan with what it was made for. */
@Serializable
data class GamePlanRecordVO(
    val id: Long = 0,
    val gameId: Long? = null,
    val createdAt: Long = 0,
    val gameSystem: String = "",
    val armyFaction: String = "",
    val detachment: String = "",
    val pointsLimit: Int = 0,
    val enemyArmy: String = "",
    val missionName: String? = null,
    val rosterFileName: String? = null,
    /** SHA-256 of the roster file the plan was made from, to tell when the roster changed since. */
    val rosterFingerprint: String? = null,
    /** The plan (`forcesmodels.viewmodels.GamePlan`) as its JSON text. */
    val planJson: String = "",
)

/** A plan's list entry, without the plan text. */
data class GamePlanSummary(
    val id: Long,
    val gameId: Long?,
    val gameSystem: String,
    val createdAt: Long,
    val armyFaction: String,
    val enemyArmy: String,
    val missionName: String?,
)

/** Whether a plan still matches its roster file. */
enum class GamePlanStaleness { CURRENT, STALE, UNKNOWN }

/**
 * Hashes the whole file and writes each byte as two lowercase hex digits, 64 characters in all;
 * any failure, such as a missing or unreadable file, gives null instead of throwing.
 */
internal fun rosterFingerprint(file: File): String? = runCatching {
    MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
}.getOrNull()

class GamePlanRecordDAO internal constructor(private val db: SqliteDb) {
    init {
        // gameId sits outside the JSON so WHERE and GROUP BY can use it, while the JSON still
        // carries it too.
        db.exec("CREATE TABLE IF NOT EXISTS game_plan_records (id INTEGER PRIMARY KEY AUTOINCREMENT, gameId INTEGER, data TEXT NOT NULL)")
    }

    private fun select(where: String, vararg args: Any?) =
        db.query("SELECT id, data FROM game_plan_records $where ORDER BY id DESC", *args) {
            // Insert stores the JSON with id 0, so the row's column id is copied over it here.
            DbJson.decodeFromString<GamePlanRecordVO>(it.getString(2)).copy(id = it.getLong(1))
        }

    fun observeSummaries(gameId: Long): Flow<List<GamePlanSummary>> = db.observe {
        select("WHERE gameId = ?", gameId).map {
            GamePlanSummary(it.id, it.gameId, it.gameSystem, it.createdAt, it.armyFaction, it.enemyArmy, it.missionName)
        }
    }

    fun observeCounts(): Flow<List<GameEntityCount>> = db.observe {
        // Plans with no game are left out, and only games with at least one plan get an entry.
        db.query("SELECT gameId, COUNT(*) FROM game_plan_records WHERE gameId IS NOT NULL GROUP BY gameId") {
            GameEntityCount(it.getLong(1), it.getInt(2))
        }
    }

    suspend fun get(id: Long): GamePlanRecordVO? = db.io { select("WHERE id = ?", id).firstOrNull() }

    // Returns the id SQLite assigns to the new row.
    suspend fun insert(record: GamePlanRecordVO): Long =
        db.io { db.write("INSERT INTO game_plan_records (gameId, data) VALUES (?, ?)", record.gameId, DbJson.encodeToString(record.copy(id = 0))) }

    suspend fun delete(id: Long) {
        db.io { db.write("DELETE FROM game_plan_records WHERE id = ?", id) }
    }

    suspend fun deleteForGame(gameId: Long) {
        db.io { db.write("DELETE FROM game_plan_records WHERE gameId = ?", gameId) }
    }
}

class GamePlanHistoryRepository(private val dao: GamePlanRecordDAO) {
    /** Keeps a new plan, fingerprinting the roster file it was made from; returns its id. */
    suspend fun save(record: GamePlanRecordVO, rosterFilePath: String?): Long = dao.insert(
        record.copy(
            createdAt = record.createdAt.takeIf { it > 0 } ?: System.currentTimeMillis(),
            rosterFingerprint = rosterFilePath?.let { rosterFingerprint(File(it)) },
            rosterFileName = record.rosterFileName ?: rosterFilePath?.let { File(it).name },
        ),
    )
}
