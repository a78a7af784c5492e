package com.selvivia.forcescore.export.pdf

import com.selvivia.forcesmodels.missions.W40k11eDeploymentPattern
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * A document as blocks of styled text, free of any renderer: the desktop draws it with PDFBox, and
 * [plainText] gives the same content as text (the clipboard export).
 */
data class ForcesPdfDocument(
    val blocks: List<PdfBlock>,
    val suggestedFileName: String,
    val footerLeft: String,
) {
    fun plainText(): String = blocks.plainText()
}

enum class PdfBlockKind {
    DOCUMENT_TITLE,
    SUBTITLE,
    SECTION_HEADING,
    SUB_HEADING,
    PARAGRAPH,
    BULLET,
    KEY_VALUE,
    CAPTION,
    DIVIDER,
    SPACER,
    DEPLOYMENT_MAP,
}

/** [label] is a KEY_VALUE row's key; [spacerPoints] a SPACER's height; [map] a DEPLOYMENT_MAP's drawing. */
data class PdfBlock(
    val kind: PdfBlockKind,
    val text: PdfStyledText = PdfStyledText.EMPTY,
    val label: String? = null,
    val indentLevel: Int = 0,
    val spacerPoints: Float = 0f,
    val map: PdfMapBlock? = null,
    /** Headings stay on the page of what follows them. */
    val keepWithNext: Boolean = kind == PdfBlockKind.SECTION_HEADING || kind == PdfBlockKind.SUB_HEADING,
) {
    companion object {
        fun plain(kind: PdfBlockKind, text: String, indentLevel: Int = 0) = PdfBlock(kind, PdfStyledText.plain(text), indentLevel = indentLevel)

        /** A block whose text carries inline Markdown (bold, italic, code). */
        fun markdown(kind: PdfBlockKind, text: String, indentLevel: Int = 0) = PdfBlock(kind, PdfStyledText.parse(text), indentLevel = indentLevel)

        fun keyValue(label: String, value: String, indentLevel: Int = 0) =
            PdfBlock(PdfBlockKind.KEY_VALUE, PdfStyledText.parse(value), label = label, indentLevel = indentLevel)
    }
}

enum class PdfInlineStyle { PLAIN, BOLD, ITALIC, BOLD_ITALIC, CODE }

data class PdfInlineRun(val text: String, val style: PdfInlineStyle = PdfInlineStyle.PLAIN)

data class PdfStyledText(val runs: List<PdfInlineRun>) {
    val text: String get() = runs.joinToString("") { it.text }

    companion object {
        val EMPTY = PdfStyledText(emptyList())

        fun plain(text: String) = PdfStyledText(listOf(PdfInlineRun(text)))

        private val INLINE = Regex("""\*\*\*(.+?)\*\*\*|\*\*(.+?)\*\*|__(.+?)__|\*(.+?)\*|_(.+?)_|`(.+?)`""")

        /** Inline Markdown as the AI writes it: `***x***`, `**x**`/`__x__`, `*x*`/`_x_` and `` `x` ``. */
        fun parse(markdown: String): PdfStyledText {
            val runs = mutableListOf<PdfInlineRun>()
            var at = 0
            for (m in INLINE.findAll(markdown)) {
                if (m.range.first > at) runs += PdfInlineRun(markdown.substring(at, m.range.first))
                val (index, group) = m.groups.withIndex().drop(1).first { it.value != null }
                runs += PdfInlineRun(group!!.value, STYLES[index - 1])
                at = m.range.last + 1
            }
            if (at < markdown.length) runs += PdfInlineRun(markdown.substring(at))
            return PdfStyledText(runs)
        }

        private val STYLES = listOf(
            PdfInlineStyle.BOLD_ITALIC, PdfInlineStyle.BOLD, PdfInlineStyle.BOLD,
            PdfInlineStyle.ITALIC, PdfInlineStyle.ITALIC, PdfInlineStyle.CODE,
        )
    }
}

enum class PdfMapSource { VECTOR_11E }

/** A deployment map drawn from [pattern]; [fallbackText] stands in where it can't be drawn. */
data class PdfMapBlock(
    val aspectRatio: Float,
    val source: PdfMapSource,
    val pattern: W40k11eDeploymentPattern?,
    val fallbackText: PdfStyledText,
)

/** Page geometry and type sizes, in points. */
object ForcesPdfLayout {
    private const val MARGIN = 54f
    private const val FOOTER_SPACE = 64f

    /** Regions that print on US Letter; everyone else uses A4. */
    private val LETTER_REGIONS = setOf("US", "CA", "MX", "PH", "CL", "CO", "VE", "GT", "CR", "PR")

    private fun letter(regionCode: String?) = regionCode?.uppercase() in LETTER_REGIONS

    fun pageWidth(regionCode: String?): Float = if (letter(regionCode)) 612f else 595.28f

    fun pageHeight(regionCode: String?): Float = if (letter(regionCode)) 792f else 841.89f

    fun contentWidth(pageWidth: Float): Float = pageWidth - 2 * MARGIN

    /** Text stops above the footer rule. */
    fun contentBottom(pageHeight: Float): Float = pageHeight - FOOTER_SPACE

    fun indentPoints(indentLevel: Int): Float = indentLevel.coerceAtLeast(0) * 14f

    fun fontSize(kind: PdfBlockKind): Float = when (kind) {
        PdfBlockKind.DOCUMENT_TITLE -> 20f
        PdfBlockKind.SECTION_HEADING -> 14f
        PdfBlockKind.SUB_HEADING -> 11.5f
        PdfBlockKind.SUBTITLE -> 11f
        PdfBlockKind.KEY_VALUE -> 9.5f
        PdfBlockKind.CAPTION -> 8.5f
        else -> 10f
    }

    fun lineHeight(kind: PdfBlockKind): Float = fontSize(kind) * 1.35f

    fun spaceBefore(kind: PdfBlockKind): Float = when (kind) {
        PdfBlockKind.SECTION_HEADING -> 14f
        PdfBlockKind.SUB_HEADING -> 8f
        PdfBlockKind.PARAGRAPH, PdfBlockKind.DEPLOYMENT_MAP -> 4f
        else -> 0f
    }

    fun spaceAfter(kind: PdfBlockKind): Float = when (kind) {
        PdfBlockKind.DOCUMENT_TITLE -> 4f
        PdfBlockKind.SUBTITLE -> 10f
        PdfBlockKind.SECTION_HEADING -> 6f
        PdfBlockKind.SUB_HEADING -> 3f
        PdfBlockKind.PARAGRAPH, PdfBlockKind.CAPTION, PdfBlockKind.DEPLOYMENT_MAP -> 6f
        PdfBlockKind.BULLET, PdfBlockKind.KEY_VALUE -> 2f
        else -> 0f
    }

    /** Values line up in a column at least 70pt from the label's start. */
    fun keyValueValueOffset(labelWidth: Float): Float = maxOf(labelWidth + 8f, 70f)
}

object PdfDateStamps {
    /** Today in the user's words, e.g. "16 Dec 2026". */
    fun display(): String = LocalDate.now().format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))

    /** Today for file names: 2026-12-16. */
    fun fileStamp(): String = LocalDate.now().toString()
}

/** [name] reduced to letters, digits and dashes, for a file name. */
internal fun fileSafe(name: String): String =
    name.trim().replace(Regex("[^\\p{L}\\p{N}]+"), "-").trim('-').ifEmpty { "Forces" }

/** The blocks as plain text: headings on their own lines, bullets with "-", rows as "label: value". */
internal fun List<PdfBlock>.plainText(): String = buildString {
    for (block in this@plainText) {
        val indent = "  ".repeat(block.indentLevel)
        when (block.kind) {
            PdfBlockKind.SECTION_HEADING -> append('\n').append(block.text.text).append('\n')
            PdfBlockKind.BULLET -> append(indent).append("- ").append(block.text.text).append('\n')
            PdfBlockKind.KEY_VALUE -> append(indent).append(block.label?.let { "$it: " }.orEmpty()).append(block.text.text).append('\n')
            PdfBlockKind.DIVIDER -> append("---\n")
            PdfBlockKind.SPACER -> append('\n')
            PdfBlockKind.DEPLOYMENT_MAP -> block.map?.let { append(it.fallbackText.text).append('\n') }
            else -> append(indent).append(block.text.text).append('\n')
        }
    }
}.trim()
