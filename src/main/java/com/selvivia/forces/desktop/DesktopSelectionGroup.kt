package com.selvivia.forces.desktop

import com.selvivia.bsparse.vo.SelectionVO

/**
 * One category's selections in the roster editor, ordered by [priority]; priority defaults to zero when omitted.
 */
internal data class DesktopSelectionGroup(
    val categoryName: String,
    val selections: List<SelectionVO>,
    val priority: Int = 0
)
