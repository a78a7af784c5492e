/*
 * Renders shared screens (games list, score tracker and tournament results) with inert platform
 * callbacks, and checks that clicks reach the callbacks or the view model. The games list and
 * tournament tests pass plain lists and record callback arguments. The score-tracker test builds a
 * real AppDatabase file, GamesRepository and GameScoringViewModel, starts a game under
 * runBlocking, then drives the tracker UI and reads the view model's session and results.
 */
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.selvivia.forcescore.appdatabase.AppDatabase
import com.selvivia.forcescore.appdatabase.games.GameEntityCount
import com.selvivia.forcescore.appdatabase.games.GameStatus
import com.selvivia.forcescore.appdatabase.games.GameVO
import com.selvivia.forcescore.appdatabase.games.GamesRepository
import com.selvivia.forcescore.appdatabase.scoring.GameScoringRepository
import com.selvivia.forcescore.compose.components.TournamentResultsScreen
import com.selvivia.forcescore.compose.components.TournamentResultsViewMode
import com.selvivia.forcescore.compose.games.GamePhotoPick
import com.selvivia.forcescore.compose.games.GameRowActions
import com.selvivia.forcescore.compose.games.GamesPlatform
import com.selvivia.forcescore.compose.games.SharedGamesListContent
import com.selvivia.forcescore.compose.games.scoring.SharedScoreTrackerContent
import com.selvivia.forcescore.compose.games.scoring.trackerActions
import com.selvivia.forcescore.helpers.ProSubscription
import com.selvivia.forcescore.helpers.UselessKnowledgeHelper
import com.selvivia.forcescore.reporting.ReportingIdentityProvider
import com.selvivia.forcescore.tournaments.models.BCPCountryStatDTO
import com.selvivia.forcescore.tournaments.models.BCPFactionStatDTO
import com.selvivia.forcescore.tournaments.models.TournamentGameSystem
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.games.ScoreTrackerTab
import com.selvivia.forcesmodels.scoring.ScoringSession.Companion.ME
import com.selvivia.forcesmodels.viewmodels.GameScoringViewModel
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class SharedScreensComposeTest {
    /**
     * Every platform hook returns a fixed inert value: no maps URL, a cancelled photo pick, a
     * failed save, no disposition. Dates render as "day " followed by the millis.
     */
    private val platform = object : GamesPlatform {
        override val savePhotoLabel = "Save"
        override fun mapsUrl(address: String?) = null
        override fun openUrl(url: String) = Unit
        override fun openDiscord(discordId: String?) = Unit
        override suspend fun pickPhoto() = GamePhotoPick.Cancelled
        override suspend fun savePhoto(bytes: ByteArray, suggestedName: String) = false
        override fun formatAbsoluteDate(millis: Long) = "day $millis"
        override suspend fun forceDispositionForRoster(filePath: String) = null
    }

    @Test
    fun gamesListShowsEveryGameAndOpensTheClickedOne() = runComposeUiTest {
        val upcoming = GameVO(id = 1, title = "League round 3", scheduledAt = 10)
        // The played game carries an outcome and both scores; the upcoming one only a scheduled
        // time.
        val played = GameVO(id = 2, opponentName = "Bob", status = GameStatus.PLAYED.name, outcome = "win", myScore = 80, opponentScore = 60)
        val opened = mutableListOf<GameVO>()
        setContent {
            SharedGamesListContent(
                unscheduledGames = emptyList(), upcomingGames = listOf(upcoming), playedGames = listOf(played),
                rosterMetas = emptyList(), platform = platform,
                rowActions = GameRowActions(onOpen = { opened += it }, onDelete = {}, onEdit = {}, onCalendar = {}),
                onNewGameClick = {}, hasLoaded = true,
                photoCounts = listOf(GameEntityCount(2, 3)), planCounts = emptyList(),
                groupBySystem = false, collapsedFolders = emptySet(), onToggleFolder = {},
                uselessKnowledgeHelper = UselessKnowledgeHelper("{}", object : ProSubscription() {
                    // Only setSubscribed is overridden, as a no-op, since the screen just needs an
                    // instance.
                    override fun setSubscribed(value: Boolean) = Unit
                }),
                proUnlocked = false,
            )
        }
        onNodeWithText("League round 3").assertExists()
        // The result line is built from outcome "win" and the two scores, joined by an en dash.
        onNodeWithText("Win 80–60").assertExists()
        // GameEntityCount(2, 3) gives game id 2 three photos, exposed as the content description
        // "3 photos".
        onNodeWithContentDescription("3 photos").assertExists()
        onNodeWithText("Game vs Bob").performClick()
        // Clicking the played game's row passes exactly that GameVO to onOpen.
        assertEquals(listOf(played), opened)
    }

    @Test
    fun scoreTrackerRecordsARoundIntoTheViewModel() {
        // The database file is deleted first, so every run starts from an empty store.
        val db = AppDatabase(File(System.getProperty("user.home"), "compose-tracker.db").apply { delete() })
        val games = GamesRepository(
            db.gameDAO(), db.gamePlanRecordDAO(), db.gamePhotoDAO(),
            reportingIdentityProvider = object : ReportingIdentityProvider {
                override fun reporterId() = "reporter"
                override fun deviceId() = null
                override fun authToken() = null
            },
            scoringSessionDAO = db.scoringSessionDAO(),
            rosterMetaDAO = db.rosterMetaDAO(),
        )
        val vm = GameScoringViewModel(games, GameScoringRepository(db.scoringSessionDAO(), db.gameDAO()))
        // Setup runs outside the Compose test: save a game, load it, start it, wait up to 5 s for
        // a session, then read the stored game back for the screen.
        val game = runBlocking {
            val id = games.save(GameVO(gameSystem = GameSystem.warhammer40k10thEdition.name))
            vm.load(id)
            vm.startGame(startedAtMillis = 1)
            withTimeout(5_000) { vm.session.first { it != null } }
            games.observeById(id).first()!!
        }
        var recorded = 0
        runComposeUiTest {
            setContent {
                // collectAsState makes the tracker recompose as the view model's session and
                // results change.
                val session by vm.session.collectAsState()
                val results by vm.results.collectAsState()
                SharedScoreTrackerContent(
                    game = game, session = session, results = results, rulesets = vm.rulesets.value, hasLoaded = true,
                    actions = trackerActions(vm, onScoreRecorded = { recorded++ }),
                    selectedPlayerId = ME, onSelectedPlayerIdChange = {},
                    selectedTab = ScoreTrackerTab.SCORE, onSelectedTabChange = {},
                    confirmReset = false, onConfirmResetChange = {}, isEditable = false, onStartGame = {},
                )
            }
            onNodeWithContentDescription("Primary +1").performClick()
            onNodeWithContentDescription("Primary +1").performClick()
            // Two clicks on Primary +1 must give ME a Primary score of 2 in round 1.
            waitUntil(timeoutMillis = 5_000) { vm.session.value?.score(ME, 1, "Primary") == 2 }
            onNodeWithContentDescription("Next round").performClick()
            // After Next round, the session must report round 2 and the header "Round 2 of 5".
            waitUntil(timeoutMillis = 5_000) { vm.session.value?.round == 2 }
            onNodeWithText("Round 2 of 5").assertExists()
        }
        // onScoreRecorded fires once per score click, so two clicks give 2.
        assertEquals(2, recorded)
        // Results must carry the round-1 total for ME and 0 for the opponent.
        assertEquals(mapOf(ME to 2, "opponent" to 0), vm.results.value)
        // The database stays open: the view model collects from it until the JVM ends.
    }

    @Test
    fun tournamentResultsFilterByTheClickedCountryAndClearIt() = runComposeUiTest {
        val picked = mutableListOf<Pair<String?, String?>>()
        setContent {
            TournamentResultsScreen(
                factions = listOf(BCPFactionStatDTO("Orks", players = 4, games = 10, wins = 6, losses = 4, draws = 0)),
                countries = listOf(BCPCountryStatDTO("DE", events = 2, players = 40), BCPCountryStatDTO("GB", events = 5, players = 90)),
                isLoading = false, error = null,
                selectedCountryCode = "GB", selectedCountryDisplayName = "United Kingdom",
                selectedGameSystem = TournamentGameSystem.WARHAMMER_40K,
                viewMode = TournamentResultsViewMode.COUNTRIES, onViewModeSelected = {},
                onCountryClick = { code, name -> picked += code to name }, onRetry = {},
            )
        }
        // Clicking the Germany row must pass code "DE" with its display name to onCountryClick.
        onNodeWithText("Germany").performClick()
        onNodeWithContentDescription("Clear country").performClick()
        // Clearing the filter passes null for both code and name, recorded after the Germany
        // click.
        assertEquals(listOf<Pair<String?, String?>>("DE" to "Germany", null to null), picked)
    }
}
