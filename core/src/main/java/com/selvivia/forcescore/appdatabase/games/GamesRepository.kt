/*
 * Manages games and the records tied to them, and uploads finished games' statistics to the
 * server. Each method hands off to one of the DAOs on the shared SQLite database: save fills in
 * roster-derived fields before an upsert, start and finish change the status through
 * GameDAO.update, and delete removes the game row and then its photos, plans and score session.
 * Plan staleness compares a stored roster fingerprint with one taken from the file now. Reporting
 * gathers played, unreported games into one JSON POST and marks them reported only when the status
 * is a success.
 */
package com.selvivia.forcescore.appdatabase.games

import com.selvivia.forcescore.appdatabase.DbJson
import com.selvivia.forcescore.appdatabase.RosterMetaDAO
import com.selvivia.forcescore.appdatabase.gameplans.GamePlanRecordDAO
import com.selvivia.forcescore.appdatabase.gameplans.GamePlanRecordVO
import com.selvivia.forcescore.appdatabase.gameplans.GamePlanStaleness
import com.selvivia.forcescore.appdatabase.gameplans.GamePlanSummary
import com.selvivia.forcescore.appdatabase.gameplans.rosterFingerprint
import com.selvivia.forcescore.appdatabase.scoring.ScoringSessionDAO
import com.selvivia.forcescore.reporting.ReportingIdentityProvider
import com.selvivia.forcescore.settings.ServerConfig
import com.selvivia.forcesmodels.GameSystem
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable

/** The game statistics a finished game contributes: no names, notes or photos. */
@Serializable
private data class GameReport(
    val clientGameId: Long,
    val gameSystem: String?,
    val myFaction: String?,
    val opponentFaction: String?,
    val outcome: String,
    val myScore: Int?,
    val opponentScore: Int?,
    val finishedAt: Long?,
    val region: String?,
)

@Serializable
private data class GameReportRequest(val reporterId: String, val deviceId: String?, val games: List<GameReport>)

/** Games with their photos, plans and score sessions, and the upload of finished games' results. */
class GamesRepository(
    private val gameDAO: GameDAO,
    private val gamePlanRecordDAO: GamePlanRecordDAO,
    private val gamePhotoDAO: GamePhotoDAO,
    private val reportingIdentityProvider: ReportingIdentityProvider,
    private val scoringSessionDAO: ScoringSessionDAO,
    private val rosterMetaDAO: RosterMetaDAO,
    private val serverBaseUrl: () -> String = { ServerConfig.baseUrl },
) {
    // SupervisorJob keeps one failed launch from cancelling the scope, and the work runs on the IO
    // dispatcher.
    private val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun observeAll(): Flow<List<GameVO>> = gameDAO.observeAll()

    fun observeById(id: Long): Flow<GameVO?> = gameDAO.observeById(id)

    fun observePhotoRefs(gameId: Long): Flow<List<GamePhotoRef>> = gamePhotoDAO.observeRefs(gameId)

    fun observePhotoCounts(): Flow<List<GameEntityCount>> = gamePhotoDAO.observeCounts()

    fun observePlanSummaries(gameId: Long): Flow<List<GamePlanSummary>> = gamePlanRecordDAO.observeSummaries(gameId)

    fun observePlanCounts(): Flow<List<GameEntityCount>> = gamePlanRecordDAO.observeCounts()

    suspend fun plan(id: Long): GamePlanRecordVO? = gamePlanRecordDAO.get(id)

    suspend fun photoBytes(id: Long): ByteArray? = gamePhotoDAO.bytes(id)

    suspend fun loadPhotoBytes(id: Long): ByteArray? = photoBytes(id)

    suspend fun loadPhotos(id: Long): ByteArray? = photoBytes(id)

    /**
     * Saves a new game (id 0) or changes to one, stamping times and filling what the linked roster
     * tells (file name, game system, own faction); returns the game's id.
     */
    suspend fun save(game: GameVO): Long {
        val now = System.currentTimeMillis()
        // Roster metadata is looked up only when a roster path is set. It fills the game system
        // and own faction when those are null or blank.
        val meta = game.rosterFilePath?.let { rosterMetaDAO.findByPath(it) }
        // A blank gameSystem becomes the name of the GameSystem whose shortName() equals the
        // roster's stored system, or stays null when none matches. createdAt is kept when
        // positive, and updatedAt is set to now on every save.
        return gameDAO.upsert(
            game.copy(
                rosterFileName = game.rosterFileName ?: game.rosterFilePath?.let { File(it).name },
                gameSystem = game.gameSystem?.takeIf { it.isNotBlank() }
                    ?: GameSystem.entries.firstOrNull { it.shortName() == meta?.gameSystem }?.name,
                myFaction = game.myFaction?.takeIf { it.isNotBlank() } ?: meta?.catalogueName,
                createdAt = game.createdAt.takeIf { it > 0 } ?: now,
                updatedAt = now,
            ),
        )
    }

    /** Saves the game, adds [newPhotos] (JPEG bytes) and removes the photos [deletePhotoIds]. */
    suspend fun save(game: GameVO, newPhotos: List<ByteArray>, deletePhotoIds: List<Long>): Long {
        // Photos are inserted under the returned id, so a new game's photos attach to the id
        // SQLite just assigned. Additions run before deletions.
        val id = save(game)
        newPhotos.forEach { gamePhotoDAO.insert(id, it) }
        deletePhotoIds.forEach { gamePhotoDAO.delete(it) }
        return id
    }

    /** Deletes the game with its photos, plans and score session. */
    suspend fun delete(gameId: Long) {
        // Each delete is its own write, so observers may briefly see the game gone while its
        // photos or plans remain. The later deletes are keyed by gameId and run even if no game
        // row matched.
        gameDAO.delete(gameId)
        gamePhotoDAO.deleteForGame(gameId)
        gamePlanRecordDAO.deleteForGame(gameId)
        scoringSessionDAO.delete(gameId)
    }

    suspend fun start(gameId: Long, startedAtMillis: Long) {
        // update does nothing when no game has this id.
        gameDAO.update(gameId) { it.copy(status = GameStatus.PLAYING.name, startedAt = startedAtMillis) }
    }

    /** Marks the game played; an outcome not set yet follows from the scores when both are known. */
    suspend fun finish(gameId: Long, finishedAtMillis: Long) {
        gameDAO.update(gameId) { game ->
            val mine = game.myScore
            val theirs = game.opponentScore
            // An outcome already set is kept. Otherwise the two scores decide: 10 vs 7 gives
            // "win", 5 vs 5 gives "draw", and a missing score leaves the outcome empty.
            val outcome = when {
                game.outcome.isNotBlank() || mine == null || theirs == null -> game.outcome
                mine > theirs -> "win"
                mine < theirs -> "loss"
                else -> "draw"
            }
            game.copy(status = GameStatus.PLAYED.name, finishedAt = finishedAtMillis, outcome = outcome)
        }
    }

    suspend fun addPhoto(gameId: Long, bytes: ByteArray): Long = gamePhotoDAO.insert(gameId, bytes)

    suspend fun setPhotoTags(photoId: Long, tagIds: List<String>) = gamePhotoDAO.setTags(photoId, tagIds)

    suspend fun deletePhoto(photoId: Long) = gamePhotoDAO.delete(photoId)

    suspend fun deletePlan(planId: Long) = gamePlanRecordDAO.delete(planId)

    /** Whether the plan still matches the roster at [forcePath]; null when the plan is gone. */
    suspend fun planStaleness(summary: GamePlanSummary, forcePath: String): GamePlanStaleness? {
        // The roster file is read whole and hashed again on every call.
        val stored = plan(summary.id) ?: return null
        val current = rosterFingerprint(File(forcePath))
        return when {
            // A plan saved without a fingerprint, or a roster file that can't be read, gives
            // UNKNOWN rather than STALE.
            stored.rosterFingerprint == null || current == null -> GamePlanStaleness.UNKNOWN
            stored.rosterFingerprint == current -> GamePlanStaleness.CURRENT
            else -> GamePlanStaleness.STALE
        }
    }

    /** Uploads finished games not reported yet, in the background; failures wait for the next launch. */
    fun sweepUnreportedOnLaunch(): Job = backgroundScope.launch { runCatching { reportUnreported() } }

    /** Posts played, unreported games to `/api/games/report` and marks them reported on success. */
    internal suspend fun reportUnreported(): Int {
        // Reads every game and filters in memory; when nothing is left it returns 0 without any
        // network call.
        val games = gameDAO.getAll().filter { it.isPlayed() && !it.reported }
        if (games.isEmpty()) return 0
        val request = GameReportRequest(
            reporterId = reportingIdentityProvider.reporterId(),
            deviceId = reportingIdentityProvider.deviceId(),
            games = games.map {
                GameReport(it.id, it.gameSystem, it.myFaction, it.opponentFaction, it.outcome, it.myScore, it.opponentScore, it.finishedAt, it.region)
            },
        )
        // A client is built for this one request and closed by use; all that is kept is whether
        // the status was 2xx.
        val accepted = HttpClient(CIO).use { client ->
            client.post("${serverBaseUrl()}/api/games/report") {
                contentType(ContentType.Application.Json)
                // The bearer header is added only when the provider has a token.
                reportingIdentityProvider.authToken()?.let { bearerAuth(it) }
                setBody(DbJson.encodeToString(request))
            }.status.isSuccess()
        }
        // On failure nothing is marked, so the same games are sent again next time.
        if (!accepted) return 0
        // Each game is marked through update, which reads the current row under the lock and
        // changes only reported, so edits made during the upload are kept.
        games.forEach { game -> gameDAO.update(game.id) { it.copy(reported = true) } }
        return games.size
    }
}
