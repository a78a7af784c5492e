package com.selvivia.forces.desktop

/**
 * Holds a labelled result percentage of a meta report, with an optional color and child points.
 */
data class DesktopMetaDataPoint(
    val label : String,
    val value : Float,
    val hexColor : String?,
    val children : List<DesktopMetaDataPoint> = emptyList()
)
