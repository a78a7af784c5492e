/*
 * Line width is the last run's offset plus its measured width, or 0 when there are no runs.
 */
package com.selvivia.forces.desktop.pdf

/** One wrapped line. */
data class WrappedLine(val runs: List<PositionedRun>) {
    val width: Float
        get() {
            val last = runs.lastOrNull() ?: return 0f
            return last.xOffset + PdfFonts.widthOf(last.text, last.font, last.fontSize)
        }
}
