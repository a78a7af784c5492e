package com.selvivia.forces.desktop.pdf

import com.selvivia.forcescore.export.pdf.PdfInlineStyle
import org.apache.pdfbox.pdmodel.font.PDFont

/** A styled run positioned on a line: one font, one size. */
data class PositionedRun(
    val text: String,
    val font: PDFont,
    val fontSize: Float,
    /** Horizontal offset from the line's left edge, in points. */
    val xOffset: Float,
    val style: PdfInlineStyle,
)
