/*
 * Collects one force's catalogue, its linked libraries, the game system and the entries a use case
 * adds, and answers lookups by id over all of them. Callers fill the fields and lists first. The
 * first lookup builds an Index by walking every source and list, and later lookups reuse it until
 * the summed list sizes change. Where two places share an id, the first one walked wins: the
 * catalogue, then the linked catalogues in order, then the game system, then the use case's lists.
 */
package com.selvivia.forcescore.helpers

import com.selvivia.bsparse.vo.CatalogueBaseVO
import com.selvivia.bsparse.vo.EntryLinkVO
import com.selvivia.bsparse.vo.ForceEntryVO
import com.selvivia.bsparse.vo.InfoGroupVO
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.RuleVO
import com.selvivia.bsparse.vo.SelectionEntryBaseVO
import com.selvivia.bsparse.vo.SelectionEntryGroupVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.catalogues.CatalogueVO
import com.selvivia.bsparse.vo.gameSystems.GameSystemVO

/**
 * What editing one force needs: its catalogue, the catalogues that one links to, the game system,
 * and the entries they offer (filled by `ProcessCatalogueLinksUseCase`), with lookups by id.
 */
class RosterEditingResources {
    var gameSystem: GameSystemVO? = null
    var catalogue: CatalogueVO? = null

    /** The catalogues [catalogue] links to (libraries), whose shared entries it can use. */
    val linked: MutableList<CatalogueVO> = mutableListOf()
    val sharedSelectionEntries: MutableList<SelectionEntryVO> = mutableListOf()
    val sharedSelectionEntryGroups: MutableList<SelectionEntryGroupVO> = mutableListOf()
    val rootSelectionEntryLinks: MutableList<EntryLinkVO> = mutableListOf()
    val rootSelectionEntries: MutableList<SelectionEntryVO> = mutableListOf()

    /** The data files these resources read from. */
    val sources: List<CatalogueBaseVO> get() = listOfNotNull(catalogue) + linked + listOfNotNull(gameSystem)

    private class Index(val stamp: Int) {
        val entries = HashMap<String, SelectionEntryVO>()
        val groups = HashMap<String, SelectionEntryGroupVO>()
        val forceEntries = HashMap<String, ForceEntryVO>()
        val profiles = HashMap<String, ProfileVO>()
        val rules = HashMap<String, RuleVO>()
        val infoGroups = HashMap<String, InfoGroupVO>()
        val categories = HashMap<String, String>()
    }

    private var index: Index? = null

    /** Rebuilt whenever the lists above grew, so lookups see what the use case added. */
    private fun index(): Index {
        // The stamp is a sum of sizes. A catalogue and a game system with two linked catalogues
        // (4), plus 10 shared entries, 0 groups, 5 root entries and 2 links, give 21. Adding one
        // root entry gives 22, and the next lookup rebuilds.
        val stamp = sources.size + sharedSelectionEntries.size + sharedSelectionEntryGroups.size + rootSelectionEntries.size + rootSelectionEntryLinks.size
        index?.takeIf { it.stamp == stamp }?.let { return it }
        return Index(stamp).apply {
            fun info(profiles: List<ProfileVO>, rules: List<RuleVO>) {
                profiles.forEach { this.profiles.putIfAbsent(it.id, it) }
                rules.forEach { this.rules.putIfAbsent(it.id, it) }
            }
            fun visit(entry: SelectionEntryBaseVO) {
                // An entry or group that is already indexed returns early, so anything reached
                // twice, such as through a link and again as a shared entry, is walked once and
                // the recursion stops on repeats. Anything of neither kind is not stored by id,
                // but its profiles, rules and children are still walked.
                when (entry) {
                    is SelectionEntryVO -> if (entries.putIfAbsent(entry.id, entry) != null) return
                    is SelectionEntryGroupVO -> if (groups.putIfAbsent(entry.id, entry) != null) return
                    else -> Unit
                }
                info(entry.profiles, entry.rules)
                entry.infoGroups.forEach { info(it.profiles, it.rules) }
                (entry.selectionEntries + entry.selectionEntryGroups + entry.entryLinks).forEach(::visit)
            }
            // Force entries nest, so the forceEntries of each one are indexed recursively.
            fun forces(list: List<ForceEntryVO>) {
                list.forEach { forceEntries.putIfAbsent(it.id, it); forces(it.forceEntries) }
            }
            for (source in sources) {
                source.categoryEntries.forEach { categories.putIfAbsent(it.id, it.name) }
                // A source's shared rules and its top-level rules go into the same map.
                info(source.sharedProfiles, source.sharedRules + source.rules)
                source.sharedInfoGroups.forEach { infoGroups.putIfAbsent(it.id, it); info(it.profiles, it.rules) }
                forces(source.forceEntries)
                (source.sharedSelectionEntries + source.sharedSelectionEntryGroups + source.selectionEntries + source.entryLinks).forEach(::visit)
            }
            (sharedSelectionEntries + sharedSelectionEntryGroups + rootSelectionEntries + rootSelectionEntryLinks).forEach(::visit)
            // Storing the new Index here lets the next lookup with the same stamp skip the
            // rebuild.
            index = this
        }
    }

    fun entry(id: String): SelectionEntryVO? = index().entries[id]
    fun group(id: String): SelectionEntryGroupVO? = index().groups[id]
    fun forceEntry(id: String): ForceEntryVO? = index().forceEntries[id]
    fun profile(id: String): ProfileVO? = index().profiles[id]
    fun rule(id: String): RuleVO? = index().rules[id]
    fun infoGroup(id: String): InfoGroupVO? = index().infoGroups[id]
    fun categoryName(id: String): String? = index().categories[id]

    /** The first visible cost type of the game system, the one limits and totals are shown in. */
    val primaryCostTypeId: String? get() = gameSystem?.costTypes?.firstOrNull { !it.hidden }?.id
}
