/*
 * Starts the desktop app and runs its windows. `main` first sets up logging, crash reporting, the
 * databases and dependency injection, then starts startup jobs on `backgroundScope` and registers
 * OS handlers, and finally runs the Compose application with a main window, one window per entry
 * in `rosterWindows`, and an optional settings window. OS handlers, command-line parsing and
 * background jobs never touch the windows directly. They write to top-level Compose states
 * (`pendingOpenFile`, `pendingOpenUri`, `pendingOpenSettings`, `proRedeemState`,
 * `minVersionBlock`), which the windows read and reset through callbacks. `startKoin` must run
 * before anything reads the lazily injected top-level values.
 */
package com.selvivia.forces.desktop

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.KeyShortcut
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.loadImageBitmap
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.MenuBar
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

import com.selvivia.forcescore.appdatabase.AppDatabaseHolder
import com.selvivia.forcescore.appdatabase.RosterMetaDAO
import com.selvivia.forcescore.appdatabase.RosterMetaRepository
import com.selvivia.forcescore.appdatabase.RosterMetaVO
import com.selvivia.forcescore.appdatabase.games.GamesRepository
import com.selvivia.forcescore.featureflags.RemoteFeatureFlags
import com.selvivia.forcescore.helpers.DesktopProSubscription
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.MinVersionChecker
import com.selvivia.forcescore.helpers.ProSubscription
import com.selvivia.forcescore.repository.JvmHttpClientConfig
import com.selvivia.forcescore.repository.RepositoryHelper
import com.selvivia.forcescore.repository.RepositoryMetaFormatter
import com.selvivia.forcescore.settings.ServerConfig
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcescore.thumbnails.cache.ThumbnailDatabaseHolder
import com.selvivia.forcescore.utils.BuildConfiguration
import com.selvivia.forcesmodels.AppCopy
import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.ThemeSwatches

import io.sentry.Sentry

import java.awt.Color
import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Taskbar
import java.io.File
import java.io.FilenameFilter
import java.net.HttpURLConnection
import java.net.URI
import java.util.prefs.Preferences

import javax.imageio.ImageIO
import javax.swing.JComponent
import javax.swing.RootPaneContainer
import javax.swing.UIManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.skiko.SystemTheme
import org.jetbrains.skiko.currentSystemTheme
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.java.KoinJavaComponent.get
import org.koin.java.KoinJavaComponent.inject

/**
 * Maps an icon's display name to its classpath resource file. A LinkedHashMap keeps insertion
 * order, so iterating it yields "default" first and then the others as written.
 */
val APP_ICONS: LinkedHashMap<String, String> = linkedMapOf(
    "default" to "icon.png",
    "10th edition" to "icon-10e.png",
    "11th ed. angels" to "icon-11e-angels.png",
    "11th ed. orkz" to "icon-11e-orkz.png",
    "40k" to "icon-40k.png",
    "40k II" to "icon-40k2.png",
    "aeronautica" to "icon-ai.png",
    "an old world" to "icon-oldworld.png",
    "aos" to "icon-aos.png",
    "art" to "icon-art1.png",
    "art II" to "icon-art2.png",
    "art III" to "icon-art.png",
    "chaos" to "icon-chaos.png",
    "chaos II" to "icon-chaos2.png",
    "daemon blue" to "icon-daemon-blue.png",
    "daemon green" to "icon-daemon-green.png",
    "daemon purple" to "icon-daemon-purple.png",
    "daemon rat" to "icon-daemon-rat.png",
    "daemon red" to "icon-daemon-red.png",
    "clean" to "icon-clean.png",
    "code" to "icon-code.png",
    "corporate" to "icon-corporate.png",
    "dark" to "icon-dark.png",
    "down under" to "icon-downunder.png",
    "dracula" to "icon-dracula.png",
    "fantasy ball" to "icon-fantasyball.png",
    "flatness" to "icon-flatness.png",
    "flatness III" to "icon-flatness3.png",
    "hearts" to "icon-hearts.png",
    "heresy" to "icon-heresy.png",
    "kill team" to "icon-kt.png",
    "maple syrup" to "icon-maplesyrup.png",
    "mechanicus" to "icon-mechanicus.png",
    "nippon" to "icon-nippon.png",
    "offblast" to "icon-offblast.png",
    "retro" to "icon-retro.png",
    "ringbearer" to "icon-ringbearer.png",
    "schnitzel" to "icon-schnitzel.png",
    "scribe" to "icon-scribe.png",
    "shamrock" to "icon-shamrock.png",
    "skeuomorphic" to "icon-skeuomorphic.png",
    "slava ukraini" to "icon-slavaukraini.png",
    "space dwarf" to "icon-spacedwarf.png",
    "star spangled" to "icon-starspangled.png",
    "union jack" to "icon-unionjack.png",
    "vibrant" to "icon-vibrant.png",
    "viking" to "icon-viking.png",
    "viva la" to "icon-vivala.png",
    "voxel" to "icon-voxel.png",
    "warcry" to "icon-warcry.png",
)

/**
 * Name of the active app icon, a key of `APP_ICONS`. Every window passes it to
 * `loadAppIconPainter` while composing, so changing it recomposes their icons; `main` seeds it
 * from preferences before the application starts.
 */
val selectedAppIcon: MutableState<String> = mutableStateOf("default")

/**
 * Preference key under the "forces/desktop" node that holds the chosen icon name; `main` reads it
 * with "default" as the fallback.
 */
private const val PREF_APP_ICON = "appIconName"

/**
 * These `inject` delegates are lazy: the first read looks them up in Koin, so nothing may read
 * them before `startKoin` in `main` has run.
 */
private val settingsRepository by inject<SettingsRepository>(SettingsRepository::class.java)
private val repositoryHelperForOnboarding by inject<RepositoryHelper>(RepositoryHelper::class.java)
private val rosterMetaDAO by inject<RosterMetaDAO>(RosterMetaDAO::class.java)

/**
 * Shared IO-dispatcher scope for the fire-and-forget startup jobs, roster recording and pro
 * redemption below.
 */
internal val backgroundScope = CoroutineScope(Dispatchers.IO)

/**
 * Stays null until `checkMinimumVersion` gets an UpdateRequired result. It is passed to
 * `ForceLoader` on each recomposition, and only that function in this file writes it.
 */
private val minVersionBlock = mutableStateOf<UpdateCheckState.BelowMinimum?>(null)

// Internal: DeepLinkHandler.kt, PendingFile.kt and PendingSettings.kt read and clear these.
// macOS Apple Event: roster file open request
internal val pendingOpenFile = mutableStateOf<String?>(null)
// macOS Apple Event: Preferences/Settings requested
internal val pendingOpenSettings = mutableStateOf(false)
// macOS Apple Event: URI open request
internal val pendingOpenUri = mutableStateOf<String?>(null)
// Rosters opened in windows of their own ("Open in new window"), beside the main window
internal val rosterWindows = mutableStateListOf<RosterWindow>()

/** Opens [path] in a window of its own, or raises the window that already shows it. */
internal fun openRosterInNewWindow(path: String) {
    // Paths are compared as exact strings. On a match the window's `raiseRequest` counter goes up,
    // which restarts the `LaunchedEffect` keyed on it in that window, and that effect calls
    // `toFront`. For example, a counter at 2 becomes 3 and the window is raised.
    rosterWindows.firstOrNull { it.repository.filePath == path }?.let { it.raiseRequest.value++; return }
    // The window is added only when `open` reports success. Adding it to the snapshot list makes
    // the `application` block compose a new `Window` for it.
    RosterWindow().takeIf { it.open(path) }?.let { rosterWindows += it }
}

// Pro subscription redemption state
internal val proRedeemState = mutableStateOf<ProRedeemState>(ProRedeemState.Idle)

// Escapes backslashes and quotes so values can be embedded in a JSON string literal.
private fun jsonEscape(value: String): String =
    value.replace("\\", "\\\\").replace("\"", "\\\"")

/**
 * Posts a redemption token and user id as JSON to the server's redeem endpoint and turns the
 * result into a `ProRedeemState`. Success needs a 2xx status and a body that contains the exact
 * text "subscribed":true. Before returning Success it marks `proSubscription` as subscribed and
 * logs a purchase event. Any other status, or any exception, becomes an Error carrying the code or
 * the exception class and message, so the caller always gets a state and never an exception.
 */
private suspend fun redeemWebPurchase(
    redemptionToken: String,
    appUserId: String,
    proSubscription: ProSubscription,
): ProRedeemState {
    return try {
        // Both values pass through `jsonEscape` before being placed in the literal. The
        // "environment" field is "sandbox" for prerelease builds and "production" otherwise.
        val body = """{"redemption_token":"${jsonEscape(redemptionToken)}","app_user_id":"${jsonEscape(appUserId)}","environment":"${if (BuildConfiguration.prerelease) "sandbox" else "production"}"}"""
        val url = URI("${ServerConfig.baseUrl}/api/pro/redeem").toURL()
        // Opening the connection and all network I/O run on Dispatchers.IO.
        val conn = withContext(Dispatchers.IO) {
            (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("x-platform", "desktop")
                setRequestProperty("x-app-version", "1.0")
                doOutput = true
                // Both timeouts are in milliseconds, so a connect or a read waits at most 15
                // seconds before throwing into the catch below.
                connectTimeout = 15000
                readTimeout = 15000
                // Writing the body sends the request. `use` closes the output stream, which must
                // happen before the response code is read.
                outputStream.use { it.write(body.toByteArray()) }
            }
        }
        // `responseCode` blocks until the status line arrives. For error statuses `inputStream`
        // would throw, so the branch below reads `errorStream` instead, and that may be null,
        // which gives an empty string.
        val status = withContext(Dispatchers.IO) { conn.responseCode }
        val responseText = withContext(Dispatchers.IO) {
            if (status in 200..299) {
                conn.inputStream.bufferedReader().readText()
            } else {
                conn.errorStream?.bufferedReader()?.readText() ?: ""
            }
        }
        println("Pro redeem response [$status]: $responseText")
        // This is a plain substring test, not JSON parsing. `{"subscribed":true}` matches, while
        // `{"subscribed": true}` with a space, or a 2xx without the field, falls through to Error.
        if (status in 200..299 && responseText.contains("\"subscribed\":true")) {
            proSubscription.subscribed = true
            desktopLogEvent("pro_purchase_completed")
            ProRedeemState.Success
        } else {
            ProRedeemState.Error("Could not activate subscription (code $status). Please contact support.")
        }
    } catch (e: Exception) {
        System.err.println("Pro redeem error: ${e.javaClass.simpleName}: ${e.message}")
        ProRedeemState.Error("${e.javaClass.simpleName}: ${e.message}")
    }
}

/**
 * Names missing from `APP_ICONS` fall back to the default file. For example, "unknown" gives
 * "icon.png".
 */
internal fun iconResourceForName(name: String): String =
    APP_ICONS[name] ?: "icon.png"

/**
 * Reads and decodes the icon from the classpath on every call; the windows below call it during
 * composition. A missing resource gives a null stream and so a null painter, and any decode
 * exception also gives null.
 */
internal fun loadAppIconPainter(name: String): BitmapPainter? =
    try {
        val stream = object {}.javaClass.classLoader
            .getResourceAsStream(iconResourceForName(name))
        stream?.use { BitmapPainter(loadImageBitmap(it)) }
    } catch (_: Exception) { null }

/**
 * Sets the OS dock or taskbar image through AWT `Taskbar`, but only where both the taskbar and its
 * ICON_IMAGE feature are supported. A missing resource, or an image `ImageIO.read` cannot decode
 * (it returns null), ends the call with the current icon unchanged.
 */
internal fun applyDockIcon(name: String) {
    if (Taskbar.isTaskbarSupported()) {
        val taskbar = Taskbar.getTaskbar()
        if (taskbar.isSupported(Taskbar.Feature.ICON_IMAGE)) {
            val bufferedImage = object {}.javaClass.classLoader
                .getResourceAsStream(iconResourceForName(name))
                ?.use { ImageIO.read(it) } ?: return
            taskbar.iconImage = bufferedImage
        }
    }
}

/**
 * Full-size centred message shown for a game system the desktop app does not support. `main` hands
 * it to `ForceLoader` as `unsupportedGameSystemContent`, and the two buttons only call the
 * callbacks the caller supplies.
 */
@Composable
internal fun DesktopUnsupportedGameSystemEmptyState(
    gameSystemName: String,
    onOpenAnyways: () -> Unit,
    onViewSupported: () -> Unit,
) {
    Surface(modifier = Modifier.fillMaxSize()) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 48.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Not Supported", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)
                Text(
                    AppCopy.unsupportedGameSystemMessage(gameSystemName),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
                Button(onClick = onOpenAnyways) { Text("Open Anyways") }
                OutlinedButton(onClick = onViewSupported) { Text("View Supported Games") }
            }
        }
    }
}

/**
 * One-time migration. It deletes each subdirectory of ~/.forces/repositories whose ".forces-meta"
 * text `RepositoryMetaFormatter.isEmbeddedInstall` accepts, and skips directories without that
 * file. `listFiles` returns null when the folder does not exist, and then nothing is deleted.
 */
private fun cleanupEmbeddedRepositories() {
    val prefs = Preferences.userRoot().node("forces/migrations")
    if (prefs.getBoolean("embedded11eCleanupDone", false)) return
    try {
        val reposDir = File(System.getProperty("user.home"), ".forces/repositories")
        reposDir.listFiles()?.filter { it.isDirectory }?.forEach { dir ->
            val meta = File(dir, ".forces-meta")
            if (meta.exists() && RepositoryMetaFormatter.isEmbeddedInstall(meta.readText())) {
                dir.deleteRecursively()
            }
        }
    } catch (_: Exception) {}
    // The flag is written after the try block, so it is set even when the scan threw partway. The
    // migration therefore runs on at most one launch.
    prefs.putBoolean("embedded11eCleanupDone", true)
}

/**
 * Runs a pro status refresh only when the injected subscription is a `DesktopProSubscription` that
 * reports `needsStatusCheck`; other implementations return at once. The refresh runs on
 * `backgroundScope`, so startup does not wait for it.
 */
private fun checkProSubscriptionStatus() {
    val proSubscription by inject<ProSubscription>(ProSubscription::class.java)
    val desktopSub = proSubscription as? DesktopProSubscription ?: return
    if (!desktopSub.needsStatusCheck()) return

    // This local lazy delegate is first read inside the coroutine, so the Koin lookup happens on
    // an IO thread.
    val googleSignIn by inject<DesktopGoogleSignIn>(DesktopGoogleSignIn::class.java)
    backgroundScope.launch {
        googleSignIn.refreshProStatus()
    }
}

// Links the RevenueCat id for an already signed-in user at startup.
private fun linkRevenueCatIdIfSignedIn() {
    // Failures from the link call are caught and written to the debug log only, so startup
    // continues.
    val googleSignIn by inject<DesktopGoogleSignIn>(DesktopGoogleSignIn::class.java)
    backgroundScope.launch {
        try {
            googleSignIn.linkRevenueCatIdIfNeeded()
        } catch (e: Exception) {
            ForcesLog.d("[Account] RC link at startup failed: ${e.message}")
        }
    }
}

/**
 * The token is read inside the coroutine, on an IO thread, and passed to the flag refresh.
 */
private fun refreshFeatureFlags() {
    backgroundScope.launch {
        RemoteFeatureFlags.refreshIfNeeded(DesktopAccountTokenStore.getToken())
    }
}

/**
 * Publishes a blocking update state only for an UpdateRequired result, copying its minimum
 * version, message and both download URLs. Any other result, or an exception (printed to stderr),
 * leaves `minVersionBlock` null, so the app stays usable.
 */
private fun checkMinimumVersion() {
    backgroundScope.launch {
        try {
            val result = MinVersionChecker.checkIfNeeded(DesktopPlatform.apiPlatformName())
            if (result is MinVersionChecker.MinVersionResult.UpdateRequired) {
                minVersionBlock.value = UpdateCheckState.BelowMinimum(
                    result.minVersion,
                    result.message,
                    result.downloadUrl,
                    result.downloadUrl2,
                )
            }
        } catch (e: Exception) {
            System.err.println("Min version check failed: ${e.message}")
        }
    }
}

/**
 * Deletes stored roster metadata whose file no longer exists on disk. For example, a roster moved
 * to another folder loses its entry, keyed by the old path. This runs in the background while the
 * windows are being created.
 */
private fun pruneMissingRosterMetas() {
    backgroundScope.launch {
        try {
            rosterMetaDAO.getAllRosters()
                .filterNot { File(it.filePath).exists() }
                .forEach { rosterMetaDAO.deleteAt(it.filePath) }
        } catch (e: Exception) {
            System.err.println("Failed to prune stale roster metas: ${e.message}")
        }
    }
}

/**
 * Called through `ForceLoader`'s `onForceOpened`. Each call builds a new `RosterMetaRepository`
 * around the shared DAO and records the open on an IO thread; errors are printed, not thrown.
 */
private fun recordRosterOpen(force: ForceInterface, filePath: String) {
    backgroundScope.launch {
        try {
            RosterMetaRepository(rosterMetaDAO).record(force, filePath)
        } catch (e: Exception) {
            System.err.println("Failed to record roster open: ${e.message}")
        }
    }
}

/**
 * Draws nothing. From the theme settings it works out the window's colour scheme, paints the AWT
 * window background to match, and on macOS sets the light or dark native appearance. Each window
 * calls it first in its content.
 */
@Composable
fun FrameWindowScope.SyncWindowAppearance(settingsRepository: SettingsRepository, isMac: Boolean) {
    val isDark = isSystemInDarkTheme()

    val themeName by settingsRepository.theme.collectAsState()
    val lightPrimaryTint by settingsRepository.themePrimaryLightTint.collectAsState()
    val darkPrimaryTint by settingsRepository.themePrimaryDarkTint.collectAsState()
    val isLinked by settingsRepository.themeColorsLinked.collectAsState()
    val selectedSwatchId by settingsRepository.themeSwatch.collectAsState()

    // Resolve the active swatch primary from the theme file so the title bar
    // tracks swatch changes. Themes without a swatch fall back to the base
    // light/dark tint.
    val swatchPrimaryHex = remember(themeName, selectedSwatchId, isDark) {
        // Loading the theme file sits inside `remember`, so it only reruns when the theme, swatch
        // or dark mode changes. A theme that fails to load, or has no matching swatch, gives null
        // here.
        val themeJson = DesktopThemeLoader.loadTheme(themeName)
        themeJson?.let {
            ThemeSwatches.resolve(
                it.toSwatches(),
                selectedSwatchId,
            )?.colors(isDark)?.primary
        }
    }
    // The swatch primary wins when there is one. Otherwise linked colours use the light tint in
    // both modes, and `== true` treats a null `isLinked` as unlinked. For example, unlinked in
    // dark mode picks `darkPrimaryTint`, while linked in dark mode picks `lightPrimaryTint`.
    val primaryTintHex = swatchPrimaryHex ?: when {
        isLinked == true -> lightPrimaryTint
        isDark           -> darkPrimaryTint
        else             -> lightPrimaryTint
    }

    // Keyed on the resolved tint, not the raw settings, so a tint change that resolves to the same
    // hex does not rebuild the scheme. A theme that fails to load falls back to Material's default
    // dark scheme.
    val colorScheme = remember(themeName, primaryTintHex, isDark) {
        val themeJson = DesktopThemeLoader.loadTheme(themeName)
        val base = themeJson?.let {
            DesktopThemeLoader.applyTheme(it, isDark)
        } ?: darkColorScheme()
        // Apply the tint as primary when it is a 6 (RGB) or 8 (ARGB) digit hex value.
        val clean = primaryTintHex.removePrefix("#")
        // Any other length, such as an empty string or a 3-digit "#abc", keeps the theme's own
        // primary.
        if (clean.length != 6 && clean.length != 8) {
            base
        } else {
            try {
                // Six digits get full alpha by OR-ing in 0xFF000000, so "#1A2B3C" becomes
                // 0xFF1A2B3C. Eight digits keep their own alpha, so "801A2B3C" is about half
                // transparent. `toInt` keeps the low 32 bits of values above Int.MAX_VALUE. A
                // non-hex character makes `toLong` throw, and the catch keeps `base`.
                val primary = if (clean.length == 6) {
                    androidx.compose.ui.graphics.Color((clean.toLong(16) or 0xFF000000L).toInt())
                } else {
                    androidx.compose.ui.graphics.Color(clean.toLong(16).toInt())
                }
                base.copy(primary = primary)
            } catch (_: Exception) {
                base
            }
        }
    }

    // Paint the AWT window's native background to match the current theme so
    // the title bar/chrome and any area not yet covered by Compose match the
    // theme color.
    val awtBg = remember(colorScheme.background) {
        // The single-int `java.awt.Color` constructor ignores the alpha byte, so the AWT colour is
        // always opaque.
        Color(colorScheme.background.toArgb())
    }
    // Using `remember` keyed on the colour makes the AWT update run during composition, once per
    // distinct background, rather than on every recomposition.
    remember(awtBg) {
        applyAwtBackground(window, awtBg)
    }

    if (isMac) {
        // `SideEffect` runs after every successful recomposition. The weighted sum gives perceived
        // brightness from 0 to 1. For example, a background of (0.1, 0.1, 0.1) scores 0.1 and
        // picks dark, while white scores 1.0 and picks light.
        SideEffect {
            val bg = colorScheme.background
            val luminance = (bg.red * 0.299f + bg.green * 0.587f + bg.blue * 0.114f)
            val appearance = if (luminance < 0.5f) "NSAppearanceNameDarkAqua" else "NSAppearanceNameAqua"
            window.rootPane.putClientProperty("apple.awt.windowAppearance", appearance)
        }
    }
}

/**
 * Sets the colour on the window, its root pane and its content pane, and marks both panes opaque
 * so Swing paints them. Any exception is swallowed, and the window keeps its previous colours.
 */
private fun applyAwtBackground(window: java.awt.Window, color: Color) {
    try {
        window.background = color
        (window as? RootPaneContainer)?.let { container ->
            container.rootPane.background = color
            container.rootPane.isOpaque = true
            (container.contentPane as? JComponent)?.apply {
                this.background = color
                isOpaque = true
            }
        }
    } catch (_: Exception) {
    }
}

/**
 * Runs before any window exists. It stores the saved theme's background in Swing's `UIManager`
 * defaults, so panels and root panes created afterwards start with that colour. It reads
 * `settingsRepository`, so it must come after `startKoin`.
 */
private fun applyStartupWindowBackground() {
    try {
        val isDark = try {
            // Every theme value other than LIGHT, including an unknown one, counts as dark, and a
            // lookup that throws also counts as dark.
            currentSystemTheme != SystemTheme.LIGHT
        } catch (_: Throwable) {
            true
        }
        val savedTheme = settingsRepository.theme.value
        val themeJson = DesktopThemeLoader.loadTheme(savedTheme)
        val colorScheme = themeJson?.let {
            DesktopThemeLoader.applyTheme(it, isDark)
        } ?: darkColorScheme()
        val color = Color(colorScheme.background.toArgb())
        UIManager.put("Panel.background", color)
        UIManager.put("RootPane.background", color)
        UIManager.put("control", color)
    } catch (_: Exception) {
    }
}

/**
 * Builds the native menu bar. File menu actions go to the callbacks, and the Window menu items map
 * to tabs or panels chosen by the caller. The parameters with defaults are optional. `main` passes
 * no `onAISummary`, so the AI item is absent, and it passes no Discord handler, so that item does
 * nothing there.
 */
@Composable
private fun FrameWindowScope.StandardMenuBar(
    onNew: () -> Unit,
    onOpenFile: (String) -> Unit,
    recentRosters: List<RosterMetaVO>,
    onShowWelcome: () -> Unit,
    onShowRepositories: () -> Unit,
    onShowStats: () -> Unit,
    onShowMeta: () -> Unit,
    onShowStratagems: () -> Unit,
    onShowResearch: () -> Unit = {},
    onShowGames: () -> Unit = {},
    onAISummary: (() -> Unit)? = null,
    onShowSettings: (() -> Unit)? = null,
    onJoinDiscord: () -> Unit = {},
) {
    MenuBar {
        Menu("File") {
            Item("New", shortcut = KeyShortcut(Key.N, meta = true), onClick = onNew)

            // `FileDialog` is modal: setting `isVisible` blocks until the user closes it, and a
            // cancel leaves `file` null, which skips the callback. The name filter admits only
            // .ros, .rosz and .json.
            Item("Open…", shortcut = KeyShortcut(Key.O, meta = true), onClick = {
                val dialog = FileDialog(window, "Open Roster", FileDialog.LOAD)
                dialog.filenameFilter = FilenameFilter { _, name ->
                    name.endsWith(".ros") || name.endsWith(".rosz") || name.endsWith(".json")
                }
                dialog.isVisible = true
                val file = dialog.file
                val dir = dialog.directory
                if (file != null && dir != null) {
                    // The chosen path is not opened here. `main` routes it into `pendingOpenFile`,
                    // the same path used by OS open events.
                    onOpenFile(dir + file)
                }
            })

            // Shows at most the first nine rosters in the order given. Labels are file names only,
            // so two rosters with the same name in different folders appear identical.
            Menu("Open Recent") {
                if (recentRosters.isEmpty()) {
                    Item("(No Recent Files)", enabled = false, onClick = {})
                } else {
                    recentRosters.take(9).forEach { roster ->
                        Item(File(roster.filePath).name, onClick = { onOpenFile(roster.filePath) })
                    }
                }
            }
            if (onAISummary != null) {
                Separator()
                Item("AI Summary…",
                    shortcut = KeyShortcut(Key.I, meta = true, shift = true),
                    onClick = onAISummary)
            }
        }

        Menu("Window") {
            Item("Welcome", onClick = onShowWelcome)
            Item("Repositories", onClick = onShowRepositories)
            Item("Stats", onClick = onShowStats)
            Item("Meta", onClick = onShowMeta)
            Item("Stratagems", onClick = onShowStratagems)
            Item("Research", onClick = onShowResearch)
            Item("Games", onClick = onShowGames)
            // Hidden on macOS, where the OS Preferences handler sets `pendingOpenSettings`
            // instead. `main` also passes null there, so both checks agree.
            if (!DesktopPlatform.isMac() && onShowSettings != null) {
                Separator()
                Item("Settings…",
                    shortcut = KeyShortcut(Key.Comma, meta = true),
                    onClick = onShowSettings)
            }
        }

        Menu("Help") {
            Item("Join Discord", onClick = onJoinDiscord)
        }
    }
}

/**
 * Startup order matters. The databases and `startKoin` come before the helpers that resolve
 * injected values. The helpers that launch on `backgroundScope` return at once and keep running
 * while the UI comes up. The first argument may be a roster file, and any argument with the
 * redemption prefix is treated as a URI.
 */
fun main(args: Array<String> = emptyArray()) {
    // Debug logging follows the build flag; Sentry, below, follows a separate system property.
    ForcesLog.enabled = DesktopBuildConfig.isDebug
    JvmHttpClientConfig.appVersion = AppCopy.appVersion
    // Crash reporting starts only when the forces.debug property is absent.
    if (System.getProperty("forces.debug") == null) {
        Sentry.init { options ->
            // The DSN is configured per install (-Dforces.sentryDsn=...); an empty one keeps Sentry off.
            options.dsn = System.getProperty("forces.sentryDsn", "")
        }
    }
    // Both database holders are initialised before dependency injection starts.
    ThumbnailDatabaseHolder.initialize()
    AppDatabaseHolder.initialize()
    startKoin {
        modules(desktopModule)
    }
    // Only this step runs synchronously on the main thread; the next five calls return as soon as
    // their work is launched or skipped.
    cleanupEmbeddedRepositories()
    pruneMissingRosterMetas()
    checkProSubscriptionStatus()
    linkRevenueCatIdIfSignedIn()
    checkMinimumVersion()
    refreshFeatureFlags()
    // Resolved straight from Koin's root scope. Any failure is ignored, so the launch sweep can
    // never stop startup.
    try {
        GlobalContext.get().scopeRegistry.rootScope
            .get<GamesRepository>()
            .sweepUnreportedOnLaunch()
    } catch (_: Exception) {}
    try {
        DesktopActiveUserReporter.fire()
    } catch (_: Exception) {}
    // Sets a process-wide dark appearance default before any AWT window is created.
    // `SyncWindowAppearance` then overrides it per window on macOS once a theme is known.
    System.setProperty("apple.awt.application.appearance", "NSAppearanceNameDarkAqua")
    applyStartupWindowBackground()
    // Falls back to "default" when no icon has been saved. The same name feeds both the window
    // icons, through `selectedAppIcon`, and the dock or taskbar icon.
    val initialIconName = Preferences.userRoot().node("forces/desktop")
        .get(PREF_APP_ICON, "default")
    selectedAppIcon.value = initialIconName
    applyDockIcon(initialIconName)
    // Handle file-open, preferences and URI events delivered by the OS.
    try {
        // One try covers every registration, so an exception from `getDesktop` or from an earlier
        // registration skips all the handlers after it.
        val desktop = Desktop.getDesktop()
        // Only the first file of an event is used, and only if it is .ros, .rosz or .json. The
        // handler just stores the absolute path; the UI reacts to the state change.
        desktop.setOpenFileHandler { event ->
            val file = event.files.firstOrNull()
            if (file != null && (file.name.endsWith(".ros") || file.name.endsWith(".rosz")
                        || file.name.endsWith(".json"))) {
                pendingOpenFile.value = file.absolutePath
            }
        }
        // Setting the flag is all this does. `openPendingSettings`, run from a `LaunchedEffect`
        // keyed on it, opens the settings window.
        desktop.setPreferencesHandler {
            pendingOpenSettings.value = true
        }
        // Unlike the two handlers above, the URI handler is registered only when the platform
        // reports APP_OPEN_URI support.
        if (desktop.isSupported(Desktop.Action.APP_OPEN_URI)) {
            desktop.setOpenURIHandler { event ->
                pendingOpenUri.value = event.uri.toString()
            }
        }
    } catch (_: Exception) {}
    // Also honor a roster file passed on the command line.
    args.firstOrNull()?.let { path ->
        if (path.endsWith(".ros") || path.endsWith(".rosz") || path.endsWith(".json")) {
            // Only the first argument is checked, and only those three extensions count. For
            // example, "army.rosz" is queued, while a first argument of "--flag" is ignored.
            pendingOpenFile.value = path
        }
    }
    // A redemption URI passed on the command line.
    args.firstOrNull { it.startsWith("rc-placeholder://") }?.let {
        // Any argument with this prefix, in any position, is queued; the first match wins.
        pendingOpenUri.value = it
    }
    // The windows below are composed from state. Changing `showSettings`, `rosterWindows` or the
    // pending values adds, removes or updates windows.
    application {
        val isMac = DesktopPlatform.isMac()
        // The default main window is 1020 dp wide on macOS and 1100 dp elsewhere, 800 dp high on
        // both.
        val mainWindowState = rememberWindowState(
            width = if (isMac) 1020.dp else 1100.dp,
            height = 800.dp
        )
        val settingsWindowState = rememberWindowState(
            width = 700.dp,
            height = 550.dp
        )
        // The whole state object, not just its value, is handed to `openPendingSettings` so that
        // it can open the window. `settingsFocusRequest` is a counter whose changes raise the
        // settings window.
        val showSettingsState = remember { mutableStateOf(false) }
        var showSettings by showSettingsState
        val settingsFocusRequest = remember { mutableStateOf(0) }

        // Tab indices as the Window menu uses them: 0 Welcome, 1 Stats, 2 Meta, 3 Stratagems, 4
        // Research, 5 Games.
        val selectedTab = remember { mutableStateOf(0) }
        // Created once for the lifetime of the application; its title drives the main window's
        // title.
        val mainRosterWindow = remember { RosterWindow() }

        // Keyed on the pending path, so each new path switches to tab 0. Clearing it to null
        // restarts the effect, but the null check makes that a no-op.
        LaunchedEffect(pendingOpenFile.value) {
            if (pendingOpenFile.value != null) {
                selectedTab.value = 0
            }
        }

        // Restarts whenever the OS Preferences flag changes and passes the flag, the visibility
        // state and the focus counter to `openPendingSettings`.
        LaunchedEffect(pendingOpenSettings.value) {
            openPendingSettings(pendingOpenSettings, showSettingsState, settingsFocusRequest)
        }

        // Closing the main window while settings are open only hides settings, so the first close
        // request dismisses settings and a second one exits the app.
        Window(
            onCloseRequest = {
                if (showSettings) {
                    showSettings = false
                } else {
                    exitApplication()
                }
            },
            title = mainRosterWindow.title.value,
            icon = loadAppIconPainter(selectedAppIcon.value),
            state = mainWindowState,
            undecorated = isMac,
            onKeyEvent = { keyEvent ->
                if (keyEvent.type == KeyEventType.KeyDown &&
                    keyEvent.key == Key.W &&
                    (keyEvent.isMetaPressed || keyEvent.isCtrlPressed)
                ) {
                    // Cmd+W or Ctrl+W is consumed here and acts like the close button; every
                    // other key returns false and passes on.
                    if (showSettings) showSettings = false else exitApplication()
                    // Returning true consumes the event, so Cmd+W or Ctrl+W never reaches the
                    // focused content.
                    true
                } else {
                    false
                }
            }
        ) {
            // Called first, so the AWT background and macOS appearance match the theme before any
            // content is drawn.
            SyncWindowAppearance(settingsRepository, isMac)

            // On macOS the window is undecorated, so this custom title bar inside a draggable area
            // provides dragging, the title, the icon and the close action.
            if (isMac) {
                WindowDraggableArea {
                    WindowTitleBar(
                        title = mainRosterWindow.title.value,
                        icon = loadAppIconPainter(selectedAppIcon.value),
                        windowState = mainWindowState,
                        onCloseRequest = {
                            if (showSettings) {
                                showSettings = false
                            } else {
                                exitApplication()
                            }
                        },
                        windowScope = this@Window
                    )
                }
            }

            // Starts as an empty list, so Open Recent shows "(No Recent Files)" until the DAO flow
            // emits.
            val recentRosters by rosterMetaDAO.getRosters().collectAsState(initial = emptyList())
            val onboardingCompleted by repositoryHelperForOnboarding.onboardingCompleted.collectAsState()
            // A counter rather than a flag. Each New increments it, so `ForceLoader` sees a
            // changed value even for repeated requests.
            var newForceRequest by remember { mutableStateOf(0) }

            // Opening a file from the menu only sets `pendingOpenFile`, which triggers the tab-0
            // effect above and is handled by `ForceLoader`. Repositories opens settings at the
            // Data category through `openSettingsAt`.
            StandardMenuBar(
                onNew = { newForceRequest++ },
                onOpenFile = { path ->
                    pendingOpenFile.value = path
                },
                recentRosters = recentRosters,
                onShowWelcome = { selectedTab.value = 0 },
                onShowRepositories = { openSettingsAt(SettingsCategory.Data) },
                onShowStats = { selectedTab.value = 1 },
                onShowMeta = { selectedTab.value = 2 },
                onShowStratagems = { selectedTab.value = 3 },
                onShowResearch = { selectedTab.value = 4 },
                onShowGames = { selectedTab.value = 5 },
                onShowSettings = if (!DesktopPlatform.isMac()) { { showSettings = true } } else null,
            )

            // Receives the shared pending values and hands them back through the consumed
            // callbacks. Those callbacks reset the values to null or Idle, so a later request with
            // the same path or URI is seen as a change.
            ForceLoader(
                selectedTab = selectedTab.value,
                onSelectTab = { selectedTab.value = it },
                newForceRequest = newForceRequest,
                onboardingCompleted = onboardingCompleted,
                pendingOpenFile = pendingOpenFile.value,
                pendingOpenUri = pendingOpenUri.value,
                proRedeemState = proRedeemState.value,
                minVersionBlock = minVersionBlock.value,
                onDeeplinkRedeemToken = { token ->
                    val googleSignIn = get<DesktopGoogleSignIn>(DesktopGoogleSignIn::class.java)
                    val proSubscription = get<ProSubscription>(ProSubscription::class.java)
                    backgroundScope.launch {
                        // The redemption runs on an IO thread. Its result, always a state and
                        // never an exception, is written to `proRedeemState` and recomposes the
                        // main window; `onProRedeemConsumed` later resets it to Idle.
                        proRedeemState.value = redeemWebPurchase(token, googleSignIn.appUserId, proSubscription)
                    }
                },
                onProRedeemConsumed = { proRedeemState.value = ProRedeemState.Idle },
                onDeeplinkConsumed = { pendingOpenFile.value = null },
                onUriConsumed = { pendingOpenUri.value = null },
                onForceOpened = { force, filePath -> recordRosterOpen(force, filePath) },
                unsupportedGameSystemContent = { gameSystemName, onOpenAnyways, onViewSupported ->
                    DesktopUnsupportedGameSystemEmptyState(gameSystemName, onOpenAnyways, onViewSupported)
                },
                rosterWindow = mainRosterWindow,
            )
        }

        // Each entry in the list gets its own window. Keying by id keeps each window's state tied
        // to its roster when other entries are removed.
        rosterWindows.forEach { rosterWindow ->
            key(rosterWindow.id) {
                // Created inside the key, so every roster window has its own size and position,
                // defaulting to 1100 by 800 dp.
                val rosterWindowState = rememberWindowState(width = 1100.dp, height = 800.dp)
                // Removing the entry drops this `Window` on the next recomposition, so the close
                // button, the custom title bar and the content's `onClose` all close it the same
                // way.
                val close = { rosterWindows -= rosterWindow }
                Window(
                    onCloseRequest = close,
                    title = rosterWindow.title.value,
                    icon = loadAppIconPainter(selectedAppIcon.value),
                    undecorated = isMac,
                    state = rosterWindowState,
                ) {
                    SyncWindowAppearance(settingsRepository, isMac)
                    // Asking for the same file again brings its window to the front.
                    LaunchedEffect(rosterWindow.raiseRequest.value) { window.toFront() }
                    if (isMac) {
                        WindowDraggableArea {
                            WindowTitleBar(
                                title = rosterWindow.title.value,
                                icon = loadAppIconPainter(selectedAppIcon.value),
                                windowState = rosterWindowState,
                                onCloseRequest = close,
                                windowScope = this@Window,
                            )
                        }
                    }
                    // Shows the roster held by this window; the content can close its own window
                    // through `onClose`.
                    RosterWindowContent(rosterWindow, onClose = close)
                }
            }
        }

        // The settings window exists only while `showSettings` is true. It stays above the other
        // windows and can take focus.
        if (showSettings) {
            Window(
                onCloseRequest = { showSettings = false },
                title = "Settings",
                icon = loadAppIconPainter(selectedAppIcon.value),
                undecorated = isMac,
                state = settingsWindowState,
                alwaysOnTop = true,
                focusable = true
            ) {
                // Each window keeps its own appearance in sync, so settings follows theme changes
                // made inside it.
                SyncWindowAppearance(settingsRepository, isMac)
                // A repeated request while the window is open brings it to the front.
                LaunchedEffect(settingsFocusRequest.value) { window.toFront() }
                if (isMac) {
                    // macOS: draggable title bar at top
                    WindowDraggableArea {
                        WindowTitleBar(
                            title = "Settings",
                            icon = loadAppIconPainter(selectedAppIcon.value),
                            windowState = settingsWindowState,
                            onCloseRequest = { showSettings = false },
                            windowScope = this@Window,
                        )
                    }
                }

                // Dismissing from inside the view clears the same flag as the window's close
                // button, which removes this window.
                SettingsView(
                    onDismiss = { showSettings = false },
                    windowState = settingsWindowState,
                )
            }
        }
    }
}
