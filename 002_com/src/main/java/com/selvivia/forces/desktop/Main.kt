package com.selvivia.forces.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.KeyShortcut
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.loadImageBitmap
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.MenuBar
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

import com.selvivia.forcescore.appdatabase.AppDatabaseHolder
import com.selvivia.forcescore.appdatabase.RosterMetaDAO
import com.selvivia.forcescore.appdatabase.RosterMetaVO
import com.selvivia.forcescore.helpers.DesktopProSubscription
import com.selvivia.forcescore.helpers.MinVersionChecker
import com.selvivia.forcescore.helpers.ProSubscription
import com.selvivia.forcescore.helpers.UselessKnowledgeHelper
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcescore.thumbnails.cache.ThumbnailDatabaseHolder
import com.selvivia.forcescore.utils.FeatureFlags
import com.selvivia.forcesmodels.AppCopy
import com.selvivia.forcesmodels.ForceInterface

import io.sentry.Sentry

import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Taskbar
import java.io.File
import java.io.FilenameFilter
import java.net.HttpURLConnection
import java.net.URI
import java.util.prefs.Preferences

import javax.imageio.ImageIO

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.koin.core.context.startKoin
import org.koin.java.KoinJavaComponent.inject

val APP_ICONS = linkedMapOf(
    "default"          to "icon.png",
    "10th edition"     to "icon-10e.png",
    "11th ed. angels"  to "icon-11e-angels.png",
    "11th ed. orkz"    to "icon-11e-orkz.png",
    "40k"              to "icon-40k.png",
    "40k II"           to "icon-40k2.png",
    "aeronautica"      to "icon-ai.png",
    "an old world"     to "icon-oldworld.png",
    "aos"              to "icon-aos.png",
    "art"              to "icon-art1.png",
    "art II"           to "icon-art2.png",
    "art III"          to "icon-art.png",
    "chaos"            to "icon-chaos.png",
    "chaos II"         to "icon-chaos2.png",
    "daemon blue"      to "icon-daemon-blue.png",
    "daemon green"     to "icon-daemon-green.png",
    "daemon purple"    to "icon-daemon-purple.png",
    "daemon rat"       to "icon-daemon-rat.png",
    "daemon red"       to "icon-daemon-red.png",
    "clean"            to "icon-clean.png",
    "code"             to "icon-code.png",
    "corporate"        to "icon-corporate.png",
    "dark"             to "icon-dark.png",
    "down under"       to "icon-downunder.png",
    "dracula"          to "icon-dracula.png",
    "fantasy ball"     to "icon-fantasyball.png",
    "flatness"         to "icon-flatness.png",
    "flatness III"     to "icon-flatness3.png",
    "hearts"           to "icon-hearts.png",
    "heresy"           to "icon-heresy.png",
    "kill team"        to "icon-kt.png",
    "maple syrup"      to "icon-maplesyrup.png",
    "mechanicus"       to "icon-mechanicus.png",
    "nippon"           to "icon-nippon.png",
    "offblast"         to "icon-offblast.png",
    "retro"            to "icon-retro.png",
    "ringbearer"       to "icon-ringbearer.png",
    "schnitzel"        to "icon-schnitzel.png",
    "scribe"           to "icon-scribe.png",
    "shamrock"         to "icon-shamrock.png",
    "skeuomorphic"     to "icon-skeuomorphic.png",
    "slava ukraini"    to "icon-slavaukraini.png",
    "space dwarf"      to "icon-spacedwarf.png",
    "star spangled"    to "icon-starspangled.png",
    "union jack"       to "icon-unionjack.png",
    "vibrant"          to "icon-vibrant.png",
    "viking"           to "icon-viking.png",
    "viva la"          to "icon-vivala.png",
    "voxel"            to "icon-voxel.png",
    "warcry"           to "icon-warcry.png"
)

private const val PREF_APP_ICON = "appIconName"

val selectedAppIcon = mutableStateOf("default")

internal val settingsRepository: SettingsRepository by inject(SettingsRepository::class.java)
internal val rosterMetaDAO: RosterMetaDAO by inject(RosterMetaDAO::class.java)
internal val uselessKnowledgeHelper: UselessKnowledgeHelper by inject(UselessKnowledgeHelper::class.java)
internal val backgroundScope = CoroutineScope(Dispatchers.IO)

// Minimum version block state
internal val minVersionBlock = mutableStateOf<UpdateCheckState.BelowMinimum?>(null)

// macOS Apple Event: roster file open request
internal val pendingOpenFile = mutableStateOf<String?>(null)

// macOS Apple Event: Preferences/Settings requested
internal val pendingOpenSettings = mutableStateOf(false)

// macOS Apple Event: URI open request
internal val pendingOpenUri = mutableStateOf<String?>(null)

// Pro subscription redemption state
internal val proRedeemState = mutableStateOf<ProRedeemState>(ProRedeemState.Idle)

// Escapes a value for embedding in a JSON string literal
private fun jsonEscape(value: String): String =
    value.replace("\\", "\\\\").replace("\"", "\\\"")

internal suspend fun redeemWebPurchase(redemptionToken: String, appUserId: String, proSubscription: ProSubscription): ProRedeemState {
    return try {
        val url = URI("https://api.vendor.example/api/pro/redeem").toURL()
        val env = if (FeatureFlags.prerelease) "sandbox" else "production"
        // Both caller-supplied values go through jsonEscape so a quote or backslash in them cannot
        // end the JSON string early; the environment follows the prerelease flag.
        val body = """{"redemption_token":"${jsonEscape(redemptionToken)}","app_user_id":"${jsonEscape(appUserId)}","environment":"$env"}"""
        val connection = withContext(Dispatchers.IO) {
            (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("x-platform", "desktop")
                setRequestProperty("x-app-version", "1.0")
                doOutput = true
                connectTimeout = 15_000
                readTimeout = 15_000
                outputStream.use { it.write(body.toByteArray()) }
            }
        }
        // Reading responseCode blocks until the server answers, bounded by the 15 second read
        // timeout.
        val code = withContext(Dispatchers.IO) { connection.responseCode }
        val response = withContext(Dispatchers.IO) {
            // A non-2xx body comes from errorStream, which can be null; the response is then an
            // empty string and the result is an Error.
            if (code in 200..299) connection.inputStream.bufferedReader().readText()
            else connection.errorStream?.bufferedReader()?.readText() ?: ""
        }
        println("Pro redeem response [$code]: $response")
        // Success needs a 2xx code and the exact text "subscribed":true in the body; any other
        // response, including a 2xx without that text, becomes an Error and the subscription is
        // left unchanged.
        if (code in 200..299 && response.contains("\"subscribed\":true")) {
            proSubscription.setSubscribed(true)
            ProRedeemState.Success
        } else {
            ProRedeemState.Error("Could not activate subscription (code $code). Please contact support.")
        }
    } catch (e: Exception) {
        System.err.println("Pro redeem error: ${e.javaClass.simpleName}: ${e.message}")
        // Any failure, including a timeout, becomes an Error holding the exception class name and
        // message.
        ProRedeemState.Error("${e.javaClass.simpleName}: ${e.message}")
    }
}

/**
 * An unknown name, such as a stale saved preference, falls back to the default icon; "default"
 * itself maps to the same file.
 */
fun iconResourceForName(name: String): String =
    APP_ICONS[name] ?: "icon.png"

fun loadAppIconPainter(name: String): BitmapPainter? =
    try {
        // An anonymous object supplies a class loader from a top-level function; a missing
        // resource gives null and a decode failure is caught, so the caller gets no icon rather
        // than an exception.
        object {}.javaClass.classLoader.getResourceAsStream(iconResourceForName(name))
            ?.let { BitmapPainter(loadImageBitmap(it)) }
    } catch (e: Exception) {
        null
    }

fun applyDockIcon(name: String) {
    // Does nothing where the taskbar or its icon feature is unsupported.
    if (Taskbar.isTaskbarSupported()) {
        val taskbar = Taskbar.getTaskbar()
        if (taskbar.isSupported(Taskbar.Feature.ICON_IMAGE)) {
            // ImageIO.read returns null for data it cannot decode, and the dock icon is then left
            // unchanged.
            ImageIO.read(object {}.javaClass.classLoader.getResourceAsStream(iconResourceForName(name)))
                ?.let { taskbar.iconImage = it }
        }
    }
}

@Composable
internal fun DesktopUnsupportedGameSystemEmptyState(
    gameSystemName: String,
    onOpenAnyways: () -> Unit,
    onViewSupported: () -> Unit
) {
    Surface(modifier = Modifier.fillMaxSize()) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(
                modifier = Modifier.padding(horizontal = 48.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "Not Supported",
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface
                )
                Text(
                    text = AppCopy.unsupportedGameSystemMessage(gameSystemName),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center
                )
                Button(onClick = onOpenAnyways) {
                    Text("Open Anyways")
                }
                OutlinedButton(onClick = onViewSupported) {
                    Text("View Supported")
                }
            }
        }
    }
}

private fun checkProSubscriptionStatus() {
    // Returns without checking when the bound ProSubscription is not a DesktopProSubscription, or
    // when needsStatusCheck says no check is due.
    val proSubscription = inject(ProSubscription::class.java).value as? DesktopProSubscription ?: return
    if (!proSubscription.needsStatusCheck()) return
    backgroundScope.launch {
        try {
            val url = URI("https://api.vendor.example/api/pro/status/${proSubscription.appUserId}").toURL()
            val connection = url.openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "GET"
                setRequestProperty("Accept", "application/json")
                setRequestProperty("x-platform", "desktop")
                setRequestProperty("x-app-version", "1.0")
                connectTimeout = 10_000
                readTimeout = 10_000
            }
            val code = connection.responseCode
            val body = if (code in 200..299) {
                connection.inputStream.bufferedReader().readText()
            } else {
                connection.errorStream?.bufferedReader()?.readText() ?: ""
            }
            // Any non-2xx response, for example a 404, counts as not subscribed and overwrites the
            // cached value; only an exception keeps the cached state.
            val subscribed = code in 200..299 && body.contains("\"subscribed\":true")
            println("Pro status check [$code]: subscribed=$subscribed")
            proSubscription.subscribed = subscribed
            // Runs only after a response arrives; on an exception neither this nor subscribed is
            // touched.
            proSubscription.recordStatusCheck()
        } catch (e: Exception) {
            System.err.println("Pro status check failed (keeping cached state): ${e.message}")
        }
    }
}

private fun checkMinimumVersion() {
    backgroundScope.launch {
        try {
            val result = MinVersionChecker.checkIfNeeded(currentPlatform())
            // Only UpdateRequired sets the block; any other result or a failure leaves
            // minVersionBlock null.
            if (result is MinVersionChecker.MinVersionResult.UpdateRequired) {
                minVersionBlock.value = UpdateCheckState.BelowMinimum(
                    result.minVersion,
                    result.message,
                    result.downloadUrl,
                    result.downloadUrl2
                )
            }
        } catch (e: Exception) {
            System.err.println("Min version check failed: ${e.message}")
        }
    }
}

internal fun recordRosterOpen(force: ForceInterface, filePath: String) {
    backgroundScope.launch {
        try {
            // catalogueName joins every subdivision's catalogue, so catalogues "A" and "B" are
            // stored as "A, B"; totalCost is stored as its string form.
            rosterMetaDAO.insert(
                RosterMetaVO(
                    filePath = filePath,
                    gameSystem = force.gameSystem.shortName(),
                    catalogueName = force.subdivisions
                        .map { it.force.catalogueName }
                        .joinToString(", "),
                    totalCost = force.primaryCost.toString(),
                    customNotes = force.roster.customNotes
                )
            )
        } catch (e: Exception) {
            System.err.println("Failed to record roster open: ${e.message}")
        }
    }
}

@Composable
internal fun FrameWindowScope.StandardMenuBar(
    onNew: () -> Unit,
    onOpenFile: (String) -> Unit,
    recentRosters: List<RosterMetaVO>,
    onShowWelcome: () -> Unit,
    onShowRepositories: () -> Unit,
    onShowStats: () -> Unit,
    onShowMeta: () -> Unit,
    onShowStratagems: () -> Unit,
    onShowResearch: () -> Unit = {},
    onAISummary: (() -> Unit)? = null,
    onShowSettings: (() -> Unit)? = null,
    onJoinDiscord: () -> Unit = {}
) {
    val window = this.window
    MenuBar {
        Menu("File") {
            Item("New", shortcut = KeyShortcut(Key.N, meta = true), onClick = { onNew() })
            Item("Open…", shortcut = KeyShortcut(Key.O, meta = true), onClick = {
                val dialog = FileDialog(window, "Open Roster", FileDialog.LOAD)
                dialog.filenameFilter = FilenameFilter { _, name ->
                    name.endsWith(".ros") || name.endsWith(".rosz") || name.endsWith(".json")
                }
                dialog.isVisible = true
                if (dialog.file != null && dialog.directory != null) {
                    // isVisible = true blocks until the dialog closes; file is null on cancel, and
                    // directory carries its trailing separator, so the two join into the full
                    // path.
                    onOpenFile(dialog.directory + dialog.file)
                }
            })
            Menu("Open Recent") {
                // Open Recent shows at most nine entries, in the order of recentRosters.
                val recent = recentRosters.take(9)
                if (recent.isEmpty()) {
                    // A placeholder with an empty action keeps the submenu from being empty.
                    Item("(No Recent Files)", onClick = {})
                } else {
                    recent.forEach { meta ->
                        val name = File(meta.filePath).name
                        Item(name, onClick = { onOpenFile(meta.filePath) })
                    }
                }
            }
            if (onAISummary != null) {
                Separator()
                Item("AI Summary…", shortcut = KeyShortcut(Key.I, meta = true, shift = true), onClick = onAISummary)
            }
        }
        Menu("Window") {
            Item("Welcome", onClick = onShowWelcome)
            Item("Repositories", onClick = onShowRepositories)
            Item("Stats", onClick = onShowStats)
            Item("Meta", onClick = onShowMeta)
            Item("Stratagems", onClick = onShowStratagems)
            Item("Research", onClick = onShowResearch)
            // On macOS, settings arrive through the Preferences handler registered in main, so
            // this item appears only on other platforms.
            if (!DesktopPlatform.isMac() && onShowSettings != null) {
                Separator()
                Item("Settings…", shortcut = KeyShortcut(Key.Comma, meta = true), onClick = onShowSettings)
            }
        }
        Menu("Help") {
            Item("Join Discord", onClick = onJoinDiscord)
        }
    }
}

fun main(args: Array<String> = emptyArray()) {
    // Any value of forces.debug, even an empty one, turns off Sentry.
    if (System.getProperty("forces.debug") == null) {
        Sentry.init { options ->
            options.dsn = "<SENTRY_DSN>"
        }
    }
    // Koin must start before the two checks, since checkProSubscriptionStatus resolves
    // ProSubscription through it and the top-level injected values resolve lazily on first use.
    ThumbnailDatabaseHolder.initialize()
    AppDatabaseHolder.initialize()
    startKoin { modules(desktopModule) }
    checkProSubscriptionStatus()
    checkMinimumVersion()
    // Set before the first window is shown so the dark appearance applies to it.
    System.setProperty("apple.awt.application.appearance", "NSAppearanceNameDarkAqua")
    // A missing preference gives "default".
    val savedIcon = Preferences.userRoot().node("forces/desktop")
        .get(PREF_APP_ICON, "default")
    applyDockIcon(savedIcon)
    // Register Apple Event handlers before the application starts.
    try {
        // Handlers are registered before application starts so a file, URI or settings request
        // arriving at launch is held in the pending state until the UI reads it; any exception
        // here, such as an unsupported platform, is ignored.
        val desktop = Desktop.getDesktop()
        desktop.setOpenFileHandler { event ->
            val f = event.files.firstOrNull()
            when {
                f == null -> Unit
                f.name.endsWith(".ros") || f.name.endsWith(".rosz") || f.name.endsWith(".json") ->
                    pendingOpenFile.value = f.absolutePath
                else -> Unit
            }
        }
        // The handler only raises a flag; opening the settings is left to the UI.
        desktop.setPreferencesHandler { pendingOpenSettings.value = true }
        if (desktop.isSupported(Desktop.Action.APP_OPEN_URI)) {
            desktop.setOpenURIHandler { event -> pendingOpenUri.value = event.uri.toString() }
        }
    } catch (_: Exception) { /* not supported on this platform */ }
    // CLI argument: roster file path
    args.firstOrNull()?.let { arg ->
        when {
            // Only the first argument is tried as a roster path.
            arg.endsWith(".ros") || arg.endsWith(".rosz") || arg.endsWith(".json") ->
                pendingOpenFile.value = arg
            else -> Unit
        }
    }
    // URI passed as CLI argument
    args.firstOrNull { it.startsWith("rc-app-id-placeholder://") }?.let { pendingOpenUri.value = it }
    application {
        // Setting isOpen to false removes the window from the composition.
        var isOpen by remember { mutableStateOf(true) }
        if (isOpen) {
            Window(
                onCloseRequest = ::exitApplication,
                title = "Forces",
                state = rememberWindowState(size = DpSize(1200.dp, 960.dp)),
                icon = loadAppIconPainter(selectedAppIcon.value),
                onKeyEvent = { keyEvent ->
                    if (keyEvent.type == KeyEventType.KeyDown &&
                        keyEvent.key == Key.W &&
                        (keyEvent.isMetaPressed || keyEvent.isCtrlPressed)
                    ) {
                        // Cmd+W or Ctrl+W is consumed here; every other key returns false and
                        // passes on.
                        isOpen = false
                        true
                    } else {
                        false
                    }
                }
            ) {
                App()
            }
        }
    }
}
