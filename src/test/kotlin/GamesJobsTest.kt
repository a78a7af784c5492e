import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.selvivia.bsparse.BSParseK
import com.selvivia.forces.desktop.DesktopCachedGamePlanDialog
import com.selvivia.forces.desktop.DesktopGamePlanViewModel
import com.selvivia.forces.desktop.DesktopGamesScreen
import com.selvivia.forces.desktop.addGamePhoto
import com.selvivia.forces.desktop.deleteGame
import com.selvivia.forces.desktop.onPlanSelected
import com.selvivia.forces.desktop.openInCalendar
import com.selvivia.forces.desktop.updateGameNotes
import com.selvivia.forces.desktop.updateGamePhotos
import com.selvivia.forces.desktop.updateGameRegion
import com.selvivia.forces.desktop.updateGameStatus
import com.selvivia.forces.desktop.updateGameTitle
import com.selvivia.forcescore.appdatabase.RosterMetaRepository
import com.selvivia.forcescore.appdatabase.gameplans.GamePlanHistoryRepository
import com.selvivia.forcescore.appdatabase.gameplans.GamePlanRecordVO
import com.selvivia.forcescore.appdatabase.games.GameStatus
import com.selvivia.forcescore.appdatabase.games.GameVO
import com.selvivia.forcescore.appdatabase.games.GamesRepository
import com.selvivia.forcescore.appdatabase.games.toCalendarDraft
import com.selvivia.forcescore.compose.games.scaleDownGamePhoto
import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.RosterForceFactory
import com.selvivia.forcesmodels.viewmodels.GamePlan
import com.selvivia.forcesmodels.viewmodels.GamesListViewModel
import java.awt.image.BufferedImage
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The Games tab's jobs as the program joins them: the screen on the app's database, its helpers and the plan view model. */
@OptIn(ExperimentalTestApi::class)
class GamesJobsTest {
    /**
     * Absolute, so that the path saved with a game compares equal to this value and the recent
     * list and the wizard point at the same file.
     */
    private val rosterPath = File("src/test/resources/forcesmodels/w40k10e.ros").absolutePath
    /**
     * A getter rather than a stored value: it resolves the repository from Koin on each use, after
     * clearGames has started the environment, whereas a value set at construction could run before
     * Koin is started.
     */
    private val games get() = DesktopTestEnv.get<GamesRepository>()

    /**
     * Waits for the first emitted value that meets the condition; after 10 s withTimeout cancels
     * the wait and the test fails.
     */
    private suspend fun <T> Flow<T>.await(until: (T) -> Boolean): T = withTimeout(10_000) { first(until) }

    /**
     * Polls the semantics tree until at least one node shows the text, which covers data that the
     * database delivers after the first frame.
     */
    private fun ComposeUiTest.awaitText(text: String) = waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** Clicks that navigate run on the UI thread, where the navigation's lifecycle must change. */
    private fun ComposeUiTest.navigateBy(text: String) = runOnUiThread { onNodeWithText(text).performClick() }

    /**
     * Parses the test roster with BSParseK and builds its force, falling back to a generic force.
     */
    private fun force(): ForceInterface = RosterForceFactory.createOrGeneric(BSParseK().readRoster(File(rosterPath)))

    /** The app's games start empty in each test; the roster is in the recent list. */
    @BeforeTest
    fun clearGames() {
        // start returns at once when Koin is already running, so calling it before every test
        // costs nothing after the first call.
        DesktopTestEnv.start()
        runBlocking {
            // Deletes every stored game, so each test starts from an empty list whatever earlier
            // tests saved.
            games.observeAll().first().forEach { games.delete(it.id) }
            // Recording the roster lets the wizard offer it under My roster, and lets a game whose
            // stored path is gone find the roster again by its file name.
            DesktopTestEnv.get<RosterMetaRepository>().record(force(), rosterPath)
        }
    }

    @Test
    fun gamesListShowsGamesByStateSwitchesToTheCalendarAndRematchesOrDeletesFromARow() {
        // The upcoming game is scheduled now and the played one finished now, so the calendar view
        // can show Old rivals without paging.
        val now = System.currentTimeMillis()
        runBlocking {
            games.save(GameVO(title = "Autumn league", opponentName = "Bob", scheduledAt = now))
            games.save(GameVO(title = "Old rivals", status = "PLAYED", outcome = "loss", myScore = 3, opponentScore = 9, finishedAt = now))
        }
        runComposeUiTest {
            setContent { DesktopGamesScreen() }
            awaitText("Autumn league")
            onNodeWithText("Upcoming (1)").assertExists()
            // The result label joins the outcome and both scores with an en dash.
            onNodeWithText("Loss 3–9").assertExists()
            onNodeWithContentDescription("Calendar view").performClick()
            onNodeWithContentDescription("Next month").assertExists()
            onNodeWithText("Old rivals").assertExists()
            onNodeWithContentDescription("List view").performClick()

            // The first row's menu belongs to Autumn league, which the Rematch step shows by
            // finding that title in a text field.
            onAllNodesWithContentDescription("Game actions").onFirst().performClick()
            onNodeWithText("Rematch").performClick()
            // Rematch opens the five-step wizard prefilled from the game.
            onNodeWithText("Step 1 of 5", substring = true).assertExists()
            onNode(hasSetTextAction() and hasText("Autumn league")).assertExists()
            onNodeWithText("Cancel").performClick()

            onAllNodesWithContentDescription("Game actions").onFirst().performClick()
            // The first Delete opens a confirmation dialog, and the second Delete, on that dialog,
            // removes the game.
            onNodeWithText("Delete").performClick()
            onNodeWithText("Delete this game?").assertExists()
            onNodeWithText("Delete").performClick()
            // Deletion is asynchronous, so the test waits for the row to vanish before it reads
            // the database.
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Autumn league")).fetchSemanticsNodes().isEmpty() }
        }
        assertEquals(listOf("Old rivals"), runBlocking { games.observeAll().first().map { it.title } })
    }

    @Test
    fun newGameOpensTheWizardAndSavesTheGameWithItsLinkedRoster() = runComposeUiTest {
        setContent { DesktopGamesScreen() }
        // The No games yet text also shows that clearGames emptied the list.
        awaitText("No games yet")
        onNodeWithText("New game").performClick()
        onNodeWithText("Step 1 of 5 · Game").assertExists()
        // Picking the roster from the recent list, then its name Gladius, links the game to that
        // file.
        onNode(hasText("My roster")).performClick()
        onNodeWithText("Gladius").performClick()
        onNode(hasSetTextAction() and hasText("Title")).performTextInput("Club night")
        // Four Next clicks walk from step 1 to step 5, where Save is pressed.
        repeat(4) { onNodeWithText("Next").performClick() }
        onNodeWithText("Save").performClick()
        awaitText("Club night")
        val saved = runBlocking { games.observeAll().await { it.isNotEmpty() }.single() }
        // The saved game takes its system, path, file name and faction from the linked roster, and
        // a new game starts as PLANNED.
        assertEquals(listOf(GameSystem.warhammer40k10thEdition.name, rosterPath, "w40k10e.ros", GameStatus.PLANNED.name),
            listOf(saved.gameSystem, saved.rosterFilePath, saved.rosterFileName, saved.status))
        assertNotNull(saved.myFaction)
    }

    @Test
    fun gameDetailsStartScoreFinishIntoTheResultEditorAndReachTheRosterDataSettingsAndThePlanGate() {
        // The stored roster path is gone; the roster is found again by its file name in the recent list.
        runBlocking {
            // This path does not exist, but its file name matches the roster that clearGames
            // recorded.
            games.save(GameVO(title = "Friday game", opponentName = "Cy", gameSystem = GameSystem.warhammer40k10thEdition.name, rosterFilePath = "/gone/w40k10e.ros"))
            games.save(GameVO(title = "Saturday game", opponentName = "Di"))
        }
        val opened = mutableListOf<String>()
        runComposeUiTest {
            // The callbacks record what the screen asks the host to open; the list is checked
            // after the UI test ends.
            setContent { DesktopGamesScreen(onOpenRoster = { opened += it }, onOpenDataSettings = { opened += "data" }) }
            awaitText("Friday game")
            navigateBy("Friday game")
            // Open roster reports the recorded absolute path, not the stale path saved with the
            // game.
            onNodeWithText("Open roster").performClick()
            navigateBy("Start Game")
            // Start Game asks for a scoring system and marks the roster's own system as suggested.
            onNodeWithText("Warhammer 40,000 (suggested)").performClick()
            awaitText("Round 1 of 5")
            // Two Primary +1 clicks give the player 2 points, shown as Me: 2.
            repeat(2) { onNodeWithContentDescription("Primary +1").performClick() }
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Me: 2", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            runOnUiThread { onNodeWithContentDescription("Back").performClick() }
            // Reopening the tracker shows the same score, so the scoring session is kept after
            // leaving the screen.
            navigateBy("Go To Score Tracker")
            awaitText("Me: 2")
            runOnUiThread { onNodeWithContentDescription("Back").performClick() }
            // Finishing a game opened for scoring opens its result, filled from the tracker.
            onNodeWithText("Played").performClick()
            awaitText("Edit Game")
            // Only the outcome is picked here; the scores 2 and 0 come from the tracker and are
            // saved with it.
            onNodeWithText("Loss").performClick()
            onNodeWithText("Save").performClick()
            awaitText("Loss 2–0")
            // A game finished with the status chips alone opens its result editor too.
            runOnUiThread { onNodeWithContentDescription("Back").performClick() }
            navigateBy("Saturday game")
            // Playing, then Played, moves this game through the status chips with no scoring
            // session, so its score is typed in by hand.
            onNodeWithText("Playing").performClick()
            onNodeWithText("Played").performClick()
            awaitText("Edit Game")
            onNodeWithText("Win").performClick()
            onNode(hasSetTextAction() and hasText("My score")).performTextInput("7")
            onNodeWithText("Save").performClick()
            awaitText("Win 7–0")

            // Without Pro, Generate plan opens a gate dialog instead of a plan.
            onNodeWithText("Plans").performClick()
            onNodeWithText("Generate plan").performClick()
            onNodeWithText("Game plans require Pro.").assertExists()
            onNodeWithText("OK").performClick()
            onNodeWithText("Photos").performClick()
            // Data settings is reached from the Photos tab and reports through onOpenDataSettings.
            onNodeWithText("Data settings").performClick()
        }
        // Open roster must have reported the recovered path first, and Data settings second.
        assertEquals(listOf(rosterPath, "data"), opened)
        val game = runBlocking { games.observeAll().first().single { it.title == "Friday game" } }
        // The Friday game keeps the tracker's 2 and 0 together with the chosen loss.
        assertEquals(listOf("loss", 2, 0), listOf(game.outcome, game.myScore, game.opponentScore))
    }

    @Test
    fun detailsEditsPhotosAndPlansGoThroughTheScreensHelpers() = runBlocking {
        // The helpers take the view model and a current copy of the game, so game() reads the game
        // again from the database before each call.
        val vm = GamesListViewModel(games)
        val id = games.save(GameVO(title = "Edit me", notes = "🏆 Great game", myScore = 5, opponentScore = 5, rosterFilePath = rosterPath))
        suspend fun game() = games.observeById(id).first()!!

        // A blank title is stored as null, not as spaces.
        updateGameTitle(game(), vm, "  ")
        games.observeById(id).await { it?.title == null }
        updateGameRegion(game(), vm, "GB")
        games.observeById(id).await { it?.region == "GB" }
        updateGameNotes(game(), vm, "🏆 Close game")
        // The test waits for any notes other than the old ones, then asserts on them, so the new
        // notes must be stored exactly as given, emoji tag included.
        assertEquals("🏆 Close game", games.observeById(id).await { it?.notes != "🏆 Great game" }!!.notes)
        // Changing only the emoji is saved as well.
        updateGameNotes(game(), vm, "🔥 Close game")
        games.observeById(id).await { it?.notes == "🔥 Close game" }

        updateGameStatus(game(), vm, GameStatus.PLAYING.name, mutableStateOf(false))
        // Moving to PLAYING stamps startedAt.
        assertNotNull(games.observeById(id).await { it?.status == "PLAYING" }!!.startedAt)
        updateGameStatus(game(), vm, GameStatus.PLAYED.name, mutableStateOf(false))
        // Moving to PLAYED with equal scores of 5 and 5 sets the outcome to draw.
        assertEquals("draw", games.observeById(id).await { it?.status == "PLAYED" }!!.outcome)

        addGamePhoto(vm, game(), byteArrayOf(1, 2))
        val photo = games.observePhotoRefs(id).await { it.isNotEmpty() }.single()
        // Tags are stored without duplicates and in first-seen order, so painted, painted, win
        // becomes painted, win.
        updateGamePhotos(vm, photo.id, listOf("painted", "painted", "win"))
        assertEquals(listOf("painted", "win"), games.observePhotoRefs(id).await { it.single().tagIds.isNotEmpty() }.single().tagIds)

        // The plan record is saved with the roster path; its summary is then picked from the list,
        // as a user would pick it.
        val planId = DesktopTestEnv.get<GamePlanHistoryRepository>().save(GamePlanRecordVO(gameId = id, planJson = "{}"), rosterPath)
        val viewing = mutableStateOf<GamePlanRecordVO?>(null)
        onPlanSelected(CoroutineScope(Dispatchers.IO), games, viewing, games.observePlanSummaries(id).await { it.isNotEmpty() }.single())
        // onPlanSelected loads the record on the IO scope and fills viewing later, so the test
        // polls every 20 ms for up to 10 s.
        withTimeout(10_000) { while (viewing.value == null) delay(20) }
        // The loaded record carries the file name taken from the stored path.
        assertEquals(listOf(planId, "w40k10e.ros"), listOf(viewing.value!!.id, viewing.value!!.rosterFileName))

        // Deleting the game also removes its plans and its photo bytes, as the three checks below
        // show.
        deleteGame(vm, game())
        games.observePlanSummaries(id).await { it.isEmpty() }
        assertNull(games.photoBytes(photo.id))
        assertNull(games.plan(planId))
    }

    @Test
    fun aGamePlanComesFromTheAiStandInAndIsShownAgainFromItsRecord() {
        DesktopTestEnv.useStandIns()
        val force = force()
        val planner = DesktopGamePlanViewModel(useLocalServer = true)
        planner.load(force, opponentFaction = "Orks")
        // If generation fails, the view model's error message becomes the assertion message.
        val plan = assertNotNull(runBlocking { planner.generatePlan(force) }, planner.errorMessage.value)
        // The plan title joins the army faction that load found with the opponent passed to it.
        assertEquals("${planner.armyFaction.value} vs Orks", plan.title)
        val record = GamePlanRecordVO(gameSystem = planner.gameSystem.value.name, armyFaction = planner.armyFaction.value,
            enemyArmy = "Orks", planJson = Json.encodeToString(GamePlan.serializer(), plan))
        val shown = mutableStateOf(record)
        runComposeUiTest {
            setContent { DesktopCachedGamePlanDialog(shown.value, onDismiss = {}) }
            awaitText(plan.sections.first().heading)
            onNodeWithText("Export PDF").assertExists()
            // Changing the state recomposes the dialog with JSON that does not parse, which shows
            // an error and removes the export button.
            shown.value = record.copy(planJson = "not a plan")
            onNodeWithText("This plan can't be shown.").assertExists()
            onNodeWithText("Export PDF").assertDoesNotExist()
        }
    }

    @Test
    fun listsShowUnscheduledNewestFirstUpcomingSoonestFirstAndPlayedLatestFirst() = runBlocking {
        val vm = GamesListViewModel(games)
        // Unscheduled games sort by createdAt, newest first; upcoming games by scheduledAt,
        // soonest first; played games latest first. p2 leads the played list whether its
        // finishedAt of 60 or its scheduledAt of 99 is compared with p1's scheduledAt of 50.
        listOf(
            GameVO(title = "u1", createdAt = 1), GameVO(title = "u2", createdAt = 2),
            GameVO(title = "s2", scheduledAt = 20), GameVO(title = "s1", scheduledAt = 10),
            GameVO(title = "p1", status = "PLAYED", scheduledAt = 50), GameVO(title = "p2", status = "PLAYED", scheduledAt = 99, finishedAt = 60),
        ).forEach { games.save(it) }
        // Each list is awaited until it holds its two games, because the view model fills the
        // lists from the flow asynchronously.
        assertEquals(
            listOf(listOf("u2", "u1"), listOf("s1", "s2"), listOf("p2", "p1")),
            listOf(vm.unscheduledGames, vm.upcomingGames, vm.playedGames).map { list -> list.await { it.size == 2 }.map { it.title } },
        )
    }

    @Test
    fun onlyUpcomingDatedGamesGoToTheCalendarAsAnEscapedThreeHourEvent() {
        // Epoch milliseconds; the DTSTART and DTEND expected below lie three hours apart from this
        // start.
        val start = 1_800_000_000_000
        val game = GameVO(opponentName = "Bob", scheduledAt = start, location = "Hall 2, Main St; Leeds", notes = "Bring\ndice")
        // Played games and games without a date give no calendar draft.
        assertNull(game.copy(status = GameStatus.PLAYED.name).toCalendarDraft())
        assertNull(game.copy(scheduledAt = null).toCalendarDraft())
        // One second of slack allows for coarse file timestamps, and the newest matching file is
        // the one read.
        val before = System.currentTimeMillis() - 1_000
        // openInCalendar writes a file whose name starts with forces-game- into the temporary
        // directory.
        openInCalendar(game.toCalendarDraft()!!)
        val ics = File(System.getProperty("java.io.tmpdir")).listFiles { f -> f.name.startsWith("forces-game-") && f.lastModified() >= before }!!
            .maxBy { it.lastModified() }.readText()
        // Commas and semicolons are escaped with a backslash, the newline is written as a literal
        // \n, and each property line ends with CRLF, as iCalendar requires.
        listOf("SUMMARY:Game vs Bob", "LOCATION:Hall 2\\, Main St\\; Leeds", "DESCRIPTION:Bring\\ndice", "DTSTART:20270115T080000Z", "DTEND:20270115T110000Z")
            .forEach { assertContains(ics, "$it\r\n") }
    }

    @Test
    fun picturesAreScaledToTheLongestSideLimitKeepingTheirShape() {
        // A 4096 by 1024 image limited to 2048 on its longest side becomes 2048 by 512, keeping
        // the 4:1 ratio, and comes back as RGB with no alpha channel.
        val big = scaleDownGamePhoto(BufferedImage(4096, 1024, BufferedImage.TYPE_INT_ARGB), 2048)
        assertEquals(listOf(2048, 512, BufferedImage.TYPE_INT_RGB), listOf(big.width, big.height, big.type))
        val small = BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB)
        // An image already within the limit is returned as the same object, not as a copy.
        assertTrue(scaleDownGamePhoto(small, 2048) === small)
    }
}
