package com.selvivia.forcescore.export

import com.selvivia.bsparse.BSParseK
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.export.pdf.RosterPdfDocumentBuilder
import com.selvivia.forcescore.export.pdf.plainText
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream

enum class ExportFormat { TEXT, PDF }

/** How much of each unit an export shows. */
enum class ExportGranularity {
    /** Units with their points. */
    COMPACT,

    /** Also the models and wargear in each unit. */
    STANDARD,

    /** Also profiles, abilities, rules and notes. */
    FULL,
}

/** One entry of the export menu. */
data class ExportGranularityOption(val granularity: ExportGranularity, val title: String, val description: String) {
    companion object {
        val all = listOf(
            ExportGranularityOption(ExportGranularity.COMPACT, "Compact", "Units and points"),
            ExportGranularityOption(ExportGranularity.STANDARD, "Standard", "Units, models and wargear"),
            ExportGranularityOption(ExportGranularity.FULL, "Full", "Everything, with profiles and rules"),
        )
    }
}

/** The army list as plain text for the clipboard: the roster document without its date. */
object RosterTextExporter {
    fun export(roster: RosterVO, granularity: ExportGranularity): String =
        RosterPdfDocumentBuilder.blocks(roster, granularity, displayDate = null).plainText()
}

/**
 * Opens a roster in ListForge: the `.ros` XML, deflated and Base64url-encoded in the link's fragment
 * (the fragment never reaches a server). Null for a roster without forces, or one too long for a link.
 */
object ListForgeLink {
    private const val IMPORT_URL = "https://listforge.club/import#ros="
    private const val MAX_URL_LENGTH = 32_000

    fun url(roster: RosterVO): String? {
        if (roster.forces.isEmpty()) return null
        val packed = ByteArrayOutputStream().also { out ->
            DeflaterOutputStream(out, Deflater(Deflater.BEST_COMPRESSION)).use { it.write(BSParseK().encode(roster).toByteArray()) }
        }
        return (IMPORT_URL + Base64.getUrlEncoder().withoutPadding().encodeToString(packed.toByteArray()))
            .takeIf { it.length <= MAX_URL_LENGTH }
    }
}
