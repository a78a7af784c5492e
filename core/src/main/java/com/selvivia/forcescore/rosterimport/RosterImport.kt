/*
 * Turns pasted army-list text from other list tools into a new roster that holds one force.
 * RosterExportFormatDetector guesses the source format from its section headings, so a caller can
 * pick the game system. runImport then splits the text into an optional preamble, header lines,
 * bulleted or indented detail lines, and unit lines with a count. It builds the roster and force,
 * reads the army's name and size from the preamble, and loads the catalogue links into shared
 * editing resources. It then looks up each unit line among the available units and constructs one
 * selection per copy.
 */
package com.selvivia.forcescore.rosterimport

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.catalogues.CatalogueVO
import com.selvivia.bsparse.vo.gameSystems.GameSystemVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.usecases.ProcessCatalogueLinksUseCase
import com.selvivia.forcescore.utils.UUIDGenerator
import com.selvivia.forcescore.viewmodels.applyGameSystem
import com.selvivia.forcescore.viewmodels.availableUnits
import com.selvivia.forcescore.viewmodels.construct
import com.selvivia.forcescore.viewmodels.newForce
import com.selvivia.forcescore.viewmodels.updateTotals
import com.selvivia.forcesmodels.GameSystem

/** Army-list text exports of other list tools; [gameSystem] is the system such a list is for, when the format tells. */
enum class RosterExportFormat(val gameSystem: GameSystem?) {
    WARHAMMER_40K_APP(GameSystem.warhammer40k11thEdition),
    AGE_OF_SIGMAR_APP(GameSystem.warhammerAgeOfSigmar4thEdition),
    /**
     * Formats without a fixed system give null, so targetGameSystem returns null for them.
     */
    PLAIN_LIST(null),
    EMPTY(null),
}

object RosterExportFormatDetector {
    /**
     * The whole line, apart from surrounding whitespace, must be one of these upper-case section
     * names; case matters here.
     */
    private val sections40k = Regex("(?m)^\\s*(CHARACTERS|BATTLELINE|DEDICATED TRANSPORTS|OTHER DATASHEETS|ALLIED UNITS)\\s*$")
    /**
     * This is case-insensitive and anchored only at the line start, so "Regiment 2" or "Battle
     * Traits: Foo" both count.
     */
    private val sectionsAos = Regex("(?im)^\\s*(General's Regiment|Regiment \\d+|Battle Traits|Battle Formation|Manifestation Lore)\\b")

    /**
     * The order decides ties: whitespace-only text is EMPTY before any regex runs, and text with
     * both kinds of heading counts as 40k.
     */
    fun detect(text: String): RosterExportFormat = when {
        text.isBlank() -> RosterExportFormat.EMPTY
        sections40k.containsMatchIn(text) -> RosterExportFormat.WARHAMMER_40K_APP
        sectionsAos.containsMatchIn(text) -> RosterExportFormat.AGE_OF_SIGMAR_APP
        else -> RosterExportFormat.PLAIN_LIST
    }
}

/**
 * totalCount counts parsed unit lines, not models, so "3x Squad" adds 1 to it; matchedCount is
 * totalCount minus the unmatched lines.
 */
data class ImportResult(
    val roster: RosterVO,
    val force: ForceVO,
    val matchedCount: Int,
    val totalCount: Int,
    val unmatchedNames: List<String>,
)

/**
 * Turns pasted army-list text into a roster of one force: each unit line ("2x Squad (160 Points)")
 * is matched by name against the catalogue's units and added with its required options.
 */
object ImportRosterUseCase {
    /**
     * The whole trimmed line must match, for example "++ Army ++", "====", "Battle Traits: x" or
     * any line ending in a colon.
     */
    private val header = Regex("(?i)^(\\++.*|=+.*|-{3,}.*|.*:|general's regiment|regiment \\d+|auxiliary units|faction terrain|battle traits?.*|battle formation.*|(spell|prayer|manifestation) lore.*|created with.*)$")
    /**
     * Bulleted lines and lines indented by two spaces or a tab are details of the unit above and
     * are never read as units.
     */
    private val bullet = Regex("^\\s*[•◦·*>-]|^\\s{2,}|^\\t")
    /**
     * Strips a trailing cost: "2x Squad (160 Points)" becomes "2x Squad"; "Hero [95pts]", "Hero
     * (95)" and "Hero - 95 pts" lose theirs too.
     */
    private val points = Regex("(?i)\\s*[(\\[]\\s*\\d+\\s*(points|pts|pt)?\\s*[)\\]]\\s*$|\\s+-\\s*\\d+\\s*(points|pts)\\s*$")
    /**
     * The space after x or × is required, so "2xSquad" keeps its prefix in the name.
     */
    private val count = Regex("^(\\d+)\\s*[x×]\\s+")
    /**
     * "(2000 points)" fills group 1; "1995/2000 pts" leaves it empty and puts the limit in group
     * 3.
     */
    private val limit = Regex("(?i)\\((\\d+)\\s*points\\)|(\\d+)\\s*/\\s*(\\d+)\\s*pts")

    fun targetGameSystem(format: RosterExportFormat): GameSystem? = format.gameSystem

    /**
     * "Sergeant's Squad" becomes "sergeantssquad", so case, spaces and punctuation don't block a
     * match.
     */
    private fun plain(name: String) = name.lowercase().filter { it.isLetterOrDigit() }

    /**
     * An all-caps line is a header only without a cost, so "CHARACTERS" is a header but "CAPTAIN
     * (80 POINTS)" stays a unit.
     */
    private fun isHeader(line: String) = header.matches(line) || (line.any { it.isLetter() } && line == line.uppercase() && !points.containsMatchIn(line))

    fun runImport(pastedText: String, gameSystem: GameSystemVO, primaryCatalogue: CatalogueVO, allCatalogues: List<CatalogueVO>): ImportResult {
        val lines = pastedText.lines().filter { it.isNotBlank() }
        // Lines above the first section header name the army, faction and size.
        val firstHeader = lines.indexOfFirst { !bullet.containsMatchIn(it) && isHeader(it.trim()) }
        // firstHeader is -1 when there is no header and 0 when the text starts with one; both give
        // an empty preamble, so every line is a candidate unit.
        val preamble = if (firstHeader > 0) lines.take(firstHeader) else emptyList()
        val units = lines.drop(preamble.size).filterNot { bullet.containsMatchIn(it) || isHeader(it.trim()) }.map { line ->
            val text = line.trim().replace(points, "")
            // The count is read after the cost is stripped and defaults to 1 when there is no "Nx"
            // prefix.
            val n = count.find(text)?.groupValues?.get(1)?.toInt() ?: 1
            text.replace(count, "").trim() to n
        }.filter { it.first.isNotEmpty() }

        // Force entries of the primary catalogue are tried before those of the game system, and
        // hidden ones are skipped.
        val entry = (primaryCatalogue.forceEntries + gameSystem.forceEntries).firstOrNull { !it.hidden }
            ?: throw IllegalArgumentException("${gameSystem.name} has no force entry to import into")
        val force = newForce(entry, primaryCatalogue, gameSystem)
        val roster = RosterVO().apply {
            id = UUIDGenerator.generateId()
            name = preamble.firstOrNull()?.trim()?.replace(points, "")?.ifBlank { null } ?: primaryCatalogue.name
            applyGameSystem(gameSystem)
            // The preamble is searched from its last line upward. For "Army (1995 Points)" above
            // "Strike Force (2000 Points)", the size is 2000. Only the first existing cost limit
            // takes it, and nothing changes when there are no cost limits.
            preamble.asReversed().firstNotNullOfOrNull { limit.find(it) }?.let { m -> m.groupValues[1].ifEmpty { m.groupValues[3] } }
                ?.let { size -> costLimits.firstOrNull()?.let { costLimits[0] = it.copy(value = size) } }
            forces += force
        }
        val resources = RosterEditingResources().apply {
            this.gameSystem = gameSystem
            catalogue = primaryCatalogue
        }
        // This runs before availableUnits, which reads the same resources.
        ProcessCatalogueLinksUseCase().execute(primaryCatalogue, allCatalogues, resources)
        val available = resources.availableUnits(null, roster)
        val unmatched = mutableListOf<String>()
        units.forEach { (name, n) ->
            val key = plain(name)
            // An exact match wins first. Failing that, a key of at least four characters may
            // contain or be contained in a unit's name, and the longest name wins. For example,
            // "Intercessor" would pick "Assault Intercessor Squad" over "Intercessor Squad".
            val unit = available.firstOrNull { plain(it.name) == key }
                ?: available.filter { key.length >= 4 && (plain(it.name).contains(key) || key.contains(plain(it.name))) }.maxByOrNull { it.name.length }
            if (unit == null) {
                unmatched += name
                return@forEach
            }
            // Each copy is built by its own construct call.
            repeat(n) { force.selections += unit.construct(resources, force, roster) }
        }
        // Totals are computed once, after every selection is added.
        roster.updateTotals(gameSystem.costTypes)
        return ImportResult(roster, force, units.size - unmatched.size, units.size, unmatched)
    }
}
