/*
 * Groups one primary game system with related edition systems; editions default to an empty list.
 */
package com.selvivia.forces.desktop

import com.selvivia.forcesmodels.GameSystem

internal data class MetaSidebarEntry(
    val primary: GameSystem,
    val editions: List<GameSystem> = emptyList(),
)
