package com.selvivia.forcescore.appdatabase

import com.selvivia.forcescore.appdatabase.gameplans.GamePlanRecordDAO
import com.selvivia.forcescore.appdatabase.games.GameDAO
import com.selvivia.forcescore.appdatabase.games.GamePhotoDAO
import com.selvivia.forcescore.appdatabase.scoring.ScoringSessionDAO
import java.io.Closeable
import java.io.File

/** The app's database: recent rosters, games with their photos and plans, and score sessions. */
class AppDatabase(file: File = File(forcesDir(), "forces.db")) : Closeable {
    private val db = SqliteDb(file)
    private val rosterMeta = RosterMetaDAO(db)
    private val games = GameDAO(db)
    private val plans = GamePlanRecordDAO(db)
    private val photos = GamePhotoDAO(db)
    private val sessions = ScoringSessionDAO(db)

    fun rosterMetaDAO(): RosterMetaDAO = rosterMeta
    fun gameDAO(): GameDAO = games
    fun gamePlanRecordDAO(): GamePlanRecordDAO = plans
    fun gamePhotoDAO(): GamePhotoDAO = photos
    fun scoringSessionDAO(): ScoringSessionDAO = sessions

    override fun close() = db.close()
}

object AppDatabaseHolder {
    /** `~/.forces/forces.db`, opened (tables created) on first use. */
    val database: AppDatabase by lazy { AppDatabase() }

    /** Opens the database at startup, before Koin hands out its DAOs. */
    fun initialize() {
        database
    }
}
