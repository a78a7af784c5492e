/*
 * Loads a saved roster from a file, then either copies its text export to the clipboard or builds
 * a PDF and opens a save dialog. Loading runs on the IO dispatcher and building runs on Default,
 * while the clipboard, snackbar and dialog calls stay in the caller's context. Any throwable is
 * logged and reported through a snackbar whose message depends on the chosen format.
 */
package com.selvivia.forces.desktop

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import com.selvivia.forces.desktop.pdf.DesktopForcesPdfExport
import com.selvivia.forcescore.export.ExportFormat
import com.selvivia.forcescore.export.ExportGranularityOption
import com.selvivia.forcescore.helpers.ForcesLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

internal suspend fun exportRosterToFile(
    chosenFormat: ExportFormat,
    snackbarHostState: SnackbarHostState,
    exportFile: File,
    option: ExportGranularityOption
) {
    try {
        val rosterVO = withContext(Dispatchers.IO) { loadRosterFromFile(exportFile) }

        when (chosenFormat) {
            ExportFormat.TEXT -> {
                val rosterText = withContext(Dispatchers.Default) {
                    exportRosterText(rosterVO, option)
                }
                copyToClipboard(rosterText)
                // showSnackbar waits for any snackbar already on screen to close, so dismissing
                // the current one first lets this message appear at once.
                snackbarHostState.currentSnackbarData?.dismiss()
                snackbarHostState.showSnackbar("Copied to clipboard", duration = SnackbarDuration.Short)
            }

            ExportFormat.PDF -> {
                val document = withContext(Dispatchers.Default) {
                    buildRosterPdfDocument(rosterVO, option)
                }

                // No success snackbar follows this call, so the user gets feedback here only when
                // the save throws.
                DesktopForcesPdfExport.saveWithDialog(null, document, "Export Army List")
            }
        }
    } catch (e: Throwable) {
        // Any failure in loading, building or saving ends up here; the message names the chosen format
        ForcesLog.d("[Splash] Export failed: ${e.message}")
        snackbarHostState.currentSnackbarData?.dismiss()
        val failure = if (chosenFormat == ExportFormat.TEXT) "Couldn't copy the roster text." else "Couldn't create the PDF."
        snackbarHostState.showSnackbar("$failure Please try again.", duration = SnackbarDuration.Short)
    }
}
