/*
 * Shows an AI summary of a roster file in a dialog. When the dialog first composes, and again
 * whenever the file path changes, a launched effect passes generateRosterSummary the file details
 * and the remembered state holders. The dialog body reads those same holders to choose between a
 * loading view, an error message and the markdown summary. The export button runs
 * exportRosterSummaryPdf in the composition's coroutine scope, handing it the summary, the roster
 * XML and the exporting and exportError holders. A second dialog shows the raw request on demand.
 */
package com.selvivia.forces.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.compose.components.SharedAILoadingView
import com.selvivia.forcescore.compose.components.SharedMarkdownText
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcesmodels.ForceInterface
import java.io.File
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/** The Forces AI summary of the roster file, with its raw request and a PDF export. */
@Composable
internal fun DesktopRosterSummaryDialog(force: ForceInterface, filePath: String, onDismiss: () -> Unit) {
    val settingsRepository: SettingsRepository = koinInject()
    // Passed on as a State rather than its current value, so the receiver reads the setting at the
    // moment it needs it.
    val useLocalServer = settingsRepository.useLocalServer.collectAsState()
    val scope = rememberCoroutineScope()
    val fileName = File(filePath).name
    val rosterXml = remember { mutableStateOf<String?>(null) }
    val rawRequest = remember { mutableStateOf<String?>(null) }
    val summary = remember { mutableStateOf<String?>(null) }
    // Starts true, so the loading view appears on the first frame, before the effect has run.
    val isLoading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val exportError = remember { mutableStateOf<String?>(null) }
    val exporting = remember { mutableStateOf(false) }
    var showRaw by remember { mutableStateOf(false) }
    // Keyed on the path only, so a different force with the same path does not restart generation.
    LaunchedEffect(filePath) {
        generateRosterSummary(force.gameSystem, filePath, fileName, rosterXml, useLocalServer, rawRequest, summary, isLoading, error)
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        dismissButton = {
            Row {
                TextButton(enabled = rawRequest.value != null, onClick = { showRaw = true }) { Text("View raw request") }
                // The exporting flag is set before the launch and disables this button, so
                // repeated clicks cannot start overlapping exports.
                TextButton(enabled = summary.value != null && !exporting.value, onClick = {
                    exporting.value = true
                    exportError.value = null
                    scope.launch { exportRosterSummaryPdf(fileName, force.gameSystem, summary, rosterXml, exportError, exporting) }
                }) { Text(if (exporting.value) "Building PDF…" else "Export as PDF…") }
            }
        },
        title = { Text("AI Summary") },
        text = {
            Box(Modifier.width(560.dp).heightIn(min = 160.dp, max = 480.dp), contentAlignment = Alignment.Center) {
                // Copied to a local so the null check in the when can smart-cast it to a non-null
                // String.
                val failure = error.value
                // Branch order matters: loading wins over an error, and the summary shows only
                // when neither applies.
                when {
                    isLoading.value -> Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        SharedAILoadingView()
                        Text("Analyzing Roster…", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    failure != null -> Text(failure, color = MaterialTheme.colorScheme.error)
                    else -> Column(Modifier.verticalScroll(rememberScrollState())) {
                        exportError.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                        // A null summary renders as empty text rather than failing.
                        SharedMarkdownText(summary.value.orEmpty())
                    }
                }
            }
        },
    )
    // Opens only once a raw request exists; closing it just resets showRaw.
    if (showRaw) rawRequest.value?.let { RawTextDialog("Raw request", it) { showRaw = false } }
}
