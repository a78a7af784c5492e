/*
 * Checks shared Compose pieces from the core module: the generated resource accessors, the
 * informational selection card and the data-issue report form. The resource test finds the
 * generated drawable accessors by reflection and loads every file through the resources library.
 * The UI tests render one composable each with callbacks that record into local variables, then
 * assert on those records after clicks.
 */
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.Density
import com.selvivia.bsparse.vo.CostVO
import com.selvivia.bsparse.vo.RuleVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcescore.compose.SharedReportDataIssueContent
import com.selvivia.forcescore.compose.forcelist.SharedInformationalSelectionCard
import com.selvivia.forcescore.reporting.DataIssueCategory
import com.selvivia.forcescore.reporting.DataIssueContext
import com.selvivia.forcescore.reporting.DataIssueLaunch
import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.add_game_button
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.decodeToImageVector
import org.jetbrains.compose.resources.getDrawableResourceBytes
import org.jetbrains.compose.resources.getString
import org.jetbrains.compose.resources.getSystemResourceEnvironment
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class, ExperimentalResourceApi::class)
class SharedComposeTest {
    @Test
    fun everyCoreResourceAccessorLoadsItsFile() = runBlocking {
        // Extension property getters compile to static methods taking the receiver, so each method
        // returning DrawableResource is invoked with a null instance and Res.drawable as its
        // argument.
        val drawables = Class.forName("forces.forcescore.generated.resources.Drawable0_mainKt").methods
            .filter { it.returnType == DrawableResource::class.java }
            .map { it.invoke(null, Res.drawable) as DrawableResource }
        // The count of 18 is fixed here and again below, so adding or removing a drawable means
        // updating both.
        assertEquals(18, drawables.size)
        val files = drawables.map { getDrawableResourceBytes(getSystemResourceEnvironment(), it) }
        files.forEach { it.decodeToImageVector(Density(1f)) }
        // Decoding each file to a string and counting distinct values asserts that no two
        // drawables are byte-identical.
        assertEquals(18, files.map { it.decodeToString() }.distinct().size, "one distinct shape each")
        assertEquals("Add game", getString(Res.string.add_game_button))
        // The raw strings.xml must contain the same text that getString returned.
        assertTrue(">Add game<" in Res.readBytes("values/strings.xml").decodeToString())
    }

    /**
     * Builds a selection with one "pts" cost and the given nested children.
     */
    private fun selection(name: String, points: Double, vararg children: SelectionVO) = SelectionVO().apply {
        this.name = name
        costs += CostVO().apply { this.name = "pts"; value = points }
        selections += children
    }

    @Test
    fun informationalCardShowsNameTotalCostAndRulesAndDeletes() = runComposeUiTest {
        var deleted = 0
        val child = selection("Relic", 5.0).apply { rules += RuleVO().apply { name = "Blessed"; description = "Re-roll one die." } }
        setContent { SharedInformationalSelectionCard(selection("Warlord", 20.0, child), onDelete = { deleted++ }) }
        onNodeWithText("Warlord").assertExists()
        // 25 pts is Warlord's 20 plus the child Relic's 5, so the card must total nested costs.
        onNodeWithText("25 pts").assertExists()
        // Rule descriptions stay hidden until the card is clicked open.
        onNodeWithText("Re-roll one die.").assertDoesNotExist()
        onNodeWithText("Warlord").performClick()
        onNodeWithText("Re-roll one die.").assertExists()
        onNodeWithContentDescription("Delete").performClick()
        assertEquals(1, deleted)
    }

    @Test
    fun reportFormSendsOnlyWithCategoryAndDetails() = runComposeUiTest {
        val sent = mutableListOf<Triple<DataIssueCategory, String, Boolean>>()
        setContent {
            SharedReportDataIssueContent(
                launch = DataIssueLaunch(DataIssueContext("warhammer40k10thEdition", unitName = "Scouts")),
                rosterName = "Patrol", hasRosterAttachment = true, isSending = false, error = null, activityId = "t",
                onSubmit = { c, d, r -> sent += Triple(c, d, r) },
            )
        }
        onNodeWithText("Scouts · Warhammer 40,000 10th Edition").assertExists()
        onNodeWithText("Wrong points cost").performClick()
        // With a category picked but no details typed, Send must stay disabled.
        onNodeWithText("Send").assertIsNotEnabled()
        onNodeWithTag("t-report-details").performTextInput("  Costs 90  ")
        onNodeWithText("Include roster \u201cPatrol\u201d").performClick()
        onNodeWithText("Send").assertIsEnabled().performClick()
        // The typed details arrive trimmed to "Costs 90", and clicking the include option makes
        // the attachment flag true.
        assertEquals(listOf(Triple(DataIssueCategory.WRONG_POINTS, "Costs 90", true)), sent)
    }
}
