package com.selvivia.forcescore.helpers

object RosterFileOperations {
    /** The roster's name, else the file name without its extension. */
    fun displayName(rosterName: String?, fileName: String?): String =
        rosterName?.takeIf { it.isNotBlank() } ?: fileName?.substringBeforeLast('.')?.takeIf { it.isNotBlank() } ?: "Untitled Roster"

    /** [name] with the characters no file system allows replaced, plus [extension]. */
    fun generateSafeFilename(name: String, extension: String): String =
        name.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").trim().trim('.').ifBlank { "roster" } + ".$extension"
}
