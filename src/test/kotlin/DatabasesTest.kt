/*
 * Tests the persistence layer and the view models built on it, using real database files in a
 * folder under the user's home. The areas covered are recent and synced roster metadata, games
 * with photos and plans, score sessions with undo and redo, the games list, the launch reporting
 * sweep, settings and unit thumbnails. database deletes any old file before opening it, so each
 * test starts empty. Repositories expose Flows, and writes reach observers asynchronously, so
 * assertions use await to take the first matching emission within five seconds. Where a repository
 * reports to the backend, a local HttpServer answers.
 */
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.appdatabase.AppDatabase
import com.selvivia.forcescore.appdatabase.RosterMetaRepository
import com.selvivia.forcescore.appdatabase.RosterMetaVO
import com.selvivia.forcescore.appdatabase.gameplans.GamePlanHistoryRepository
import com.selvivia.forcescore.appdatabase.gameplans.GamePlanRecordVO
import com.selvivia.forcescore.appdatabase.gameplans.GamePlanStaleness
import com.selvivia.forcescore.appdatabase.games.GameVO
import com.selvivia.forcescore.appdatabase.games.GamesRepository
import com.selvivia.forcescore.appdatabase.scoring.GameScoringRepository
import com.selvivia.forcescore.reporting.ReportingIdentityProvider
import com.selvivia.forcescore.settings.FactionBadgeStyle
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcescore.settings.SettingsStore
import com.selvivia.forcescore.settings.ThumbnailShape
import com.selvivia.forcescore.thumbnails.ThumbnailStatus
import com.selvivia.forcescore.thumbnails.UnitThumbnail
import com.selvivia.forcescore.thumbnails.UnitThumbnailRepositoryImpl
import com.selvivia.forcesmodels.scoring.ScoreEvent
import com.selvivia.forcesmodels.scoring.ScoringSession
import com.selvivia.forcesmodels.scoring.ScoringSession.Companion.ME
import com.selvivia.forcesmodels.scoring.ScoringSession.Companion.OPPONENT
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.viewmodels.GameScoringViewModel
import com.selvivia.forcesmodels.viewmodels.GamesListViewModel
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class DatabasesTest {
    /**
     * The folder is created when the test class is constructed; each test uses its own file names
     * inside it.
     */
    private val dir = File(System.getProperty("user.home"), "databases-test").apply { mkdirs() }

    private fun database(name: String) = AppDatabase(File(dir, "$name.db").apply { delete() })

    /**
     * Builds a GamesRepository with a fixed reporting identity; unless a test passes a base URL,
     * no server answers its reports.
     */
    private fun games(db: AppDatabase, baseUrl: String = "http://localhost:1") = GamesRepository(
        db.gameDAO(), db.gamePlanRecordDAO(), db.gamePhotoDAO(),
        reportingIdentityProvider = object : ReportingIdentityProvider {
            override fun reporterId() = "reporter"
            override fun deviceId() = null
            // This token comes back as the Bearer header that the sweep test checks.
            override fun authToken() = "token"
        },
        scoringSessionDAO = db.scoringSessionDAO(),
        rosterMetaDAO = db.rosterMetaDAO(),
        serverBaseUrl = { baseUrl },
    )

    /**
     * Fails with a timeout instead of hanging when no emission ever matches.
     */
    private suspend fun <T> Flow<T>.await(predicate: (T) -> Boolean): T = withTimeout(5_000) { first(predicate) }

    @Test
    fun `an opened roster leads the recent list until its file is gone`() = runBlocking {
        database("recent").use { db ->
            val dao = db.rosterMetaDAO()
            val older = File(dir, "older.ros").apply { writeText("<roster/>") }
            val opened = File(dir, "opened.ros").apply { writeText("<roster/>") }
            // The older roster gets lastOpened = 1, while recordRoster stamps the opened one,
            // which the test expects to list first along with a short game-system code.
            dao.insert(RosterMetaVO(older.path, lastOpened = 1))
            RosterMetaRepository(dao).recordRoster(RosterVO().apply { name = "Opened"; gameSystemName = "Warhammer 40,000 10th Edition" }, opened.path)
            assertEquals(listOf(opened.path, older.path), dao.getRosters().await { it.size == 2 }.map { it.filePath })
            assertEquals("Opened" to "40k10e", dao.findByPath(opened.path)?.let { it.rosterName to it.gameSystem })

            opened.delete()
            // Main's startup pruning.
            dao.getAllRosters().filterNot { File(it.filePath).exists() }.forEach { dao.deleteAt(it.filePath) }
            // Once the missing file is pruned, the flow emits only the older roster.
            assertEquals(listOf(older.path), dao.getRosters().await { it.size == 1 }.map { it.filePath })
        }
    }

    @Test
    fun `roster save keeps sync tracking by repository and roster name`() = runBlocking {
        database("sync").use { db ->
            val dao = db.rosterMetaDAO()
            // A roster that was never marked synced counts as local-only.
            assertTrue(dao.isLocallyOnly("repo", "List"))
            dao.setCloudSynced("repo", "List", filePath = "/rosters/list.json")
            // setCloudSynced keys the record on repository and roster name plus a path, and
            // markSynced then finds it by that path.
            RosterMetaRepository(dao).markSynced("/rosters/list.json", "synced-1")
            assertEquals("/rosters/list.json", dao.getSavedRoster("repo", "List")?.filePath)
            assertFalse(dao.isLocallyOnly("repo", "List"))
        }
    }

    @Test
    fun `a game with a photo and a plan reads back after reopening, and the plan goes stale with its roster`() = runBlocking {
        val file = File(dir, "reopen.db").apply { delete() }
        val roster = File(dir, "plan.ros").apply { writeText("<roster>1</roster>") }
        val photo = byteArrayOf(1, 2, 3)
        // use closes this first handle before the reopen, so the later reads come from the file on
        // disk.
        val gameId = AppDatabase(file).use { db ->
            val id = games(db).save(GameVO(title = "League", rosterFilePath = roster.path), listOf(photo), emptyList())
            // The plan is saved with the roster path, and planStaleness later checks it against
            // that file.
            GamePlanHistoryRepository(db.gamePlanRecordDAO()).save(GamePlanRecordVO(gameId = id, gameSystem = "40k", planJson = """{"turns":[]}"""), roster.path)
            id
        }
        AppDatabase(file).use { db ->
            val games = games(db)
            val game = games.observeById(gameId).await { it != null }!!
            assertEquals("League", game.title)
            assertEquals("plan.ros", game.rosterFileName)
            val ref = games.observePhotoRefs(gameId).await { it.isNotEmpty() }.single()
            assertContentEquals(photo, games.loadPhotoBytes(ref.id))
            val summary = games.observePlanSummaries(gameId).await { it.isNotEmpty() }.single()
            assertEquals("""{"turns":[]}""", games.plan(summary.id)?.planJson)
            assertEquals(GamePlanStaleness.CURRENT, games.planStaleness(summary, roster.path))
            roster.writeText("<roster>2</roster>")
            // After the roster file is rewritten, the same plan reads as STALE.
            assertEquals(GamePlanStaleness.STALE, games.planStaleness(summary, roster.path))

            // Deleting the game also removes its plan and its photos.
            games.delete(gameId)
            assertNull(games.plan(summary.id))
            assertNull(games.photoBytes(ref.id))
        }
    }

    @Test
    fun `a saved score session reaches its observer and the game's scores`() = runBlocking {
        database("scoring").use { db ->
            val gameId = games(db).save(GameVO())
            val scoring = GameScoringRepository(db.scoringSessionDAO(), db.gameDAO())
            val seen = MutableStateFlow<List<ScoringSession?>>(emptyList())
            // The collector runs on Dispatchers.IO, leaving runBlocking's thread free, and appends
            // every emission, nulls included.
            val job = launch(Dispatchers.IO) { scoring.observeSession(gameId).collect { s -> seen.update { it + s } } }
            // Waits for the first emission, the null before any save, so that collection has
            // started before the save.
            seen.await { it.isNotEmpty() }
            // record returns a new session each time, so the chain builds the value that is saved.
            val session = ScoringSession(gameId).record(ScoreEvent(ME, 1, "Points", 10)).record(ScoreEvent(OPPONENT, 1, "Points", 7))
            scoring.save(session)
            assertEquals(session, seen.await { it.lastOrNull() != null }.last())
            // Cancelled before use closes the database, so the collector stops reading from it
            // first.
            job.cancel()
            val game = db.gameDAO().get(gameId)!!
            // Saving the session is expected to write each player's total into the game row.
            assertEquals(10 to 7, game.myScore to game.opponentScore)
        }
    }

    @Test
    fun `undo takes back the chosen player's latest score and redo puts it back`() {
        val session = ScoringSession(1).record(ScoreEvent(ME, 1, "Primary", 5))
            .record(ScoreEvent(OPPONENT, 1, "Primary", 3)).record(ScoreEvent(ME, 2, "Primary", 4))
        // undo(OPPONENT) removes only the opponent's latest event: ME keeps 5 + 4 = 9, OPPONENT
        // drops to 0 and has nothing left to undo.
        val undone = session.undo(OPPONENT)
        assertEquals(9 to 0, undone.total(ME) to undone.total(OPPONENT))
        assertFalse(undone.canUndo(OPPONENT))
        assertEquals(3, undone.redo().total(OPPONENT))
        // Recording a new event after an undo clears the redo history.
        assertFalse(undone.record(ScoreEvent(ME, 2, "Primary", 1)).canRedo())
    }

    @Test
    fun `the score tracker starts a game with its system's ruleset and totals each player`() = runBlocking {
        val db = database("tracker")
        val games = games(db)
        val gameId = games.save(GameVO(gameSystem = GameSystem.warhammer40k11thEdition.name))
        val vm = GameScoringViewModel(games, GameScoringRepository(db.scoringSessionDAO(), db.gameDAO()))
        vm.load(gameId)
        // Waits for the load to finish before startGame, which works on the loaded game.
        vm.hasLoaded.await { it }
        vm.startGame(startedAtMillis = 5)
        // The ruleset is expected to follow the game's system.
        assertEquals("w40k", vm.session.await { it != null }!!.configuration.rulesetId)
        vm.recordScore(ME, "Primary", 10)
        vm.recordScore(OPPONENT, "Primary", 4)
        vm.recordScore(ME, "Secondary", 3)
        vm.undo(OPPONENT)
        // ME has 10 + 3 = 13, and the opponent's 4 was undone, so OPPONENT has 0.
        vm.results.await { it == mapOf(ME to 13, OPPONENT to 0) }
        assertEquals("PLAYING", vm.game.await { it?.myScore == 13 && it.opponentScore == 0 }!!.status)
        assertTrue(vm.editedSinceLoad.value)
        vm.redo()
        // Redo brings the 4 back; the game is then saved by hand as played, with a different
        // result.
        games.save(vm.game.await { it?.opponentScore == 4 }!!.copy(status = "PLAYED", myScore = 1, opponentScore = 9))
        // Reopened after its result was edited by hand, a Redo with nothing to redo keeps that result and the sheet locked.
        vm.load(gameId)
        vm.hasLoaded.await { it }
        vm.redo()
        // With nothing changing there is no emission to await, so a fixed delay gives any write
        // from redo time to land before the check.
        delay(500)
        assertFalse(vm.editedSinceLoad.value)
        assertEquals(1 to 9, games.observeById(gameId).first()!!.let { it.myScore to it.opponentScore })
    }

    @Test
    fun `games added, edited, finished and deleted through the view model show in its lists`() = runBlocking {
        // The database stays open: the view model collects from it until the JVM ends.
        val vm = GamesListViewModel(games(database("viewmodel")))
        vm.saveGame(GameVO(title = "Friendly", myScore = 12, opponentScore = 9))
        // A game without scheduledAt lists as unscheduled.
        val added = vm.unscheduledGames.await { it.isNotEmpty() }.single()
        // Setting scheduledAt should move the game into the upcoming list, and the one photo
        // should show in photoCounts.
        vm.update(added.copy(scheduledAt = 1_000), listOf(byteArrayOf(9)), emptyList())
        assertEquals(1_000L, vm.upcomingGames.await { it.isNotEmpty() }.single().scheduledAt)
        assertEquals(1, vm.photoCounts.await { it.isNotEmpty() }.single().count)
        vm.unscheduledGames.await { it.isEmpty() }
        vm.finishGame(added.id, finishedAtMillis = 2_000)
        // Finishing a game scored 12 to 9 gives the outcome "win".
        assertEquals("win", vm.playedGames.await { it.isNotEmpty() }.single().outcome)
        vm.deleteGame(added.id)
        vm.playedGames.await { it.isEmpty() }
        assertTrue(vm.hasLoaded.value && vm.upcomingGames.value.isEmpty())
    }

    @Test
    fun `the launch sweep reports finished games once and keeps them when the server fails`() = runBlocking {
        // The handler reads this at each request, so raising it to 200 makes the next sweep
        // succeed.
        var status = 500
        val bodies = mutableListOf<String>()
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            createContext("/api/games/report") { exchange ->
                bodies += exchange.requestBody.readBytes().decodeToString() + exchange.requestHeaders.getFirst("Authorization")
                // A length of -1 sends the status with no response body.
                exchange.sendResponseHeaders(status, -1)
                exchange.close()
            }
            start()
        }
        try {
            database("sweep").use { db ->
                val games = games(db, "http://localhost:${server.address.port}")
                // Only this game has status PLAYED; the second game has no result to report.
                val id = games.save(GameVO(opponentFaction = "Orks", outcome = "loss", status = "PLAYED"))
                games.save(GameVO(title = "Not played yet"))
                // join waits until the sweep's job completes before the row is checked.
                games.sweepUnreportedOnLaunch().join()
                assertFalse(db.gameDAO().get(id)!!.reported)
                status = 200
                games.sweepUnreportedOnLaunch().join()
                assertTrue(db.gameDAO().get(id)!!.reported)
                games.sweepUnreportedOnLaunch().join()
                // Two bodies came in, the refused attempt and the accepted one; the third sweep
                // sends nothing, and the unplayed game is never sent.
                assertEquals(2, bodies.size)
                assertTrue("Orks" in bodies.last() && "Not played" !in bodies.last() && bodies.last().endsWith("Bearer token"))
            }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `settings outlive their repository and fall back on unknown names`() {
        // Settings outlive a repository instance, so the second repository reads what the first
        // one wrote.
        val first = SettingsRepository()
        first.setUseLocalServer(true)
        first.setThemeSwatch("blue")
        // Writes an unknown shape name straight into the store; the repository must fall back to
        // Circle.
        SettingsStore().setString("thumbnailShape", "Hexagon")
        val second = SettingsRepository()
        assertTrue(second.useLocalServer.value)
        // With the local server on, serverBaseUrl switches to a local address.
        assertEquals("http://localhost:8080", second.serverBaseUrl)
        assertEquals("blue", second.themeSwatch.value)
        assertEquals(ThumbnailShape.Circle.name, second.getThumbnailShape().value)
        // Settings persist beyond this test, so it turns them back off; null clears the swatch.
        second.setUseLocalServer(false)
        second.setThemeSwatch(null)
        assertNull(SettingsRepository().themeSwatch.value)
        // Without Pro, effective turns Gradient into Solid; with Pro, Gradient stays.
        assertEquals(FactionBadgeStyle.Solid, FactionBadgeStyle.effective(FactionBadgeStyle.Gradient.name, isPro = false))
        assertEquals(FactionBadgeStyle.Gradient, FactionBadgeStyle.effective(FactionBadgeStyle.Gradient.name, isPro = true))
    }

    @Test
    fun `a unit thumbnail is found by any spelling of its name, custom pictures first`() = runBlocking {
        val thumbnails = UnitThumbnailRepositoryImpl()
        fun thumbnail(id: String, custom: Boolean) =
            UnitThumbnail(id, "Intercessors", "intercessors", "sys", null, byteArrayOf(1), 1, null, ThumbnailStatus.FOUND, custom)
        thumbnails.saveThumbnail(thumbnail("a", custom = false))
        thumbnails.saveThumbnail(thumbnail("b", custom = true))
        // The lookup trims and ignores case, and the custom picture wins even though the other one
        // was saved first.
        assertEquals("b", thumbnails.getThumbnail("  INTERCESSORS ", "sys")?.id)
        // The batch lookup returns entries only for the names it finds.
        assertEquals("b", thumbnails.getThumbnails(listOf("Intercessors", "Scouts"), "sys").values.single().id)
        thumbnails.deleteThumbnail("b")
        assertEquals("a", thumbnails.getThumbnail("intercessors", "sys")?.id)
        // The store persists, so both thumbnails are deleted before the test ends.
        thumbnails.deleteThumbnail("a")
    }
}
