package com.selvivia.forces.desktop.pdf

import com.selvivia.forcescore.export.pdf.ForcesPdfDocument
import com.selvivia.forcescore.helpers.ForcesLog
import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object DesktopForcesPdfExport {

    private const val PDF_EXTENSION = ".pdf"

    /**
     * Shows a native save dialog and renders [document] to the chosen file. Returns the
     * renderer's result, or null if the user cancelled the dialog.
     */
    suspend fun saveWithDialog(
        owner: Frame?,
        document: ForcesPdfDocument,
        dialogTitle: String = "Export Game Plan",
    ): File? {
        // Show the dialog on the main dispatcher, then render on the IO dispatcher.
        val target: File? = withContext(Dispatchers.Main) {
            chooseTarget(owner, document, dialogTitle)
        }
        // Cancelling returns null here, so the renderer never runs.
        target ?: return null
        return withContext(Dispatchers.IO) {
            DesktopForcesPdfRenderer.render(document, target)
        }
    }

    /** Shows the native save panel; returns the destination [File] or null when cancelled. */
    private fun chooseTarget(owner: Frame?, document: ForcesPdfDocument, dialogTitle: String): File? {
        val dialog = FileDialog(owner, dialogTitle, FileDialog.SAVE).apply {
            file = document.suggestedFileName
            // FileDialog is modal, so this blocks until the user confirms or cancels; file and
            // directory are read afterwards.
            isVisible = true
        }
        val fileName = dialog.file ?: return null          // user cancelled
        // A missing directory is handled the same as a cancelled dialog.
        val directory = dialog.directory ?: return null
        return File(directory, fileName.withPdfExtension())
    }

    /**
     * Case-insensitive check: "Plan.PDF" is kept as is, "Plan" becomes "Plan.pdf".
     */
    private fun String.withPdfExtension(): String =
        if (lowercase().endsWith(PDF_EXTENSION)) this else this + PDF_EXTENSION

    /** Best-effort: opens the folder containing [file] in the OS file manager, if available. */
    fun revealInFileManager(file: File) {
        try {
            val desktopApi = Desktop.getDesktop()
            if (desktopApi.isSupported(Desktop.Action.OPEN)) {
                // Opens the parent directory, not the file itself; a file with no parent does
                // nothing.
                desktopApi.open(file.parentFile ?: return)
            }
        } catch (throwable: Throwable) {
            ForcesLog.d("[ForcesPdf] couldn't reveal the export: ${throwable.message}")
        }
    }
}
