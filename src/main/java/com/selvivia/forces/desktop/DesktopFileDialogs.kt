/*
 * Shows a native AWT file dialog from a coroutine. The suspending function puts the dialog on the
 * AWT event thread and waits there until the user closes it. It then resumes with the chosen file,
 * or null when nothing was chosen.
 */
package com.selvivia.forces.desktop

import java.awt.EventQueue
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.FilenameFilter
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun showFileDialog(
    title: String,
    mode: Int,
    owner: Frame? = null,
    suggestedName: String? = null,
    filter: FilenameFilter? = null
): File? = suspendCancellableCoroutine { continuation ->
    EventQueue.invokeLater {
        val dialog = FileDialog(owner, title, mode)
        if (suggestedName != null) {
            dialog.file = suggestedName
        }
        if (filter != null) {
            dialog.filenameFilter = filter
        }
        // A FileDialog is modal, so this call blocks until it closes, and the reads below see the
        // final choice.
        dialog.isVisible = true
        val selectedFile = dialog.file
        val selectedDirectory = dialog.directory
        // Cancelling leaves the file null, so the result is null. A directory "docs/" with the
        // file "a.txt" gives File("docs/", "a.txt").
        continuation.resume(
            if (selectedFile != null && selectedDirectory != null) {
                File(selectedDirectory, selectedFile)
            } else {
                null
            }
        )
    }
}
