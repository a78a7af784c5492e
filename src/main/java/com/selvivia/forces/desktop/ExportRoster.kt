/*
 * Exports a roster either as text copied to the clipboard or as a PDF saved through a file dialog.
 * In both cases the content is built on Dispatchers.Default, and withContext returns to the
 * caller's context before the clipboard or dialog is used. Any exception from either branch is
 * logged and reported to the user with a short snackbar.
 */
package com.selvivia.forces.desktop

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forces.desktop.pdf.DesktopForcesPdfExport
import com.selvivia.forcescore.export.ExportFormat
import com.selvivia.forcescore.export.ExportGranularityOption
import com.selvivia.forcescore.helpers.ForcesLog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportRoster(
    exportFormat: ExportFormat,
    clipboardManager: ClipboardManager,
    snackbarHostState: SnackbarHostState,
    roster: RosterVO,
    option: ExportGranularityOption
) {
    try {
        when (exportFormat) {
            ExportFormat.TEXT -> {
                val text = withContext(Dispatchers.Default) {
                    exportRosterText(roster, option)
                }
                clipboardManager.setText(AnnotatedString(text))
                // showSnackbar suspends until the shown snackbar is gone, so dismissing the
                // current one first lets this message appear at once instead of waiting behind it.
                snackbarHostState.currentSnackbarData?.dismiss()
                snackbarHostState.showSnackbar("Copied to clipboard", duration = SnackbarDuration.Short)
            }
            ExportFormat.PDF -> {
                val document = withContext(Dispatchers.Default) {
                    buildRosterPdfDocument(roster, option)
                }
                // The first argument is passed as null.
                DesktopForcesPdfExport.saveWithDialog(null, document, "Export Army List")
            }
        }
    } catch (e: Throwable) {
        ForcesLog.d("[ForcesPdf] roster export failed: ${e.message}")
        snackbarHostState.currentSnackbarData?.dismiss()
        snackbarHostState.showSnackbar("Couldn't create the PDF. Please try again.", duration = SnackbarDuration.Short)
    }
}
