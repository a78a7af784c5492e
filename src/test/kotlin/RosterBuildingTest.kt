/*
 * Tests the shared roster view models and the pasted-text import against a small game system and
 * one catalogue read from test resources. The first test builds a roster with
 * ComposeForceMakeupViewModel and edits it through ComposeRosterEditViewModel. That view model is
 * given the game system and catalogue by hand before units can be listed, and the roster is then
 * round-tripped through a .ros file. The second test runs format detection and ImportRosterUseCase
 * on a pasted list.
 */
import com.selvivia.bsparse.BSParseK
import com.selvivia.forcescore.rosterimport.ImportRosterUseCase
import com.selvivia.forcescore.rosterimport.RosterExportFormat
import com.selvivia.forcescore.rosterimport.RosterExportFormatDetector
import com.selvivia.forcescore.viewmodels.ComposeForceMakeupViewModel
import com.selvivia.forcescore.viewmodels.ComposeRosterEditViewModel
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class RosterBuildingTest {
    private val parser = BSParseK()
    private val gameSystem = parser.decodeGameSystem(javaClass.getResource("/roster/tiny.gst")!!.readText())
    private val catalogue = parser.decodeCatalogue(javaClass.getResource("/roster/rangers.cat")!!.readText())

    /**
     * The same roster object is shared by both view models, so edits show directly on roster and
     * force.
     */
    @Test
    fun `a new roster adds units with their costs, warns on a broken limit and saves and reopens equal`(@TempDir dir: File) {
        val makeup = ComposeForceMakeupViewModel("Test", gameSystem.name, "tiny")
        makeup.initializeWithGameSystem(gameSystem, listOf(catalogue))
        makeup.addForce("patrol", "Rangers")
        val roster = makeup.getCurrentRoster()!!
        assertEquals(listOf("Rangers"), makeup.uiState.value.availableCatalogues)
        assertEquals("200", roster.costLimits.single().value)

        val edit = ComposeRosterEditViewModel("Test", gameSystem.name, "tiny", roster.forces, roster)
        // Set directly so the unit list and costs below come from these decoded files.
        edit.gameSystem = gameSystem
        edit.catalogueCache[catalogue.name] = catalogue
        val force = roster.forces.single()
        val units = edit.getFilteredAvailableUnits(force).associateBy { it.name }
        // The !! requires the Squad to be added; the first Captain's result is not checked.
        edit.addUnit(force, units.getValue("Squad"))!!
        edit.addUnit(force, units.getValue("Captain"))
        // 5 required Rangers at 10, and the Captain's 50 raised by 10 because the force has a Squad.
        assertEquals(110, edit.state.value.totalCost)
        // The Squad's single child selection starts at the required count of 5.
        assertEquals("5", force.selections[0].selections.single().number)
        assertTrue(edit.state.value.forceValidationResults.getValue(force.id).isValid)

        // A second Captain: 170 = 110 + 60, since it is raised to 60 by the Squad as well, and the
        // force now breaks its HQ limit of 1.
        edit.addUnit(force, units.getValue("Captain"))
        val state = edit.state.value
        assertEquals(170 to 200, state.totalCost to state.costLimit)
        assertEquals(listOf("HQ: at most 1 allowed (2 selected)"), state.forceValidationResults.getValue(force.id).errors)

        val file = File(dir, "test.ros")
        // saveRoster hands the roster to the callback, which writes the file; the roster's own
        // cost total is checked afterwards.
        edit.saveRoster { parser.writeRoster(it!!, file) }
        assertEquals(170.0, roster.costs.single().value)
        // Compared as encoded text, so any field lost between write and read shows up as a
        // difference.
        assertEquals(parser.encode(roster), parser.encode(parser.readRoster(file)))
    }

    @Test
    fun `pasted text imports matched units and names the unmatched`() {
        // Captain and 2x Squad match units, with 2x counting as two entries, while Dragon does
        // not. The bullet line is not counted as an entry, so the total is 3.
        val text = "Test Army (150 Points)\nHQ:\nCaptain (50 pts)\n  • Sword\n2x Squad\nDragon"
        assertEquals(RosterExportFormat.PLAIN_LIST, RosterExportFormatDetector.detect(text))
        assertEquals(RosterExportFormat.WARHAMMER_40K_APP, RosterExportFormatDetector.detect("Army\n\nCHARACTERS\n\nCaptain (80 Points)"))

        val result = ImportRosterUseCase.runImport(text, gameSystem, catalogue, emptyList())
        assertEquals(Triple(2, 3, listOf("Dragon")), Triple(result.matchedCount, result.totalCount, result.unmatchedNames))
        assertEquals(listOf("Captain", "Squad", "Squad"), result.force.selections.map { it.name })
        assertEquals("Test Army", result.roster.name)
        assertEquals("150", result.roster.costLimits.single().value)
        // 150 = 50 for the Captain plus 50 per Squad, that is, five Rangers at 10 each.
        assertEquals(50.0 + 50 + 50, result.roster.costs.single().value)
    }
}
