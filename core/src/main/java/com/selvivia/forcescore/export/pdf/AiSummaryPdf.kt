/*
 * Builds PDF documents for AI-written summaries. A factory turns either a unit or a roster's raw
 * text into an AiSummaryPdfRequest. The document builder then lays out the title, subtitle and
 * "Generated" caption, followed by the Markdown summary converted to blocks, and finally any
 * appendix after a divider. markdownBlocks walks the summary line by line: it gathers plain lines
 * into paragraphs and emits headings, rules and list items as blocks of their own.
 */
package com.selvivia.forcescore.export.pdf

import com.selvivia.forcescore.export.ExportGranularity
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.RosterForceFactory
import com.selvivia.forcesmodels.RosterParser
import kotlin.math.roundToInt

/** An AI summary to print: its Markdown [summary] under a title, then [appendix] (a roster's army list). */
data class AiSummaryPdfRequest(
    val title: String,
    val subtitle: String,
    val summary: String,
    val appendix: List<PdfBlock>,
    val fileBaseName: String,
    val displayDate: String = PdfDateStamps.display(),
    val fileStamp: String = PdfDateStamps.fileStamp(),
)

object AiSummaryPdfRequestFactory {
    /**
     * A custom name titles as "Name (unit name)". The cost is added only when positive and is
     * rounded, so 95.5 gives "96 pts".
     */
    fun forUnit(summary: String, unit: GenericUnit): AiSummaryPdfRequest = AiSummaryPdfRequest(
        title = unit.customName?.let { "$it (${unit.name})" } ?: unit.name,
        subtitle = "AI unit summary · ${unit.gameSystem.displayName}" + if (unit.cost > 0) " · ${unit.cost.roundToInt()} pts" else "",
        summary = summary,
        appendix = emptyList(),
        fileBaseName = "${unit.customName ?: unit.name} summary",
    )

    /** The roster text is read for its name and army list; text that doesn't parse leaves them out. */
    fun forRoster(
        summaryContent: String?,
        rosterXml: String,
        rosterIsJson: Boolean,
        fileName: String,
        gameSystem: GameSystem?,
    ): AiSummaryPdfRequest {
        // A parse failure gives a null roster. Each roster-derived part below then falls back: the
        // title comes from the file name, and the subtitle has no points and no appendix.
        val roster = runCatching { RosterParser.parseRoster(rosterXml, rosterIsJson) }.getOrNull()
        val force = roster?.let(RosterForceFactory::createOrGeneric)
        // "lists/My Army.ros" gives "My Army"; a blank result becomes "Roster".
        val baseName = fileName.substringAfterLast('/').substringBeforeLast('.').ifBlank { "Roster" }
        // The passed game system wins over the parsed force's. A generic system is skipped in
        // favour of the roster's own system name, and an empty name is then left out of the
        // subtitle.
        val system = (gameSystem ?: force?.gameSystem)?.takeIf { it != GameSystem.generic }?.displayName ?: roster?.gameSystemName.orEmpty()
        // The appendix reuses the compact roster blocks but drops everything before the first
        // section heading. This keeps the roster's own title, subtitle and caption from repeating
        // under the summary's.
        return AiSummaryPdfRequest(
            title = roster?.name?.takeIf { it.isNotBlank() } ?: baseName,
            subtitle = listOfNotNull("AI army summary", system.ifBlank { null }, force?.primaryCost?.takeIf { it > 0 }?.let { "$it pts" })
                .joinToString(" · "),
            summary = summaryContent?.takeIf { it.isNotBlank() } ?: "No summary has been generated for this roster.",
            appendix = roster?.let { r ->
                RosterPdfDocumentBuilder.blocks(r, ExportGranularity.COMPACT, displayDate = null).dropWhile { it.kind != PdfBlockKind.SECTION_HEADING }
            }.orEmpty(),
            fileBaseName = "$baseName summary",
        )
    }
}

object AiSummaryPdfDocumentBuilder {
    fun build(request: AiSummaryPdfRequest): ForcesPdfDocument = with(request) {
        val blocks = mutableListOf(
            PdfBlock.plain(PdfBlockKind.DOCUMENT_TITLE, title),
            PdfBlock.plain(PdfBlockKind.SUBTITLE, subtitle),
            PdfBlock.plain(PdfBlockKind.CAPTION, "Generated $displayDate"),
        )
        blocks += markdownBlocks(summary)
        // The divider appears only when there is an appendix, so a unit summary ends with its last
        // Markdown block.
        if (appendix.isNotEmpty()) blocks += listOf(PdfBlock(PdfBlockKind.DIVIDER)) + appendix
        ForcesPdfDocument(blocks, "${fileSafe(fileBaseName)}-$fileStamp.pdf", "$title · AI summary")
    }
}

private val UNORDERED = Regex("""^[-*•+]\s+""")
private val ORDERED = Regex("""^\d+[.)]\s+""")

/** Markdown as the AI writes it: `#` headings, bullet and numbered lists, rules, and paragraphs. */
internal fun markdownBlocks(markdown: String): List<PdfBlock> {
    val blocks = mutableListOf<PdfBlock>()
    val paragraph = mutableListOf<String>()
    // flush joins the gathered lines with spaces into one paragraph. It runs before every other
    // kind of block and once at the end, which keeps the output in source order.
    fun flush() {
        if (paragraph.isNotEmpty()) blocks += PdfBlock.markdown(PdfBlockKind.PARAGRAPH, paragraph.joinToString(" "))
        paragraph.clear()
    }
    for (line in markdown.lines()) {
        val text = line.trim()
        // Every two leading whitespace characters make one indent level, rounded down: four spaces
        // give level 2 and three give level 1.
        val indent = (line.length - line.trimStart().length) / 2
        val level = text.takeWhile { it == '#' }.length
        val bullet = UNORDERED.find(text)
        when {
            text.isEmpty() -> flush()
            // A heading needs one to six #s followed by a space, so "#tag" stays paragraph text. #
            // and ## become section headings; deeper levels become sub-headings.
            level in 1..6 && text.getOrNull(level) == ' ' -> {
                flush()
                val kind = if (level <= 2) PdfBlockKind.SECTION_HEADING else PdfBlockKind.SUB_HEADING
                blocks += PdfBlock.markdown(kind, text.drop(level).trim())
            }
            // A line of three or more characters, all -, * or _ in any mix, becomes a divider.
            text.length >= 3 && text.all { it in "-*_" } -> {
                flush()
                blocks += PdfBlock(PdfBlockKind.DIVIDER)
            }
            bullet != null -> {
                flush()
                blocks += PdfBlock.markdown(PdfBlockKind.BULLET, text.substring(bullet.range.last + 1), indent)
            }
            // A numbered item keeps its number in its text and becomes a paragraph one level
            // deeper than its indent, so "1. Move" prints as "1. Move", indented.
            ORDERED.containsMatchIn(text) -> {
                flush()
                blocks += PdfBlock.markdown(PdfBlockKind.PARAGRAPH, text, indent + 1)
            }
            else -> paragraph += text
        }
    }
    // Lines still gathered when the input ends form the last paragraph.
    flush()
    return blocks
}
