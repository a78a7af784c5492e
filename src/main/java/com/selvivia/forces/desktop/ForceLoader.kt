/*
 * Builds the desktop main window and the body of each roster's own window, and routes requests to
 * open rosters and settings. openRosterFile and openSettingsAt only write shared values.
 * ForceLoader reacts to its pending-file, pending-URI and new-roster inputs through keyed effects,
 * then reports back through its consumed callbacks so each request runs once. Loaded rosters live
 * in the RosterWindow's repository, which is also provided to descendants as
 * LocalRosterRepository. Tab 0's content is chosen from local flags and that repository, in a
 * fixed priority order.
 */
package com.selvivia.forces.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.ProSubscription
import com.selvivia.forcescore.rosters.SharedSyncedRosterRepository
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.GenericForce
import java.awt.Desktop
import java.io.File
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.compose.koinInject

/**
 * The position of each label is its tab index. ForceLoader's when maps 1 to 5 to these screens and
 * sends everything else, including 0, to the roster content, so reordering this list needs the
 * same change there.
 */
private val tabLabels = listOf("Welcome", "Stats", "Meta", "Stratagems", "Research", "Games")

/** Opens a roster file in the main window, as File › Open does. */
internal fun openRosterFile(path: String) {
    // Only records the path and returns at once; any loading, and any failure message, happens
    // wherever this value is observed.
    pendingOpenFile.value = path
}

/** Opens the Settings window at [category]. */
internal fun openSettingsAt(category: SettingsCategory) {
    // The category is written before the open flag, so whatever reacts to the flag already finds
    // the category it should show.
    settingsCategoryRequest.value = category
    pendingOpenSettings.value = true
}

/**
 * The main window: tab 0 shows the opened roster, the new-roster flow or the Welcome lists; the
 * other tabs are Stats, Meta, Stratagems (for the open roster), Research and Games. It opens the
 * pending file, hands a pending redemption link on, and blocks everything below the minimum version.
 */
@Composable
fun ForceLoader(
    selectedTab: Int,
    onSelectTab: (Int) -> Unit,
    newForceRequest: Int,
    onboardingCompleted: Boolean,
    pendingOpenFile: String?,
    pendingOpenUri: String?,
    proRedeemState: ProRedeemState,
    minVersionBlock: UpdateCheckState.BelowMinimum?,
    onDeeplinkRedeemToken: (token: String) -> Unit,
    onProRedeemConsumed: () -> Unit,
    onDeeplinkConsumed: () -> Unit,
    onUriConsumed: () -> Unit,
    onForceOpened: (force: ForceInterface, filePath: String) -> Unit,
    unsupportedGameSystemContent: @Composable (gameSystemName: String, onOpenAnyways: () -> Unit, onViewSupported: () -> Unit) -> Unit,
    rosterWindow: RosterWindow = remember { RosterWindow() },
) {
    // All three are resolved from Koin at composition and are shared with the rest of the app, not
    // owned by this window.
    val settingsRepository = koinInject<SettingsRepository>()
    val proSubscription = koinInject<ProSubscription>()
    val syncedRosterRepository = koinInject<SharedSyncedRosterRepository>()
    // The repository belongs to rosterWindow, so the roster shown here is the one that window
    // holds; force is its observed current roster.
    val repository = rosterWindow.repository
    val force by repository.force.collectAsState()
    val unsupported by rosterWindow.unsupportedInfo
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Both flags live only in this composition. newRoster switches tab 0 to the new-roster flow,
    // and repositoryMissing shows the download dialog.
    var newRoster by remember { mutableStateOf(false) }
    var repositoryMissing by remember { mutableStateOf(false) }

    // Clears newRoster first, so tab 0 shows the opened roster instead of a half-finished
    // new-roster flow.
    fun open(loaded: ForceInterface, path: String) {
        newRoster = false
        rosterWindow.show(loaded, path)
        onForceOpened(loaded, path)
    }

    /** Saves a roster made by File › New or an import, opens it, and moves it to the account if asked. */
    fun saveAndOpen(roster: RosterVO, saveToForcesAccount: Boolean) = scope.launch {
        try {
            val file = withContext(Dispatchers.IO) { saveNewRoster(roster, settingsRepository.useExperimentalJsonRosterFormat.value) }
            newRoster = false
            openRosterFile(file.absolutePath)
            if (saveToForcesAccount) {
                // Fresh state holders are passed because nothing on this screen shows elevation
                // progress. The action is built and invoked at once, still inside the try.
                ElevateLocalRosterAction(
                    filePath = file.absolutePath,
                    syncedRosterRepository = syncedRosterRepository,
                    snackbarHostState = snackbarHostState,
                    isElevating = mutableStateOf(false),
                    elevateDisposition = mutableStateOf(null),
                    onOpenRoster = ::openRosterFile,
                    policy = DeleteLocalCopyPolicy,
                )()
            }
        } catch (e: Exception) {
            // Covers failures in both the save and the optional move to the account; the window
            // stays on its current content.
            snackbarHostState.showSnackbar("Couldn't save the roster: ${e.message}")
        }
    }

    // Keyed on the path, so each new pending file starts one load, and a null value does nothing.
    LaunchedEffect(pendingOpenFile) {
        val path = pendingOpenFile ?: return@LaunchedEffect
        onDeeplinkConsumed()
        // Consuming the file restarts this effect, so the load runs in the window's own scope.
        scope.launch {
            // loadAny never refuses a game system, so an unsupported one can still be opened anyway.
            runCatching { withContext(Dispatchers.IO) { DesktopRosterLoader.loadAny(path) } }
                .onSuccess { loaded ->
                    if (loaded is GenericForce) {
                        // An unsupported game system is not shown yet. Its name and path are
                        // stored so tab 0 shows the notice, and the path is kept for opening it
                        // anyway.
                        newRoster = false
                        rosterWindow.unsupportedInfo.value = loaded.roster.gameSystemName to path
                    } else {
                        open(loaded, path)
                    }
                }
                .onFailure { snackbarHostState.showSnackbar("Couldn't open ${File(path).name}: ${it.message}") }
        }
    }
    // The URI is handed over in its own state holder and marked consumed only after handleDeepLink
    // returns.
    LaunchedEffect(pendingOpenUri) {
        if (pendingOpenUri == null) return@LaunchedEffect
        handleDeepLink(proSubscription, mutableStateOf(pendingOpenUri), onRedeemToken = onDeeplinkRedeemToken)
        onUriConsumed()
    }
    // The request is a counter: 0 means nothing has been asked yet, so the first composition does
    // not start a roster, and each later change starts one.
    LaunchedEffect(newForceRequest) {
        if (newForceRequest == 0) return@LaunchedEffect
        onSelectTab(0)
        // A new roster needs a downloaded game system, so before onboarding is complete the dialog
        // pointing to Settings › Data is shown instead.
        if (onboardingCompleted) newRoster = true else repositoryMissing = true
    }

    ForcesTheme(settingsRepository) {
        CompositionLocalProvider(LocalRosterRepository provides repository) {
            // On macOS the content is pushed below the title bar by its height; elsewhere there is
            // no offset.
            Surface(Modifier.fillMaxSize().padding(top = if (DesktopPlatform.isMac) windowTitleBarHeight else 0.dp)) {
                // While blocked, the tabs and every screen are replaced, but the snackbar host and
                // both dialogs below still draw, because they sit outside this Surface.
                if (minVersionBlock != null) {
                    MinVersionBlock(minVersionBlock)
                } else Column(Modifier.fillMaxSize()) {
                    // The early-access badge sits right of the tabs; it draws nothing once the build expired.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        PrimaryTabRow(selectedTabIndex = selectedTab, modifier = Modifier.weight(1f)) {
                            tabLabels.forEachIndexed { index, label ->
                                Tab(selected = selectedTab == index, onClick = { onSelectTab(index) }, text = { Text(label) })
                            }
                        }
                        Box { StatusBarBadge() }
                    }
                    // Delegated state is copied into locals so the null checks in the when below
                    // smart-cast.
                    val openForce = force
                    val filePath = repository.filePath
                    when (selectedTab) {
                        1 -> DesktopStatsScreen()
                        2 -> DesktopMetaScreen()
                        3 -> DesktopStratagemsScreen(openForce)
                        4 -> DesktopResearchScreen()
                        5 -> DesktopGamesScreen(
                            onOpenRoster = ::openRosterFile,
                            onOpenDataSettings = { openSettingsAt(SettingsCategory.Data) },
                        )
                        else -> when {
                            // Order sets priority: new-roster flow, then the unsupported notice,
                            // then the open roster, then Welcome. For example, pressing New while
                            // a roster is open shows the flow, and cancelling returns to that
                            // roster, since force is still set.
                            newRoster -> DesktopNewRosterFlow(
                                snackbarHostState = snackbarHostState,
                                onCreated = { roster, toAccount -> saveAndOpen(roster, toAccount) },
                                onCancel = { newRoster = false },
                            )
                            unsupported != null -> unsupported?.let { (gameSystemName, path) ->
                                unsupportedGameSystemContent(
                                    gameSystemName,
                                    {
                                        // Opening anyway reloads the file from its stored path and
                                        // goes through open, like a supported roster.
                                        scope.launch {
                                            runCatching { withContext(Dispatchers.IO) { DesktopRosterLoader.loadAny(path) } }
                                                .onSuccess { open(it, path) }
                                        }
                                    },
                                    { openSettingsAt(SettingsCategory.Data) },
                                )
                            }
                            // Both a roster and its path are needed. Closing clears the repository
                            // and restores the title, so the next composition falls through to the
                            // Welcome branch.
                            openForce != null && filePath != null -> PlayView(
                                force = openForce,
                                filePath = filePath,
                                onOpenRoster = ::openRosterFile,
                                onClose = {
                                    repository.clear()
                                    rosterWindow.title.value = "Forces"
                                },
                                showFileInfo = rosterWindow.showFileInfo,
                            )
                            else -> Box(Modifier.fillMaxSize()) {
                                // Drawn first in the Box, so the Welcome screen sits on top of the
                                // background.
                                DesktopDynamicBackgroundView(Modifier.fillMaxSize())
                                DesktopWelcomeScreen(
                                    onboardingCompleted = onboardingCompleted,
                                    snackbarHostState = snackbarHostState,
                                    onNewRoster = { newRoster = true },
                                    onImported = { saveAndOpen(it.roster, false) },
                                )
                            }
                        }
                    }
                }
            }
            // Drawn after the Surface at the bottom centre, so snackbars overlay whichever screen
            // or block is shown.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
                SnackbarHost(snackbarHostState, snackbar = `ComposableSingletons$ForcesDesktopAppKt`.defaultSnackbar)
            }
            // Dismissing, cancelling and going to Settings all clear the flag; only the confirm
            // button also opens the Data category.
            if (repositoryMissing) {
                AlertDialog(
                    onDismissRequest = { repositoryMissing = false },
                    confirmButton = {
                        TextButton(
                            onClick = {
                                repositoryMissing = false
                                openSettingsAt(SettingsCategory.Data)
                            },
                            content = `ComposableSingletons$ForcesDesktopAppKt`.goToRepositoriesLabel,
                        )
                    },
                    dismissButton = {
                        TextButton(onClick = { repositoryMissing = false }, content = `ComposableSingletons$ForcesDesktopAppKt`.cancelLabel)
                    },
                    title = `ComposableSingletons$ForcesDesktopAppKt`.repositoryNotDownloadedTitle,
                    text = { Text("Download a game system in Settings › Data before making a roster.") },
                )
            }
            // Always composed; it draws nothing while the state is Idle.
            ProRedeemDialog(proRedeemState, onProRedeemConsumed)
        }
    }
}

/** The body of a roster's own window: its Play view, or the notice that its game system isn't supported. */
@Composable
internal fun RosterWindowContent(rosterWindow: RosterWindow, onClose: () -> Unit) {
    val force by rosterWindow.repository.force.collectAsState()
    val unsupported by rosterWindow.unsupportedInfo
    // Without a file path nothing is drawn, not even the theme or surface.
    val path = rosterWindow.repository.filePath ?: return
    ForcesTheme(koinInject()) {
        CompositionLocalProvider(LocalRosterRepository provides rosterWindow.repository) {
            Surface(Modifier.fillMaxSize().padding(top = if (DesktopPlatform.isMac) windowTitleBarHeight else 0.dp)) {
                val notice = unsupported
                val opened = force
                // The notice wins over the roster. If neither is set, the surface stays empty.
                when {
                    // The roster is already read, so opening it anyway only drops the notice.
                    notice != null -> DesktopUnsupportedGameSystemEmptyState(notice.first, { rosterWindow.unsupportedInfo.value = null }, { openSettingsAt(SettingsCategory.Data) })
                    // Opening another roster from inside this Play view goes to this window's own
                    // RosterWindow, not to the main window.
                    opened != null -> PlayView(opened, path, onOpenRoster = { rosterWindow.open(it) }, onClose = onClose, showFileInfo = rosterWindow.showFileInfo)
                }
            }
        }
    }
}

/** Loading, then the outcome of a redemption link; closing it returns the state to Idle. */
@Composable
private fun ProRedeemDialog(state: ProRedeemState, onConsumed: () -> Unit) {
    if (state == ProRedeemState.Idle) return
    // While loading there is no OK button and dismissing is ignored, so the dialog cannot close
    // before the request settles.
    val loading = state == ProRedeemState.Loading
    AlertDialog(
        onDismissRequest = { if (!loading) onConsumed() },
        confirmButton = { if (!loading) TextButton(onClick = onConsumed) { Text("OK") } },
        title = {
            Text(
                when (state) {
                    // The else branch covers Loading, the only other non-Idle state reached here.
                    ProRedeemState.Success -> "Forces Pro Activated"
                    is ProRedeemState.Error -> "Activation Failed"
                    else -> "Activating Forces Pro…"
                },
            )
        },
        text = {
            when (state) {
                // An Error shows its own message; Loading shows a spinner in place of text.
                ProRedeemState.Success -> Text("Thank you! Forces Pro is now active on this computer.")
                is ProRedeemState.Error -> Text(state.message)
                else -> CircularProgressIndicator()
            }
        },
    )
}

/** Shown instead of the app while this version is below the minimum the backend allows. */
@Composable
private fun MinVersionBlock(block: UpdateCheckState.BelowMinimum) {
    // Takes the whole window, since the caller draws this in place of the tabs.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.padding(48.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Update Required", style = MaterialTheme.typography.titleLarge)
            // A message supplied with the block is used as is; only without one is the default
            // text shown with the required minVersion.
            Text(
                block.message ?: "This version of Forces is no longer supported. Please install version ${block.minVersion} or later.",
                textAlign = TextAlign.Center,
            )
            // Each download button appears only when its URL is present, so the block can show
            // zero, one or two buttons.
            block.downloadUrl?.let { Button(onClick = { browse(it) }) { Text("Download") } }
            block.downloadUrl2?.let { OutlinedButton(onClick = { browse(it) }) { Text("Other Download") } }
        }
    }
}

private fun browse(url: String) {
    // Failures are swallowed, such as a malformed URI or a platform without desktop browsing
    // support, so a bad link leaves the block on screen unchanged.
    runCatching { Desktop.getDesktop().browse(URI(url)) }
}
