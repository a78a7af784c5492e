/*
 * Exports a roster as text away from the caller's thread, puts the text on the clipboard, then
 * confirms with a short snackbar.
 */
package com.selvivia.forces.desktop

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.export.ExportGranularity
import com.selvivia.forcescore.export.RosterTextExporter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun copyRosterToClipboard(
    clipboardManager: ClipboardManager,
    snackbarHostState: SnackbarHostState,
    roster: RosterVO,
    granularity: ExportGranularity,
) {
    // The export runs on the Default dispatcher so a large roster does not block the calling
    // thread, such as the UI.
    val text = withContext(Dispatchers.Default) {
        RosterTextExporter.export(roster, granularity)
    }
    clipboardManager.setText(AnnotatedString(text))
    // Dismissing any visible snackbar first makes repeated copies show the new message at once
    // instead of queuing behind the old one.
    snackbarHostState.currentSnackbarData?.dismiss()
    // This call suspends until the snackbar is dismissed or times out, so the function returns
    // only then.
    snackbarHostState.showSnackbar(
        message = "Copied to clipboard",
        duration = SnackbarDuration.Short,
    )
}
