/*
 * Enumerates two tab choices, each paired with its display label.
 */
package com.selvivia.forces.desktop

enum class WelcomeTab(val label: String) {
    MostRecent("Most Recent"),
    Synced("Synced"),
}
