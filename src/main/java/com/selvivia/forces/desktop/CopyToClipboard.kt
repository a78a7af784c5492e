package com.selvivia.forces.desktop

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

/** Puts [text] on the system clipboard, e.g. a sign-in link the browser couldn't be opened with. */
internal fun copyToClipboard(text: String) {
    Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
}
