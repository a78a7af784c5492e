/*
 * Turns a parsed roster into document blocks. build wraps them with a file name and a footer,
 * while blocks alone serves the text export and the AI summary appendix. Units come from the force
 * model and are looked up by each subdivision's selections, so a selection the model did not turn
 * into a unit is left out. Points text appears only when a cost type is found, and the detail
 * shown per unit grows with the granularity.
 */
package com.selvivia.forcescore.export.pdf

import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.export.ExportGranularity
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.RosterForceFactory
import com.selvivia.forcesmodels.selectionTree
import kotlin.math.roundToInt

/** The army list as a document: a section per force, a heading or bullet per unit, detail by granularity. */
object RosterPdfDocumentBuilder {
    /**
     * Names are compared after trimming and lowercasing, so "Pts " matches.
     */
    private val POINTS_NAMES = setOf("pts", "pts.", "points", "point", "pt")

    fun build(roster: RosterVO, granularity: ExportGranularity, displayDate: String, fileStamp: String): ForcesPdfDocument {
        // A blank roster name becomes "Army List" in both the file name and the footer.
        val name = roster.name.ifBlank { "Army List" }
        return ForcesPdfDocument(
            blocks = blocks(roster, granularity, displayDate),
            suggestedFileName = "${fileSafe(name)}-$fileStamp.pdf",
            footerLeft = "$name · $displayDate",
        )
    }

    /** Without [displayDate] (the text export) the document carries no date. */
    internal fun blocks(roster: RosterVO, granularity: ExportGranularity, displayDate: String?): List<PdfBlock> {
        val force = RosterForceFactory.createOrGeneric(roster)
        // A subdivision's selection with no unit in this map is skipped in the loop below.
        val units = force.units.associateBy { it.selection }
        val cost = costName(roster)
        // With no cost type, points text is empty throughout. Otherwise 94.6 with "pts" gives "
        // (95 pts)".
        fun points(value: Double) = cost?.let { " (${value.roundToInt()} $it)" }.orEmpty()
        val blocks = mutableListOf(PdfBlock.plain(PdfBlockKind.DOCUMENT_TITLE, roster.name.ifBlank { "Army List" }))
        val system = if (force.gameSystem == GameSystem.generic) roster.gameSystemName else force.gameSystem.displayName
        // The limit is the cost limit of the same name, parsed as a number and kept only if
        // positive. A limit of 2000 makes the subtitle end "· 1985 / 2000 pts"; without a limit it
        // ends "· 1985 pts".
        val limit = roster.costLimits.firstOrNull { it.name == cost }?.value?.toDoubleOrNull()?.takeIf { it > 0 }
        val total = cost?.let { " · ${force.primaryCost}${limit?.let { l -> " / ${l.roundToInt()}" }.orEmpty()} $it" }.orEmpty()
        blocks += PdfBlock.plain(PdfBlockKind.SUBTITLE, system + total)
        displayDate?.let { blocks += PdfBlock.plain(PdfBlockKind.CAPTION, "Exported $it") }
        for (subdivision in force.subdivisions) {
            // A heading reads, for example, "Name – Type (500 pts)", with the part in brackets
            // only when a cost type exists.
            val heading = "${subdivision.effectiveName} – ${subdivision.type}" +
                cost?.let { " (${subdivision.primaryCost} $it)" }.orEmpty()
            blocks += PdfBlock.plain(PdfBlockKind.SECTION_HEADING, heading)
            subdivision.subfactionDisplayName()?.let { blocks += PdfBlock.keyValue("Detachment", it) }
            for (selection in subdivision.force.selections) {
                val unit = units[selection] ?: continue
                val title = unitTitle(unit) + points(unit.cost)
                // Compact lists each unit as a bullet. Standard and full give each unit a
                // sub-heading followed by its detail rows.
                if (granularity == ExportGranularity.COMPACT) {
                    blocks += PdfBlock.plain(PdfBlockKind.BULLET, title)
                } else {
                    blocks += PdfBlock.plain(PdfBlockKind.SUB_HEADING, title)
                    blocks += unitDetails(unit, granularity == ExportGranularity.FULL)
                }
            }
        }
        // Roster notes come last, trimmed, and only when they are not blank.
        roster.customNotes?.takeIf { it.isNotBlank() }?.let {
            blocks += PdfBlock.plain(PdfBlockKind.SECTION_HEADING, "Notes")
            blocks += PdfBlock.plain(PdfBlockKind.PARAGRAPH, it.trim())
        }
        return blocks
    }

    /** "5× Scouts", or "Blue Squad (Scouts)" for a named unit. */
    private fun unitTitle(unit: GenericUnit): String {
        // The count prefix appears only when the selection's number parses above 1: "5" gives "5×
        // ", while "1" or a non-numeric value gives nothing.
        val count = unit.selection.number.toIntOrNull()?.takeIf { it > 1 }?.let { "$it× " }.orEmpty()
        return count + (unit.customName?.let { "$it (${unit.name})" } ?: unit.name)
    }

    private fun unitDetails(unit: GenericUnit, full: Boolean): List<PdfBlock> {
        // The selection tree starts with the unit's own selection, which drop(1) removes so that
        // only nested selections are counted.
        val inside = unit.selection.selectionTree().drop(1)
        // Entries with the same name merge and their numbers add, with a non-numeric number
        // counting as 1. Two "Gun" entries of 2 and 3 give "5× Gun".
        fun counted(of: Sequence<SelectionVO>) = of.groupBy { it.name }
            .map { (name, list) -> list.sumOf { it.number.toIntOrNull() ?: 1 }.let { n -> if (n > 1) "$n× $name" else name } }
            .joinToString(", ")
        val blocks = mutableListOf<PdfBlock>()
        counted(inside.filter { it.type == "model" }).takeIf { it.isNotEmpty() }?.let { blocks += PdfBlock.keyValue("Models", it, 1) }
        counted(inside.filter { it.type == "upgrade" }).takeIf { it.isNotEmpty() }?.let { blocks += PdfBlock.keyValue("Wargear", it, 1) }
        // Standard stops after models and wargear. Full goes on to add profiles grouped by type,
        // visible rules and the unit's notes in italics.
        if (!full) return blocks
        // Groups keep the order in which their types first appear, and a blank type name is
        // grouped as "Profiles".
        for ((type, profiles) in unit.profiles.groupBy { it.typeName.ifBlank { "Profiles" } }) {
            blocks += PdfBlock.plain(PdfBlockKind.CAPTION, type, 1)
            profiles.forEach { blocks += PdfBlock.keyValue(it.name, it.text, 1) }
        }
        val rules = unit.rules.filterNot { it.isHidden }
        if (rules.isNotEmpty()) blocks += PdfBlock.plain(PdfBlockKind.CAPTION, "Rules", 1)
        rules.forEach { blocks += PdfBlock.keyValue(it.name, it.value, 1) }
        unit.selection.customNotes?.takeIf { it.isNotBlank() }?.let {
            blocks += PdfBlock(PdfBlockKind.PARAGRAPH, PdfStyledText(listOf(PdfInlineRun(it.trim(), PdfInlineStyle.ITALIC))), indentLevel = 1)
        }
        return blocks
    }

    /** The roster's points type, as the force reads it: a points-like name first, else the first cost. */
    private fun costName(roster: RosterVO): String? {
        // Names come first from the roster's own costs, then from every selection in every force.
        // A points-like name wins; otherwise the first name seen is used, and with no costs at all
        // the result is null.
        val names = (roster.costs.asSequence() + roster.forces.asSequence().flatMap { it.selections }.flatMap { it.selectionTree() }.flatMap { it.costs })
            .map { it.name }.distinct().toList()
        return names.firstOrNull { it.trim().lowercase() in POINTS_NAMES } ?: names.firstOrNull()
    }
}
