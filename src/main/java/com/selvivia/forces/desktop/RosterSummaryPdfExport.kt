/*
 * Builds a PDF from the stored AI summary and roster text and hands it to a save dialog. A failure
 * is written to the debug log and shown as a fixed message. The finally block clears
 * isExportingPdf whether the export succeeds or fails.
 */
package com.selvivia.forces.desktop

import androidx.compose.runtime.MutableState

import com.selvivia.forces.desktop.pdf.DesktopForcesPdfExport
import com.selvivia.forcescore.export.pdf.AiSummaryPdfDocumentBuilder
import com.selvivia.forcescore.export.pdf.AiSummaryPdfRequestFactory
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcesmodels.GameSystem

internal suspend fun exportRosterSummaryPdf(
    fileName: String,
    selectedGameSystem: GameSystem?,
    summaryContent: MutableState<String?>,
    rosterXml: MutableState<String?>,
    exportError: MutableState<String?>,
    isExportingPdf: MutableState<Boolean>
) {
    try {
        val summary = summaryContent.value
        // If no roster text has been loaded, an empty string is passed instead of null.
        val xml = rosterXml.value.orEmpty()
        // The extension check ignores case, so "army.JSON" counts as JSON, while a name with no
        // dot gives "" and does not.
        val isJson = fileName.substringAfterLast('.', "").equals("json", ignoreCase = true)
        val request = AiSummaryPdfRequestFactory.forRoster(
            summaryContent = summary,
            rosterXml = xml,
            rosterIsJson = isJson,
            fileName = fileName,
            gameSystem = selectedGameSystem,
        )
        val document = AiSummaryPdfDocumentBuilder.build(request)
        DesktopForcesPdfExport.saveWithDialog(
            null,
            document,
            "Export AI Summary",
        )
    } catch (error: Exception) {
        ForcesLog.d("[ForcesPdf] roster summary export failed: ${error.message}")
        // The user sees only this generic text, and the exception detail goes to the debug log
        // above.
        exportError.value = "Couldn't create the PDF. Please try again."
    } finally {
        // Running in finally resets the flag on success and on every exception path.
        isExportingPdf.value = false
    }
}
