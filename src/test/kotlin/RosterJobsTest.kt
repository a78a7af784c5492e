/*
 * Tests the desktop roster jobs through the desktop's own functions and view models: opening and
 * saving roster files, export, the AI texts, keywords, insights, names, web search, thumbnails,
 * synergies and Mathhammer. Most tests read the small gladius roster from test resources. Tests
 * that need an installed game system call samplePatrolRoster, which copies a sample repository
 * into the user home's .forces/repositories/border-patrol and refreshes RepositoryHelper.
 * @AfterTest removes that repository again. DesktopTestEnv.start runs in init, and tests whose
 * results come from the AI or network clients call useStandIns first.
 */
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.selvivia.bsparse.BSParseK
import com.selvivia.bsparse.vo.CostVO
import com.selvivia.forces.desktop.DesktopKeywordDetector
import com.selvivia.forces.desktop.DesktopMathhammerViewModel
import com.selvivia.forces.desktop.MathhammerWeaponResult
import com.selvivia.forces.desktop.DesktopRosterEditViewModel
import com.selvivia.forces.desktop.DesktopRosterLoader
import com.selvivia.forces.desktop.UnitAISummaryClient
import com.selvivia.forces.desktop.buildCategorySubmenuItem
import com.selvivia.forces.desktop.buildRosterPdfDocument
import com.selvivia.forces.desktop.exportRoster
import com.selvivia.forces.desktop.generateRosterSummary
import com.selvivia.forces.desktop.generateUnitNameForCategory
import com.selvivia.forces.desktop.generateWithAi
import com.selvivia.forces.desktop.pdf.DesktopForcesPdfRenderer
import com.selvivia.forces.desktop.saveCustomThumbnail
import com.selvivia.forces.desktop.saveRosterAndPushToSynced
import com.selvivia.forces.desktop.saveRosterAndReload
import com.selvivia.forces.desktop.saveRosterToFile
import com.selvivia.forces.desktop.webSearchDestinations
import com.selvivia.forcescore.appdatabase.RosterMetaRepository
import com.selvivia.forcescore.export.ExportFormat
import com.selvivia.forcescore.export.ExportGranularityOption
import com.selvivia.forcescore.helpers.MathhammerChartHelper
import com.selvivia.forcescore.helpers.WebSearchUrlBuilder
import com.selvivia.forcescore.repository.RepositoryHelper
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcescore.thumbnails.UnitThumbnailRepository
import com.selvivia.forcescore.viewmodels.EditSelectionState
import com.selvivia.forcescore.viewmodels.ComposeForceMakeupViewModel
import com.selvivia.forcescore.viewmodels.FileInfoViewModel
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.RosterParser
import com.selvivia.forcesmodels.helpers.NameGeneratorHelper.Gender
import com.selvivia.forcesmodels.helpers.NameGeneratorHelper.NameCategory
import java.awt.image.BufferedImage
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.jupiter.api.io.TempDir
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.test.fail

/** The stand-in's sample game system installed through Settings › Data, and a roster of it in [dir]. */
fun samplePatrolRoster(dir: File): File {
    // Starts from an empty folder so the copies below alone decide what is installed.
    uninstallSamplePatrol()
    // As the repositories screen leaves it after going back to v1 and updating again: v1 beside the newer v2.
    val (v1, v2) = listOf("v1", "v2").map { File("stubs/data/repositories/border-patrol/$it") }
    // v1's folder is copied first and then given a modification time of 1_000 ms after the epoch,
    // older than the v2 folder made next.
    v1.copyRecursively(File(samplePatrol, "v1"))
    File(samplePatrol, "v1").setLastModified(1_000)
    // The v2 folder gets v1's files with v2's on top, overwrite letting v2's copy win where names
    // clash.
    listOf(v1, v2).forEach { it.copyRecursively(File(samplePatrol, "v2"), overwrite = true) }
    // Refreshes so RepositoryHelper sees the new install before any roster is loaded.
    DesktopTestEnv.get<RepositoryHelper>().refresh()
    // copyTo does not overwrite, so this may run only once per temporary dir; the tests calling it
    // each get a fresh @TempDir.
    return File("src/test/resources/roster/patrol.ros").copyTo(File(dir, "patrol.ros"))
}

private val samplePatrol = File(System.getProperty("user.home"), ".forces/repositories/border-patrol")

/** Other tests find the installed systems as they left them. */
fun uninstallSamplePatrol() {
    samplePatrol.deleteRecursively()
    // Refreshes so RepositoryHelper no longer reports the removed system.
    DesktopTestEnv.get<RepositoryHelper>().refresh()
}

/** The opened roster's jobs, the roster editor and Mathhammer, through the desktop's own code joined as main() joins it. */
class RosterJobsTest {
    private val gladius = File("src/test/resources/forcesmodels/w40k10e.ros")

    init {
        // Runs before the test methods, since every test uses DesktopTestEnv.get.
        DesktopTestEnv.start()
    }

    @AfterTest
    fun uninstall() = uninstallSamplePatrol()

    /**
     * Writes the gladius roster as the single entry list.ros in gladius.rosz. The entry name
     * differs from the archive's, which lets the save test see the entry renamed to gladius.ros.
     */
    private fun rosz(dir: File) = File(dir, "gladius.rosz").also { f ->
        ZipOutputStream(f.outputStream()).use { it.putNextEntry(ZipEntry("list.ros")); it.write(gladius.readBytes()) }
    }

    @Test
    fun `ros, rosz and json rosters open with their units and points, other files not`(@TempDir dir: File) {
        // The JSON file is encoded from the parsed .ros, so all three formats hold the same
        // roster.
        val json = File(dir, "gladius.json").apply { writeText(RosterParser.encodeRoster(BSParseK().readRoster(gladius), true)) }
        for (file in listOf(gladius, rosz(dir), json)) {
            val force = DesktopRosterLoader.loadAny(file.path)
            // The file name is the assertion message, naming the format that failed.
            assertEquals(listOf("Intercessor Squad" to 80.0, "Brother Castor" to 105.0), force.units.map { (it.customName ?: it.name) to it.cost }, file.name)
            // 185 is the two units' 80 + 105.
            assertEquals("185", force.subdivisions.single().primaryCost)
        }
        assertFailsWith<Exception> { DesktopRosterLoader.loadAny(File(dir, "gladius.txt").apply { writeText("x") }.path) }
        val empty = File(dir, "empty.rosz").apply { ZipOutputStream(outputStream()).use { it.putNextEntry(ZipEntry("readme.txt")) } }
        // An archive is read, but one holding no .ros entry fails with this exact message.
        assertEquals("No .ros file found inside archive", assertFailsWith<Exception> { DesktopRosterLoader.loadAny(empty.path) }.message)
    }

    @Test
    fun `a renamed unit is saved in place, a rosz stays one zip entry named after it, and the view rereads it`(@TempDir dir: File) = runBlocking {
        val file = rosz(dir)
        val force = DesktopRosterLoader.loadAny(file.path)
        force.units.first().selection.customName = "Sergeant Vale"
        var reloaded = 0
        // The callback counts reloads; the view must be reread exactly once after the save.
        saveRosterAndReload(force, file.path, DesktopTestEnv.get()) { reloaded++ }
        assertEquals(1, reloaded)
        // The archive keeps one entry, now named after the archive file rather than list.ros.
        assertEquals(listOf("gladius.ros"), ZipFile(file).use { z -> z.entries().toList().map { it.name } })
        // The save leaves no _temp.ros beside the roster.
        assertFalse(File(dir, "_temp.ros").exists())
        assertEquals("Sergeant Vale", DesktopRosterLoader.loadAny(file.path).units.first().customName)
    }

    @Test
    fun `roster notes are written into the file and the recent list`(@TempDir dir: File) = runBlocking {
        val file = File("src/test/resources/roster/patrol.ros").copyTo(File(dir, "notes.ros"))
        val force = DesktopRosterLoader.loadAny(file.path)
        val metas = DesktopTestEnv.get<RosterMetaRepository>()
        // Recorded before saving, so findByPath has an entry whose notes the save can update.
        metas.record(force, file.path)
        force.roster.customNotes = "Hold the ford"
        // The notes are set on the roster and also passed in, and both the file and the
        // recent-list entry are checked.
        saveRosterAndPushToSynced(force, file.path, metas, "Hold the ford", DesktopTestEnv.get())
        assertEquals("Hold the ford", DesktopRosterLoader.loadAny(file.path).roster.customNotes)
        assertEquals("Hold the ford", metas.findByPath(file.path)?.customNotes)
    }

    @Test
    fun `export copies the text list and renders a PDF that reads back with the units and points`(@TempDir dir: File) = runBlocking {
        val roster = DesktopRosterLoader.load(gladius.path).roster
        var copied: AnnotatedString? = null
        // A minimal clipboard that keeps the last copied text so the export's output can be read
        // back.
        val clipboard = object : ClipboardManager {
            override fun setText(annotatedString: AnnotatedString) { copied = annotatedString }
            override fun getText() = copied
        }
        // The snackbar waits for a host that isn't there, so the export is stopped once it has copied.
        val export = launch { exportRoster(ExportFormat.TEXT, clipboard, SnackbarHostState(), roster, ExportGranularityOption.all.first()) }
        // Polls every 10 ms, for up to 10 s, until the export has copied something.
        withTimeout(10_000) { while (copied == null) delay(10) }
        export.cancel()
        assertContains(copied!!.text, "- Intercessor Squad (80 pts)")

        // The PDF uses the last granularity option, and the checks below expect weapon and rule
        // names in its text.
        val full = ExportGranularityOption.all.last()
        val pdf = DesktopForcesPdfRenderer.render(buildRosterPdfDocument(roster, full), File(dir, "gladius.pdf"))
        // PDFBox reloads the rendered file and extracts its text, so the assertions check what the
        // PDF really contains.
        val text = Loader.loadPDF(pdf).use { PDFTextStripper().getText(it) }
        listOf("Gladius", "185 pts", "Intercessor Squad", "80 pts", "Bolt rifle", "Oath of Moment").forEach { assertContains(text, it) }
    }

    @Test
    fun `the AI roster summary is built from the roster file, and a missing file is an error`(@TempDir dir: File) = runBlocking {
        DesktopTestEnv.useStandIns()
        val file = rosz(dir)
        val xml = mutableStateOf<String?>(null)
        val raw = mutableStateOf<String?>(null)
        val summary = mutableStateOf<String?>(null)
        val loading = mutableStateOf(true)
        val error = mutableStateOf<String?>(null)
        val local = mutableStateOf(true)
        // The mutable states are the outputs. loading starts true and must end false on success.
        generateRosterSummary(GameSystem.warhammer40k10thEdition, file.path, file.name, xml, local, raw, summary, loading, error)
        assertNull(error.value)
        assertFalse(loading.value)
        // 43 % is 80 of the 185 points, rounded down from 43.2.
        assertContains(summary.value!!, "Intercessor Squad (80 pts, 43 % of the army)")
        assertContains(raw.value!!, "<selection id=\"s1\" name=\"Intercessor Squad\"")

        // loading is set back to true so the failure path is shown to clear it as well.
        loading.value = true
        // A missing file and no game system must end in an error message, not an exception.
        generateRosterSummary(null, File(dir, "gone.ros").path, "gone.ros", xml, local, raw, summary, loading, error)
        assertContains(error.value!!, "Failed to generate summary")
        assertFalse(loading.value)
    }

    @Test
    fun `a unit's AI analysis and AI notes come from its own selections`() = runBlocking {
        DesktopTestEnv.useStandIns()
        val force = DesktopRosterLoader.loadAny(gladius.path)
        val squad = force.units.first()
        assertContains(UnitAISummaryClient.getAiGeneratedSummary(squad), "# Intercessor Squad analysis")
        // The notes are generated from the squad's selection held in an EditSelectionState.
        val notes = generateWithAi(force.roster, mutableStateOf(EditSelectionState(squad.selection)), mutableStateOf(true))
        assertContains(notes, "# Intercessor Squad (Space Marines)")
        assertContains(notes, "5× Bolt rifle")
    }

    @Test
    fun `a keyword's definition is found in any case, for its own game system only`() {
        val detector = DesktopTestEnv.get<DesktopKeywordDetector>()
        // The lookup is case-insensitive: lower-case text finds the definition.
        assertEquals("Critical hits wound automatically.", detector.definition("lethal hits", GameSystem.warhammer40k10thEdition))
        // The same keyword in another game system has no definition.
        assertNull(detector.definition("Lethal Hits", GameSystem.warhammerAgeOfSigmar4thEdition))
    }

    @Test
    fun `file insights count the units' keywords, types and points per type`() {
        val insights = FileInfoViewModel(DesktopRosterLoader.loadAny(gladius.path)).insights!!
        // Only one unit carries a keyword, so Infantry is counted once.
        assertEquals(listOf("Infantry" to 1), insights.topKeywords.map { it.name to it.count })
        assertEquals(listOf("Infantry" to 1, "Other" to 1), insights.topTypes.map { it.name to it.count })
        // Points per type, largest first: the 105-point unit under Other, then the 80-point
        // Infantry.
        assertEquals(listOf("Other" to 105, "Infantry" to 80), insights.unitComposition.value!!.map { it.name to it.count })
    }

    @Test
    fun `the name generator offers genders only for characters and nothing where a theme has no names`() {
        val picked = mutableListOf<Gender>()
        // Each chosen gender is appended to picked.
        val character = buildCategorySubmenuItem(NameCategory.character, picked::add)
        assertEquals(listOf("Male", "Female"), character.submenu.map { it.label })
        // Clicking both submenu entries records male, then female.
        character.submenu.forEach { it.onClick!!() }
        // The squad item has no submenu, and its own click records male, the third entry expected.
        buildCategorySubmenuItem(NameCategory.squad, picked::add).also { assertTrue(it.submenu.isEmpty()) }.onClick!!()
        assertEquals(listOf(Gender.male, Gender.female, Gender.male), picked)
        // A character name for a female comes back as two words.
        assertEquals(2, generateUnitNameForCategory(NameCategory.character, Gender.female, GameSystem.warhammer40k10thEdition)!!.split(" ").size)
        // A theme without ship names yields null, not an empty name.
        assertNull(generateUnitNameForCategory(NameCategory.ship, Gender.male, GameSystem.warhammerAgeOfSigmar4thEdition))
    }

    @Test
    fun `every web search destination searches for the unit`() {
        // Every destination must build a URL for the unit; the !! fails on any that gives null.
        val urls = webSearchDestinations.map { (_, type) -> WebSearchUrlBuilder.buildUrl(type, "Intercessor Squad", GameSystem.warhammer40k10thEdition)!! }
        // The five destinations give five different URLs.
        assertEquals(5, urls.distinct().size)
        // The space in the unit name is encoded as +.
        urls.forEach { assertContains(it, "Intercessor+Squad") }
    }

    @Test
    fun `a picked image becomes the unit's only custom thumbnail, an unreadable one changes nothing`(@TempDir dir: File) = runBlocking {
        val thumbnails = DesktopTestEnv.get<UnitThumbnailRepository>()
        val unit = DesktopRosterLoader.loadAny(gladius.path).units.first()
        val refresh = mutableIntStateOf(0)
        // a.png is landscape, b.png portrait, and c.png not an image at all.
        ImageIO.write(BufferedImage(600, 300, BufferedImage.TYPE_INT_RGB), "png", File(dir, "a.png"))
        ImageIO.write(BufferedImage(300, 600, BufferedImage.TYPE_INT_RGB), "png", File(dir, "b.png"))
        File(dir, "c.png").writeText("not an image")
        // The folder is passed with a trailing separator and the file name separately.
        for (name in listOf("a.png", "b.png", "c.png")) saveCustomThumbnail(thumbnails, unit, dir.path + File.separator, name, refresh)
        // Only the two readable images bump the refresh counter; c.png changes nothing.
        assertEquals(2, refresh.intValue)
        // single requires exactly one stored thumbnail for the unit after two saves.
        val saved = thumbnails.getThumbnails(listOf(unit.name), unit.gameSystem.name).values.single()
        assertTrue(saved.hasCustomImage)
        val image = ImageIO.read(saved.thumbnailData!!.inputStream())
        // The stored image is portrait, so b.png replaced a.png.
        assertTrue(image.height > image.width, "the second picture replaced the first")
    }

    @Test
    fun `a roster of the installed sample system is edited, checked against its limits and saved so it reopens equal`(@TempDir dir: File) = runBlocking {
        val file = samplePatrolRoster(dir)
        val force = DesktopRosterLoader.loadAny(file.path)
        val repositoryId = DesktopTestEnv.get<RepositoryHelper>().findRepositoryForGameSystem(force.roster.gameSystemId, force.roster.gameSystemName)!!.repository.id
        // An inflated stored total of 999 pts, which the view model must recompute from the
        // selections.
        force.roster.costs += CostVO().apply { name = "pts"; typeId = "pts"; value = 999.0 }
        val vm = DesktopRosterEditViewModel(force.roster.name, force.gameSystem.name, repositoryId, force.roster.forces, force.roster)
        assertEquals("Totals recalculated from the roster's selections: 999 → 0", vm.state.value.repricingNote)
        val patrol = force.roster.forces.single()
        vm.loadAvailableUnitsForForce(patrol)
        val units = withTimeout(10_000) { vm.desktopState.first { patrol.id in it.availableUnitsPerForce } }.availableUnitsPerForce.getValue(patrol.id)
        // Units are listed one per category, in the order Command, Line, Support.
        assertEquals(listOf("Command" to "Warden Captain", "Line" to "Warden Squad", "Support" to "Field Gun"), units.map { it.categoryName to it.name })
        // With nothing selected, only the empty Line category is an error.
        assertEquals(listOf("Line: at least 1 required (0 selected)"), vm.state.value.forceValidationResults.getValue(patrol.id).errors)

        units.forEach { vm.addUnit(patrol, it) }
        // Each unit is added once and the last one, Field Gun, twice more, making three Field
        // Guns.
        repeat(2) { vm.addUnit(patrol, units.last()) }
        assertEquals(listOf("Field Gun: at most 2 allowed (3 selected)"), vm.state.value.forceValidationResults.getValue(patrol.id).errors)
        // Removing the last selection brings the Field Guns back to two, within the limit.
        vm.removeSelection(patrol.id, patrol.selections.last().id)
        // patrol.selections[1] is the Warden Squad; its single child selection holds the model
        // count.
        val wardens = patrol.selections[1].selections.single()
        vm.setSelectionCount(patrol.id, wardens.id, 6)
        // 216 in all: 60 for the Captain, 66 for the squad of six and 45 for each of two Field
        // Guns, the total checked again after reopening.
        assertEquals(60 + 66 + 45 + 45, vm.state.value.totalCost)
        assertTrue(vm.state.value.forceValidationResults.getValue(patrol.id).isValid)
        // The repricing note is gone once the roster has been edited.
        assertNull(vm.state.value.repricingNote)

        var saved: String? = null
        // saveRoster hands over the roster, and the suspend save runs inside runBlocking. The
        // callback receives the written path, expected to be absolute.
        vm.saveRoster { runBlocking { vm.saveRosterToFile(file.path, it!!) { path -> saved = path } } }
        assertEquals(file.absolutePath, saved)
        val reopened = DesktopRosterLoader.loadAny(file.path)
        assertEquals("216", reopened.subdivisions.single().primaryCost)
        assertEquals(BSParseK().encode(force.roster), BSParseK().encode(reopened.roster))
    }

    @Test
    fun `a new roster is saved under the rosters folder with a free name, as JSON when that setting is on, and listed as recent, and a failed write reports nothing`(@TempDir dir: File) = runBlocking {
        val force = DesktopRosterLoader.loadAny(samplePatrolRoster(dir).path)
        val settings = DesktopTestEnv.get<SettingsRepository>()
        // nanoTime keeps the name unique, so no earlier roster in the shared rosters folder takes
        // it.
        val name = "Patrol ${System.nanoTime()}"
        val vm = DesktopRosterEditViewModel(name, force.gameSystem.name, "border-patrol", force.roster.forces, force.roster)
        // Saves three times: .ros, again .ros (finding the name taken, so a 1 is added), then
        // .json with the setting on.
        val paths = listOf(false, false, true).map { json ->
            settings.setUseExperimentalJsonRosterFormat(json)
            var saved = ""
            vm.saveRosterToFile(null, force.roster) { saved = it }
            File(saved)
        }
        // Turns the setting off again, since other tests share the settings.
        settings.setUseExperimentalJsonRosterFormat(false)
        val rosters = File(System.getProperty("user.home"), ".forces/rosters")
        assertEquals(listOf("$name.ros", "$name 1.ros", "$name.json"), paths.map { it.relativeTo(rosters).path })
        // The roster inside keeps its own name, Patrol One, not the file's.
        assertEquals("Patrol One", DesktopRosterLoader.loadAny(paths.last().path).roster.name)
        assertNotNull(DesktopTestEnv.get<RosterMetaRepository>().findByPath(paths.last().absolutePath))
        // A path under a regular file cannot be created, so the write fails and must not call
        // back.
        vm.saveRosterToFile(File(paths.last(), "inside-a-file.ros").path, force.roster) { fail("a failed write reported $it") }

        // A failed write leaves the roster in memory as it was, not with the profiles baked for the file.
        val tiny = File(System.getProperty("user.home"), ".forces/repositories/tiny-wars/v1").apply { mkdirs() }
        // Installs a second, tiny game system under tiny-wars/v1 so a roster of it can be built.
        listOf("tiny.gst", "rangers.cat").forEach { File("src/test/resources/roster/$it").copyTo(File(tiny, it), overwrite = true) }
        DesktopTestEnv.get<RepositoryHelper>().refresh()
        val makeup = ComposeForceMakeupViewModel(name, "Tiny Wars", "tiny-wars")
        makeup.initializeWithGameSystem(BSParseK().decodeGameSystem(File(tiny, "tiny.gst").readText()), listOf(BSParseK().decodeCatalogue(File(tiny, "rangers.cat").readText())))
        makeup.addForce("patrol", "Rangers")
        val roster = makeup.getCurrentRoster()!!
        val rangers = roster.forces.single()
        val edit = DesktopRosterEditViewModel(name, "Tiny Wars", "tiny-wars", roster.forces, roster)
        edit.loadAvailableUnitsForForce(rangers)
        val captain = withTimeout(10_000) { edit.desktopState.first { rangers.id in it.availableUnitsPerForce } }.availableUnitsPerForce.getValue(rangers.id).single { it.name == "Captain" }
        // The Captain's only characteristic is held before the save, so its value can be checked
        // after the failed write.
        val move = edit.addUnit(rangers, captain)!!.profiles.single().characteristics.single()
        edit.saveRosterToFile(File(paths.last(), "inside-a-file.ros").path, roster) { fail("a failed write reported $it") }
        // parentFile is tiny-wars, so the whole installed system is removed.
        tiny.parentFile.deleteRecursively()
        // The characteristic keeps its value of 6".
        assertEquals("6\"", move.value)
    }

    @Test
    fun `synergy suggestions come from the meta statistics, those with the force's units first`(@TempDir dir: File) = runBlocking {
        DesktopTestEnv.useStandIns()
        val force = DesktopRosterLoader.loadAny(samplePatrolRoster(dir).path)
        val vm = DesktopRosterEditViewModel(force.roster.name, force.gameSystem.name, "border-patrol", force.roster.forces, force.roster)
        val patrol = force.roster.forces.single()
        vm.addUnit(patrol, vm.getFilteredAvailableUnits(patrol).single { it.name == "Field Gun" })
        vm.loadSynergySuggestions(patrol)
        // Waits, for up to 5 s, until loading has ended with at least one suggestion.
        val state = withTimeout(5_000) { vm.desktopState.first { !it.isSynergiesLoading && it.synergySuggestions.isNotEmpty() } }
        // The suggestion holding the force's Field Gun comes before the one that does not.
        assertEquals(listOf(listOf("Field Gun", "Warden Squad"), listOf("Warden Captain", "Warden Squad")), state.synergySuggestions.map { it.unitNames })
        // The reason quotes the counts from the meta statistics.
        assertEquals("Fielded together in 2 of 3 Wardens lists", state.synergySuggestions.first().reason)
        assertEquals(patrol.id, state.suggestionsForForce)

        // An empty game system name must end in the error flag with no suggestions.
        force.roster.gameSystemName = ""
        vm.loadSynergySuggestions(patrol)
        assertTrue(vm.state.value.isSynergiesError && vm.state.value.synergySuggestions.isEmpty())
    }

    @Test
    fun `Mathhammer shows damage and models-killed distributions for each weapon of a 40k unit`() = runBlocking {
        val force = DesktopRosterLoader.loadAny(gladius.path)
        val vm = DesktopMathhammerViewModel(DesktopTestEnv.get())
        // Units of a second roster are passed in along with the first, and only the first roster's
        // units remain for this game system.
        vm.setUnits(force.units + DesktopRosterLoader.loadAny("src/test/resources/forcesmodels/aos4e.ros").units, GameSystem.warhammer40k10thEdition)
        val state = withTimeout(30_000) { vm.state.first { !it.recalculating && it.results.isNotEmpty() } }
        assertEquals(force.units.map { it.name }, state.units.map { it.name })
        assertEquals(listOf("Bolt rifle" to false, "Close combat weapon" to true), state.results.map { it.weaponName to it.isMelee })
        state.results.forEach { result ->
            assertEquals(100.0, result.damageResults.sumOf { it.second }, 0.5)
            assertTrue(result.damageFacts.isNotEmpty() && result.modelsKilledResults.isNotEmpty())
        }

        // One Bolt rifle (A2, BS3+, S4, AP-1): 2 × 2/3 × 2/3 × 5/6 = 0.74 damage against T3 Sv5+; a T10 monster with 14 wounds never dies.
        suspend fun against(label: String): MathhammerWeaponResult {
            // Applies the preset with this label, then waits for a settled state that has that
            // preset, and returns the first weapon's result.
            vm.applyW40kPreset(state.w40k10ePresets.single { it.label == label })
            return withTimeout(30_000) { vm.state.first { it.w40kPreset?.label == label && !it.recalculating } }.results.first()
        }
        assertEquals(0.74, MathhammerChartHelper.meanValue(against("Light infantry").damageResults), 0.07)
        // Against the Monster preset, no model is ever killed: 0 kills at 100 percent.
        assertEquals(listOf("0" to 100.0), against("Monster").modelsKilledResults)

        // A run overtaken by a newer one leaves the results and the progress flag to it, though it ends first.
        against("Light infantry")
        vm.setNumberOfModels(500)
        // The short delay lets the 500-model run start before the 5000-model run replaces it.
        delay(20)
        vm.setNumberOfModels(5000)
        val newest = withTimeout(60_000) { vm.state.first { !it.recalculating } }
        // The mean scales with the model count: 5000 × 0.74 = 3700, within 350.
        assertEquals(5000 * 0.74, MathhammerChartHelper.meanValue(newest.results.first().damageResults), 5000 * 0.07)
    }
}
