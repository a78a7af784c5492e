/*
 * Drives the desktop shell's jobs end to end against the server at standIns.url and files under
 * the user home. main()'s private startup tasks and redemption call are reached by reflection,
 * view models and top-level functions are called directly, and screens run under runComposeUiTest.
 * Most effects appear on background coroutines, so eventually and waitForText poll until the
 * expected result shows. Several tests put shared globals such as pendingOpenFile, rosterWindows,
 * settingsCategoryRequest and DesktopAccountTokenStore.token back when done. Any exception
 * escaping on another thread is recorded and fails the test afterwards.
 */
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.selvivia.forces.desktop.DeleteLocalCopyPolicy
import com.selvivia.forces.desktop.DesktopAccountTokenStore
import com.selvivia.forces.desktop.DesktopActiveUserReporter
import com.selvivia.forces.desktop.DesktopComposeRosterViewModel
import com.selvivia.forces.desktop.DesktopForceMakeupViewModel
import com.selvivia.forces.desktop.DesktopGoogleSignIn
import com.selvivia.forces.desktop.DesktopImportRosterViewModel
import com.selvivia.forces.desktop.DesktopRosterLoader
import com.selvivia.forces.desktop.DesktopRosterRepository
import com.selvivia.forces.desktop.DesktopSignInOutcome
import com.selvivia.forces.desktop.DesktopWelcomeScreen
import com.selvivia.forces.desktop.EarlyAccess
import com.selvivia.forces.desktop.ElevateLocalRosterAction
import com.selvivia.forces.desktop.ForceLoader
import com.selvivia.forces.desktop.PlayView
import com.selvivia.forces.desktop.RosterWindowContent
import com.selvivia.forces.desktop.ProRedeemState
import com.selvivia.forces.desktop.SettingsCategory
import com.selvivia.forces.desktop.SyncedRostersLoadState
import com.selvivia.forces.desktop.desktopLogEvent
import com.selvivia.forces.desktop.downloadSyncedRosterAndOpen
import com.selvivia.forces.desktop.pendingOpenFile
import com.selvivia.forces.desktop.pendingOpenSettings
import com.selvivia.forces.desktop.openRosterInNewWindow
import com.selvivia.forces.desktop.openSyncedRosterInListForge
import com.selvivia.forces.desktop.publishSyncedRoster
import com.selvivia.forces.desktop.retrySyncedRosterLoad
import com.selvivia.forces.desktop.rosterWindows
import com.selvivia.forces.desktop.saveNotesAndLoadSyncedRosters
import com.selvivia.forces.desktop.saveRosterAndReload
import com.selvivia.forces.desktop.settingsCategoryRequest
import com.selvivia.forces.desktop.sharedRosterUrl
import com.selvivia.forces.desktop.deleteSyncedRoster
import com.selvivia.forces.desktop.unpublishSyncedRoster
import com.selvivia.forcescore.appdatabase.AppDatabaseHolder
import com.selvivia.forcescore.appdatabase.RosterMetaDAO
import com.selvivia.forcescore.appdatabase.RosterMetaRepository
import com.selvivia.forcescore.appdatabase.RosterMetaVO
import com.selvivia.forcescore.appdatabase.games.GameVO
import com.selvivia.forcescore.appdatabase.games.GamesRepository
import com.selvivia.forcescore.featureflags.RemoteFeatureFlags
import com.selvivia.forcescore.helpers.DesktopProSubscription
import com.selvivia.forcescore.helpers.ProSubscription
import com.selvivia.forcescore.meta.repository.MetaRepositoryImpl
import com.selvivia.forcescore.rosters.SharedSyncedRosterRepository
import com.selvivia.forcescore.rosters.SyncedRoster
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcesmodels.RosterParser
import java.io.File
import java.io.FileNotFoundException
import java.net.URI
import java.time.LocalDate
import java.util.prefs.Preferences
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/** The shell's jobs (startup, opening rosters, Welcome lists, synced rosters, new roster, import) as the program joins them. */
@OptIn(ExperimentalTestApi::class)
class ShellJobsTest {
    /**
     * Initialized first, so its setup has run before home reads user.home and before any test body
     * runs; its url is the base for the sign-in page and the meta reports.
     */
    private val standIns = DesktopTestEnv.useStandIns()
    /**
     * Read after standIns is set up; rosters, repositories, the synced folder and the analytics
     * queue checked below all live under it.
     */
    private val home = File(System.getProperty("user.home"))
    /**
     * A relative path, so the tests must run with the module directory as the working directory.
     */
    private val samples = File("src/test/resources/forcesmodels")
    /**
     * Filled from any thread by the handler set in init, so appends and the final read are guarded
     * by synchronized on the list.
     */
    private val uncaught = mutableListOf<Throwable>()

    init {
        // Installed per test instance, so an exception thrown on a coroutine or UI thread is
        // recorded here instead of only being printed.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> synchronized(uncaught) { uncaught += e } }
    }

    @AfterTest
    fun noUncaughtExceptions() {
        // The handler is removed before asserting, so a failing check does not leave it capturing
        // into a list no later test reads.
        Thread.setDefaultUncaughtExceptionHandler(null)
        // Comparing with an empty list puts every recorded throwable into the failure message.
        assertEquals(emptyList(), uncaught)
    }

    /**
     * Top-level functions of main's source file compile into the MainKt class; its private members
     * are reached reflectively here, in the Pro redemption test and for minVersionBlock.
     */
    private val mainKt = Class.forName("com.selvivia.forces.desktop.MainKt")

    /** One of main()'s private startup tasks, run as main() runs it. */
    private fun startupTask(name: String) = mainKt.getDeclaredMethod(name).apply { isAccessible = true }.invoke(null)

    /**
     * Calls read every 20 ms and returns the first non-null value; after 10 seconds check throws
     * IllegalStateException("timed out"). Callers turn a boolean into a result with takeIf { it },
     * so false keeps polling.
     */
    private fun <T : Any> eventually(read: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            read()?.let { return it }
            // The deadline is checked only after a null read, so a read that succeeds on the last
            // try still returns.
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Signs in as a new user would: the stand-in's page hands over a code, the app exchanges it. */
    private suspend fun signIn(): DesktopGoogleSignIn {
        // Only the page body is used: the code is the first code= value, ending at an ampersand or
        // double quote, and !! fails the test if there is none.
        val page = URI("${standIns.url}/desktop/signin?port=1&state=s").toURL().readText()
        val code = Regex("code=([^&\"]+)").find(page)!!.groupValues[1]
        // exchangeCode must end in DesktopSignInOutcome.Success; the same sign-in object is
        // returned so a test can signOut at its end.
        return DesktopTestEnv.get<DesktopGoogleSignIn>().also { assertIs<DesktopSignInOutcome.Success>(it.exchangeCode(code)) }
    }

    /** A copy of a sample roster under a name no other test uses. */
    private fun roster(sample: String, name: String, ext: String = "ros") = File(home, "shell-jobs/$name.$ext").also {
        // Creates the shell-jobs folder under home on first use.
        it.parentFile.mkdirs()
        // The sample is parsed and renamed before saving, so the name the app shows matches the
        // file name the tests search for.
        DesktopRosterLoader.save(RosterParser.parseRoster(File(samples, sample).readText()).apply { this.name = name }, it.path)
    }

    /** A snackbar host that shows each message at once and records it. */
    private fun CoroutineScope.snackbars(messages: MutableList<String>) = SnackbarHostState().also { host ->
        launch {
            // Polls every 5 ms while the scope is active, recording and dismissing each snackbar
            // at once so a pending showSnackbar call does not stay suspended. The loop only ends
            // when the scope is cancelled.
            while (isActive) {
                host.currentSnackbarData?.let { messages += it.visuals.message; it.dismiss() }
                delay(5)
            }
        }
    }

    /** The small sample game system installed where the program looks for game data. */
    private fun installTinyWars(): String {
        val dir = File(home, ".forces/repositories/tiny-wars/v1").apply { mkdirs() }
        // overwrite = true lets several tests install into the same directory without failing on
        // files already there.
        listOf("tiny.gst", "rangers.cat").forEach { File("src/test/resources/roster/$it").copyTo(File(dir, it), overwrite = true) }
        // The repository id in the form the settings and view models take; the roster, makeup and
        // import tests select Tiny Wars with it.
        return "tiny-wars|||tiny.gst"
    }

    @Test
    fun `startup cleans up, prunes, checks Pro, links the install, reads the flags, reports games and registers the device`() = runBlocking {
        val repositories = File(home, ".forces/repositories")
        // Differs from the repository below only in its .forces-meta content, and only this one
        // must be deleted by the cleanup.
        val embedded = File(repositories, "old-11e").apply { mkdirs(); File(this, ".forces-meta").writeText("source=embedded\n") }
        val installed = File(repositories, "mine").apply { mkdirs(); File(this, ".forces-meta").writeText("commitSha=abc\n") }
        // Removing the done flag makes the cleanup run even when an earlier run already set it.
        Preferences.userRoot().node("forces/migrations").remove("embedded11eCleanupDone")
        val dao = DesktopTestEnv.get<RosterMetaDAO>()
        // Kept exists on disk, so pruning must leave its meta while dropping the one below, whose
        // file is never created.
        val kept = roster("w40k10e.ros", "Kept")
        dao.insert(RosterMetaVO(kept.path, lastOpened = 1))
        dao.insert(RosterMetaVO(File(home, "gone.ros").path, lastOpened = 2))
        signIn()
        // Cleared after sign-in, so only the link task can set it again.
        val account = Preferences.userRoot().node("forces/account").apply { remove("linkedRcFingerprint") }
        // With no stored device id, the active-user reporter must create and store one.
        Preferences.userRoot().node("forces/desktop").remove("deviceId")
        val games = DesktopTestEnv.get<GamesRepository>()
        val game = games.save(GameVO(opponentFaction = "Orks", outcome = "win", status = "PLAYED"))
        // Queues an analytics event so the queue file has content that must later be sent and
        // emptied.
        desktopLogEvent("shell_jobs_test")

        // Run one after another on the test thread, each invoked reflectively with no arguments;
        // their effects are polled below rather than checked at once.
        listOf("cleanupEmbeddedRepositories", "pruneMissingRosterMetas", "checkProSubscriptionStatus", "linkRevenueCatIdIfSignedIn", "checkMinimumVersion", "refreshFeatureFlags")
            .forEach(::startupTask)
        games.sweepUnreportedOnLaunch()
        DesktopActiveUserReporter.fire()

        // Cleanup has finished by now: the embedded repository is gone, the installed one stays
        // and the done flag is set.
        assertFalse(embedded.exists())
        assertTrue(installed.exists())
        assertTrue(Preferences.userRoot().node("forces/migrations").getBoolean("embedded11eCleanupDone", false))
        // Waits until the kept path is still listed and the missing one is gone.
        eventually { runBlocking { dao.getAllRosters() }.map { it.filePath }.takeIf { kept.path in it && File(home, "gone.ros").path !in it } }
        eventually { account.get("linkedRcFingerprint", null) }
        eventually { RemoteFeatureFlags.isEnabled("compose.savetoaccount").takeIf { it } }
        eventually { DesktopActiveUserReporter.storedDeviceId() }
        // Waits until the saved game is marked as reported.
        eventually { AppDatabaseHolder.database.gameDAO().let { runBlocking { it.get(game)!!.reported } }.takeIf { it } }
        // The analytics queue counts as sent once its file reads empty.
        eventually { File(home, ".forces/analytics-queue.jsonl").readText().takeIf { it.isEmpty() } }
        val pro = DesktopTestEnv.get<ProSubscription>() as DesktopProSubscription
        // needsStatusCheck turns false once the Pro check has run; this account has no
        // subscription, so subscribed stays false.
        eventually { (!pro.needsStatusCheck()).takeIf { it } }
        assertFalse(pro.subscribed)
        // minVersionBlock is a private top-level state read reflectively; null means
        // checkMinimumVersion did not block this build.
        val block = mainKt.getDeclaredField("minVersionBlock").apply { isAccessible = true }.get(null) as androidx.compose.runtime.MutableState<*>
        assertNull(block.value)
    }

    @Test
    fun `a loaded army is reported once to the meta statistics`() = runBlocking {
        // Meta reports are read from the server at standIns.url.
        val meta = MetaRepositoryImpl { standIns.url }
        // Counts for one faction over the last year up to today; a missing entry counts as 0.
        suspend fun marines() = meta.getMetaReports("Warhammer 40,000 10th Edition", null, LocalDate.now().minusYears(1).toString(), LocalDate.now().toString())
            .first().results["Space Marines"]?.value ?: 0
        val before = marines()
        // nanoTime in the name keeps each run's roster distinct.
        val file = roster("w40k10e.ros", "Reported ${System.nanoTime()}")
        // The same file is loaded twice, yet the count below must grow by exactly one.
        repeat(2) { DesktopRosterRepository().loadForce(DesktopRosterLoader.load(file.path), file.path) }
        // Waits for the first report to arrive.
        eventually { runBlocking { marines() }.takeIf { it > before } }
        // Grace period, so a second report, if one were sent, would land before the exact count
        // check.
        delay(200)
        assertEquals(before + 1, marines())
    }

    @Test
    fun `a redemption link the billing server does not confirm leaves Pro off`() = runBlocking {
        val pro = DesktopTestEnv.get<ProSubscription>() as DesktopProSubscription
        // redeemWebPurchase is private and suspend, so it is found by name and invoked
        // reflectively.
        val redeem = mainKt.declaredMethods.single { it.name == "redeemWebPurchase" }.apply { isAccessible = true }
        // A suspend function takes a trailing Continuation; suspendCoroutineUninterceptedOrReturn
        // passes the current one, so the call either returns its result directly or resumes this
        // coroutine later.
        val state = suspendCoroutineUninterceptedOrReturn<Any?> { redeem.invoke(null, "tok\"en", pro.appUserId, pro, it) }
        // The call ends in Error carrying code 200 instead of Success, and Pro is not switched on.
        assertEquals(ProRedeemState.Error("Could not activate subscription (code 200). Please contact support."), state)
        assertFalse(pro.subscribed)
    }

    /**
     * Matches substrings and accepts any number of matching nodes, so the text may sit inside a
     * longer label or appear more than once.
     */
    private fun ComposeUiTest.waitForText(text: String) =
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun `rosters handed over open, unsupported ones on request, and New builds one from the installed game data`() = runComposeUiTest {
        DesktopTestEnv.start()
        // Dynamic backgrounds stay off for this test and are switched back on at its end; the last
        // selected repository makes New start from Tiny Wars.
        val tinyWars = installTinyWars()
        DesktopTestEnv.get<SettingsRepository>().run {
            setDisableDynamicBackgrounds(true)
            setLastSelectedGameSystemRepositoryId(tinyWars)
        }
        // Every path ForceLoader reports as opened, in order.
        val opened = mutableListOf<String>()
        // Raising newForceRequest asks ForceLoader for the New Roster flow; as state, each change
        // recomposes the content.
        var newForce by mutableStateOf(0)
        var onboarded by mutableStateOf(false)
        // pendingOpenFile.value is read during composition, so assigning it later recomposes
        // ForceLoader with the new file, and onDeeplinkConsumed clears it once handled.
        // Unsupported game systems show the injected button, which calls openAnyways.
        setContent {
            ForceLoader(
                selectedTab = 0, onSelectTab = {}, newForceRequest = newForce, onboardingCompleted = onboarded,
                pendingOpenFile = pendingOpenFile.value, pendingOpenUri = null, proRedeemState = ProRedeemState.Idle,
                minVersionBlock = null, onDeeplinkRedeemToken = {}, onProRedeemConsumed = {},
                onDeeplinkConsumed = { pendingOpenFile.value = null }, onUriConsumed = {},
                onForceOpened = { _, path -> opened += path },
                unsupportedGameSystemContent = { name, openAnyways, _ -> TextButton(onClick = openAnyways) { Text("Open $name anyway") } },
            )
        }
        // The early-access badge stands in the main window until the build expires.
        onNodeWithText("EARLY ACCESS").run { if (EarlyAccess.isExpired) assertDoesNotExist() else assertExists() }
        // A .rosz copy checks that a roster in that format opens too.
        val zipped = roster("aos4e.ros", "Zipped Hammers", "rosz")
        pendingOpenFile.value = zipped.path
        // Exactly one roster opened so far, and it is this one.
        waitUntil(timeoutMillis = 10_000) { opened == listOf(zipped.path) }
        waitForText("Zipped Hammers")

        // generic.ros belongs to a game system shown as unsupported, so it opens only after the
        // injected button is clicked.
        pendingOpenFile.value = File(samples, "generic.ros").path
        waitForText("Open Unknown Skirmish anyway")
        onNodeWithText("Open Unknown Skirmish anyway").performClick()
        waitUntil(timeoutMillis = 10_000) { opened.last() == File(samples, "generic.ros").path }

        // A .ros file holding plain text must end in an error message and no open.
        pendingOpenFile.value = File(home, "shell-jobs/broken.ros").apply { writeText("not a roster") }.path
        waitForText("Couldn't open broken.ros")

        // With onboarding not completed, New shows the Repository Not Downloaded notice, whose
        // button asks for the Data settings category.
        newForce = 1
        waitForText("Repository Not Downloaded")
        onNodeWithText("Go to Repositories").performClick()
        assertEquals(SettingsCategory.Data, settingsCategoryRequest.value)
        assertTrue(pendingOpenSettings.value)
        // Both requests are cleared so later tests do not find settings pending.
        settingsCategoryRequest.value = null
        pendingOpenSettings.value = false

        // Once onboarding counts as done, New walks the compose flow: name, Add Force, the Rangers
        // army, the Patrol entry, then Next.
        onboarded = true
        newForce = 2
        waitForText("Roster name")
        onNodeWithText("Roster name").performTextReplacement("Shell Patrol")
        onNodeWithText("Next").performClick()
        waitForText("Add Force")
        onNodeWithText("Add Force").performClick()
        waitForText("Rangers")
        onNodeWithText("Rangers").performClick()
        waitForText("Patrol")
        onNodeWithText("Patrol").performClick()
        onNodeWithText("Next").performClick()
        // Tiny Wars also shows as unsupported, so the new roster opens through the same injected
        // button.
        waitForText("Open Tiny Wars anyway")
        onNodeWithText("Open Tiny Wars anyway").performClick()
        // The saved file name starts with the roster name, and its content must hold exactly one
        // force, named Patrol.
        waitUntil(timeoutMillis = 10_000) { File(opened.last()).name.startsWith("Shell Patrol") }
        assertEquals("Patrol", DesktopRosterLoader.loadAny(opened.last()).roster.forces.single().name)
        DesktopTestEnv.get<SettingsRepository>().setDisableDynamicBackgrounds(false)
    }

    @Test
    fun `open in new window shows a roster in a window of its own under its name, raises it when asked again and closes it alone`() = runComposeUiTest {
        DesktopTestEnv.start()
        val hammers = roster("aos4e.ros", "Window Hammers")
        // The second call for the same path raises the existing window instead of adding one, so
        // the list ends with two windows.
        openRosterInNewWindow(hammers.path)
        openRosterInNewWindow(hammers.path)
        openRosterInNewWindow(File(samples, "generic.ros").path)
        val (window, unsupported) = rosterWindows.toList()
        // raiseRequest counts repeat requests, 1 after the single repeat, and the title is the
        // roster's own name.
        assertEquals(listOf<Any>("Window Hammers", 1), listOf(window.title.value, window.raiseRequest.value))
        var shown by mutableStateOf(window)
        // The close callback removes whichever window is shown, so closing the first leaves only
        // the other.
        setContent { RosterWindowContent(shown) { rosterWindows -= shown } }
        waitForText("Liberators")
        onAllNodesWithText("100").onFirst().assertExists()
        // onFirst because the window may hold more than one node described as Close.
        onAllNodesWithContentDescription("Close").onFirst().performClick()
        assertEquals(listOf(unsupported), rosterWindows.toList())

        // A roster of an unsupported game system waits behind the notice.
        shown = unsupported
        waitForText("Not Supported")
        onNodeWithText("Open Anyways").performClick()
        waitForText("Chief")
        // Cleared so later tests start with no roster windows.
        rosterWindows.clear()
    }

    @Test
    fun `a new roster remembers its game system and offers the account even when the quota can't be read`() {
        val tinyWars = installTinyWars()
        val first = DesktopComposeRosterViewModel()
        // Choosing with persistence stores the choice, so a fresh view model starts on the same
        // repository and game system.
        first.selectRepositoryWithPersistence(first.uiState.value.repositories.single { it.id == tinyWars })
        val next = DesktopComposeRosterViewModel()
        assertEquals(tinyWars, next.uiState.value.selectedRepository?.id)
        assertEquals("gs" to "Tiny Wars", next.selectedGameSystemId to next.selectedGameSystemName)

        // An expired token leaves the quota unreadable; account saving also needs the
        // compose.savetoaccount flag, which is waited for first.
        DesktopAccountTokenStore.token = "expired"
        eventually { RemoteFeatureFlags.isEnabled("compose.savetoaccount").takeIf { it } }
        next.refreshForcesAccountAvailability()
        eventually { next.uiState.value.takeIf { it.forcesAccountAvailable } }
        // An unread quota does not count as full.
        assertFalse(next.uiState.value.forcesAccountAtCapacity)
        // Put back so later tests run signed out.
        DesktopAccountTokenStore.token = null
    }

    @Test
    fun `force makeup offers the game system's armies, adds and removes forces and sets the points limit`() {
        val makeup = DesktopForceMakeupViewModel("Shell", "Tiny Wars", installTinyWars(), "gs")
        // Returns the first state that is no longer loading.
        val loaded = eventually { makeup.state.value.takeIf { !it.isLoading } }
        assertEquals(listOf("Rangers"), loaded.availableCatalogues)
        // The game system offers a single cost limit, 200.
        assertEquals(listOf("200"), loaded.costLimits.map { it.value })
        // gameSystem is set once loading ends; its single force entry is added under the Rangers
        // catalogue.
        makeup.addForce(makeup.gameSystem!!.forceEntries.single(), "Rangers")
        val added = eventually { makeup.state.value.takeIf { it.forces.isNotEmpty() } }
        assertTrue(added.canProceed)
        // The new limit is written into the roster being built.
        makeup.setCostLimit(added.costLimits.single(), "500")
        assertEquals("500", makeup.getCurrentRoster()!!.costLimits.single().value)
        makeup.removeForce(added.forces.single())
        // Removing the only force leaves none, and the flow can no longer proceed.
        eventually { makeup.state.value.takeIf { it.forces.isEmpty() && !it.canProceed } }
        // An id naming no installed repository ends in an error message instead of a load.
        assertEquals("Repository not found", eventually { DesktopForceMakeupViewModel("Shell", "Tiny Wars", "missing|||x.gst").state.value.errorMessage })
    }

    @Test
    fun `pasted text imports into the army picked for it`() {
        val tinyWars = installTinyWars()
        // The pasted text has a title line with points, a section header, a unit with points, a 2x
        // count and a name the army lacks.
        val import = DesktopImportRosterViewModel()
        import.updatePastedText("Wall (150 Points)\nHQ:\nCaptain (50 pts)\n2x Squad\nDragon")
        // A plain list names no game system, so none is picked for the user.
        assertNull(import.state.value.selectedRepository)
        import.selectRepository(import.state.value.repositories.single { it.id == tinyWars })
        // Selecting the repository lists its catalogues; Tiny Wars has only Rangers.
        val army = import.state.value.catalogueOptions.single()
        assertEquals("Rangers", army.displayName)
        import.importRoster()
        // Without a chosen catalogue the first importRoster left no outcome.
        assertNull(import.state.value.outcome)
        import.selectCatalogue(army.fileName)
        import.importRoster()
        val outcome = assertNotNull(import.state.value.outcome)
        // Three unit lines are counted (Captain, 2x Squad, Dragon); Captain and Squad match,
        // Dragon does not, so 2 of 3.
        assertEquals(Triple(2, 3, listOf("Dragon")), Triple(outcome.matchedCount, outcome.totalCount, outcome.unmatchedNames))
        // 2x Squad yields two selections, and the roster takes its name from the title line
        // without the points.
        assertEquals(listOf("Captain", "Squad", "Squad") to "Wall", outcome.force.selections.map { it.name } to outcome.roster.name)
        import.updatePastedText("Wall\nCaptain")
        // Changing the text clears the previous outcome.
        assertNull(import.state.value.outcome)
    }

    @Test
    fun `the recent list shows each roster with its notes and opens it`() = runComposeUiTest {
        DesktopTestEnv.start()
        val file = roster("w40k10e.ros", "Recent ${System.nanoTime()}")
        val notes = "Deploy left ${System.nanoTime()}"
        // Recording the roster and its notes in the meta repository is what puts it on the recent
        // list.
        runBlocking { DesktopTestEnv.get<RosterMetaRepository>().run { recordRoster(DesktopRosterLoader.loadAny(file.path).roster, file.path); updateNotes(file.path, notes) } }
        setContent { DesktopWelcomeScreen(onboardingCompleted = true, snackbarHostState = SnackbarHostState(), onNewRoster = {}, onImported = {}) }
        waitForText(file.nameWithoutExtension)
        // The subtitle of this sample must read exactly as below.
        waitForText("40k10e · Space Marines · 185")
        onNodeWithText(notes).assertExists()
        onNodeWithText(file.nameWithoutExtension).performClick()
        // Clicking a recent entry only sets pendingOpenFile, which is cleared here so later tests
        // start with nothing pending.
        assertEquals(file.path, pendingOpenFile.value)
        pendingOpenFile.value = null
    }

    @Test
    fun `the roster window publishes its synced copy's link and unpublishes it`() = runComposeUiTest {
        val signIn = runBlocking { signIn() }
        val repo = DesktopTestEnv.get<SharedSyncedRosterRepository>()
        val local = roster("w40k10e.ros", "Window share")
        val json = RosterParser.encodeRoster(DesktopRosterLoader.loadAny(local.path).roster, prettyPrint = true)
        // DeleteLocalCopyPolicy removes the original; the window shows the synced copy from
        // localFile.
        val synced = runBlocking { repo.elevateLocalRoster(local, local.nameWithoutExtension, "generic", json, DeleteLocalCopyPolicy) }
        val copy = synced.localFile!!
        setContent { PlayView(DesktopRosterLoader.loadAny(copy.path), copy.path, onOpenRoster = {}, onClose = {}) }
        // Opens the first More options menu, waits for the item and clicks it.
        fun menu(item: String) {
            onAllNodesWithContentDescription("More options").onFirst().performClick()
            waitForText(item)
            onNodeWithText(item).performClick()
        }
        menu("Publish Link")
        waitForText("Roster published")
        // Publishing stores a share token on the synced roster; unpublishing removes it again.
        assertNotNull(runBlocking { repo.syncedRosterForFile(copy) }?.summary?.token)
        menu("Unpublish")
        // After Unpublish the menu must offer Publish Link again.
        onAllNodesWithContentDescription("More options").onFirst().performClick()
        waitForText("Publish Link")
        assertNull(runBlocking { repo.syncedRosterForFile(copy) }?.summary?.token)
        // Removes the roster from the account and signs out so later tests start clean.
        runBlocking { repo.deleteRoster(synced.summary.id) }
        signIn.signOut()
    }

    @Test
    fun `a roster saved to the account lists, takes notes, shares by a working link, downloads again and is deleted`() = runBlocking {
        val signIn = signIn()
        val repo = DesktopTestEnv.get<SharedSyncedRosterRepository>()
        val local = roster("generic.ros", "Synced ${System.nanoTime()}")
        val messages = mutableListOf<String>()
        val opened = mutableListOf<String>()
        val elevating = mutableStateOf(false)
        // The snackbar loop runs until cancelChildren at the end of this test.
        val host = snackbars(messages)
        // The action is invoked at once; elevating is its busy flag, and the open callback
        // receives the synced copy's path.
        ElevateLocalRosterAction(local.path, repo, host, elevating, mutableStateOf(null), { opened += it }, DeleteLocalCopyPolicy)()
        assertEquals(listOf("Roster is now synced with your account"), messages)
        // The original file is removed and the busy flag is false again.
        assertFalse(local.exists() || elevating.value)
        val copy = File(opened.single())

        val state = mutableStateOf<SyncedRostersLoadState>(SyncedRostersLoadState.Loading)
        // Refills state with the account's list; rosters() throws ClassCastException whenever
        // state is not Loaded.
        retrySyncedRosterLoad(repo, state)
        val rosters = { (state.value as SyncedRostersLoadState.Loaded).rosters }
        // Matching by the downloaded copy picks this test's roster among any others in the
        // account.
        val id = rosters().single { it.localFile?.absoluteFile == copy.absoluteFile }.summary.id
        // Reads state anew on each call, so it reflects the latest reload.
        fun mine() = rosters().single { it.summary.id == id }
        assertEquals(local.nameWithoutExtension, mine().summary.name)

        val force = DesktopRosterLoader.loadAny(copy.path).apply { roster.customNotes = "Flank left" }
        // Saves the notes locally, pushes them to the account and reloads the list into state.
        saveNotesAndLoadSyncedRosters(force, copy, DesktopTestEnv.get(), "Flank left", repo, state)
        assertContains(repo.fetchRosterContent(id), "Flank left")
        assertEquals("Flank left", DesktopTestEnv.get<RosterMetaRepository>().findByPath(copy.absolutePath)?.customNotes)
        // A successful push leaves the listed roster up to date.
        assertFalse(mine().isStale())
        // A push the account refuses is marked on the roster; the notes stay saved here.
        val token = DesktopAccountTokenStore.token
        DesktopAccountTokenStore.token = "expired"
        force.roster.customNotes = "Flank right"
        saveNotesAndLoadSyncedRosters(force, copy, DesktopTestEnv.get(), "Flank right", repo, state)
        assertEquals("Flank right" to true, DesktopTestEnv.get<RosterMetaRepository>().findByPath(copy.absolutePath)!!.let { it.customNotes to it.syncPushFailed })
        DesktopAccountTokenStore.token = token
        // With the token back, this push succeeds and clears the failure flag.
        repo.pushToSyncedAccountIfNeeded(copy)
        assertFalse(DesktopTestEnv.get<RosterMetaRepository>().findByPath(copy.absolutePath)!!.syncPushFailed)
        // A rename from the roster window reaches the account, and the window reloads.
        force.roster.name = "Renamed $id"
        var reloaded = false
        // The callback only records that a reload was requested.
        saveRosterAndReload(force, copy.path, repo) { reloaded = true }
        retrySyncedRosterLoad(repo, state)
        assertEquals("Renamed $id" to true, mine().summary.name to reloaded)

        publishSyncedRoster(repo, mine(), state)
        // The share link is built from the token publishing stored, and must serve the same
        // content as the account.
        val link = sharedRosterUrl(mine().summary.token!!)
        assertEquals(repo.fetchRosterContent(id), URI(link).toURL().readText())
        retrySyncedRosterLoad(repo, state)
        // Publishing alone does not make the roster stale.
        assertFalse(mine().isStale())
        unpublishSyncedRoster(repo, mine(), state)
        assertNull(mine().summary.token)
        // Once unpublished the link gets an HTTP error, which URL.readText raises as
        // FileNotFoundException.
        assertFailsWith<FileNotFoundException> { URI(link).toURL().readText() }

        // Deleting the whole download folder forces a fresh download.
        copy.parentFile.deleteRecursively()
        // Holds the id while the download runs; it must be null afterwards.
        val downloading = mutableStateOf<String?>(id)
        downloadSyncedRosterAndOpen(repo, SyncedRoster(mine().summary), { opened += it }, state, downloading)
        val again = File(opened.last())
        // The fresh copy lands in the old folder and becomes the roster's localFile.
        assertEquals(listOf(copy.parentFile, again), listOf(again.parentFile, mine().localFile))
        assertTrue(again.exists() && downloading.value == null)

        val deleting = mutableStateOf<String?>(id)
        // Deleting takes the roster out of state and the account, removes the local copy and
        // clears deleting.
        deleteSyncedRoster(false, mine(), repo, id, state, deleting)
        assertTrue(rosters().none { it.summary.id == id })
        assertTrue(repo.list().none { it.summary.id == id } && deleting.value == null && !again.exists())

        // A roster without forces can't go to ListForge: it is fetched, and the user is told.
        val empty = repo.elevateLocalRoster(roster("generic.ros", "Left behind"), "Left behind", "generic", "{}", DeleteLocalCopyPolicy)
        openSyncedRosterInListForge(SyncedRoster(empty.summary), repo, host, mutableStateOf(null), state)
        // Two messages: the one from moving the roster to the account plus this failure.
        eventually { messages.takeIf { it.size == 2 } }
        assertEquals("Couldn't prepare this roster for ListForge.", messages.last())

        // Signing out drops the downloads; the list then can't load and offers a retry.
        signIn.signOut()
        // Signing out empties the synced folder, possibly later, hence the polling.
        eventually { File(home, ".forces/synced").list()?.takeIf { it.isEmpty() } }
        retrySyncedRosterLoad(repo, state)
        // Without a signed-in account the list fails to load and state becomes Error.
        assertEquals(SyncedRostersLoadState.Error, state.value)
        // Stops the snackbar loop launched into this runBlocking scope; without it runBlocking
        // would wait forever.
        coroutineContext.cancelChildren()
    }
}
