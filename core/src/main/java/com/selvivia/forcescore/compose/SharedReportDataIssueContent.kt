/*
 * A form where the user picks one DataIssueCategory, describes the problem and may attach the
 * current roster, then hands the three answers to onSubmit. The choices live in remembered local
 * state. isSending and error come from the caller, which runs the send and feeds progress and
 * failure back. isSending disables every control and swaps the Send label for a spinner, and a
 * non-null error shows above the button. A line under the title names what the report is about,
 * built from the launch context.
 */
package com.selvivia.forcescore.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.reporting.DataIssueCategory
import com.selvivia.forcescore.reporting.DataIssueLaunch
import com.selvivia.forcesmodels.GameSystem

/**
 * The "report a data issue" form: a category, what is wrong and, when a roster is at hand, whether
 * to attach it. Send is possible once both are filled and no send is running; the dialog around it
 * owns sending and dismissal. [activityId] prefixes the form's test tags.
 */
@Composable
fun SharedReportDataIssueContent(
    launch: DataIssueLaunch,
    rosterName: String,
    hasRosterAttachment: Boolean,
    isSending: Boolean,
    error: String?,
    activityId: String,
    onSubmit: (category: DataIssueCategory, details: String, includeRoster: Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Starts with no category, so Send stays disabled until one is picked.
    var category by remember { mutableStateOf<DataIssueCategory?>(null) }
    var details by remember { mutableStateOf("") }
    var includeRoster by remember { mutableStateOf(false) }
    val context = launch.context
    // listOfNotNull drops the missing parts. The game system shows its display name when the
    // context's string equals a GameSystem entry name, and the raw string otherwise.
    val about = listOfNotNull(
        context.unitName,
        context.catalogueName,
        GameSystem.entries.firstOrNull { it.name == context.gameSystem }?.displayName ?: context.gameSystem,
    )
    // Padding is applied after verticalScroll, so it scrolls with the content; the test tags carry
    // the activityId prefix.
    Column(
        modifier = modifier.verticalScroll(rememberScrollState()).padding(24.dp).testTag("$activityId-report-data-issue"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Report a data issue", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text(about.joinToString(" · "), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Column {
            // Each category is one row. The whole row is the selectable target and the RadioButton
            // has no onClick of its own, so a tap anywhere on the row selects it.
            DataIssueCategory.entries.forEach { entry ->
                Row(
                    Modifier.fillMaxWidth().selectable(category == entry, enabled = !isSending) { category = entry },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = category == entry, onClick = null, enabled = !isSending)
                    Text(entry.label, Modifier.padding(start = 8.dp, top = 6.dp, bottom = 6.dp))
                }
            }
        }
        // Details are kept as typed; they are trimmed only when sent.
        OutlinedTextField(
            value = details,
            onValueChange = { details = it },
            label = { Text("What's wrong?") },
            enabled = !isSending,
            minLines = 4,
            modifier = Modifier.fillMaxWidth().testTag("$activityId-report-details"),
        )
        // The checkbox row appears only when there is an attachment. As with the radio rows, the
        // row handles the toggle and the Checkbox has no callback.
        if (hasRosterAttachment) {
            Row(
                Modifier.toggleable(includeRoster, enabled = !isSending) { includeRoster = it },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(checked = includeRoster, onCheckedChange = null, enabled = !isSending)
                Text("Include roster \u201c$rosterName\u201d", Modifier.padding(start = 8.dp))
            }
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
            // Send needs a category and details that are not blank, so whitespace-only text keeps
            // it disabled. includeRoster is passed only when an attachment exists, so a box ticked
            // earlier never attaches a roster that is no longer offered.
            Button(
                onClick = { category?.let { onSubmit(it, details.trim(), hasRosterAttachment && includeRoster) } },
                enabled = !isSending && category != null && details.isNotBlank(),
            ) {
                if (isSending) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp) else Text("Send")
            }
        }
    }
}
