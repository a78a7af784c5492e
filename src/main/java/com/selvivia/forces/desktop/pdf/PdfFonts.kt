package com.selvivia.forces.desktop.pdf

import com.selvivia.forcescore.export.pdf.PdfInlineStyle
import org.apache.pdfbox.pdmodel.font.PDFont
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts

/**
 * The PDFBox standard-14 fonts used by the desktop exporter, plus the
 * text clean-up that keeps arbitrary text inside WinAnsi.
 *
 * Characters the encoding cannot represent are transliterated or
 * dropped by [sanitize].
 */
object PdfFonts {
    val regular: PDFont = PDType1Font(Standard14Fonts.FontName.HELVETICA)
    val bold: PDFont = PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD)
    val italic: PDFont = PDType1Font(Standard14Fonts.FontName.HELVETICA_OBLIQUE)
    val boldItalic: PDFont = PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD_OBLIQUE)
    val mono: PDFont = PDType1Font(Standard14Fonts.FontName.COURIER)

    fun forStyle(style: PdfInlineStyle): PDFont = when (style) {
        PdfInlineStyle.PLAIN -> regular
        PdfInlineStyle.BOLD -> bold
        PdfInlineStyle.ITALIC -> italic
        PdfInlineStyle.BOLD_ITALIC -> boldItalic
        PdfInlineStyle.CODE -> mono
    }

    /** Width of [text] at [fontSize] in the given font. */
    fun widthOf(text: String, font: PDFont, fontSize: Float): Float = try {
        // Font widths are in thousandths of the font size: a width of 500 at 12 points gives 6
        // points.
        font.getStringWidth(text) / 1000f * fontSize
    } catch (e: Exception) {
        text.length * fontSize * 0.5f
    }

    /**
     * Fold an arbitrary string into the WinAnsi range:
     *  - newlines and tabs become spaces;
     *  - printable ASCII and the WinAnsi-unique letters pass through;
     *  - Latin-1 supplement (¡ … ÿ) passes through, a no-break space becomes a space;
     *  - common typographic characters transliterate (→ "->" …);
     *  - everything else is dropped.
     */
    fun sanitize(text: String): String {
        val sb = StringBuilder(text.length)
        for (ch in text) {
            when {
                // Turned into spaces so the wrapper can break lines here.
                ch == '\n' || ch == '\t' -> sb.append(' ')
                // ASCII is checked first, so the later branches only see non-ASCII characters.
                ch.code in 0x20..0x7E -> sb.append(ch)
                ch in WIN_ANSI_EXTRAS -> sb.append(ch)
                // The no-break space becomes a plain space, which the tokenizer treats as a break
                // point.
                ch.code in 0xA0..0xFF -> sb.append(if (ch.code == 0xA0) ' ' else ch)
                else -> TRANSLITERATIONS[ch]?.let { sb.append(it) }
                // drop the rest
            }
        }
        // Can be empty when every character was dropped; the tokenizer then skips the run.
        return sb.toString()
    }

    // WinAnsiEncoding code points that live outside ASCII + Latin-1: the 0x80–0x9F block.
    private val WIN_ANSI_EXTRAS: Set<Char> = setOf(
        '€', '‚', '„', 'ƒ', '…', '†', '‡', 'ˆ', '˜', '‰', 'Š', 'š', '‹', '›',
        'Œ', 'œ', 'Ž', 'ž', 'Ÿ', '‘', '’', '“', '”', '•', '–', '—', '™',
    )

    private val TRANSLITERATIONS: Map<Char, String> = mapOf(
        '→' to "->", '←' to "<-", '↔' to "<->", '⇒' to "=>",
        '≥' to ">=", '≤' to "<=", '≠' to "!=", '≈' to "~",
        '×' to "x", '✓' to "*", '✔' to "*", '✗' to "x",
        '●' to "*", '■' to "*", '‑' to "-",
    )
}
