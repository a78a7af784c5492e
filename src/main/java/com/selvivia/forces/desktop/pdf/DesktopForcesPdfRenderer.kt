package com.selvivia.forces.desktop.pdf

import com.selvivia.forcescore.export.pdf.ForcesPdfDocument
import com.selvivia.forcescore.export.pdf.ForcesPdfLayout
import com.selvivia.forcescore.export.pdf.PdfBlock
import com.selvivia.forcescore.export.pdf.PdfBlockKind
import com.selvivia.forcescore.export.pdf.PdfInlineStyle
import com.selvivia.forcescore.export.pdf.PdfMapBlock
import com.selvivia.forcescore.export.pdf.PdfMapSource
import com.selvivia.forcescore.export.pdf.PdfStyledText
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcesmodels.AppCopy
import com.selvivia.forcesmodels.missions.W40k11eMapGeometry
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDFont
import java.io.File
import java.util.Locale
import kotlin.math.min

object DesktopForcesPdfRenderer {
    private const val DIVIDER_HEIGHT = 8f
    private const val BEZIER_CIRCLE_CONSTANT = 0.5522848f

    private data class Line(
        val wrapped: WrappedLine?,
        val height: Float,
        val kind: PdfBlockKind,
        val indent: Float,
        // KEY_VALUE only: the stat label drawn in bold ahead of the value text.
        val label: String? = null,
        val map: PdfMapBlock? = null,
        val isFirst: Boolean = false,
        val isLast: Boolean = false,
        // KEY_VALUE only: horizontal offset from the label to the value text.
        val valueOffset: Float = 0f,
    )

    private data class Measured(
        val block: PdfBlock,
        val lines: List<Line>,
        val spaceBefore: Float,
        val spaceAfter: Float,
    ) {
        /**
         * This covers lines only; spaceBefore and spaceAfter are not included.
         */
        val height: Float get() = lines.sumOf { it.height.toDouble() }.toFloat()
    }

    private data class Placed(val line: Line, val x: Float, val y: Float)

    fun render(document: ForcesPdfDocument, target: File): File {
        val width = ForcesPdfLayout.pageWidth(regionCode())
        val height = ForcesPdfLayout.pageHeight(regionCode())
        /**
         * All pages are laid out before any is written, so each footer knows the total page count.
         */
        val paged = document.blocks.map { measure(it, width) }.paginate(height)

        PDDocument().use { pdf ->
            paged.forEachIndexed { index, placed ->
                val page = PDPage(PDRectangle(width, height))
                pdf.addPage(page)
                PDPageContentStream(pdf, page).use { stream ->
                    placed.forEach { draw(stream, it, width, height) }
                    drawFooter(stream, document, index + 1, paged.size, width, height)
                }
            }
            // With no drawable blocks paginate returns no pages, and a blank page is added so the
            // saved file still has one.
            if (paged.isEmpty()) {
                pdf.addPage(PDPage(PDRectangle(width, height)))
            }
            pdf.save(target)
        }
        return target
    }

    private fun measure(block: PdfBlock, pageWidth: Float): Measured {
        val kind = block.kind
        val indent = ForcesPdfLayout.indentPoints(block.indentLevel)
        val textWidth = ForcesPdfLayout.contentWidth(pageWidth) - indent
        val fontSize = ForcesPdfLayout.fontSize(kind)
        val lineHeight = ForcesPdfLayout.lineHeight(kind)
        val lines = when (kind) {
            PdfBlockKind.DIVIDER -> listOf(Line(null, DIVIDER_HEIGHT, kind, indent))
            // A SPACER has no text and takes its height from the block.
            PdfBlockKind.SPACER -> listOf(Line(null, block.spacerPoints, kind, indent))
            PdfBlockKind.DEPLOYMENT_MAP -> {
                val map = block.map
                // A map block without map data yields no lines, so pagination skips it.
                if (map == null) {
                    emptyList()
                } else {
                    val mapHeight = mapHeight(pageWidth, map)
                    listOf(Line(null, mapHeight, kind, indent, map = map))
                }
            }
            PdfBlockKind.BULLET -> {
                // The bullet glyph occupies a fixed 14pt gutter before the wrapped text.
                val bulletTextWidth = textWidth - 14f
                PdfBoxTextWrapper.wrap(block.text, fontSize, bulletTextWidth).mapIndexed { index, wrapped ->
                    Line(wrapped, lineHeight, kind, indent, isFirst = index == 0)
                }
            }
            PdfBlockKind.KEY_VALUE -> {
                val label = block.label
                val labelWidth = if (label != null) {
                    PdfFonts.widthOf(PdfFonts.sanitize(label), PdfFonts.bold, fontSize)
                } else 0f
                val valueOffset = ForcesPdfLayout.keyValueValueOffset(labelWidth)
                // The value wraps in the width left after the label offset, so its lines stay
                // within the content width.
                val valueWidth = textWidth - valueOffset
                PdfBoxTextWrapper.wrap(block.text, fontSize, valueWidth).mapIndexed { index, wrapped ->
                    Line(
                        wrapped = wrapped,
                        height = lineHeight,
                        kind = kind,
                        indent = indent,
                        label = if (index == 0) label else null,
                        isFirst = index == 0,
                        valueOffset = valueOffset,
                    )
                }
            }
            else -> {
                // Headings map inline styles onto bold font variants (see headingFont);
                // other text uses the regular style mapping.
                val baseFont: (PdfInlineStyle) -> PDFont =
                    if (isHeading(kind)) ::headingFont else PdfFonts::forStyle
                PdfBoxTextWrapper.wrap(block.text, fontSize, textWidth, baseFont).let { wrappedLines ->
                    wrappedLines.mapIndexed { index, wrapped ->
                        Line(wrapped, lineHeight, kind, indent, isFirst = index == 0, isLast = index == wrappedLines.lastIndex)
                    }
                }
            }
        }
        return Measured(
            block = block,
            lines = lines,
            spaceBefore = ForcesPdfLayout.spaceBefore(kind),
            // A section heading gets a rule beneath it; widen its bottom margin to fit.
            spaceAfter = ForcesPdfLayout.spaceAfter(kind) +
                if (kind == PdfBlockKind.SECTION_HEADING) 5f else 0f,
        )
    }

    private fun mapHeight(pageWidth: Float, map: PdfMapBlock): Float {
        // A 500pt content width gives a 360pt map width, and a 1.2 ratio yields 300, which is
        // capped to 260. A non-positive ratio is treated as square.
        val mapWidth = ForcesPdfLayout.contentWidth(pageWidth) * 0.72f
        val ratio = if (map.aspectRatio > 0f) map.aspectRatio else 1f
        return (mapWidth / ratio).coerceAtMost(260f)
    }

    private fun List<Measured>.paginate(pageHeight: Float): List<List<Placed>> {
        val contentBottom = ForcesPdfLayout.contentBottom(pageHeight)
        val pages = mutableListOf<List<Placed>>()
        var current = mutableListOf<Placed>()
        var y = 54f

        fun newPage() {
            if (current.isNotEmpty()) pages += current.toList()
            current = mutableListOf()
            y = 54f
        }

        for ((index, measured) in withIndex()) {
            // Blocks that produced no lines, such as a map block without map data, are skipped
            // along with their spacing.
            if (measured.lines.isEmpty()) continue
            // Hard cap on the page count; the remaining blocks are dropped.
            if (pages.size >= 60) {
                ForcesLog.d("[ForcesPdf] hit MAX_PAGES; truncating export")
                break
            }
            // Space before a block is dropped when the block starts a page, so no page opens with
            // a gap.
            if (y > 54f) y += measured.spaceBefore

            if (needsBreakBefore(measured, getOrNull(index + 1), y, contentBottom)) {
                newPage()
            }

            var lineIndex = 0
            while (lineIndex < measured.lines.size) {
                val remaining = measured.lines.size - lineIndex
                // Only consecutive lines from lineIndex are counted, stopping at the first that
                // overflows.
                val fit = countFitting(measured.lines, lineIndex, y, contentBottom)
                when {
                    // Nothing left on this page fits at all.
                    fit == 0 -> {
                        // A fresh page is one where y is at most 54. Breaking again would give the
                        // same result, so the line is placed even though it runs past
                        // contentBottom.
                        if (y <= 54f) {
                            // Fresh page still can't fit one line (pathological); place it
                            // anyway so we always make progress.
                            val line = measured.lines[lineIndex]
                            current += Placed(line, 54f + line.indent, y)
                            y += line.height
                            lineIndex++
                        } else {
                            newPage()
                        }
                    }
                    else -> {
                        // Place the lines that fit; if the block didn't finish, it
                        // continues at the top of the next page.
                        var take = fit
                        val canPushToNextPage = y > 54f
                        // Split prose keeps at least two lines on each side of the break:
                        // too few on this page moves it on, too few left over pulls lines back.
                        if (take < remaining && isProse(measured.block.kind) && canPushToNextPage) {
                            // Here y is below the page top, so after newPage() the retry runs with
                            // canPushToNextPage false and skips this check. The continue cannot
                            // loop forever.
                            if (take < 2) {
                                newPage()
                                continue
                            }
                            // With 5 lines remaining and 4 fitting, one line would be left alone,
                            // so take drops to 3 and 2 carry over. With 3 remaining and 2 fitting,
                            // pulled is 1, so the whole block moves to the next page instead.
                            if (remaining - take < 2) {
                                val pulled = remaining - 2
                                if (pulled < 2) {
                                    newPage()
                                    continue
                                }
                                take = pulled
                            }
                        }
                        var placed = 0
                        while (placed < take) {
                            val line = measured.lines[lineIndex]
                            current += Placed(line, 54f + line.indent, y)
                            y += line.height
                            lineIndex++
                            placed++
                        }
                        // A block that didn't finish continues at the top of a new page on the
                        // next pass of the loop.
                        if (lineIndex < measured.lines.size) newPage()
                    }
                }
            }
            // This is added even after a block ends near the bottom, so y may pass contentBottom.
            // The next block's fit check handles that.
            y += measured.spaceAfter
        }
        if (current.isNotEmpty()) pages += current.toList()
        return pages
    }

    /** Whether [measured] should start on a fresh page so it is not stranded or split from [nextMeasured]. */
    private fun needsBreakBefore(
        measured: Measured,
        nextMeasured: Measured?,
        y: Float,
        contentBottom: Float,
    ): Boolean {
        // At the top of a page a break would only repeat the same position, so no block is pushed
        // off an empty page.
        if (y <= 54f) return false
        // A deployment map is never split: move it whole or not at all.
        if (measured.block.kind == PdfBlockKind.DEPLOYMENT_MAP) {
            // A map taller than the space left starts a new page. On a fresh page it is placed
            // even if it exceeds contentBottom, through the fit == 0 path in paginate.
            return y + measured.height > contentBottom
        }
        // Keep-with-next: if this block plus the next block's first line does not fit
        // here, break before the block so it is not stranded at a page bottom.
        if (measured.block.keepWithNext) {
            // With no following block, only this block and its bottom margin are counted.
            val nextHeight = nextMeasured?.lines?.firstOrNull()?.height ?: 0f
            val needed = measured.height + measured.spaceAfter + nextHeight
            if (y + needed > contentBottom) return true
            // Even when it technically fits, keep room below the block for what follows.
            return y + measured.height + 52f > contentBottom
        }
        return false
    }

    private fun countFitting(
        lines: List<Line>,
        fromIndex: Int,
        y: Float,
        contentBottom: Float,
    ): Int {
        var bottom = y
        var count = 0
        for (i in fromIndex until lines.size) {
            if (bottom + lines[i].height > contentBottom) break
            bottom += lines[i].height
            count++
        }
        return count
    }

    /** Kinds that keep at least two lines on each side when split across a page break. */
    private fun isProse(kind: PdfBlockKind): Boolean =
        when (kind) {
            PdfBlockKind.BULLET, PdfBlockKind.KEY_VALUE, PdfBlockKind.PARAGRAPH -> true
            else -> false
        }

    private fun draw(stream: PDPageContentStream, placed: Placed, pageWidth: Float, pageHeight: Float) {
        val line = placed.line
        when (line.kind) {
            PdfBlockKind.SPACER -> return
            PdfBlockKind.DIVIDER -> {
                stream.setStroke(0xD0D5DB, 0.5f)
                // The divider is centered vertically in its fixed-height line.
                stream.strokeLine(
                    54f,
                    toPdfY(placed.y + line.height / 2f, pageHeight),
                    pageWidth - 54f,
                    toPdfY(placed.y + line.height / 2f, pageHeight),
                )
                return
            }
            PdfBlockKind.DEPLOYMENT_MAP -> {
                line.map?.let { drawMap(stream, it, placed, pageWidth, pageHeight) }
                return
            }
            else -> Unit
        }

        // A bullet's gutter and a key/value row's label column both draw the glyph or
        // label in a fixed position, then shift the wrapped value text right.
        var textLeft = placed.x
        if (line.kind == PdfBlockKind.BULLET && line.isFirst) {
            drawText(
                stream,
                "•",
                PdfFonts.regular,
                ForcesPdfLayout.fontSize(line.kind),
                placed.x,
                placed.y,
                pageHeight,
                0x111111,
            )
        }
        // Every line of a bullet shifts by the same 14pt that measure subtracted from the wrap
        // width, so continuation lines align under the first line's text.
        if (line.kind == PdfBlockKind.BULLET) {
            textLeft += 14f
        }
        if (line.kind == PdfBlockKind.KEY_VALUE) {
            line.label?.let {
                drawText(
                    stream,
                    PdfFonts.sanitize(it),
                    PdfFonts.bold,
                    ForcesPdfLayout.fontSize(line.kind),
                    placed.x,
                    placed.y,
                    pageHeight,
                    0x5F6B7A,
                )
            }
            // Continuation lines shift by valueOffset too, so wrapped value text lines up under
            // the first value. The label is drawn only on the first line.
            textLeft += line.valueOffset
        }

        val color = when (line.kind) {
            PdfBlockKind.SECTION_HEADING, PdfBlockKind.DOCUMENT_TITLE -> 0x1F3A5F
            PdfBlockKind.SUBTITLE, PdfBlockKind.CAPTION -> 0x5F6B7A
            else -> 0x111111
        }
        // Each run carries its own font, size and horizontal offset.
        line.wrapped?.runs?.forEach { run ->
            drawText(
                stream,
                run.text,
                run.font,
                run.fontSize,
                textLeft + run.xOffset,
                placed.y,
                pageHeight,
                color,
            )
        }

        // A rule under the section heading's last line, separating the section from the content
        // that follows.
        if (line.kind == PdfBlockKind.SECTION_HEADING && line.isLast) {
            // The rule sits 5pt below the heading line, inside the extra 5pt that measure adds to
            // a section heading's spaceAfter.
            val ruleY = placed.y + line.height + 5f
            stream.setStroke(0xD0D5DB, 0.75f)
            stream.strokeLine(
                54f,
                toPdfY(ruleY, pageHeight),
                pageWidth - 54f,
                toPdfY(ruleY, pageHeight),
            )
        }
    }

    /** Bold/italic/mono variant of a heading's base weight, for inline markup within a heading. */
    private fun headingFont(style: PdfInlineStyle): PDFont =
        when (style) {
            PdfInlineStyle.ITALIC, PdfInlineStyle.BOLD_ITALIC -> PdfFonts.boldItalic
            PdfInlineStyle.CODE -> PdfFonts.mono
            else -> PdfFonts.bold
        }

    private fun isHeading(kind: PdfBlockKind): Boolean =
        kind == PdfBlockKind.SECTION_HEADING ||
            kind == PdfBlockKind.SUB_HEADING ||
            kind == PdfBlockKind.DOCUMENT_TITLE

    private fun drawFooter(
        stream: PDPageContentStream,
        document: ForcesPdfDocument,
        page: Int,
        total: Int,
        pageWidth: Float,
        pageHeight: Float,
    ) {
        // The footer uses PDF coordinates directly, measured up from the bottom edge, rather than
        // going through toPdfY.
        val footerY = 44f
        // Hairline rule above the footer.
        stream.setStroke(0xD0D5DB, 0.5f)
        stream.strokeLine(
            54f, footerY,
            pageWidth - 54f, footerY,
        )
        val size = 8f
        val baseline = 30f
        drawTextAtPdfY(stream, PdfFonts.sanitize(document.footerLeft),
            PdfFonts.regular, size, 54f, baseline, 0x5F6B7A)
        val pageText = PdfFonts.sanitize(AppCopy.forcesPdfPageLabel(page, total))
        val pageTextWidth = PdfFonts.widthOf(pageText, PdfFonts.regular, size)
        // The page label is right-aligned by subtracting its measured width from the right margin.
        drawTextAtPdfY(
            stream, pageText, PdfFonts.regular, size,
            pageWidth - 54f - pageTextWidth, baseline, 0x5F6B7A,
        )
    }

    private fun drawMap(
        stream: PDPageContentStream,
        map: PdfMapBlock,
        placed: Placed,
        pageWidth: Float,
        pageHeight: Float,
    ) {
        val mapHeight = placed.line.height
        // The width follows the stored height, so when mapHeight capped the height at 260 the
        // width shrinks with it. For example, a height of 260 and an aspect ratio of 1.2 give a
        // width of 312, subject to the 72% cap. A non-positive ratio is treated as square, as in
        // mapHeight.
        val mapWidth = (mapHeight * (if (map.aspectRatio > 0f) map.aspectRatio else 1f))
            .coerceAtMost(ForcesPdfLayout.contentWidth(pageWidth) * 0.72f)
        // Any other source, or a vector map with no pattern, draws the fallback caption text
        // instead.
        if (map.source == PdfMapSource.VECTOR_11E && map.pattern != null) {
            drawVectorMap(stream, map, placed.x, placed.y, mapWidth, mapHeight, pageHeight)
            return
        }
        drawMapFallback(stream, map.fallbackText, placed.x, placed.y, pageWidth, pageHeight)
    }

    /**
     * Vector deployment map: field, deployment zone polygons and objective markers.
     * Normalized coordinates are mapped into the box whose bottom edge is converted from
     * layout space (origin top-left) to PDF user space via [toPdfY].
     */
    private fun drawVectorMap(
        stream: PDPageContentStream,
        map: PdfMapBlock,
        x: Float,
        yTop: Float,
        width: Float,
        height: Float,
        pageHeight: Float,
    ) {
        val pattern = map.pattern ?: return
        val geometry = W40k11eMapGeometry.normalize(pattern)
        val bottom = toPdfY(yTop + height, pageHeight)
        // Field background (light grey) + border.
        stream.setFill(0xF2F2F2)
        stream.addRect(x, bottom, width, height)
        stream.fill()
        stream.setStroke(0x9AA0A6, 0.75f)
        stream.addRect(x, bottom, width, height)
        stream.stroke()

        fun px(nx: Float): Float = x + nx * width
        // Normalized y grows downward: ny 0 maps to the top edge (bottom + height) and ny 1 maps
        // to bottom.
        fun py(ny: Float): Float = bottom + (1f - ny) * height

        for (polygon in geometry.polygons) {
            // Polygons with fewer than two points are skipped.
            if (polygon.points.size < 2) continue
            // The fill is the zone colour mixed at 22% over the field grey, while the outline uses
            // the full colour.
            val blended = blend(polygon.colorRgb, 0xF2F2F2, 0.22f)
            stream.setFill(blended)
            tracePolygon(stream, polygon.points, ::px, ::py)
            stream.fill()
            stream.setStroke(polygon.colorRgb, 1.2f)
            tracePolygon(stream, polygon.points, ::px, ::py)
            stream.stroke()
        }

        // This is 2.2% of the shorter side, kept between 3 and 10 points. A map 260pt tall and
        // wider than that gets dots of about 5.7pt.
        val dotRadius = (min(width, height) * 0.022f).coerceIn(3f, 10f)
        for (objective in geometry.objectives) {
            val cx = px(objective.x)
            val cy = py(objective.y)
            stream.setFill(0xE5E7EB)
            traceCircle(stream, cx, cy, dotRadius)
            stream.fill()
            stream.setStroke(0x1F2933, 1f)
            traceCircle(stream, cx, cy, dotRadius)
            stream.stroke()
            stream.setFill(0x1F2933)
            traceCircle(stream, cx, cy, dotRadius * 0.45f)
            stream.fill()
        }
    }

    private fun drawMapFallback(
        stream: PDPageContentStream,
        fallback: PdfStyledText,
        x: Float,
        yTop: Float,
        pageWidth: Float,
        pageHeight: Float,
    ) {
        val size = ForcesPdfLayout.fontSize(PdfBlockKind.CAPTION)
        val lineHeight = ForcesPdfLayout.lineHeight(PdfBlockKind.CAPTION)
        val textWidth = ForcesPdfLayout.contentWidth(pageWidth)
        var y = yTop
        for (wrapped in PdfBoxTextWrapper.wrap(fallback, size, textWidth)) {
            for (run in wrapped.runs) {
                drawText(stream, run.text, run.font, run.fontSize,
                    x + run.xOffset, y, pageHeight, 0x5F6B7A)
            }
            y += lineHeight
        }
    }

    private fun tracePolygon(
        stream: PDPageContentStream,
        points: List<W40k11eMapGeometry.NormPoint>,
        px: (Float) -> Float,
        py: (Float) -> Float,
    ) {
        points.forEachIndexed { index, point ->
            val cx = px(point.x)
            val cy = py(point.y)
            if (index == 0) stream.moveTo(cx, cy) else stream.lineTo(cx, cy)
        }
        stream.closePath()
    }

    /** Approximate circle via four cubic béziers. */
    private fun traceCircle(stream: PDPageContentStream, cx: Float, cy: Float, r: Float) {
        // 0.5522848 is 4/3·(√2−1), the standard control-point ratio that lets one cubic bézier
        // closely approximate a quarter circle.
        val k = r * BEZIER_CIRCLE_CONSTANT // control-point offset for a quarter circle
        stream.moveTo(cx, cy + r)
        stream.curveTo(cx + k, cy + r, cx + r, cy + k, cx + r, cy)
        stream.curveTo(cx + r, cy - k, cx + k, cy - r, cx, cy - r)
        stream.curveTo(cx - k, cy - r, cx - r, cy - k, cx - r, cy)
        stream.curveTo(cx - r, cy + k, cx - k, cy + r, cx, cy + r)
        stream.closePath()
    }

    // Converts a top-down layout Y into PDF user space (origin bottom-left).
    private fun toPdfY(layoutY: Float, pageHeight: Float): Float = pageHeight - layoutY

    /**
     * Draw a run whose top sits at a layout-space Y (top-down); the baseline lies one
     * font size below it.
     */
    private fun drawText(
        stream: PDPageContentStream,
        text: String,
        font: PDFont,
        fontSize: Float,
        x: Float,
        layoutY: Float,
        pageHeight: Float,
        colorRgb: Int,
    ) {
        // For example, layoutY 100 with a 10pt font on a 792pt page gives a PDF baseline of 682.
        val baseline = toPdfY(layoutY + fontSize, pageHeight)
        drawTextAtPdfY(stream, text, font, fontSize, x, baseline, colorRgb)
    }

    /** Draw a run at a PDF-space baseline. Swallows encoding errors rather than failing the export. */
    private fun drawTextAtPdfY(
        stream: PDPageContentStream,
        text: String,
        font: PDFont,
        fontSize: Float,
        x: Float,
        pdfY: Float,
        colorRgb: Int,
    ) {
        // Empty runs are skipped before any text operators are written.
        if (text.isEmpty()) return
        try {
            stream.setFill(colorRgb)
            stream.beginText()
            stream.setFont(font, fontSize)
            stream.newLineAtOffset(x, pdfY)
            stream.showText(text)
            stream.endText()
        } catch (e: Exception) {
            ForcesLog.d("[ForcesPdf] dropped an unencodable run: ${e.message}")
            // This closes a text object left open when the failure came after beginText. Any error
            // from doing so is ignored.
            runCatching { stream.endText() }
            // Last resort: retry with an ASCII-only copy so something still prints.
            runCatching {
                // Only printable ASCII, space through tilde, is kept. If nothing remains, nothing
                // is drawn.
                val ascii = text.filter { it in ' ' until '\u007f' }
                if (ascii.isNotEmpty()) {
                    stream.setFill(colorRgb)
                    stream.beginText()
                    stream.setFont(font, fontSize)
                    stream.newLineAtOffset(x, pdfY)
                    stream.showText(ascii)
                    stream.endText()
                }
            }
        }
    }

    private fun PDPageContentStream.setFill(rgb: Int) {
        setNonStrokingColor(red(rgb), green(rgb), blue(rgb))
    }

    private fun PDPageContentStream.setStroke(rgb: Int, width: Float) {
        setStrokingColor(red(rgb), green(rgb), blue(rgb))
        setLineWidth(width)
    }

    private fun PDPageContentStream.strokeLine(x1: Float, y1: Float, x2: Float, y2: Float) {
        moveTo(x1, y1)
        lineTo(x2, y2)
        stroke()
    }

    /**
     * For 0xD0D5DB, red is 0xD0 = 208, which gives about 0.816.
     */
    private fun red(rgb: Int): Float = (rgb shr 16 and 0xff) / 255f

    private fun green(rgb: Int): Float = (rgb shr 8 and 0xff) / 255f

    private fun blue(rgb: Int): Float = (rgb and 0xff) / 255f

    // Mixes [color] at [alpha] over [over], channel by channel.
    private fun blend(color: Int, over: Int, alpha: Float): Int {
        // At alpha 0.22, a channel of 255 over 242 gives 56.1 + 188.76 = 244.86, which truncates
        // to 244.
        fun mix(a: Int, b: Int): Int = (a * alpha + b * (1f - alpha)).toInt().coerceIn(0, 255)
        val r = mix(color shr 16 and 0xff, over shr 16 and 0xff)
        val g = mix(color shr 8 and 0xff, over shr 8 and 0xff)
        val b = mix(color and 0xff, over and 0xff)
        return r shl 16 or (g shl 8) or b
    }

    private fun regionCode(): String? =
        runCatching { Locale.getDefault().country }.getOrNull()
}
