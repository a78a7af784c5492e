/*
 * Tests the Stats, Meta, Stratagems and Research screens and their view models. Screen tests use
 * the Compose test harness. View-model tests run in runBlocking and wait on state flows through
 * Flow.await, which times out after 10 seconds. installZephyr writes a renamed copy of the sample
 * game system and catalogue into the user's repositories folder and refreshes RepositoryHelper,
 * and both the Stratagems and the Research tests read from there. The Meta and tournament view
 * models are built on repository implementations whose base URL comes from a StandIns instance,
 * which is closed with use when its block ends.
 */
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.selvivia.forces.desktop.ColorPalette
import com.selvivia.forces.desktop.DesktopMetaScreen
import com.selvivia.forces.desktop.DesktopMetaViewModel
import com.selvivia.forces.desktop.DesktopResearchScreen
import com.selvivia.forces.desktop.DesktopStatsScreen
import com.selvivia.forces.desktop.DesktopStratagemsScreen
import com.selvivia.forces.desktop.DesktopTournamentResultsViewModel
import com.selvivia.forcescore.appdatabase.RosterMetaDAO
import com.selvivia.forcescore.appdatabase.RosterMetaVO
import com.selvivia.forcescore.appdatabase.games.GameVO
import com.selvivia.forcescore.appdatabase.games.GamesRepository
import com.selvivia.forcescore.compose.components.TournamentResultsViewMode
import com.selvivia.forcescore.meta.models.FactionSlice
import com.selvivia.forcescore.meta.repository.MetaRepositoryImpl
import com.selvivia.forcescore.meta.viewmodels.MetaTab
import com.selvivia.forcescore.repository.RepositoryHelper
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcescore.tournaments.models.TournamentGameSystem
import com.selvivia.forcescore.tournaments.repository.TournamentResultsRepositoryImpl
import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.RosterForceFactory
import com.selvivia.forcesmodels.RosterParser
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import stubs.StandIns
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The Stats, Meta, Stratagems and Research tabs' jobs as the program joins them. */
@OptIn(ExperimentalTestApi::class)
class ScreensJobsTest {
    /**
     * Must equal the gated page's text exactly, because hasText matches whole texts.
     */
    private val proGate = "Subscribe to Forces Pro in Settings to unlock Meta and more."

    /**
     * first(until) suspends until a value passes the predicate; a state flow's current value
     * counts. withTimeout throws after 10 seconds.
     */
    private suspend fun <T> Flow<T>.await(until: (T) -> Boolean): T = withTimeout(10_000) { first(until) }

    /**
     * Same polling as in the roster tests, with a 10-second limit.
     */
    private fun ComposeUiTest.awaitText(text: String) = waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** Clicks that navigate run on the UI thread, where the navigation's lifecycle must change. */
    private fun ComposeUiTest.navigateBy(text: String) = runOnUiThread { onNodeWithText(text).performClick() }

    /**
     * The sample game system and catalogue installed in the app's repositories folder under their own
     * ids and names, with a stratagem profile and a rule; returns the sample roster pointed at them.
     */
    private fun installZephyr(): ForceInterface {
        // Started first so that DesktopTestEnv.get works below.
        DesktopTestEnv.start()
        val res = File("src/test/resources/bsparse")
        // Quoted ids are replaced with their quotes, so only whole attribute values change: "gs1"
        // does, "gs10" would not. The same renaming is applied to the .gst, the .cat and the .ros,
        // so the roster's references still match the installed files.
        fun String.renamed() = replace("\"gs1\"", "\"gs-zephyr\"").replace("\"c1\"", "\"c-zephyr\"")
            .replace("Sample Wars", "Zephyr Wars").replace("\"Rangers\"", "\"Zephyr Rangers\"")
        // A real folder under the user's home; mkdirs creates the missing parents, and writeText
        // overwrites files left by earlier runs.
        val dir = File(System.getProperty("user.home"), ".forces/repositories/zephyr/v1").apply { mkdirs() }
        File(dir, "zephyr.gst").writeText(File(res, "sample.gst").readText().renamed())
        // Inserts one Stratagem-typed profile and one rule before the closing tag. The Stratagems
        // test expects only the profile; the Research test expects both.
        File(dir, "zephyr.cat").writeText(
            File(res, "sample.cat").readText().renamed().replace(
                "</catalogue>",
                """<sharedProfiles><profile id="z1" name="Zephyr Strike" typeId="x" typeName="Stratagem"/></sharedProfiles>
                <sharedRules><rule id="z2" name="Zephyr Rally"><description>Return one model.</description></rule></sharedRules></catalogue>""",
            ),
        )
        // Refreshed before the roster is parsed and before any screen queries the repositories, so
        // the new files are seen.
        DesktopTestEnv.get<RepositoryHelper>().refresh()
        // The roster text gets the same renaming, so it refers to gs-zephyr and c-zephyr.
        return RosterForceFactory.createOrGeneric(RosterParser.parseRoster(File(res, "sample.ros").readText().renamed()))
    }

    @Test
    fun statsTabCountsTheOpenedRostersAndPlayedGamesOnRefresh() {
        DesktopTestEnv.start()
        val rosters = DesktopTestEnv.get<RosterMetaDAO>()
        val games = DesktopTestEnv.get<GamesRepository>()
        // The absolute path is the key used by both deleteAt and insert.
        val roster = File("src/test/resources/forcesmodels/aos4e.ros").absolutePath
        runBlocking {
            rosters.deleteAt(roster)
            // Deletes every stored game, so the counts below come only from the game saved in this
            // test.
            games.observeAll().first().forEach { games.delete(it.id) }
        }
        runComposeUiTest {
            setContent { DesktopStatsScreen() }
            // assertIsEnabled throws until the button is enabled, so runCatching turns it into a
            // condition that can be polled.
            waitUntil(timeoutMillis = 10_000) { runCatching { onNodeWithContentDescription("Refresh stats").assertIsEnabled() }.isSuccess }
            onNodeWithText("Stormcast Eternals").assertDoesNotExist()
            runBlocking {
                // These rows are added after the screen has loaded, so only the Refresh click
                // below can make them appear.
                rosters.insert(RosterMetaVO(roster))
                games.save(GameVO(status = "PLAYED", myFaction = "Stormcast Eternals", outcome = "win"))
            }
            onNodeWithContentDescription("Refresh stats").performClick()
            awaitText("Liberators")
            // With one saved game whose outcome is "win", the expected texts are "1 / 0 / 0" and
            // "100%", that is, one of one.
            onNodeWithText("1 / 0 / 0").assertExists()
            onNodeWithText("100%").assertExists()
            onNodeWithContentDescription("How are these calculated?").performClick()
            onNodeWithText("How your stats are calculated").assertExists()
        }
    }

    @Test
    fun metaTabShowsTheStandInsFactionSharesAndKeepsProPagesGated() {
        DesktopTestEnv.useStandIns()
        runComposeUiTest {
            setContent { DesktopMetaScreen() }
            navigateBy("Warhammer 40,000 11th Edition")
            navigateBy("40k10e")
            awaitText("Chaos Space Marines")
            onNodeWithText("Orks").assertExists()
            // The region filter must be disabled on this page.
            onNodeWithContentDescription("Filter by region").assertIsNotEnabled()
            onNodeWithText("Factions").performClick()
            onNodeWithText(proGate).assertExists()
            // The gate replaces the faction list, so Orks disappears.
            onNodeWithText("Orks").assertDoesNotExist()
            navigateBy("Top Units")
            onNodeWithText(proGate).assertExists()
            navigateBy("Tournament Results")
            onNodeWithText(proGate).assertExists()
        }
    }

    @Test
    fun metaViewModelGroupsBySettingFiltersByCountryColoursFactionsAndForwardsNoProTab() = runBlocking {
        DesktopTestEnv.start()
        val settings = DesktopTestEnv.get<SettingsRepository>()
        // Turns grouping by faction on for this test; the finally block turns it off again so
        // later tests see the default.
        settings.setW40kOrganizeMetaByFaction(true)
        try {
            StandIns(port = 0).use { standIns ->
                val vm = DesktopMetaViewModel(MetaRepositoryImpl { standIns.url }, DesktopTestEnv.get(), DesktopTestEnv.get(), settings, "Warhammer 40,000 10th Edition")
                val screen = vm.metaScreenViewModel
                val slices = screen.slices.await { it.isNotEmpty() }
                // The slices are expected grouped and ordered by army count: Xenos 6, Imperium 3,
                // Chaos 1.
                assertEquals(listOf("Xenos" to 6, "Imperium" to 3, "Chaos" to 1), slices.map { it.name to it.armies })

                // The slice's own colour, else the faction's snippet colour, else the palette by index.
                assertEquals(ColorPalette.getColor(0), vm.colorFor(slices[0], 0))
                assertEquals(Color(0xFF3E6B2A), vm.colorFor("Orks"))
                // A colour string "#80FF0000" is read as ARGB and must equal Color(0x80FF0000).
                assertEquals(Color(0x80FF0000), vm.colorFor(FactionSlice("Nobody", "#80FF0000", 1, 1f), 5))
                // "#12" is expected to give no colour, so the palette is used; index 13 must give
                // the same colour as palette index 1.
                assertEquals(ColorPalette.getColor(1), vm.colorFor(FactionSlice("Nobody", "#12", 1, 1f), 13))

                vm.selectTab(MetaTab.FACTIONS)
                // The desktop model's tab changes, but the screen model's tab must stay OVERVIEW.
                assertEquals(MetaTab.FACTIONS to MetaTab.OVERVIEW, vm.selectedTab.value to screen.selectedTab.value)
                vm.openSynergies("Orks")
                // openSynergies sets the faction and switches to SYNERGIES; again the screen model
                // stays on OVERVIEW.
                assertEquals(listOf("Orks", MetaTab.SYNERGIES, MetaTab.OVERVIEW), listOf(vm.synergiesViewModel.selectedFaction.value, vm.selectedTab.value, screen.selectedTab.value))

                vm.countryFilter = "DE"
                // With the DE filter there must be exactly one slice, and it must hold only Orks.
                assertEquals(listOf("Orks"), screen.slices.await { it.size == 1 }.single().factions.map { it.name })
            }
        } finally {
            settings.setW40kOrganizeMetaByFaction(false)
        }
    }

    @Test
    fun tournamentResultsLoadFilterByCountrySwitchSystemsAndShowFailures() = runBlocking {
        StandIns(port = 0).use { standIns ->
            val vm = DesktopTournamentResultsViewModel(TournamentResultsRepositoryImpl { standIns.url })
            vm.load()
            assertEquals("Space Marines", vm.factions.await { it.isNotEmpty() }.first().faction)
            assertEquals(setOf("GB", "US", "DE"), vm.countries.await { it.isNotEmpty() }.map { it.countryCode }.toSet())
            // Picking a country is expected to switch the view mode back to LIST, even from
            // COUNTRIES.
            vm.selectViewMode(TournamentResultsViewMode.COUNTRIES)
            vm.selectCountry("GB", "United Kingdom")
            assertEquals(TournamentResultsViewMode.LIST, vm.viewMode.value)
            // With the GB filter, Orks come first with a win rate of 1.
            assertEquals(1f, vm.factions.await { it.first().faction == "Orks" }.first().winRate)
            vm.selectGameSystem(TournamentGameSystem.AGE_OF_SIGMAR)
            // Switching the game system clears the selected country.
            assertNull(vm.selectedCountryCode.value)
            vm.factions.await { it.firstOrNull()?.faction == "Stormcast Eternals" }
        }
        // The base URL uses port 1 on localhost, which the test expects to fail.
        val broken = DesktopTournamentResultsViewModel(TournamentResultsRepositoryImpl { "http://localhost:1" })
        broken.load()
        broken.error.await { it != null }
        // Loading must end even when the load fails.
        broken.isLoading.await { !it }
        // A failed load leaves both lists empty.
        assertTrue(broken.factions.value.isEmpty() && broken.countries.value.isEmpty())
    }

    @Test
    fun stratagemsTabListsTheOpenRostersStratagems() {
        val force = installZephyr()
        // Starts at null so the empty-state message shows first; setting the value recomposes the
        // screen with the roster.
        val open = mutableStateOf<ForceInterface?>(null)
        runComposeUiTest {
            setContent { DesktopStratagemsScreen(open.value) }
            onNodeWithText("Open a roster to see the stratagems of its catalogues.").assertExists()
            open.value = force
            awaitText("Zephyr Strike")
            onNodeWithText("Stratagems & Actions · Zephyr Rangers").assertExists()
            // The catalogue's rule is not a stratagem and must not be listed.
            onNodeWithText("Zephyr Rally").assertDoesNotExist()
        }
    }

    @Test
    fun researchFindsInstalledEntriesFiltersThemByTypeAndClears() {
        installZephyr()
        runComposeUiTest {
            setContent { DesktopResearchScreen() }
            onNode(hasSetTextAction()).performTextInput("zephyr")
            // Both the installed profile and the installed rule match "zephyr".
            awaitText("2 results")
            onNodeWithText("Rules (1)").performClick()
            // The count text is "1 results" as written, so it must be matched that way.
            onNodeWithText("1 results").assertExists()
            onNodeWithText("Zephyr Strike").assertDoesNotExist()
            // Clicking Rules again brings Zephyr Strike back, so the filter is removed.
            onNodeWithText("Rules").performClick()
            onNodeWithText("Zephyr Strike").assertExists()
            // Replaces the whole query instead of appending to "zephyr".
            onNode(hasSetTextAction()).performTextReplacement("zzzz")
            awaitText("No results for “zzzz”.")
            onNodeWithText("Clear all").performClick()
            // Clear all removes the results and shows the empty search field's text again.
            onNodeWithText("Zephyr Rally").assertDoesNotExist()
            onNodeWithText("Search units, stratagems…").assertExists()
        }
    }
}
