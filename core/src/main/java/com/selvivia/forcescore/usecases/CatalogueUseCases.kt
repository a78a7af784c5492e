/*
 * Gathers the catalogue data needed to edit a roster, and finds which catalogue a saved force was
 * built from. ProcessCatalogueLinksUseCase walks the catalogue links depth first and appends
 * shared and root entries into the mutable RosterEditingResources it is given; the game system's
 * entries are added last. ResolveCatalogueForForceUseCase tries the lookup function before
 * scanning every catalogue.
 */
package com.selvivia.forcescore.usecases

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.catalogues.CatalogueVO
import com.selvivia.forcescore.helpers.RosterEditingResources

/** Fills [RosterEditingResources] with a catalogue's entries, those of the catalogues it links to and the game system's. */
class ProcessCatalogueLinksUseCase {
    fun execute(catalogue: CatalogueVO, availableCatalogues: List<CatalogueVO>, resources: RosterEditingResources) {
        // A catalogue that is already set is kept, so a second call with another catalogue only
        // appends entries.
        if (resources.catalogue == null) resources.catalogue = catalogue
        val seen = mutableSetOf<String>()
        fun visit(cat: CatalogueVO, importRootEntries: Boolean) {
            // The seen set stops cycles and repeated links, so a catalogue reached twice
            // contributes its entries only once.
            if (!seen.add(cat.id)) return
            if (cat !== catalogue) resources.linked += cat
            resources.sharedSelectionEntries += cat.sharedSelectionEntries
            resources.sharedSelectionEntryGroups += cat.sharedSelectionEntryGroups
            // Root entries of a linked catalogue are added only when its link asks for them.
            // Shared entries and groups are added in every case.
            if (importRootEntries) {
                resources.rootSelectionEntryLinks += cat.entryLinks
                resources.rootSelectionEntries += cat.selectionEntries
            }
            // A link whose target is not in availableCatalogues is skipped without error.
            cat.catalogueLinks.forEach { link ->
                availableCatalogues.firstOrNull { it.id == link.targetId }?.let { visit(it, link.importRootEntries) }
            }
        }
        visit(catalogue, importRootEntries = true)
        // The game system's entries come after every catalogue's entries, and only when resources
        // already holds a game system.
        resources.gameSystem?.let { gs ->
            resources.sharedSelectionEntries += gs.sharedSelectionEntries
            resources.sharedSelectionEntryGroups += gs.sharedSelectionEntryGroups
            resources.rootSelectionEntryLinks += gs.entryLinks
            resources.rootSelectionEntries += gs.selectionEntries
        }
    }
}

/** The catalogue a roster force was made from: by id, then by name, then by name without case and punctuation. */
class ResolveCatalogueForForceUseCase {
    fun execute(force: ForceVO, lookup: (String) -> CatalogueVO?, all: () -> List<CatalogueVO>): CatalogueVO? {
        fun plain(name: String) = name.lowercase().filter { it.isLetterOrDigit() }
        // An empty id or an empty name skips that step, and the same lookup function is called
        // with the name as well as the id. The final scan lowercases names and drops
        // non-alphanumerics, so "Space Marines" and "space-marines" both become "spacemarines". A
        // blank force name never matches in that scan.
        return force.catalogueId.takeIf { it.isNotEmpty() }?.let(lookup)
            ?: force.catalogueName.takeIf { it.isNotEmpty() }?.let(lookup)
            ?: all().let { list ->
                list.firstOrNull { it.id == force.catalogueId }
                    ?: list.firstOrNull { plain(it.name) == plain(force.catalogueName) && force.catalogueName.isNotBlank() }
            }
    }
}
