package com.selvivia.forces.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowState
import com.selvivia.forces.desktop.ComposableSingletonsDesktopSettingsScreenKt as Labels
import com.selvivia.forcescore.helpers.DesktopProSubscription
import com.selvivia.forcescore.helpers.ProSubscription
import com.selvivia.forcescore.repository.RepositoryHelper
import com.selvivia.forcescore.rosters.SharedSyncedRosterRepository
import com.selvivia.forcescore.settings.FactionBadgeStyle
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcescore.settings.ThumbnailShape
import com.selvivia.forcesmodels.AppCopy
import com.selvivia.forcesmodels.ThemeOption
import com.selvivia.forcesmodels.ThemeSwatch
import com.selvivia.forcesmodels.ThemeSwatches
import java.awt.Desktop
import java.net.URI
import java.util.prefs.Preferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import org.koin.compose.koinInject

/** A caller sets this (and `pendingOpenSettings`) to open Settings at a category; it is cleared once shown. */
internal val settingsCategoryRequest: MutableState<SettingsCategory?> = mutableStateOf(null)

/** One sidebar row per category, except the editions of a game system, which share their group's row. */
private val sidebarRows: List<SidebarRowItem> =
    SettingsCategory.entries.groupBy { it.groupLabel ?: it.name }.values.map { group ->
        group.first().groupLabel?.let { SidebarRowItem.Edition(it, group) } ?: SidebarRowItem.Single(group.first())
    }

private val SidebarRowItem.section: String?
    get() = when (this) {
        is SidebarRowItem.Single -> category.section
        is SidebarRowItem.Edition -> editions.first().section
    }

/** The Settings window: the category sidebar, and the selected category's pane beside it. */
@Composable
fun SettingsView(onDismiss: () -> Unit, windowState: WindowState) {
    val settingsRepository: SettingsRepository = koinInject()
    val proSubscription: ProSubscription = koinInject()
    val isPro = proSubscription.subscribedFlow.collectAsState()
    var selected by remember { mutableStateOf(SettingsCategory.ForcesPro) }
    val request = settingsCategoryRequest.value
    LaunchedEffect(request) {
        if (request != null) {
            selected = request
            settingsCategoryRequest.value = null
        }
    }
    ForcesTheme(settingsRepository) {
        // On macOS the window is undecorated and its title bar takes the top.
        Surface(
            modifier = Modifier.padding(top = if (DesktopPlatform.isMac) windowTitleBarHeight else 0.dp).fillMaxSize().onPreviewKeyEvent { event ->
                // Escape closes the window, like its close button.
                (event.type == KeyEventType.KeyDown && event.key == Key.Escape).also { if (it) onDismiss() }
            },
        ) {
            Row {
                SettingsSidebar(selected, width = if (windowState.size.width < 760.dp) 180.dp else 220.dp) { selected = it }
                VerticalDivider()
                Box(Modifier.weight(1f).fillMaxHeight()) {
                    SettingsPane(selected, settingsRepository, isPro)
                }
            }
        }
    }
}

@Composable
private fun SettingsSidebar(selected: SettingsCategory, width: Dp, onSelect: (SettingsCategory) -> Unit) {
    LazyColumn(Modifier.width(width).fillMaxHeight().padding(vertical = 8.dp)) {
        sidebarRows.forEachIndexed { index, row ->
            val section = row.section
            if (section != null && section != sidebarRows.getOrNull(index - 1)?.section) {
                item {
                    Text(
                        text = section,
                        modifier = Modifier.padding(start = 18.dp, top = 16.dp, bottom = 4.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            item {
                when (row) {
                    is SidebarRowItem.Single ->
                        SidebarEntry(row.category.label, row.category.icon, row.category == selected, onClick = { onSelect(row.category) })
                    is SidebarRowItem.Edition ->
                        SidebarEntry(row.label, null, selected in row.editions, { onSelect(row.editions.first()) }) {
                            row.editions.forEach { edition ->
                                Text(
                                    text = edition.editionChip.orEmpty(),
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(4.dp))
                                        .background(
                                            if (edition == selected) MaterialTheme.colorScheme.primary
                                            else MaterialTheme.colorScheme.surfaceVariant,
                                        )
                                        .clickable { onSelect(edition) }
                                        .padding(horizontal = 5.dp, vertical = 1.dp),
                                    color = if (edition == selected) MaterialTheme.colorScheme.onPrimary
                                    else MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                }
            }
        }
    }
}

@Composable
private fun SidebarEntry(
    label: String,
    icon: DrawableResource?,
    selected: Boolean,
    onClick: () -> Unit,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 1.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(if (selected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon?.let { Icon(painterResource(it), contentDescription = null, modifier = Modifier.size(18.dp)) }
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = if (selected) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        trailing()
    }
}

@Composable
private fun SettingsPane(category: SettingsCategory, settingsRepository: SettingsRepository, isPro: State<Boolean>) {
    when (category) {
        SettingsCategory.ForcesPro -> ForcesProPane(isPro.value)
        SettingsCategory.Account -> AccountPane()
        SettingsCategory.Theme -> ThemePane(settingsRepository, isPro)
        SettingsCategory.General -> GeneralPane()
        SettingsCategory.Media -> MediaPane(settingsRepository, isPro.value)
        SettingsCategory.Data -> DataPane()
        SettingsCategory.Privacy -> SettingsPage("Privacy") {
            Text(
                "Forces sends usage events (with a random device ID, your platform and app version) and the " +
                    "army lists you open, for the meta statistics. Rosters reach your account only when you sync them.",
                style = MaterialTheme.typography.bodyMedium,
            )
            DiagnosticInfoRow("Device ID", DesktopActiveUserReporter.storedDeviceId() ?: "Not assigned yet")
        }
        SettingsCategory.Mathhammer -> SettingsPage("Mathhammer") {
            SettingSwitch(
                label = "High precision",
                flow = settingsRepository.mathhammerHighComplexity,
                detail = "Runs 15,000 simulations instead of 1,000. Needs Forces Pro.",
                enabled = isPro.value,
                onChange = settingsRepository::setMathhammerHighComplexity,
            )
        }
        SettingsCategory.Experimental -> ExperimentalPane(settingsRepository)
        SettingsCategory.WhatsNew -> SettingsPage("What's New") {
            Text("Forces Desktop ${AppCopy.appVersion}", style = MaterialTheme.typography.titleMedium)
            if (!EarlyAccess.isExpired) {
                Text(
                    "This early access build works until ${EarlyAccess.expiryFormatted} (${EarlyAccess.daysLeft} days left).",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Labels.discordLink()
        }
        SettingsCategory.Help -> SettingsPage("Help") {
            SettingsSection("Community")
            Labels.discordLink()
            Labels.socialLinks()
            SettingsSection("Mobile apps")
            Labels.downloadLinks()
            SettingsSection("Help & Troubleshooting")
            Labels.diagnostics()
        }
        else -> GameSystemPane(category, settingsRepository, isPro.value)
    }
}

/** A scrolling pane with its title. */
@Composable
private fun SettingsPage(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(title, style = MaterialTheme.typography.titleLarge)
        content()
    }
}

@Composable
private fun SettingsSection(title: String) {
    Text(
        text = title,
        modifier = Modifier.padding(top = 14.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleSmall,
    )
}

@Composable
private fun SettingSwitch(
    label: String,
    flow: StateFlow<Boolean>,
    detail: String? = null,
    enabled: Boolean = true,
    invert: Boolean = false,
    onChange: (Boolean) -> Unit,
) {
    val value by flow.collectAsState()
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.bodyMedium)
            detail?.let {
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
        Switch(checked = value != invert, onCheckedChange = { onChange(it != invert) }, enabled = enabled)
    }
}

/** A tint as a hex colour (`RRGGBB`, `#` optional); blank means none. */
@Composable
private fun TintField(label: String, flow: StateFlow<String>, onChange: (String) -> Unit) {
    val value by flow.collectAsState()
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), singleLine = true, label = { Text(label) }, placeholder = { Text("#RRGGBB") })
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun <T> ChoiceChips(
    options: Collection<T>,
    selected: T,
    label: (T) -> String,
    enabled: (T) -> Boolean = { true },
    leadingIcon: (@Composable (T) -> Unit)? = null,
    onSelect: (T) -> Unit,
) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { option ->
            FilterChip(
                selected = option == selected,
                onClick = { onSelect(option) },
                label = { Text(label(option)) },
                enabled = enabled(option),
                leadingIcon = if (leadingIcon != null) { { leadingIcon(option) } } else null,
            )
        }
    }
}

internal fun openLink(url: String) {
    runCatching { Desktop.getDesktop().browse(URI(url)) }
}

@Composable
private fun ForcesProPane(isPro: Boolean) {
    val proSubscription: ProSubscription = koinInject()
    val signIn: DesktopGoogleSignIn = koinInject()
    val desktopPro = proSubscription as? DesktopProSubscription
    val signInState = signIn.state.collectAsState()
    val scope = rememberCoroutineScope()
    val restoring = remember { mutableStateOf(false) }
    val restoreResult = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    val showRestoreForm = remember { mutableStateOf(false) }
    val restoreByEmail = remember { mutableStateOf(true) }
    var restoreInput by remember { mutableStateOf("") }
    SettingsPage("Forces Pro") {
        Text(
            text = if (isPro) "Forces Pro is active. Thank you!" else "Forces Pro unlocks:",
            style = MaterialTheme.typography.titleMedium,
        )
        Labels.proFeatures()
        when (val redeem = proRedeemState.value) {
            ProRedeemState.Loading -> Text("Activating your purchase…")
            ProRedeemState.Success -> Text("Your purchase is activated.", color = MaterialTheme.colorScheme.primary)
            is ProRedeemState.Error -> Text(redeem.message, color = MaterialTheme.colorScheme.error)
            ProRedeemState.Idle -> {}
        }
        if (restoring.value) {
            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        } else if (!isPro) {
            // The account restore signs in first; when it finds nothing, the purchase can be
            // moved by its email or the old install's app user id.
            TextButton(
                onClick = {
                    restoring.value = true
                    scope.launch {
                        runForcesProRestore(signIn, desktopPro, signInState, restoreResult, restoring)
                        if (restoreResult.value?.first == false) showRestoreForm.value = true
                    }
                },
                content = Labels.restorePurchaseLabel,
            )
        }
        restoreResult.value?.let { (ok, message) ->
            Text(message, color = if (ok) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error)
        }
        if (showRestoreForm.value && desktopPro != null && !restoring.value) {
            ChoiceChips(listOf(true, false), restoreByEmail.value, { if (it) "Email" else "Old app user ID" }) {
                restoreByEmail.value = it
            }
            OutlinedTextField(
                value = restoreInput,
                onValueChange = { restoreInput = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text(if (restoreByEmail.value) "Purchase email" else "Old app user ID") },
            )
            Row {
                TextButton(
                    onClick = {
                        restoring.value = true
                        scope.launch(Dispatchers.IO) {
                            restoreProSubscription(
                                desktopPro.appUserId, restoring, restoreResult, showRestoreForm, restoreByEmail,
                                restoreInput.trim(), desktopPro,
                            )
                        }
                    },
                    enabled = restoreInput.isNotBlank(),
                    content = `ComposableSingletons$DesktopSettingsScreenKt`.restoreLabel,
                )
                TextButton(
                    onClick = { showRestoreForm.value = false },
                    content = `ComposableSingletons$DesktopSettingsScreenKt`.cancelLabel,
                )
            }
        }
        Labels.creatorMessage()
    }
}

@Composable
private fun AccountPane() {
    val signIn: DesktopGoogleSignIn = koinInject()
    val state by signIn.state.collectAsState()
    val scope = rememberCoroutineScope()
    val isWorking = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val manualUrl = remember { mutableStateOf<String?>(null) }
    val showWelcome = remember { mutableStateOf(false) }
    var avatar by remember { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(Unit) { signIn.refreshProfile() }
    LaunchedEffect(state.avatarURL) { avatar = state.avatarURL?.let { signIn.loadAvatar(it) } }
    SettingsPage("Account") {
        if (state.isSignedIn) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                avatar?.let { Image(it, contentDescription = null, modifier = Modifier.size(48.dp).clip(CircleShape)) }
                Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                    Text(state.displayName ?: "Signed in", style = MaterialTheme.typography.titleMedium)
                    state.email?.let {
                        Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }
                TextButton(onClick = { signIn.signOut() }, content = Labels.signOutLabel)
            }
            state.benefits?.let { benefits ->
                DiagnosticInfoRow("Plan", benefits.planName)
                DiagnosticInfoRow("Synced rosters", "${benefits.rosterStorageUsed} of ${benefits.rosterStorageLimit}")
            }
        } else {
            Text("Sign in to keep your rosters in sync across your devices.", style = MaterialTheme.typography.bodyMedium)
            Button(
                onClick = { scope.launch { runAccountSignIn(signIn, isWorking, message, manualUrl, showWelcome) } },
                enabled = !isWorking.value,
            ) {
                Text(if (isWorking.value) "Waiting for your browser…" else "Sign In")
            }
        }
        message.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        manualUrl.value?.let { SelectionContainer { Text(it, style = MaterialTheme.typography.bodySmall) } }
    }
    if (showWelcome.value) {
        AlertDialog(
            onDismissRequest = { showWelcome.value = false },
            confirmButton = { TextButton(onClick = { showWelcome.value = false }, content = Labels.okLabel) },
            title = Labels.welcomeTitle,
            text = Labels.welcomeText,
        )
    }
}

@Composable
private fun ThemePane(settingsRepository: SettingsRepository, isPro: State<Boolean>) {
    val currentTheme = settingsRepository.theme.collectAsState()
    val themes = remember { ThemeOption.entries.filterNot { it.isCountry } }
    // Free by the theme's own file as well as by its option.
    val freeThemes = remember { themes.filter { DesktopThemeLoader.loadTheme(it.key)?.free == true }.mapTo(HashSet()) { it.key } }
    val themeItem = remember(themes) { ThemeOptionItemContent(themes, settingsRepository, currentTheme, freeThemes, isPro) }
    SettingsPage("Themes & Style") {
        if (!isPro.value) {
            Text("Themes other than the free ones need Forces Pro.", style = MaterialTheme.typography.bodySmall)
        }
        LazyVerticalGrid(
            columns = GridCells.Adaptive(130.dp),
            modifier = Modifier.fillMaxWidth().height(230.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            items(
                count = themes.size,
                span = ThemeItemSpanLookup({ GridItemSpan(1) }, themes),
                contentType = ThemeItemContentType(ThemeItemNoContentType, themes),
            ) { index -> themeItem(this, index) }
        }
        // What ForcesTheme applies: the theme's swatch, else its tints where the theme allows them.
        val themeData = remember(currentTheme.value) { DesktopThemeLoader.loadTheme(currentTheme.value) }
        val swatches = remember(themeData) { themeData?.toSwatches().orEmpty() }
        val swatchId by settingsRepository.themeSwatch.collectAsState()
        val linked by settingsRepository.themeColorsLinked.collectAsState()
        if (swatches.isNotEmpty()) {
            SettingsSection("Swatch")
            ChoiceChips<ThemeSwatch?>(swatches, ThemeSwatches.resolve(swatches, swatchId, themeData?.swatchesOnly == true), { it?.name.orEmpty() }) {
                settingsRepository.setThemeSwatch(it?.id)
            }
        }
        if (themeData?.customizable == true) {
            SettingsSection("Tints")
            SettingSwitch(label = "Same tints in light and dark mode", flow = settingsRepository.themeColorsLinked, onChange = settingsRepository::setThemeColorsLinked)
            TintField(if (linked) "Primary" else "Primary (light)", settingsRepository.themePrimaryLightTint, settingsRepository::setThemePrimaryLightTint)
            if (!linked) TintField("Primary (dark)", settingsRepository.themePrimaryDarkTint, settingsRepository::setThemePrimaryDarkTint)
            if (themeData.twoTintCustomizable) {
                TintField(if (linked) "Secondary" else "Secondary (light)", settingsRepository.themeSecondaryLightTint, settingsRepository::setThemeSecondaryLightTint)
                if (!linked) TintField("Secondary (dark)", settingsRepository.themeSecondaryDarkTint, settingsRepository::setThemeSecondaryDarkTint)
            }
        }
        SettingSwitch(
            label = "Animated backgrounds",
            flow = settingsRepository.disableDynamicBackgrounds,
            invert = true,
            onChange = settingsRepository::setDisableDynamicBackgrounds,
        )
        if (supportsCustomIcons) {
            SettingsSection("App Icon")
            if (!isPro.value) Text("Custom app icons need Forces Pro.", style = MaterialTheme.typography.bodySmall)
            ChoiceChips(
                options = APP_ICONS.keys,
                selected = selectedAppIcon.value,
                label = { it },
                enabled = { isPro.value || it == "default" },
                leadingIcon = { name ->
                    remember(name) { loadAppIconPainter(name) }?.let { Image(it, contentDescription = null, modifier = Modifier.size(18.dp)) }
                },
            ) { name ->
                selectedAppIcon.value = name
                Preferences.userRoot().node("forces/desktop").put("appIconName", name)
                applyDockIcon(name)
            }
        }
    }
}

@Composable
private fun GeneralPane() {
    val updateState = remember { mutableStateOf<UpdateCheckState>(UpdateCheckState.Idle) }
    val scope = rememberCoroutineScope()
    SettingsPage("General") {
        DiagnosticInfoRow("Version", AppCopy.appVersion)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Button(
                onClick = {
                    updateState.value = UpdateCheckState.Loading
                    scope.launch(Dispatchers.IO) { refreshUpdateState(updateState) }
                },
                enabled = updateState.value != UpdateCheckState.Loading,
            ) { Text("Check for Updates") }
            if (updateState.value == UpdateCheckState.Loading) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
        }
        val (text, links) = when (val state = updateState.value) {
            UpdateCheckState.UpToDate -> "You're running the latest version." to emptyList()
            is UpdateCheckState.UpdateAvailable ->
                "Version ${state.version} is available." to listOfNotNull(state.downloadUrl, state.downloadUrl2)
            is UpdateCheckState.BelowMinimum ->
                (state.message ?: "Version ${state.minVersion} or newer is required.") to listOfNotNull(state.downloadUrl, state.downloadUrl2)
            is UpdateCheckState.CheckError -> state.message to emptyList()
            else -> null to emptyList()
        }
        text?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
        links.forEach { url -> LinkRow(label = url, icon = Labels.iosDownloadIcon, onClick = { openLink(url) }) }
    }
}

@Composable
private fun MediaPane(settingsRepository: SettingsRepository, isPro: Boolean) {
    val shape by settingsRepository.thumbnailShape.collectAsState()
    val badgeStyle by settingsRepository.factionBadgeStyle.collectAsState()
    SettingsPage("Media") {
        SettingsSection("Thumbnail shape")
        ChoiceChips(ThumbnailShape.entries, ThumbnailShape.valueOf(shape), { it.name }, onSelect = settingsRepository::setThumbnailShape)
        SettingsSection("Games")
        SettingSwitch(label = "Group games by game system", flow = settingsRepository.getGamesGroupBySystem(), onChange = settingsRepository::setGamesGroupBySystem)
        SettingsSection("Faction badge style")
        if (!isPro) Text("Styles other than Solid need Forces Pro.", style = MaterialTheme.typography.bodySmall)
        ChoiceChips(
            options = FactionBadgeStyle.entries,
            selected = FactionBadgeStyle.effective(badgeStyle, isPro),
            label = { it.name },
            enabled = { isPro || it.free },
            onSelect = settingsRepository::setFactionBadgeStyle,
        )
    }
}

@Composable
private fun DataPane() {
    val repositoryHelper: RepositoryHelper = koinInject()
    val syncedRosters: SharedSyncedRosterRepository = koinInject()
    val scope = rememberCoroutineScope()
    var confirmClear by remember { mutableStateOf(false) }
    var clearCount by remember { mutableStateOf(0) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 12.dp, top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Data", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            TextButton(onClick = { confirmClear = true }) { Labels.clearDownloadedDataLabel() }
        }
        // Keyed on the clear count, so the repositories list reloads after clearing.
        Box(Modifier.weight(1f)) { key(clearCount) { DesktopRepositoriesScreen(onDismiss = {}) } }
    }
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmClear = false
                    scope.launch(Dispatchers.IO) {
                        repositoryHelper.repositories.toList().forEach(repositoryHelper::delete)
                        syncedRosters.clearDownloads()
                        withContext(Dispatchers.Main) { clearCount++ }
                    }
                }) { Text("Clear", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { confirmClear = false }) { Text("Cancel") } },
            title = { Text("Clear downloaded data?") },
            text = {
                Text("This deletes every installed game system and the downloaded copies of synced rosters. Your own roster files stay where they are.")
            },
        )
    }
}

@Composable
private fun ExperimentalPane(settingsRepository: SettingsRepository) {
    SettingsPage("Experimental") {
        SettingSwitch(
            label = "Use local server",
            flow = settingsRepository.useLocalServer,
            detail = "Talk to a server running on this computer (http://localhost:8080).",
            onChange = settingsRepository::setUseLocalServer,
        )
        SettingSwitch(
            label = "JSON roster format",
            flow = settingsRepository.useExperimentalJsonRosterFormat,
            detail = "Save rosters in the experimental JSON format.",
            onChange = settingsRepository::setUseExperimentalJsonRosterFormat,
        )
        Labels.featureFlagsPanel()
        if (DesktopBuildConfig.isDebug) {
            val proSubscription: ProSubscription = koinInject()
            val viewModel = remember { DeepLinkDebugViewModel(proSubscription) }
            val input by viewModel.inputUrl.collectAsState()
            val output by viewModel.output.collectAsState()
            val running by viewModel.running.collectAsState()
            SettingsSection("Deep link tester")
            OutlinedTextField(
                value = input,
                onValueChange = viewModel::setInputUrl,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                placeholder = Labels.deepLinkPlaceholder,
            )
            Button(onClick = viewModel::testDeepLink, enabled = !running && input.isNotBlank()) { Text("Test Deep Link") }
            if (output.isNotEmpty()) {
                SelectionContainer {
                    Text(output, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/** A game system's page: its support level, keyword highlighting and meta grouping where it has them. */
@Composable
private fun GameSystemPane(category: SettingsCategory, settingsRepository: SettingsRepository, isPro: Boolean) {
    val group = category.groupLabel ?: category.label
    val keywords = when (group) {
        "Warhammer 40k" -> settingsRepository.w40kKeywordHighlighting to settingsRepository::setW40kKeywordHighlighting
        "Age of Sigmar" -> settingsRepository.waosKeywordHighlighting to settingsRepository::setWaosKeywordHighlighting
        "Kill Team" -> settingsRepository.ktKeywordHighlighting to settingsRepository::setKtKeywordHighlighting
        "Warcry" -> settingsRepository.warcryKeywordHighlighting to settingsRepository::setWarcryKeywordHighlighting
        else -> null
    }
    val metaGrouping = when (group) {
        "Warhammer 40k" -> Triple("Organize meta by faction", settingsRepository.w40kOrganizeMetaByFaction, settingsRepository::setW40kOrganizeMetaByFaction)
        "Age of Sigmar" -> Triple(
            "Organize meta by Grand Alliance",
            settingsRepository.waosMetaOrganizeByGrandAlliance,
            settingsRepository::setWaosMetaOrganizeByGrandAlliance,
        )
        else -> null
    }
    SettingsPage(category.label) {
        category.gameSystem?.let {
            Text(it.composingSupport.title(), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
        keywords?.let { (flow, set) ->
            SettingSwitch(
                label = "Keyword highlighting",
                flow = flow,
                detail = "Highlight and link keywords in unit rules. Needs Forces Pro.",
                enabled = isPro,
                onChange = set,
            )
        }
        metaGrouping?.let { (label, flow, set) -> SettingSwitch(label = label, flow = flow, onChange = set) }
        if (keywords == null && metaGrouping == null) {
            Text("No settings for this game system yet.", style = MaterialTheme.typography.bodyMedium)
        }
    }
}
