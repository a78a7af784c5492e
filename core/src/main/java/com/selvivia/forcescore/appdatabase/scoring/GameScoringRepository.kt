/*
 * Keeps one scoring session per game and copies its totals onto the game row. ScoringSessionDAO
 * keys its table by gameId, so a put replaces any earlier session for that game. Its observe flow
 * runs again after writes to the shared database.
 */
package com.selvivia.forcescore.appdatabase.scoring

import com.selvivia.forcescore.appdatabase.DbJson
import com.selvivia.forcescore.appdatabase.SqliteDb
import com.selvivia.forcescore.appdatabase.games.GameDAO
import com.selvivia.forcesmodels.scoring.ScoringSession
import kotlinx.coroutines.flow.Flow

/** One score session per game, kept as JSON. */
class ScoringSessionDAO internal constructor(private val db: SqliteDb) {
    init {
        db.exec("CREATE TABLE IF NOT EXISTS scoring_sessions (gameId INTEGER PRIMARY KEY, data TEXT NOT NULL)")
    }

    private fun select(gameId: Long) =
        db.query("SELECT data FROM scoring_sessions WHERE gameId = ?", gameId) { DbJson.decodeFromString<ScoringSession>(it.getString(1)) }
            .firstOrNull()

    fun observe(gameId: Long): Flow<ScoringSession?> = db.observe { select(gameId) }

    suspend fun get(gameId: Long): ScoringSession? = db.io { select(gameId) }

    suspend fun put(session: ScoringSession) {
        db.io { db.write("INSERT OR REPLACE INTO scoring_sessions (gameId, data) VALUES (?, ?)", session.gameId, DbJson.encodeToString(session)) }
    }

    suspend fun delete(gameId: Long) {
        db.io { db.write("DELETE FROM scoring_sessions WHERE gameId = ?", gameId) }
    }
}

class GameScoringRepository(private val scoringSessionDAO: ScoringSessionDAO, private val gameDAO: GameDAO) {
    fun observeSession(gameId: Long): Flow<ScoringSession?> = scoringSessionDAO.observe(gameId)

    suspend fun session(gameId: Long): ScoringSession? = scoringSessionDAO.get(gameId)

    /** Keeps the session and copies its totals onto the game, so lists show the score. */
    suspend fun save(session: ScoringSession) {
        // The session is stored first. If no game has this id, update does nothing and the session
        // is kept without a game score.
        scoringSessionDAO.put(session)
        gameDAO.update(session.gameId) {
            // The ME and OPPONENT totals become myScore and opponentScore, which finish later uses
            // to work out an outcome.
            it.copy(myScore = session.total(ScoringSession.ME), opponentScore = session.total(ScoringSession.OPPONENT))
        }
    }
}
