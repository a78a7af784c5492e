/*
 * Shows a modal dialog that generates and displays an AI-written summary of a unit, but only for
 * subscribers. A LaunchedEffect fetches the summary in one of two ways: a single call through
 * UnitAISummaryClient, or a stream of events through ProxyAISummaryClient. Either way it writes
 * into local state that the body reads to choose between a loading view, an error card and
 * rendered markdown. A header menu opens the prompt or the unrendered response in a separate
 * RawTextDialog. Once content exists, footer buttons export it as a PDF or copy it to the system
 * clipboard.
 */
package com.selvivia.forces.desktop

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.selvivia.forcescore.compose.ShimmerBorderBox
import com.selvivia.forcescore.compose.ShimmerCircleBackground
import com.selvivia.forcescore.compose.components.SharedAILoadingView
import com.selvivia.forcescore.compose.components.SharedMarkdownText
import com.selvivia.forcescore.helpers.ProSubscription
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcesmodels.GenericUnit
import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.symbol_network_intelligence_24
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource
import org.koin.compose.koinInject

/**
 * onDismiss is called in three cases: the close button, the Dialog's own dismiss request, and the
 * alert shown to non-subscribers.
 */
@Composable
fun DesktopUnitAISummaryDialog(
    unit: GenericUnit,
    onDismiss: () -> Unit
) {
    // Both dependencies are resolved through Koin at composition time, not passed in by the
    // caller.
    val pro: ProSubscription = koinInject()
    val settingsRepository: SettingsRepository = koinInject()

    // Non-subscribers get an AlertDialog with empty title, text and button content, and the
    // function returns before any state below is remembered or any request starts.
    if (!pro.subscribed) {
        androidx.compose.material3.AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { androidx.compose.material3.TextButton(onClick = onDismiss) {} },
            title = {},
            text = {}
        )
        return
    }

    // customName wins whenever it is non-null, so an empty customName is shown as is rather than
    // falling back to name.
    val unitDisplayName = unit.customName ?: unit.name

    // Holds the markdown that is rendered, copied and exported; while it is empty, the footer and
    // the "View raw response" item stay hidden or disabled.
    var summaryContent by remember { mutableStateOf("") }
    // Starts true so the very first frame shows the loading view before the effect has run.
    var isLoading by remember { mutableStateOf(true) }
    // When non-null and loading has finished, the error card replaces any content that arrived.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Disables the export button and changes its label while an export coroutine is running.
    var isExportingPdf by remember { mutableStateOf(false) }
    var exportError by remember { mutableStateOf<String?>(null) }
    // The prompt sent for the summary; while it is null, "View raw request" is disabled.
    var rawRequest by remember { mutableStateOf<String?>(null) }
    // A title and body pair; while it is non-null, RawTextDialog is shown next to this dialog.
    var rawViewer by remember { mutableStateOf<Pair<String, String>?>(null) }

    // Scope tied to this composition, used by the export button so an export in progress is
    // cancelled when the dialog goes away.
    val scope = rememberCoroutineScope()
    // collectAsState keeps the setting's current value as Compose state; the effect below reads
    // whatever value it holds when it starts.
    val useLocalServer by settingsRepository.useLocalServer.collectAsState()

    // The effect restarts only when unit changes. useLocalServer is read once per run, so toggling
    // it mid-dialog does not refetch. The work runs in the effect's scope, which is cancelled
    // when the unit changes or the dialog leaves composition.
    LaunchedEffect(unit) {
        launch {
            // These resets run at the start of every effect run, so switching to another unit
            // shows the loading view again and drops the old prompt and error.
            isLoading = true
            errorMessage = null
            rawRequest = null
            try {
                // The local path is one suspend call that returns the whole text, so isLoading
                // stays true until the finally block clears it.
                if (useLocalServer) {
                    val result = UnitAISummaryClient.getAiGeneratedSummary(unit)
                    // The prompt is built separately after the result arrives; if
                    // getAiGeneratedSummary throws, this line is skipped and rawRequest stays
                    // null.
                    rawRequest = UnitAISummaryClient.buildPromptForDebug(unit)
                    summaryContent = result
                } else {
                    // Each UnitContent replaces summaryContent rather than appending to it and
                    // also clears isLoading, so partial text renders while the stream continues.
                    // An Error that arrives after content switches the view to the error card.
                    // Other event types are ignored.
                    ProxyAISummaryClient.streamUnitAISummary(unit).collect { event ->
                        when (event) {
                            is AiStreamEvent.UnitPrompt -> rawRequest = event.prompt
                            is AiStreamEvent.UnitContent -> { summaryContent = event.content; isLoading = false }
                            is AiStreamEvent.UnitComplete -> { summaryContent = event.content; isLoading = false }
                            is AiStreamEvent.Error -> errorMessage = event.message
                            else -> {}
                        }
                    }
                    // Stream ended; finalize what we have.
                    if (summaryContent.isEmpty() && errorMessage == null) {
                        // Reached only when the stream finished without throwing; an Error event
                        // already set errorMessage, so this covers a stream that closed with no
                        // content at all.
                        errorMessage = "No response received from server"
                    }
                }
            } catch (e: Exception) {
                // Exceptions from either client or from collect land here; a null message falls
                // back to the generic text.
                errorMessage = e.message ?: "Failed to generate summary"
            } finally {
                // Clears the loading view on success, on error and on a stream that ended without
                // a UnitContent event.
                isLoading = false
            }
        }
    }

    // One transition drives both the border shimmer and the icon background, so they stay in
    // phase.
    val shimmerTransition = rememberInfiniteTransition(label = "ai_unit_dialog_shimmer")
    // The phase runs linearly from 0 to 1 over 3000 ms, then jumps back to 0 and repeats.
    val shimmerPhase by shimmerTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(3000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "shimmer_phase"
    )

    // Theme colours are read once here and reused with different alpha values throughout the
    // layout.
    val onSurface = MaterialTheme.colorScheme.onSurface
    val surfaceBg = MaterialTheme.colorScheme.surfaceContainer

    // A back press or a click outside also routes to onDismiss.
    Dialog(onDismissRequest = onDismiss) {
        // The whole dialog has a fixed width of 580 dp; the content inside fills that width.
        ShimmerBorderBox(
            phase = shimmerPhase,
            modifier = Modifier.width(580.dp)
        ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(surfaceBg, RoundedCornerShape(10.dp))
        ) {
            // Header row
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A 32 dp shimmering circle holds an 18 dp icon; the icon is decorative, so it has
                // no content description.
                ShimmerCircleBackground(phase = shimmerPhase, size = 32.dp) {
                    Icon(
                        painterResource(Res.drawable.symbol_network_intelligence_24),
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = onSurface.copy(alpha = 0.9f)
                    )
                }
                // weight(1f) gives this column all the spare width, so the menu and close buttons
                // stay at the right edge and a long unit name is cut to one line with an ellipsis.
                Column(modifier = Modifier.weight(1f)) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            "AI Summary",
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.SemiBold,
                            color = onSurface.copy(alpha = 0.9f)
                        )
                        Text(
                            "Forces AI",
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.SemiBold,
                            color = MaterialTheme.colorScheme.primary
                        )
                    }
                    Text(
                        text = unitDisplayName,
                        style = MaterialTheme.typography.bodySmall,
                        color = onSurface.copy(alpha = 0.5f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                Box {
                    // The menu's open state is local to this Box and does not survive the Box
                    // leaving composition.
                    var showMenu by remember { mutableStateOf(false) }
                    IconButton(
                        onClick = { showMenu = true },
                        modifier = Modifier.size(32.dp)
                    ) { Icon(Icons.Default.MoreVert, contentDescription = "More options", modifier = Modifier.size(18.dp)) }
                    DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                        // enabled follows the same null check as the let, so a click can only
                        // happen when a prompt exists.
                        DropdownMenuItem(
                            text = { Text("View raw request") },
                            onClick = {
                                showMenu = false
                                rawRequest?.let { rawViewer = "Raw request" to it }
                            },
                            enabled = rawRequest != null
                        )
                        // The raw response is the same summaryContent that is rendered below,
                        // shown as plain text.
                        DropdownMenuItem(
                            text = { Text("View raw response") },
                            onClick = {
                                showMenu = false
                                if (summaryContent.isNotEmpty()) rawViewer = "Raw response" to summaryContent
                            },
                            enabled = summaryContent.isNotEmpty()
                        )
                    }
                }
                IconButton(onClick = onDismiss, modifier = Modifier.size(32.dp)) { Icon(Icons.Default.Close, contentDescription = "Close", modifier = Modifier.size(18.dp)) }
            }

            HorizontalDivider(color = onSurface.copy(alpha = 0.08f))

            // Content area
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(480.dp)
                    .padding(horizontal = 16.dp)
            ) {
                // The branches are checked in order, so the error card appears only after loading
                // ends. With no error, the markdown branch renders even an empty summaryContent,
                // for example an empty string from the local server.
                when {
                    isLoading -> {
                        Column(
                            modifier = Modifier.fillMaxWidth().align(Alignment.Center),
                            verticalArrangement = Arrangement.spacedBy(16.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            SharedAILoadingView()
                            Text(
                                "Analyzing Unit Capabilities…",
                                style = MaterialTheme.typography.bodyMedium,
                                color = onSurface.copy(alpha = 0.6f)
                            )
                        }
                    }
                    errorMessage != null -> {
                        Card(
                            colors = CardDefaults.cardColors(
                                containerColor = MaterialTheme.colorScheme.errorContainer
                            ),
                            modifier = Modifier.fillMaxWidth().align(Alignment.Center)
                        ) {
                            // The !! reads the same state value that this branch's condition has
                            // just checked as non-null.
                            Text(
                                text = errorMessage!!,
                                modifier = Modifier.padding(16.dp),
                                color = MaterialTheme.colorScheme.onErrorContainer,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                    else -> {
                        // The parent Box is fixed at 480 dp high, so a long summary scrolls inside
                        // this column instead of growing the dialog.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .verticalScroll(rememberScrollState())
                                .padding(vertical = 12.dp)
                        ) {
                            SharedMarkdownText(
                                markdown = summaryContent,
                                modifier = Modifier.fillMaxWidth(),
                                textColor = onSurface
                            )
                        }
                    }
                }
            }

            HorizontalDivider(color = onSurface.copy(alpha = 0.08f))

            // Footer buttons
            if (!isLoading && errorMessage == null && summaryContent.isNotEmpty()) {
                // An export error appears only while the footer is visible, just above the
                // buttons.
                exportError?.let {
                    Text(
                        text = it,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 4.dp),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    // exportError is cleared and the flag set before launching, so the button
                    // disables and its label changes on the same click.
                    TextButton(
                        onClick = {
                            exportError = null
                            isExportingPdf = true
                            scope.launch {
                                // exportSummaryPdf reports through state holders; the outcome is copied back.
                                val error = mutableStateOf<String?>(null)
                                // The holders passed here are fresh and exist only for this call:
                                // the content is a snapshot taken at click time and the third
                                // holder starts as true. Only the error holder is read back
                                // afterwards.
                                exportSummaryPdf(unit, mutableStateOf(summaryContent), error, mutableStateOf(true))
                                exportError = error.value
                                isExportingPdf = false
                            }
                        },
                        enabled = !isExportingPdf
                    ) { Text(if (isExportingPdf) "Building PDF…" else "Export as PDF…") }
                    // Copies the raw markdown, not the rendered text, to the AWT system clipboard;
                    // the dialog shows no confirmation.
                    TextButton(onClick = {
                        Toolkit.getDefaultToolkit().systemClipboard.setContents(
                            StringSelection(summaryContent), null
                        )
                    }) { Text("Copy") }
                }
            }
        }
        }
    }
    // RawTextDialog is composed as a sibling of the main Dialog, not inside it, and closing it
    // clears rawViewer so the summary dialog stays open.
    rawViewer?.let { (title, body) ->
        RawTextDialog(title = title, body = body, onDismiss = { rawViewer = null })
    }
}
