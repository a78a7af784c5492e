package com.selvivia.forces.desktop

import com.selvivia.bsparse.vo.SelectionVO

/**
 * Visible only within this file; priority defaults to zero when omitted.
 */
internal data class DesktopSelectionGroup(
    val categoryName: String,
    val selections: List<SelectionVO>,
    val priority: Int = 0
)
