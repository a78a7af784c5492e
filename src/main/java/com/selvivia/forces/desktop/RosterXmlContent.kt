package com.selvivia.forces.desktop

import java.io.File

/** The text of the roster file [fileName] at [filePath] (the .ros inside a .rosz), for the AI roster summary. */
internal fun rosterXmlContent(filePath: String, @Suppress("UNUSED_PARAMETER") fileName: String): String {
    val file = File(filePath)
    return if (file.extension.lowercase() in setOf("rosz", "zip")) DesktopRosterLoader.readFromZip(file) else file.readText()
}
