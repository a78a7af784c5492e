/*
 * Breaks styled text into lines no wider than maxWidth. tokenize splits each run into word tokens
 * and single-space tokens, each keeping its run's style. wrap places them left to right, advances
 * the pen position x, and closes a line through the local flush when a word would overflow. A word
 * wider than a whole line is split across lines.
 */
package com.selvivia.forces.desktop.pdf

import com.selvivia.forcescore.export.pdf.PdfInlineRun
import com.selvivia.forcescore.export.pdf.PdfInlineStyle
import com.selvivia.forcescore.export.pdf.PdfStyledText
import org.apache.pdfbox.pdmodel.font.PDFont

/**
 * Word wrapper that measures styled text with the PDFBox fonts.
 *
 * Each run carries its `xOffset` from the line's left edge, so runs in
 * different fonts can be placed one after another on the same line.
 */
object PdfBoxTextWrapper {

    fun wrap(
        styled: PdfStyledText,
        fontSize: Float,
        maxWidth: Float,
        fontFor: (PdfInlineStyle) -> PDFont = PdfFonts::forStyle,
    ): List<WrappedLine> {
        // Runs whose text sanitize empties add no tokens, so input that is entirely dropped yields
        // no lines.
        val tokens = tokenize(styled)
        if (tokens.isEmpty()) return emptyList()

        val lines = mutableListOf<WrappedLine>()
        var current = mutableListOf<PositionedRun>()
        var x = 0f

        // Resets x even when the line is empty, so every break restarts at the left edge.
        fun flush() {
            if (current.isNotEmpty()) {
                lines.add(WrappedLine(current.toList()))
                current = mutableListOf()
            }
            x = 0f
        }

        for (token in tokens) {
            val font = fontFor(token.style)
            var text = token.text
            if (token.isSpace && x == 0f) continue // no leading space
            var width = PdfFonts.widthOf(text, font, fontSize)

            // Breaks only if the line already holds something: with maxWidth 100, x 70 and a word
            // 40 wide, 110 overflows, so the word starts the next line.
            if (x + width > maxWidth && x > 0f) {
                // A space that would overflow ends the line and is dropped.
                if (token.isSpace) {
                    flush()
                    continue
                }
                flush()
            }

            // Hard-wrap a single word wider than the whole line.
            while (width > maxWidth && text.isNotEmpty()) {
                var take = text.length
                // Shrinks the prefix until it fits, keeping at least one character so each pass
                // makes progress.
                while (take > 1 && PdfFonts.widthOf(text.take(take), font, fontSize) > maxWidth) take--
                val head = text.take(take)
                current.add(PositionedRun(head, font, fontSize, x, token.style))
                flush()
                text = text.drop(take)
                width = PdfFonts.widthOf(text, font, fontSize)
            }
            // Empty only when a single character wider than the line was placed on a line of its
            // own.
            if (text.isEmpty()) continue

            current.add(PositionedRun(text, font, fontSize, x, token.style))
            // Spaces are their own tokens, so adding the width alone keeps words apart.
            x += width
        }
        flush()
        return lines
    }

    private data class Token(val text: String, val style: PdfInlineStyle, val isSpace: Boolean)

    private fun tokenize(styled: PdfStyledText): List<Token> {
        val out = mutableListOf<Token>()
        for (run: PdfInlineRun in styled.runs) {
            val clean = PdfFonts.sanitize(run.text)
            if (clean.isEmpty()) continue
            val buf = StringBuilder()
            for (ch in clean) {
                if (ch == ' ') {
                    if (buf.isNotEmpty()) {
                        out.add(Token(buf.toString(), run.style, false))
                        buf.clear()
                    }
                    out.add(Token(" ", run.style, true))
                } else {
                    buf.append(ch)
                }
            }
            if (buf.isNotEmpty()) out.add(Token(buf.toString(), run.style, false))
        }
        return out
    }
}
