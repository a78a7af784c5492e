/*
 * Drives the opened-roster screen, PlayView, and the data-issue dialog through the Compose UI test
 * harness. Results are checked in three ways: on screen, through callbacks that collect into local
 * lists, and by reloading saved rosters from disk with DesktopRosterLoader. Two tests write the
 * sample patrol roster into a fresh temp folder so that saving never touches the test resources.
 * DesktopTestEnv is started when the class is built, and uninstallSamplePatrol runs after each
 * test.
 */
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.selvivia.bsparse.vo.RuleVO
import com.selvivia.forces.desktop.DesktopReportDataIssueDialog
import com.selvivia.forces.desktop.DesktopRosterLoader
import com.selvivia.forces.desktop.PlayView
import com.selvivia.forcescore.reporting.DataIssueContext
import com.selvivia.forcescore.reporting.DataIssueLaunch
import com.selvivia.forcescore.reporting.DataIssueSubmitted
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The opened roster's screen as the main window shows it, with the program's Koin module. */
@OptIn(ExperimentalTestApi::class)
class RosterViewTest {
    /**
     * Runs when the test class is constructed, before any test body, so the environment is ready
     * for every test.
     */
    init {
        DesktopTestEnv.start()
    }

    /**
     * Runs after each test, whether it passed or failed.
     */
    @AfterTest
    fun uninstall() = uninstallSamplePatrol()

    /**
     * Polls the merged tree until some node has exactly this text, and throws after 15 seconds.
     * fetchSemanticsNodes is used because it returns an empty list where an assertion would throw.
     */
    private fun ComposeUiTest.await(text: String) = waitUntil(timeoutMillis = 15_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Text that appears on several nodes would make onNodeWithText fail with multiple matches, so
     * this takes the first.
     */
    private fun ComposeUiTest.first(text: String) = onAllNodesWithText(text).onFirst()

    @Test
    fun playViewOpensSiblingsAndShowsUnitsWithPointsAUnitsProfilesItsKeywordsUnitsFileDetailsAndTheAiSummary() = runComposeUiTest {
        // The relative path resolves against the working directory, so the test must run from the
        // module root.
        val file = File("src/test/resources/forcesmodels/w40k10e.ros")
        val opened = mutableListOf<String>()
        val force = DesktopRosterLoader.loadAny(file.path)
        // Two of the army's rules share a name.
        repeat(2) { force.roster.forces.first().rules += RuleVO().apply { name = "Combat Doctrines"; description = "Pick one doctrine each round." } }
        // Each path PlayView reports through onOpenRoster is collected in opened and checked
        // below.
        setContent { PlayView(force, file.absolutePath, onOpenRoster = { opened += it }, onClose = {}) }
        // Both same-named rules must be shown, so the view must not merge rules by name.
        onAllNodesWithText("Combat Doctrines").assertCountEquals(2)
        onNodeWithText("forcesmodels").performClick()
        onNodeWithText("aos4e.ros").performClick()
        // single() fails unless exactly one roster was opened.
        assertEquals("aos4e.ros", File(opened.single()).name)
        // Where no folder can be opened (as in a headless run), asking to changes nothing.
        onNodeWithText("forcesmodels").performClick()
        onNodeWithText("Open in Finder").performClick()
        onNodeWithText("w40k10e.ros").performClick()
        onNodeWithText("Open Containing Folder").performClick()
        // hasText matches any one text of a merged node, so the three conditions joined with "and"
        // find one row that shows all three values.
        onNode(hasText("Space Marines") and hasText("Army Roster") and hasText("185")).assertExists()
        onNode(hasText("Brother Castor") and hasText("105")).assertExists()
        // The click must leave the row in place; the next line checks that.
        onNode(hasText("Intercessor Squad") and hasText("80")).performClick()
        onNode(hasText("Intercessor Squad") and hasText("80")).assertExists()
        first("Bolt rifle").assertExists()
        onNodeWithText("Re-roll hits against one target.").assertExists()
        onNodeWithText("Infantry").performClick()
        onNodeWithText("Units with Infantry").assertExists()
        onNodeWithText("1 in this roster").assertExists()
        // Several Close buttons can exist at this point; the last one in tree order is clicked.
        onAllNodesWithContentDescription("Close").onLast().performClick()
        onNodeWithContentDescription("File Details").performClick()
        // The details are awaited, not asserted at once.
        await("BattleScribe XML (.ros)")
        onNodeWithText(file.absolutePath).assertExists()
        DesktopTestEnv.useStandIns()
        onAllNodesWithContentDescription("More options").onFirst().performClick()
        onNodeWithText("AI Summary…").performClick()
        await("Units by points")
        // The share is 80 of the 185 points, which is 43.2 %, shown as 43.
        onNodeWithText("Intercessor Squad (80 pts, 43 % of the army)").assertExists()
    }

    @Test
    fun editingARosterOfTheInstalledSampleSystemAddsAUnitAndSaveShowsItFromTheFile() = runComposeUiTest {
        // A fresh temp folder per test keeps the Save below from writing into shared files.
        val file = samplePatrolRoster(Files.createTempDirectory("patrol").toFile())
        setContent { PlayView(DesktopRosterLoader.loadAny(file.path), file.path, onOpenRoster = {}, onClose = {}) }
        onNodeWithText("Edit").performClick()
        await("Add to Patrol")
        await("Warden Captain")
        onNodeWithContentDescription("Add Warden Captain").performClick()
        // Waits for the header to show the added 60-point unit as the only selection.
        await("60 / 300 pts · 1 selections")
        onNodeWithText("Save").performClick()
        // When Edit shows again, the editor has closed.
        await("Edit")
        onNode(hasText("Warden Captain") and hasText("60")).assertExists()
        // Reloading from disk proves that the unit was written to the file, and that it is the
        // file's only unit.
        assertEquals(listOf("Warden Captain"), DesktopRosterLoader.loadAny(file.path).units.map { it.name })
    }

    @Test
    fun theUnitSearchEndsInTheUnitsMatchingTheQueryHoweverFastItIsTyped() = runComposeUiTest {
        val file = samplePatrolRoster(Files.createTempDirectory("patrol").toFile())
        setContent { PlayView(DesktopRosterLoader.loadAny(file.path), file.path, onOpenRoster = {}, onClose = {}) }
        onNodeWithText("Edit").performClick()
        await("Field Gun")
        val search = onNode(hasSetTextAction())
        // A keystroke drops the listed units; a frame sees them gone and loads them again, and the next
        // keystroke drops that load before any frame sees it.
        mainClock.autoAdvance = false
        search.performTextInput("w")
        mainClock.advanceTimeByFrame()
        // Two seconds of wall time pass while no frame is drawn, so work off the test clock can
        // finish before the second keystroke.
        Thread.sleep(2_000)
        search.performTextInput("a")
        mainClock.autoAdvance = true
        await("Warden Squad")
        // "wa" must not match Field Gun, so a stale list from the "w" load would fail here.
        onNodeWithText("Field Gun").assertDoesNotExist()
        search.performTextInput("x")
        // "wax" matches no unit.
        await("No units found")
    }

    @Test
    fun aDataIssueIsSentWithTheRosterAttached() = runComposeUiTest {
        DesktopTestEnv.useStandIns()
        val sent = mutableListOf<DataIssueSubmitted>()
        setContent {
            DesktopReportDataIssueDialog(
                launch = DataIssueLaunch(DataIssueContext("warhammer40k10thEdition", "Space Marines", "Intercessor Squad")),
                rosterName = "Gladius",
                rosterFile = { File("src/test/resources/forcesmodels/w40k10e.ros").let { it.readBytes() to it.name } },
                onDismiss = {},
                onSent = { sent += it },
            )
        }
        onNodeWithText("Wrong points cost").performClick()
        onNodeWithTag("desktop-report-details").performTextInput("Costs 90")
        // The label uses curly quotes, so the escapes must match exactly.
        onNodeWithText("Include roster \u201cGladius\u201d").performClick()
        onNodeWithText("Send").performClick()
        // Waits up to 10 seconds for onSent.
        waitUntil(timeoutMillis = 10_000) { sent.isNotEmpty() }
        assertTrue(sent.single().id.startsWith("issue-"))
    }
}
