package com.selvivia.forces.desktop

/**
 * A row in the Settings sidebar: either a single category ([Single]) or
 * one labelled group holding the editions of a game system ([Edition]).
 */
sealed class SidebarRowItem {
    data class Single(val category: SettingsCategory) : SidebarRowItem()

    /**
     * One row for a whole labelled group; each category in editions is one edition within it.
     */
    data class Edition(
        val label: String,
        val editions: List<SettingsCategory>,
    ) : SidebarRowItem()
}
