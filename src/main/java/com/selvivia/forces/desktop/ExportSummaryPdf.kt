/*
 * Builds a PDF from the current summary text and the unit, then passes it to the desktop save
 * dialog. Any exception during building or saving is logged and turned into a fixed user-facing
 * message in exportError. isExportingPdf is set to false on every exit path.
 */
package com.selvivia.forces.desktop

import androidx.compose.runtime.MutableState

import com.selvivia.forces.desktop.pdf.DesktopForcesPdfExport
import com.selvivia.forcescore.export.pdf.AiSummaryPdfDocumentBuilder
import com.selvivia.forcescore.export.pdf.AiSummaryPdfRequestFactory
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcesmodels.GenericUnit

internal suspend fun exportSummaryPdf(
    unit: GenericUnit,
    summaryContent: MutableState<String>,
    exportError: MutableState<String?>,
    isExportingPdf: MutableState<Boolean>,
) {
    try {
        val document =
            AiSummaryPdfDocumentBuilder.build(
                AiSummaryPdfRequestFactory.forUnit(summaryContent.value, unit),
            )
        DesktopForcesPdfExport.saveWithDialog(
            owner = null,
            document = document,
            dialogTitle = "Export AI Summary",
        )
    } catch (e: Exception) {
        // Only the exception message goes to the debug log, not the stack trace.
        ForcesLog.d("[ForcesPdf] unit analysis export failed: ${e.message}")
        exportError.value = "Couldn't create the PDF. Please try again."
    } finally {
        // Because this sits in finally, the flag is reset after success and after failure alike.
        isExportingPdf.value = false
    }
}
