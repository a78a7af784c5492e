/*
 * Shows a modal dialog for editing a roster's free-text notes, handing the edited text to onSave
 * or closing through onDismiss. The draft lives in local Compose state, and Save passes blank text
 * up as null. When isPro is true, an animated button builds a roster summary, either from the
 * supplied force or from the selections in forces. It sends that summary, with the first force's
 * catalogue name and the game system name, to JvmForcesWebAIService and replaces the draft with
 * the reply. A busy flag disables the button and shows a spinner while the request runs, and any
 * exception appears in an error card above the text field.
 */
package com.selvivia.forces.desktop

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.forcescore.compose.ShimmerBorderBox
import com.selvivia.forcescore.compose.ShimmerCircleBackground
import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.RosterSummaryDetail
import com.selvivia.forcesmodels.services.JvmForcesWebAIService
import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.symbol_network_intelligence_24
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource

@Composable
fun RosterNotesDialog(
    initialNotes: String?,
    forces: List<ForceVO>,
    gameSystemName: String,
    isPro: Boolean,
    useLocalServer: Boolean,
    onSave: (String?) -> Unit,
    onDismiss: () -> Unit,
    force: ForceInterface? = null
) {
    // Keying remember on initialNotes resets the draft whenever the caller passes a different
    // value, discarding unsaved edits; a null value starts the field empty.
    var notesDraft by remember(initialNotes) { mutableStateOf(initialNotes ?: "") }
    // Unlike the draft, this flag and the error below are not keyed, so they survive a change of
    // initialNotes and are reset only by the click handler.
    var isGeneratingNotes by remember { mutableStateOf(false) }
    var aiNotesError by remember { mutableStateOf<String?>(null) }
    // The scope belongs to this composition, so a request still running is cancelled when the
    // dialog leaves the screen.
    val scope = rememberCoroutineScope()

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            // Blank notes are saved as null
            TextButton(onClick = { onSave(notesDraft.ifBlank { null }) }) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Roster Notes") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (isPro) {
                    // One transition drives both the border and the icon circle so their shimmer
                    // stays in step; the phase moves linearly from 0 to 1 over 3000 ms and then
                    // jumps back to 0.
                    val shimmerTransition = rememberInfiniteTransition(label = "forces_ai_shimmer")
                    val shimmerPhase by shimmerTransition.animateFloat(
                        initialValue = 0f,
                        targetValue = 1f,
                        animationSpec = infiniteRepeatable(
                            animation = tween(durationMillis = 3000, easing = LinearEasing),
                            repeatMode = RepeatMode.Restart
                        ),
                        label = "shimmer_phase"
                    )
                    val iconTint = MaterialTheme.colorScheme.onSurface
                    val buttonBg = MaterialTheme.colorScheme.surfaceContainer
                    // Disabling the click while a request runs stops a second coroutine from
                    // starting and racing to overwrite the draft.
                    ShimmerBorderBox(shimmerPhase = shimmerPhase, modifier = Modifier.fillMaxWidth().clickable(
                        enabled = !isGeneratingNotes,
                        onClick = {
                            scope.launch {
                                // Both are set before the request so the spinner appears and any
                                // earlier error card disappears straight away.
                                isGeneratingNotes = true
                                aiNotesError = null
                                try {
                                    // Only the first force supplies the faction name; an empty
                                    // forces list sends null.
                                    val primaryForce = forces.firstOrNull()
                                    val factionName = primaryForce?.catalogueName
                                    // When a force is supplied its summary wins, and forces is
                                    // then used only for the faction name.
                                    val rosterSummary = if (force != null) {
                                        force.getRosterSummary(RosterSummaryDetail.Medium)
                                    } else {
                                        // The fallback gives one line per selection. For example,
                                        // number "3" and name "Intercessors" give "- 3×
                                        // Intercessors", while "1" or a non-numeric number gives
                                        // "- Intercessors". Forces with null selections add
                                        // nothing, and an empty list yields an empty string.
                                        forces.flatMap { f ->
                                            f.selections?.map { sel ->
                                                val count = sel.number.toIntOrNull() ?: 1
                                                if (count > 1) "- ${count}× ${sel.name}" else "- ${sel.name}"
                                            } ?: emptyList()
                                        }.joinToString("\n")
                                    }
                                    // A new service is built on every click, so a change to
                                    // useLocalServer takes effect on the next request.
                                    val service = JvmForcesWebAIService(useLocalServer = useLocalServer)
                                    // The reply replaces the whole draft, including anything the
                                    // user typed, rather than being appended to it.
                                    notesDraft = service.generateForceNotes(
                                        factionName = factionName,
                                        gameSystemName = gameSystemName,
                                        rosterSummary = rosterSummary
                                    )
                                    // This is logged only on success, because an exception skips
                                    // straight to the catch block.
                                    desktopLogEvent("ai_notes_generated", mapOf("scope" to "roster", "provider" to "forces_ai"))
                                } catch (e: Exception) {
                                    // On failure the draft is left as it was, and only the error
                                    // card changes.
                                    aiNotesError = "Failed to generate notes: ${e.message}"
                                }
                                // Placed after the try/catch, this runs on both success and
                                // failure, re-enabling the button and hiding the spinner.
                                isGeneratingNotes = false
                            }
                        }
                    )) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(buttonBg.copy(alpha = 0.55f), RoundedCornerShape(10.dp))
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            ShimmerCircleBackground(shimmerPhase = shimmerPhase, diameter = 28.dp) {
                                Icon(
                                    painter = painterResource(Res.drawable.symbol_network_intelligence_24),
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp),
                                    tint = iconTint.copy(alpha = 0.9f)
                                )
                            }
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                Text("Generate Notes", style = MaterialTheme.typography.labelMedium, color = iconTint.copy(alpha = 0.9f), fontWeight = FontWeight.SemiBold)
                                Text("Forces AI", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
                            }
                            // The weighted spacer takes the remaining width, pushing the spinner
                            // to the right end of the row.
                            Spacer(Modifier.weight(1f))
                            if (isGeneratingNotes) {
                                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                            }
                        }
                    }
                    // Copying the state into a local val allows the smart cast to non-null for the
                    // Text below.
                    val errMsg = aiNotesError
                    if (errMsg != null) {
                        Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
                            Text(errMsg, modifier = Modifier.padding(12.dp), color = MaterialTheme.colorScheme.onErrorContainer, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                // The text field is shown whether or not isPro is true, and it grows from five to
                // twelve visible lines as text is added.
                OutlinedTextField(
                    value = notesDraft,
                    onValueChange = { notesDraft = it },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 5,
                    maxLines = 12,
                    placeholder = { Text("Add tactical notes, lists notes, etc.") }
                )
            }
        }
    )
}
