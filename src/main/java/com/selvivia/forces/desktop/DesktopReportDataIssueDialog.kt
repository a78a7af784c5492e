/*
 * Shows a modal desktop dialog for reporting a data issue, with the shared report form inside a
 * fixed-width rounded box. Submitting sets a sending flag and launches a coroutine. The coroutine
 * may read the roster attachment, sends the report through the reporting service with an identity
 * from Koin, then clears the flag and either calls onSent or stores the failure message. The
 * sending and error state live here and are passed down to the shared content, so the form shows
 * the progress of each submission.
 */
package com.selvivia.forces.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.selvivia.forcescore.compose.SharedReportDataIssueContent
import com.selvivia.forcescore.reporting.DataIssueLaunch
import com.selvivia.forcescore.reporting.DataIssueReport
import com.selvivia.forcescore.reporting.DataIssueReportingService
import com.selvivia.forcescore.reporting.DataIssueSubmitted
import com.selvivia.forcescore.reporting.ReportingIdentityProvider
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

@Composable
fun DesktopReportDataIssueDialog(
    launch: DataIssueLaunch,
    rosterName: String,
    rosterFile: (() -> Pair<ByteArray, String>?)?,
    onDismiss: () -> Unit,
    onSent: (DataIssueSubmitted) -> Unit,
) {
    // Resolved through Koin and passed into every submit call made from this dialog.
    val identityProvider: ReportingIdentityProvider = koinInject()
    // remember keeps one service instance across recompositions, so each submission goes through
    // the same object.
    val reporting = remember { DataIssueReportingService() }
    val scope = rememberCoroutineScope()
    // True from the tap on submit until the service call returns; guardedDismiss reads it to block
    // closing meanwhile.
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // The dialog cannot be dismissed while a report is being sent.
    val guardedDismiss = remember(onDismiss) { { if (!sending) onDismiss() } }

    Dialog(
        onDismissRequest = guardedDismiss,
    ) {
        Box(
            Modifier
                .width(520.dp)
                .heightIn(max = 720.dp)
                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(12.dp)),
        ) {
            // hasRosterAttachment only reflects that a provider exists, not that it will return
            // data.
            SharedReportDataIssueContent(
                launch = launch,
                rosterName = rosterName,
                hasRosterAttachment = rosterFile != null,
                isSending = sending,
                error = error,
                activityId = "desktop",
                onSubmit = { category, details, includeRoster ->
                    sending = true
                    error = null
                    scope.launch {
                        // The provider runs only when the user opts in; a null pair means no bytes
                        // or filename are attached.
                        val attachment = if (includeRoster) rosterFile?.invoke() else null
                        val result = reporting.submit(
                            DataIssueReport(
                                category = category,
                                details = details,
                                context = launch.context,
                                attachmentBytes = attachment?.first,
                                attachmentFilename = attachment?.second,
                            ),
                            identityProvider,
                            launchSource = "desktop",
                        )
                        // Cleared before the result is folded, so both success and failure
                        // re-enable the form.
                        sending = false
                        // Only the exception message is kept; a failure whose message is null
                        // leaves error null, as it was reset before sending.
                        result.fold(
                            onSuccess = onSent,
                            onFailure = { e -> error = e.message },
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
