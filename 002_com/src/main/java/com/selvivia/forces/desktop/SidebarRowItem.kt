package com.selvivia.forces.desktop

/**
 * A sidebar row holds one category, or editions grouped under one label.
 */
private sealed class SidebarRowItem {
    data class Single(val category: SettingsCategory) : SidebarRowItem()
    data class Edition(val label: String, val editions: List<SettingsCategory>) : SidebarRowItem()
}
