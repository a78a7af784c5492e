/*
 * Holds reusable composable lambdas for a desktop settings screen. These include icons, link rows
 * that hand URIs to java.awt.Desktop, Pro feature rows gated by feature flags, button labels, and
 * a diagnostics block. Only the diagnostics block keeps state. It injects ProSubscription through
 * Koin and, for the desktop implementation only, remembers a status text and a checking flag. Its
 * "Check Now" button calls launchStatusCheck, which sends an HTTP request on the IO dispatcher,
 * updates the subscription, and then writes the text and clears the flag on the main dispatcher.
 * Each lambda is a val, so it is created once with the object and shared by every caller.
 */
package com.selvivia.forces.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.selvivia.forcescore.compose.forcelist.campaignIconPainter
import com.selvivia.forcescore.compose.forcelist.discordIconPainter
import com.selvivia.forcescore.compose.forcelist.downloadIconPainter
import com.selvivia.forcescore.compose.forcelist.infoIconPainter
import com.selvivia.forcescore.compose.forcelist.linkIconPainter
import com.selvivia.forcescore.compose.forcelist.settingsIconPainter
import com.selvivia.forcescore.helpers.DesktopProSubscription
import com.selvivia.forcescore.helpers.ProSubscription
import com.selvivia.forcescore.settings.ServerConfig
import com.selvivia.forcescore.utils.FeatureFlags

import io.sentry.Sentry

import java.awt.Desktop
import java.net.HttpURLConnection
import java.net.URI

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.koin.compose.koinInject

/**
 * Singleton object whose vals are initialised once, on first access. The lambdas refer to each
 * other through the object name; for example, discordLink passes discordIcon into LinkRow.
 */
internal object `ComposableSingletons$DesktopSettingsScreenKt` {
    /**
     * Every icon here is 20 dp with a null contentDescription, so it adds no accessibility text
     * and the row's label carries the meaning. This tint is a fixed RGB colour, so it does not
     * follow the theme.
     */
    internal val discordIcon: @Composable () -> Unit = { ->
        Icon(
            painter = discordIconPainter(),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color(114, 137, 217),
        )
    }

    /**
     * The click hands the URI to the system's default handler through Desktop.browse, calling it
     * directly from the click callback.
     */
    internal val discordLink: @Composable () -> Unit = { ->
        LinkRow(
            label = "Join the Discord",
            icon = `ComposableSingletons$DesktopSettingsScreenKt`.discordIcon,
            onClick = {
                Desktop.getDesktop().browse(URI("https://discord.gg/examplestudio"))
            },
        )
    }

    /**
     * Reuses the campaign painter, tinted with the theme's primary colour so that it follows the
     * active colour scheme.
     */
    internal val emailIcon: @Composable () -> Unit = { ->
        Icon(
            painter = campaignIconPainter(),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    /**
     * This icon and the next two use the same link painter and differ only in their fixed tint.
     */
    internal val blueskyIcon: @Composable () -> Unit = { ->
        Icon(
            painter = linkIconPainter(),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color(17, 133, 254),
        )
    }

    internal val twitterIcon: @Composable () -> Unit = { ->
        Icon(
            painter = linkIconPainter(),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color(30, 161, 241),
        )
    }

    internal val mastodonIcon: @Composable () -> Unit = { ->
        Icon(
            painter = linkIconPainter(),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color(91, 72, 221),
        )
    }

    /**
     * Emits four rows in a fixed order. The email row passes a mailto URI to the same browse call
     * that the web links use.
     */
    internal val socialLinks: @Composable () -> Unit = { ->
        LinkRow(
            label = "Email",
            icon = `ComposableSingletons$DesktopSettingsScreenKt`.emailIcon,
            onClick = {
                Desktop.getDesktop().browse(URI("mailto:support@examplestudio.example"))
            },
        )
        LinkRow(
            label = "@examplestudio.example",
            icon = `ComposableSingletons$DesktopSettingsScreenKt`.blueskyIcon,
            onClick = {
                Desktop.getDesktop().browse(URI("https://bsky.app/profile/examplestudio.example"))
            },
        )
        LinkRow(
            label = "@ExampleStudio",
            icon = `ComposableSingletons$DesktopSettingsScreenKt`.twitterIcon,
            onClick = {
                Desktop.getDesktop().browse(URI("https://twitter.com/ExampleStudio"))
            },
        )
        LinkRow(
            label = "@examplestudio@mstdn.social",
            icon = `ComposableSingletons$DesktopSettingsScreenKt`.mastodonIcon,
            onClick = {
                Desktop.getDesktop().browse(URI("https://mstdn.social/@examplestudio"))
            },
        )
    }

    internal val infoIcon: @Composable () -> Unit = { ->
        Icon(
            painter = infoIconPainter(),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    /**
     * Tinted onSurfaceVariant, which is muted next to the primary-tinted icons around it.
     */
    internal val settingsIcon: @Composable () -> Unit = { ->
        Icon(
            painter = settingsIconPainter(),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    internal val diagnosticReportIcon: @Composable () -> Unit = { ->
        Icon(
            painter = campaignIconPainter(),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    /**
     * The receiver is RowScope because it is passed as a TextButton's content, and that slot runs
     * in a row scope.
     */
    internal val checkNowLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Check Now",
            style = MaterialTheme.typography.labelSmall,
        )
    }

    // Asks the server for the Pro status and stores the result on the subscription
    private fun launchStatusCheck(coroutineScope: CoroutineScope, isCheckingStatus: MutableState<Boolean>, desktopSubscription: DesktopProSubscription, serverStatusText: MutableState<String>) {
        // The flag is set synchronously, before the coroutine starts, so the next recomposition
        // replaces the button with the progress indicator while the request runs.
        isCheckingStatus.value = true
        // The network work runs on the IO dispatcher inside the composition's remembered scope, so
        // the coroutine is cancelled when the diagnostics block leaves the composition.
        coroutineScope.launch(Dispatchers.IO) {
            try {
                // The URL is the configured base plus a path ending in the user id. For example,
                // base B and id 42 give B/api/pro/status/42.
                val url = URI("${ServerConfig.baseUrl}/api/pro/status/${desktopSubscription.appUserId}").toURL()
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("x-platform", "desktop")
                connection.setRequestProperty("x-app-version", "1.0")
                // Connect and read each get a 10 000 ms limit, so a stalled server sends control
                // to the catch block instead of leaving the spinner up indefinitely.
                connection.connectTimeout = 10_000
                connection.readTimeout = 10_000

                // Reading responseCode is what sends the request and waits for the status line.
                val responseCode = connection.responseCode
                // For a non-2xx status the body comes from errorStream instead, which can be null
                // when the server sends no body. In that case the body becomes an empty string.
                val body = if (responseCode in 200..299) {
                    connection.inputStream.bufferedReader().readText()
                } else {
                    connection.errorStream?.bufferedReader()?.readText() ?: ""
                }
                // The body is matched as plain text, not parsed. A 200 response containing
                // "subscribed":true gives true, while any non-2xx status gives false whatever the
                // body says.
                val subscribed = responseCode in 200..299 && body.contains("\"subscribed\":true")
                // A completed request with an error status still counts as a check: it stores
                // false and records the check. Only a thrown exception skips both lines.
                desktopSubscription.subscribed = subscribed
                desktopSubscription.recordStatusCheck()
            } catch (e: Exception) {
                // Keep local state on network error
            }
            // Runs after the try/catch whether the request succeeded or failed, so the flag is
            // always cleared. Switching to Main makes the state writes on the UI thread.
            withContext(Dispatchers.Main) {
                // After a failed request this shows the previously recorded check, or "Never" if
                // none was ever recorded.
                serverStatusText.value = desktopSubscription.lastStatusCheckDate ?: "Never"
                isCheckingStatus.value = false
            }
        }
    }

    /**
     * The report row only calls Sentry.captureMessage with a fixed text; it sends no screen state.
     */
    internal val diagnostics: @Composable () -> Unit = { ->
        LinkRow(
            label = "Send diagnostic report",
            icon = `ComposableSingletons$DesktopSettingsScreenKt`.diagnosticReportIcon,
            onClick = {
                Sentry.captureMessage("Diagnostic report from Help & Troubleshooting")
            },
            false,
        )

        val proSubscription = koinInject<ProSubscription>()
        if (proSubscription is DesktopProSubscription) {
            // This scope belongs to this composition and is the one launchStatusCheck launches
            // into.
            val coroutineScope = rememberCoroutineScope()
            // The initial text is read once; after that only launchStatusCheck changes it, and
            // remember keeps it across recompositions.
            val serverStatusText = remember { mutableStateOf(proSubscription.lastStatusCheckDate ?: "Never") }
            val isCheckingStatus = remember { mutableStateOf(false) }

            // Shows appUserId, the same id that launchStatusCheck puts in the status URL.
            DiagnosticInfoRow("RC User ID", proSubscription.appUserId)
            var serverStatusRowLabel = "Pro Subscribed"
            // Read from the subscription at composition time; unlike the status text, it is not
            // held in a remembered state.
            var serverStatusRowValue = if (proSubscription.subscribed) "Yes" else "No"
            DiagnosticInfoRow(serverStatusRowLabel, serverStatusRowValue)
            // The label is fixed at 140 dp and the value takes the remaining width through weight
            // 1f, leaving room for the spinner or button at the end.
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "Last Status Check",
                    modifier = Modifier.width(140.dp),
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    text = serverStatusText.value,
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodySmall,
                )
                // While a check runs, a 16 dp spinner takes the button's place, so no second check
                // can be started from this row.
                if (isCheckingStatus.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        strokeWidth = 2.dp,
                    )
                } else {
                    // Passes the remembered states, so the background work writes the very values
                    // this row reads.
                    TextButton(
                        onClick = {
                            launchStatusCheck(coroutineScope, isCheckingStatus, proSubscription, serverStatusText)
                        },
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                        content = `ComposableSingletons$DesktopSettingsScreenKt`.checkNowLabel,
                    )
                }
            }
        }
    }

    /**
     * The iOS and Android icons are identical; only the row labels and URIs tell them apart.
     */
    internal val iosDownloadIcon: @Composable () -> Unit = { ->
        Icon(
            painter = downloadIconPainter(),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    internal val androidDownloadIcon: @Composable () -> Unit = { ->
        Icon(
            painter = downloadIconPainter(),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    /**
     * Two rows that open the store pages for the mobile apps through the same browse call.
     */
    internal val downloadLinks: @Composable () -> Unit = { ->
        LinkRow(
            label = "Download for iOS",
            icon = `ComposableSingletons$DesktopSettingsScreenKt`.iosDownloadIcon,
            onClick = {
                Desktop.getDesktop().browse(URI("https://apps.apple.com/app/id0000000000"))
            },
        )
        LinkRow(
            label = "Download for Android",
            icon = `ComposableSingletons$DesktopSettingsScreenKt`.androidDownloadIcon,
            onClick = {
                Desktop.getDesktop().browse(URI("https://play.google.com/store/apps/details?id=com.examplestudio.app"))
            },
        )
    }

    /**
     * Rows without an enabled argument use ProFeatureRow's default. When supportsCustomIcons is
     * false, the custom icons row is left out entirely instead of being passed a flag.
     * FeatureFlags.meta drives two rows.
     */
    internal val proFeatures: @Composable () -> Unit = { ->
        ProFeatureRow(label = "Multiple themes")
        if (supportsCustomIcons) {
            ProFeatureRow(label = "Custom app icons")
        }
        ProFeatureRow(
            label = "Advanced Mathhammer calculator",
            enabled = FeatureFlags.mathhammer,
        )
        ProFeatureRow(
            label = "Meta reports & statistics",
            enabled = FeatureFlags.meta,
        )
        ProFeatureRow(
            label = "AI Features",
            enabled = FeatureFlags.enableAISettings,
        )
        ProFeatureRow(
            label = "Army insights & analytics",
            enabled = FeatureFlags.meta,
        )
        ProFeatureRow(
            label = "Unit name generators",
            enabled = FeatureFlags.unitNameGenerators,
        )
        ProFeatureRow(
            label = "Repository update alerts",
            enabled = FeatureFlags.repositoryUpdateAlerts,
        )
        ProFeatureRow(label = "Power user settings")
        ProFeatureRow(label = "Custom unit names & notes")
        ProFeatureRow(label = "Roster notes")
        ProFeatureRow(
            label = "Keyword highlighting & linking",
            enabled = FeatureFlags.keywordHighlighting,
        )
        ProFeatureRow(label = "Unit thumbnails")
    }

    internal val creatorMessage: @Composable () -> Unit = { ->
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A 48 dp box clipped with a 24 dp corner radius, half its size, is drawn as a
                // circle behind the initial.
                Box(
                    modifier = Modifier.size(48.dp).clip(RoundedCornerShape(24.dp)).background(MaterialTheme.colorScheme.primary.copy(alpha = 0.1f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "S",
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineSmall,
                    )
                }
                // Spacer of 12 dp between the avatar circle and the two title lines.
                Spacer(modifier = Modifier.width(12.dp))
                Column {
                    Text(
                        text = "A Message from Sam",
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Text(
                        text = "Creator of Forces",
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Spacer of 12 dp between the header row and the message body.
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = "Hi! I built Forces to help manage armies for my favorite hobby. Your Pro subscription helps me continue adding features and supporting the app. Thank you for being part of this journey!",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }

    /**
     * Like the other label lambdas below, this uses a RowScope receiver so it fits a button's
     * content slot directly.
     */
    internal val restorePurchaseLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Restore Purchase",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            style = MaterialTheme.typography.bodySmall,
        )
    }

    /**
     * Extra horizontal padding widens this label inside its button.
     */
    internal val restoreLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Restore",
            modifier = Modifier.padding(horizontal = 8.dp),
            style = MaterialTheme.typography.labelLarge,
        )
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancel",
            style = MaterialTheme.typography.labelLarge,
        )
    }

    internal val deepLinkPlaceholder: @Composable () -> Unit = { ->
        Text("Paste deep link or RC redirect URL")
    }
}
