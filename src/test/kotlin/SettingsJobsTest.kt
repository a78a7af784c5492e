/*
 * Drives the desktop Settings window, the sign-in flow, the Pro restore helpers and the deep-link
 * tester end to end, and checks the state each action leaves in the SettingsRepository,
 * DesktopProSubscription and DesktopGoogleSignIn taken from DesktopTestEnv. UI tests run under
 * runComposeUiTest and click through panes by visible text, polling with waitUntil where content
 * arrives asynchronously. Sign-in and deep-link tests run as plain coroutines under runBlocking.
 * Tests change the shared objects directly: the subscribed flag, theme, tints, swatch, grouping
 * and dynamic backgrounds. Each test puts back what it changed in try/finally blocks or through
 * the @AfterTest hook, so the next test starts unpaid on the default theme.
 */
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontListFontFamily
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowState
import com.selvivia.forces.desktop.APP_ICONS
import com.selvivia.forces.desktop.DeepLinkDebugViewModel
import com.selvivia.forces.desktop.DesktopAccountTokenStore
import com.selvivia.forces.desktop.DesktopDynamicBackgroundView
import com.selvivia.forces.desktop.DesktopGoogleSignIn
import com.selvivia.forces.desktop.DesktopSignInOutcome
import com.selvivia.forces.desktop.ForcesTheme
import com.selvivia.forces.desktop.SettingsCategory
import com.selvivia.forces.desktop.SettingsView
import com.selvivia.forces.desktop.loadAppIconPainter
import com.selvivia.forces.desktop.restoreProSubscription
import com.selvivia.forces.desktop.runForcesProRestore
import com.selvivia.forces.desktop.settingsCategoryRequest
import com.selvivia.forcescore.helpers.DesktopProSubscription
import com.selvivia.forcescore.helpers.ProSubscription
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcesmodels.AppCopy
import com.selvivia.forcesmodels.ThemeOption
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.URI
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The Settings window's jobs, through the program's own wiring and the stand-ins. */
@OptIn(ExperimentalTestApi::class)
class SettingsJobsTest {
    /**
     * Kotlin runs init blocks and property initializers in declaration order, so DesktopTestEnv is
     * switched here before the three get calls below fetch their instances.
     */
    init {
        DesktopTestEnv.useStandIns()
    }

    private val settings = DesktopTestEnv.get<SettingsRepository>()
    /**
     * The cast is needed because the tests write subscribed and read lastStatusCheckDate and
     * appUserId on the desktop type; if another type were bound, construction would throw
     * ClassCastException and every test in the class would fail.
     */
    private val pro = DesktopTestEnv.get<ProSubscription>() as DesktopProSubscription
    private val signIn = DesktopTestEnv.get<DesktopGoogleSignIn>()

    /**
     * Runs after every test, passing or failing. It resets only the subscribed flag and the theme;
     * tests that change tints, swatches, grouping or backgrounds restore those themselves.
     */
    @AfterTest
    fun unpaid() {
        pro.subscribed = false
        settings.setTheme(ThemeOption.DEFAULT.key)
    }

    @Test
    fun `every Settings pane opens from the sidebar with its content`() = runComposeUiTest {
        setContent { SettingsView(onDismiss = {}, windowState = WindowState(size = DpSize(700.dp, 900.dp))) }
        // With no sidebar click yet, the opening pane must already show the Pro pitch and the
        // Restore Purchase button.
        onNodeWithText("Forces Pro unlocks:").assertExists()
        onNodeWithText("Restore Purchase").assertExists()
        // Clicks a sidebar label, then asserts each given text. onNodeWithText fails when more
        // than one node matches, so every label and text passed here must appear exactly once on
        // screen.
        fun open(label: String, vararg shown: String) {
            onNodeWithText(label).performClick()
            shown.forEach { onNodeWithText(it).assertExists() }
        }
        // Data: clearing downloaded data removes every installed game system.
        val installed = File(System.getProperty("user.home"), ".forces/repositories/clear-me/v1").apply { mkdirs() }
        // A real game-system file is written under the user's home so that the Data pane has an
        // installed system to clear. The !! fails the test at once if the roster resource is
        // missing.
        File(installed, "tiny.gst").writeText(javaClass.getResource("/roster/tiny.gst")!!.readText())
        open("Data", "Game System Repositories")
        // The installed list loads asynchronously. Waiting up to 10 s for any node containing
        // "Installed (" makes sure the clear button acts on a loaded list.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Installed (", substring = true).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Clear downloaded data").performClick()
        // This second click confirms the dialog opened by the first. The test then waits for the
        // empty-state text and checks that the directory is gone from disk, not just from the UI.
        onNodeWithText("Clear").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("No game systems installed.", substring = true).fetchSemanticsNodes().isNotEmpty() }
        assertFalse(installed.exists())
        open("Privacy", "Device ID")
        open("Experimental", "JSON roster format")
        // The first toggleable node on the Experimental pane must read as on in this setup.
        onAllNodes(isToggleable())[0].assertIsOn()
        // The expected heading is built from AppCopy.appVersion, so the assertion follows the
        // version constant.
        open("What's New", "Forces Desktop ${AppCopy.appVersion}")
        open("Help", "Join the Discord", "@examplestudio.bsky.social", "Download for Android", "Send diagnostic report")
        // Editions share one sidebar row; each chip opens its own page.
        onAllNodesWithText("3e")[0].performClick()
        // Several edition chips share the label "3e", so index 0 is clicked. Here it opens the Age
        // of Sigmar 3e page with its Grand Alliance option.
        onNodeWithText("Age of Sigmar 3e").assertExists()
        onNodeWithText("Organize meta by Grand Alliance").assertExists()
        // A category can also be requested by writing settingsCategoryRequest. The view must open
        // the page and reset the request to null, which the last assertion checks.
        settingsCategoryRequest.value = SettingsCategory.AdeptusTitanicus
        waitForIdle()
        onNodeWithText("No settings for this game system yet.").assertExists()
        assertNull(settingsCategoryRequest.value)
    }

    @Test
    fun `the update check and Check Now answer from the server`() = runComposeUiTest {
        setContent { SettingsView(onDismiss = {}, windowState = WindowState(size = DpSize(700.dp, 900.dp))) }
        onNodeWithText("General").performClick()
        onNodeWithText("Check for Updates").performClick()
        // The update check answers asynchronously; the test waits up to 10 s for the up-to-date
        // message.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("You're running the latest version.").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Help").performClick()
        onNodeWithText("Check Now").performScrollTo().performClick()
        // The matcher text is re-read from pro.lastStatusCheckDate on every poll. While it is null
        // the test looks for "?", so the wait ends only once the check has stored a date and the
        // pane shows it.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(pro.lastStatusCheckDate ?: "?").fetchSemanticsNodes().isNotEmpty() }
        // subscribed is false here, so the status area must also show a "No" text.
        onNodeWithText("No").assertExists()
    }

    @Test
    fun `Pro settings stay locked without Pro and open when the backend grants it`() = runComposeUiTest {
        setContent { SettingsView(onDismiss = {}, windowState = WindowState(size = DpSize(700.dp, 900.dp))) }
        onNodeWithText("Themes & Style").performClick()
        onNodeWithText("Themes other than the free ones need Forces Pro.").assertExists()
        // Clicking a paid theme without Pro must leave the stored theme at the default key. The
        // lock is checked in the repository, not only in the UI.
        onNodeWithText("Dracula").performClick()
        assertEquals(ThemeOption.DEFAULT.key, settings.theme.value)
        onNodeWithText("Media").performClick()
        onNodeWithText("Gradient").assertIsNotEnabled()
        onNodeWithText("Mathhammer").performClick()
        // Without Pro, the first toggle on the Mathhammer pane is disabled.
        onAllNodes(isToggleable())[0].assertIsNotEnabled()
        // The 40k 10e page mixes options: its first toggle is locked without Pro, while the second
        // stays usable.
        settingsCategoryRequest.value = SettingsCategory.Warhammer40k10e
        waitForIdle()
        onAllNodes(isToggleable())[0].assertIsNotEnabled()
        onAllNodes(isToggleable())[1].assertIsEnabled()

        // Pro set by test code only, as a backend verdict would.
        pro.subscribed = true
        // waitForIdle lets the UI recompose after the flag change before the toggle is expected to
        // be enabled.
        waitForIdle()
        onAllNodes(isToggleable())[0].assertIsEnabled()
        onNodeWithText("Mathhammer").performClick()
        // The current value is saved so the test can check that the toggle flips it, then write it
        // back right after, leaving the setting unchanged for later tests.
        val precise = settings.mathhammerHighComplexity.value
        onAllNodes(isToggleable())[0].performClick()
        assertEquals(!precise, settings.mathhammerHighComplexity.value)
        settings.setMathhammerHighComplexity(precise)
        onNodeWithText("Themes & Style").performClick()
        onNodeWithText("Dracula").performClick()
        // With Pro, the same Dracula click now reaches the repository.
        assertEquals(ThemeOption.DRACULA.key, settings.theme.value)
    }

    @Test
    fun `tints, swatches and the games grouping are set from their panes and recolour the app`() = runComposeUiTest {
        // primary and dark are overwritten from inside ForcesTheme's content on every
        // recomposition, so the test can read the theme's effective colour directly.
        var primary = Color.Unspecified
        var dark = false
        setContent {
            Column {
                // ForcesTheme and SettingsView are siblings in the Column, not nested. Both read
                // the same repository, so edits made in the settings pane must recolour the
                // sibling.
                ForcesTheme(settings) {
                    primary = MaterialTheme.colorScheme.primary
                    dark = isSystemInDarkTheme()
                }
                SettingsView(onDismiss = {}, windowState = WindowState(size = DpSize(700.dp, 900.dp)))
            }
        }
        try {
            onNodeWithText("Themes & Style").performClick()
            // Typing the hex digits without "#" into the Primary field must make the primary
            // colour 0xFFD32F2F. The test waits rather than asserting at once because the change
            // reaches the theme through state.
            onNode(hasSetTextAction() and hasText("Primary")).performTextInput("D32F2F")
            waitUntil { primary == Color(0xFFD32F2F) }
            // Unlinked, the dark tint serves dark mode only.
            val isSwitch = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch)
            // The first switch on the pane unlinks the light and dark tints. After that, the dark
            // field affects dark mode only: the expected primary is 2E7D32 when the system reports
            // dark, and D32F2F otherwise.
            onAllNodes(isSwitch)[0].performClick()
            onNode(hasSetTextAction() and hasText("Primary (dark)")).performTextInput("2E7D32")
            waitUntil { primary == Color(if (dark) 0xFF2E7D32 else 0xFFD32F2F) }

            // Pro set by test code only; a picked swatch wins over the tints.
            pro.subscribed = true
            // The World Cup theme is set straight on the repository rather than through the
            // picker, so the swatch list appears.
            settings.setTheme(ThemeOption.WORLD_CUP.key)
            onNodeWithText("Ghana").performScrollTo().performClick()
            // Picking the swatch stores the lowercase key. The wait below expects a different
            // primary for dark and light mode, and none of the earlier tints.
            assertEquals("ghana", settings.themeSwatch.value)
            waitUntil { primary == Color(if (dark) 0xFFD3293C else 0xFFCE1126) }

            onNodeWithText("Media").performClick()
            // onNode fails unless exactly one switch exists on the Media pane. That switch turns
            // grouping of games by system on.
            onNode(isSwitch).performClick()
            assertTrue(settings.getGamesGroupBySystem().value)
        } finally {
            // Runs even after a failed assertion. Both tints are cleared with empty strings, the
            // colours are relinked, the swatch is dropped and grouping is turned off, because
            // @AfterTest resets only the theme and the subscribed flag.
            listOf(settings::setThemePrimaryLightTint, settings::setThemePrimaryDarkTint).forEach { it("") }
            settings.setThemeColorsLinked(true)
            settings.setThemeSwatch(null)
            settings.setGamesGroupBySystem(false)
        }
    }

    /** The primary and background a theme's file gives for the shown mode (a swatch theme's from its first swatch). */
    private fun fileColors(key: String, systemDark: Boolean): Pair<Color, Color> {
        // The theme file is read from test resources by its key; the !! fails fast if no file
        // matches.
        val json = Json.parseToJsonElement(javaClass.getResource("/themes/$key.json")!!.readText()).jsonObject
        val style = json.getValue("appearance").jsonObject.getValue("userInterfaceStyle").jsonPrimitive.content
        // userInterfaceStyle decides the mode. "dark" forces dark and "light" forces light; any
        // other value follows systemDark.
        val dark = style == "dark" || (style != "light" && systemDark)
        // In dark mode the colorsDark table is used when present and colors otherwise. Light mode
        // always uses colors.
        val colors = (json["colorsDark"]?.takeIf { dark } ?: json.getValue("colors")).jsonObject
        // For a swatch theme, the mode's object from the first swatch is taken, and its entries
        // win over the colour table for each name looked up.
        val swatch = json["swatches"]?.jsonArray?.first()?.jsonObject?.get(if (dark) "dark" else "light") as JsonObject?
        fun hex(name: String) = Color(("FF" + (swatch?.get(name) ?: colors.getValue(name)).jsonPrimitive.content.removePrefix("#")).toLong(16))
        // hex strips "#", prefixes FF for full alpha and parses base 16, so "#123456" becomes
        // Color(0xFF123456).
        return hex("primary") to hex("background")
    }

    @Test
    fun `every picker theme applies its colours, fonts and background without an error`() = runComposeUiTest {
        // System.err is captured for the whole theme sweep. Any exception printed while themes
        // switch fails the test at the end, with the captured text as the message.
        val errors = ByteArrayOutputStream()
        val stderr = System.err
        System.setErr(PrintStream(errors))
        try {
            pro.subscribed = true
            settings.setThemeSwatch(null)
            settings.setDisableDynamicBackgrounds(false)
            var shown: Triple<ColorScheme, Typography, Boolean>? = null
            // With autoAdvance off, the test clock moves only when show advances it by 50 ms, so
            // every theme is checked at the same point in time.
            mainClock.autoAdvance = false
            setContent {
                ForcesTheme(settings) {
                    shown = Triple(MaterialTheme.colorScheme, MaterialTheme.typography, isSystemInDarkTheme())
                    Column {
                        Box(Modifier.testTag("background")) { DesktopDynamicBackgroundView() }
                        Text("Title", style = MaterialTheme.typography.titleLarge)
                        Text("Body")
                    }
                }
            }
            // Sets the theme, then the swatch (null clears it), advances the clock and waits for
            // idle. Afterwards shown holds the scheme, typography and dark flag of the new theme.
            fun show(theme: String, swatch: String? = null) {
                settings.setTheme(theme)
                settings.setThemeSwatch(swatch)
                mainClock.advanceTimeBy(50)
                waitForIdle()
            }
            // Country entries are skipped here; they are shown below as swatches of the World Cup
            // theme.
            for (theme in ThemeOption.entries.filterNot { it.isCountry }) {
                show(theme.key)
                val (colors, type, dark) = shown!!
                // The expected colours come from the theme's own file, for the mode actually in
                // effect; the key is used as the failure message.
                assertEquals(fileColors(theme.key, dark), colors.primary to colors.background, theme.key)
                val typography = Json.parseToJsonElement(javaClass.getResource("/themes/${theme.key}.json")!!.readText())
                    .jsonObject.getValue("typography").jsonObject
                val title = type.titleLarge.fontFamily
                // A titleFont entry or a rounded design must give a FontListFontFamily, and a
                // serif design FontFamily.Serif. Any other theme's title font is left unchecked.
                when {
                    "titleFont" in typography || typography["fontDesign"]?.jsonPrimitive?.content == "rounded" -> assertIs<FontListFontFamily>(title, theme.key)
                    typography["fontDesign"]?.jsonPrimitive?.content == "serif" -> assertEquals(FontFamily.Serif, title, theme.key)
                }
                // Every theme's dynamic background must lay out with a nonzero width.
                assertTrue(onNodeWithTag("background").fetchSemanticsNode().size.width > 0, theme.key)
            }
            // Each World Cup country draws its own background.
            ThemeOption.entries.filter { it.isCountry }.forEach { show(ThemeOption.WORLD_CUP.key, it.key) }

            settings.setDisableDynamicBackgrounds(true)
            show(ThemeOption.SPACE.key)
            // With dynamic backgrounds disabled, the background box must collapse to zero width.
            assertEquals(0, onNodeWithTag("background").fetchSemanticsNode().size.width)
            // A lapsed Pro falls back to the free default theme.
            pro.subscribed = false
            show(ThemeOption.SPACE.key)
            // After Pro lapses, selecting the paid Space theme must yield the default theme's
            // primary for the current mode.
            assertEquals(fileColors(ThemeOption.DEFAULT.key, shown!!.third).first, shown!!.first.primary)
        } finally {
            // stderr is restored before the check below, so the assertion's own output is not
            // captured.
            System.setErr(stderr)
            settings.setDisableDynamicBackgrounds(false)
        }
        assertFalse("Exception" in errors.toString(), errors.toString())
    }

    @Test
    fun `every app icon loads and an unknown one falls back to the default`() {
        // Comparing the map size with the count of distinct values proves that no two icon keys
        // share a value.
        assertEquals(APP_ICONS.size, APP_ICONS.values.toSet().size)
        APP_ICONS.keys.forEach { assertNotNull(loadAppIconPainter(it), it) }
        // The fallback for an unknown key is checked only by intrinsic size against the default
        // icon.
        assertEquals(loadAppIconPainter("default")!!.intrinsicSize, loadAppIconPainter("nope")!!.intrinsicSize)
    }

    @Test
    fun `a new user signs in through the pasted link, stays unpaid, restores nothing and signs out`() = runBlocking {
        // The callback acts as the browser. It fetches the authorization page, takes the first
        // href on it, and follows that link, first with a changed state value and then as given.
        val outcome = signIn.signIn { url ->
            val link = Regex("href=\"([^\"]+)\"").find(URI(url).toURL().readText())!!.groupValues[1]
            // A redirect of another attempt is turned away and the listener keeps waiting.
            assertContains(URI(link.replace(Regex("state=\\w+"), "state=other")).toURL().readText(), "Sign in failed")
            // Only the link with the original state completes the sign-in, so signIn returns after
            // this request.
            assertContains(URI(link).toURL().readText(), "You're signed in")
        }
        assertIs<DesktopSignInOutcome.Success>(outcome)
        // The signed-in email must be the local user name at localhost, and a token must be
        // stored.
        assertEquals("${System.getProperty("user.name")}@localhost", signIn.state.value.email)
        assertNotNull(DesktopAccountTokenStore.token)
        signIn.refreshProStatus()
        assertFalse(pro.subscribed)
        // After a refresh, the new account is neither subscribed nor flagged for another status
        // check.
        assertFalse(pro.needsStatusCheck())

        val result = mutableStateOf<Pair<Boolean, String>?>(null)
        val restoring = mutableStateOf(true)
        // result and restoring are state holders written by the restore. restoring starts true and
        // must end false, with a no-subscription message as the result.
        runForcesProRestore(signIn, pro, mutableStateOf(signIn.state.value), result, restoring)
        assertEquals(false to "No active Pro subscription found on this account.", result.value)
        assertFalse(restoring.value || pro.subscribed)
        // The form's restore by purchase email is answered too, and still grants nothing.
        val form = mutableStateOf(true)
        // The email restore is answered with a failure. The form state must stay true and Pro
        // stays off.
        restoreProSubscription(pro.appUserId, restoring, result, form, mutableStateOf(true), "a@b.c", pro)
        assertEquals(false to "No Pro purchase found to restore", result.value)
        assertTrue(form.value && !pro.subscribed)

        // Signing out must clear the stored token as well as the signed-in state.
        signIn.signOut()
        assertNull(DesktopAccountTokenStore.token)
        assertFalse(signIn.state.value.isSignedIn)
    }

    @Test
    fun `a used code fails sign-in and a token the server rejects signs out`() = runBlocking {
        // Exchanging an already used code yields Failed with the 401 message, not an exception.
        assertEquals(DesktopSignInOutcome.Failed("Sign in failed (401)."), signIn.exchangeCode("used"))
        // A token the server rejects must be cleared by refreshProfile, which leaves the user
        // signed out.
        DesktopAccountTokenStore.token = "made-up"
        signIn.refreshProfile()
        assertNull(DesktopAccountTokenStore.token)
        assertFalse(signIn.state.value.isSignedIn)
    }

    @Test
    fun `the deep-link tester posts the token of a wrapped link and grants nothing`() = runBlocking {
        val tester = DeepLinkDebugViewModel(pro)
        // Sets the URL and starts the test, then polls the output every 20 ms until the given
        // marker appears. withTimeout throws after 10 s if it never does.
        suspend fun run(url: String, last: String): String {
            tester.setInputUrl(url)
            tester.testDeepLink()
            return withTimeout(10_000) {
                while (last !in tester.output.value) delay(20)
                tester.output.value
            }
        }
        // The deep link is nested in a url query parameter. The output must show the token
        // shortened with "...", a 200 response and the final FAILED marker, and no Pro is granted.
        val posted = run("https://site.example/open?url=rc-placeholder://redeem?x=1&redemption_token=abc", "FAILED")
        assertContains(posted, "redemption_token: abc...")
        assertContains(posted, "Response code: 200")
        assertFalse(pro.subscribed)
        // Without a redemption token, the run ends in ERROR before any POST is attempted.
        val missing = run("rc-placeholder://redeem?x=1", "ERROR")
        assertFalse("POSTing" in missing)
    }
}
