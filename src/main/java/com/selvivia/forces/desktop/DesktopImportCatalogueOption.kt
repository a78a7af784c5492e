/*
 * Pairs a catalogue's display name with its file name for desktop import.
 */
package com.selvivia.forces.desktop

data class DesktopImportCatalogueOption(
    val displayName: String,
    val fileName: String,
)
