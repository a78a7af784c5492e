package com.selvivia.forcescore.appdatabase

import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.RosterForceFactory
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable

/** What the app remembers about a roster file it opened or saved. */
@Serializable
data class RosterMetaVO(
    val filePath: String,
    val gameSystem: String = "",
    /** The force catalogues, joined with ", ". */
    val catalogueName: String = "",
    val totalCost: String = "",
    val customNotes: String? = null,
    val rosterName: String? = null,
    /** The repository the roster was built from; set by saves from the editor. */
    val repositoryId: String? = null,
    val lastOpened: Long = 0,
    /** The account copy this file is linked to, or null for a local-only roster. */
    val syncedRosterId: String? = null,
    /** The last upload of this file to the account failed. */
    val syncPushFailed: Boolean = false,
)

class RosterMetaDAO internal constructor(private val db: SqliteDb) {
    init {
        db.exec(
            "CREATE TABLE IF NOT EXISTS roster_meta (filePath TEXT PRIMARY KEY, repositoryId TEXT, " +
                "rosterName TEXT, lastOpened INTEGER NOT NULL, data TEXT NOT NULL)",
        )
    }

    private fun select(where: String = "", vararg args: Any?) =
        db.query("SELECT data FROM roster_meta $where ORDER BY lastOpened DESC", *args) {
            DbJson.decodeFromString<RosterMetaVO>(it.getString(1))
        }

    private fun put(meta: RosterMetaVO) {
        db.write(
            "INSERT OR REPLACE INTO roster_meta (filePath, repositoryId, rosterName, lastOpened, data) VALUES (?, ?, ?, ?, ?)",
            meta.filePath, meta.repositoryId, meta.rosterName, meta.lastOpened, DbJson.encodeToString(meta),
        )
    }

    /** The recent rosters, last opened first. */
    fun getRosters(): Flow<List<RosterMetaVO>> = db.observe { select() }

    suspend fun getAllRosters(): List<RosterMetaVO> = db.io { select() }

    suspend fun findByPath(filePath: String): RosterMetaVO? = db.io { select("WHERE filePath = ?", filePath).firstOrNull() }

    /** Adds or replaces the row of [meta]'s file. */
    suspend fun insert(meta: RosterMetaVO) = db.io { put(meta) }

    suspend fun deleteAt(filePath: String) {
        db.io { db.write("DELETE FROM roster_meta WHERE filePath = ?", filePath) }
    }

    /** Where the editor last saved this roster, or null before its first save. */
    suspend fun getSavedRoster(repositoryId: String, rosterName: String): RosterMetaVO? =
        db.io { select("WHERE repositoryId = ? AND rosterName = ?", repositoryId, rosterName).firstOrNull() }

    /** True while no saved copy of this roster is linked to the account. */
    suspend fun isLocallyOnly(repositoryId: String, rosterName: String): Boolean =
        db.io { select("WHERE repositoryId = ? AND rosterName = ?", repositoryId, rosterName).none { it.syncedRosterId != null } }

    /** Records that the editor saved this roster at [filePath]. */
    suspend fun setCloudSynced(repositoryId: String, rosterName: String, filePath: String) =
        update(filePath) { it.copy(repositoryId = repositoryId, rosterName = rosterName) }

    /** Changes the row of [filePath] (a new one if there is none) in one step. */
    suspend fun update(filePath: String, change: (RosterMetaVO) -> RosterMetaVO) =
        db.io { put(change(select("WHERE filePath = ?", filePath).firstOrNull() ?: RosterMetaVO(filePath))) }
}

class RosterMetaRepository(private val dao: RosterMetaDAO) {
    fun observeAll(): Flow<List<RosterMetaVO>> = dao.getRosters()

    suspend fun findByPath(path: String): RosterMetaVO? = dao.findByPath(path)

    /** Remembers an opened roster as the most recent one (keeping its notes and sync state). */
    suspend fun record(force: ForceInterface, filePath: String) = dao.update(filePath) {
        it.copy(
            gameSystem = force.gameSystem.shortName(),
            catalogueName = force.subdivisions.joinToString(", ") { s -> s.force.catalogueName },
            totalCost = force.primaryCost.toString(),
            customNotes = force.roster.customNotes ?: it.customNotes,
            rosterName = force.roster.name,
            lastOpened = System.currentTimeMillis(),
        )
    }

    /** The same for a roster just saved. */
    suspend fun recordRoster(roster: RosterVO, filePath: String) = record(RosterForceFactory.createOrGeneric(roster), filePath)

    suspend fun updateNotes(filePath: String, notes: String) = dao.update(filePath) { it.copy(customNotes = notes) }

    /** Links the file to its account copy ([syncedRosterId]), or unlinks it with null. */
    suspend fun markSynced(filePath: String, syncedRosterId: String?) =
        dao.update(filePath) { it.copy(syncedRosterId = syncedRosterId, syncPushFailed = false) }

    suspend fun markSyncPushFailed(filePath: String, failed: Boolean) = dao.update(filePath) { it.copy(syncPushFailed = failed) }
}
