/*
 * Turns a catalogue entry into a new SelectionVO ready to add to a force, and recursively creates
 * the child selections that its minimum constraints demand. Both construct overloads create a
 * private Builder over the catalogue and its linked catalogues, then call build with a count of
 * one. build fills the fields through an EntryContext so that modifiers apply. addRequired then
 * walks the entry's child entries, entry links and groups through add and addGroup, which call
 * build again for each required child. Profiles and rules reached by info links are looked up in
 * the sources first and then in RosterEditingResources, and are copied into fresh objects.
 */
package com.selvivia.forcescore.utils

import com.selvivia.bsparse.vo.CatalogueBaseVO
import com.selvivia.bsparse.vo.CategoryVO
import com.selvivia.bsparse.vo.CharacteristicVO
import com.selvivia.bsparse.vo.ConstraintVO
import com.selvivia.bsparse.vo.CostVO
import com.selvivia.bsparse.vo.EntryLinkVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.InfoGroupVO
import com.selvivia.bsparse.vo.InfoLinkVO
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.RuleVO
import com.selvivia.bsparse.vo.SelectionEntryBaseVO
import com.selvivia.bsparse.vo.SelectionEntryGroupVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.catalogues.CatalogueVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.modifiers.EntryContext

/**
 * Builds the selection a catalogue entry gives when it is added: name, costs (modifiers applied),
 * profiles, rules, categories, and the child selections its minimum constraints require.
 * [force] and [roster] are where it is added, for modifiers that depend on what is already there.
 */
object SelectionConstructor {
    /**
     * Builds from an entry reached through an entry link. The link's name, info links, profiles,
     * rules, categories and constraints are merged with the entry's.
     */
    fun construct(
        entryLink: EntryLinkVO,
        resources: RosterEditingResources,
        selectionEntry: SelectionEntryVO,
        catalogue: CatalogueVO,
        linked: List<CatalogueVO>,
        force: ForceVO? = null,
        roster: RosterVO? = null,
    ): SelectionVO = Builder(resources, listOf(catalogue) + linked, force, roster).build(entryLink, selectionEntry, null, emptyList(), 1)

    fun construct(
        selectionEntry: SelectionEntryVO,
        resources: RosterEditingResources,
        catalogue: CatalogueVO,
        linked: List<CatalogueVO>,
        force: ForceVO? = null,
        roster: RosterVO? = null,
    ): SelectionVO = Builder(resources, listOf(catalogue) + linked, force, roster).build(null, selectionEntry, null, emptyList(), 1)

    /** The smallest number of [constraints] ("min" selections in the parent), modifiers applied. */
    internal fun minimum(constraints: List<ConstraintVO>, owners: List<SelectionEntryBaseVO?>, context: EntryContext): Int =
        constraints.filter { it.type == "min" && it.field == "selections" && it.scope == "parent" }
            .maxOfOrNull { context.number(owners, it.id, it.value).toInt() } ?: 0

    /**
     * sources is searched in order with the chosen catalogue first. An id present both there and
     * in a linked catalogue therefore resolves to the chosen catalogue's copy.
     */
    private class Builder(val resources: RosterEditingResources, val sources: List<CatalogueBaseVO>, val force: ForceVO?, val roster: RosterVO?) {
        fun build(link: EntryLinkVO?, entry: SelectionEntryVO, groupId: String?, parents: List<SelectionVO>, count: Int): SelectionVO {
            val owners = listOf(link, entry)
            val selection = SelectionVO()
            // This context includes the new selection itself, unlike the context that addRequired
            // builds for the children.
            val context = EntryContext(roster, force, parents, selection)
            selection.apply {
                id = UUIDGenerator.generateId()
                // A linked entry gets the composite id "linkId::entryId". Validation splits it on
                // "::" and looks up each part.
                entryId = link?.let { "${it.id}::${entry.id}" } ?: entry.id
                entryGroupId = groupId
                type = entry.type
                // count is the copy count. Top-level construction passes 1, and a required child
                // receives its minimum as its count.
                number = count.toString()
                publicationId = entry.publicationId
                page = entry.page
                // A blank link name falls back to the entry's name before the name modifier is
                // applied.
                name = context.text(owners, "name", link?.name?.takeIf { it.isNotBlank() } ?: entry.name)
                val infoLinks = entry.infoLinks + link?.infoLinks.orEmpty()
                profiles = (entry.profiles + link?.profiles.orEmpty() + infoLinks.flatMap(::linkedProfiles)).map(::copy).toMutableList()
                rules = (entry.rules + link?.rules.orEmpty() + infoLinks.flatMap(::linkedRules)).map(::copy).toMutableList()
                // A category listed by both the entry and the link is kept once, using the entry's
                // copy. Its name comes from resources when it is known there.
                categories = (entry.categoryLinks + link?.categoryLinks.orEmpty()).distinctBy { it.targetId }.map { c ->
                    CategoryVO().apply {
                        id = UUIDGenerator.generateId()
                        entryId = c.targetId
                        name = resources.categoryName(c.targetId) ?: c.name
                        primary = c.primary
                    }
                }.toMutableList()
                costs = entry.costs.map { c ->
                    CostVO().apply {
                        name = c.name
                        typeId = c.typeId
                        // Each cost is multiplied by count after modifiers are applied. For
                        // example, a modified value of 20 with a count of 3 gives 60.
                        value = context.number(owners, c.typeId, c.value) * count
                    }
                }.toMutableList()
            }
            // The entry comes before the link, so its children are added first. parents now ends
            // with this selection, so each child's context has this selection as its parent.
            addRequired(listOfNotNull(entry, link), selection, parents + selection)
            return selection
        }

        /** Adds the children of [containers] that minimum constraints require, and a group's default choice. */
        private fun addRequired(containers: List<SelectionEntryBaseVO>, selection: SelectionVO, parents: List<SelectionVO>, group: SelectionEntryGroupVO? = null) {
            val context = EntryContext(roster, force, parents)
            // before records how many children already exist, so a group's default is added only
            // when none of the group's own members were required.
            val before = selection.selections.size
            for (container in containers) {
                container.selectionEntries.forEach { add(null, it, group, selection, parents, context) }
                // An entry link resolves to an entry first, and to a group only when no entry has
                // that id. Targets that match neither are dropped.
                container.entryLinks.forEach { link ->
                    resources.entry(link.targetId)?.let { add(link, it, group, selection, parents, context) }
                        ?: resources.group(link.targetId)?.let { addGroup(it, link, selection, parents, context) }
                }
                container.selectionEntryGroups.forEach { addGroup(it, null, selection, parents, context) }
            }
            // needed is the group's own modified minimum selections. It is zero when there is no
            // group.
            val needed = group?.let { minimum(it.constraints, listOf(it), context) } ?: 0
            if (group != null && needed > 0 && selection.selections.size == before) {
                // The default is chosen in this order: the group's defaultSelectionEntryId, looked
                // up in the group and then in resources; then the group's first own entry; then
                // the first entry link that resolves. For example, a group with a minimum of 2, no
                // required member and default "x" gets one child built from x with a count of 2.
                val choice = group.defaultSelectionEntryId?.let { id -> group.selectionEntries.firstOrNull { it.id == id } ?: resources.entry(id) }
                    ?: group.selectionEntries.firstOrNull()
                    ?: group.entryLinks.firstNotNullOfOrNull { resources.entry(it.targetId) }
                choice?.let { selection.selections += build(null, it, group.id, parents, needed) }
            }
        }

        private fun add(link: EntryLinkVO?, entry: SelectionEntryVO, group: SelectionEntryGroupVO?, selection: SelectionVO, parents: List<SelectionVO>, context: EntryContext) {
            val owners = listOf(link, entry)
            // The entry's and the link's minimum constraints are pooled and the largest wins, so
            // constraints of 1 and 3 give 3.
            val needed = minimum(entry.constraints + link?.constraints.orEmpty(), owners, context)
            // A hidden entry is skipped even when it is required. The hidden check starts from the
            // entry's or the link's own flag.
            if (needed > 0 && !context.hidden(owners, entry.hidden || link?.hidden == true)) {
                selection.selections += build(link, entry, group?.id, parents, needed)
            }
        }

        private fun addGroup(group: SelectionEntryGroupVO, link: EntryLinkVO?, selection: SelectionVO, parents: List<SelectionVO>, context: EntryContext) {
            // A group adds no selection of its own. Its required members go directly under the
            // current selection, with entryGroupId set to the group's id.
            if (!context.hidden(listOf(link, group), group.hidden)) addRequired(listOf(group), selection, parents, group)
        }

        /**
         * Each source is searched for a profile, then a rule, then an info group before the next
         * source is tried. resources is used only when no source holds the id.
         */
        private fun target(link: InfoLinkVO) = sources.firstNotNullOfOrNull { s ->
            s.sharedProfiles.firstOrNull { it.id == link.targetId } ?: s.sharedRules.firstOrNull { it.id == link.targetId }
                ?: s.sharedInfoGroups.firstOrNull { it.id == link.targetId }
        } ?: resources.profile(link.targetId) ?: resources.rule(link.targetId) ?: resources.infoGroup(link.targetId)

        /**
         * A link to a profile adds that profile, and a link to an info group adds all of the
         * group's profiles. A link to a rule adds nothing here; linkedRules handles it.
         */
        private fun linkedProfiles(link: InfoLinkVO): List<ProfileVO> = when (val t = target(link)) {
            is ProfileVO -> listOf(t)
            is InfoGroupVO -> t.profiles
            else -> emptyList()
        }

        private fun linkedRules(link: InfoLinkVO): List<RuleVO> = when (val t = target(link)) {
            is RuleVO -> listOf(t)
            is InfoGroupVO -> t.rules
            else -> emptyList()
        }

        private fun copy(p: ProfileVO) = ProfileVO().apply {
            id = p.id
            name = p.name
            hidden = p.hidden
            typeId = p.typeId
            // A missing typeName is filled from the sources' profile types, then from the game
            // system's profile types. It stays null when neither has that type id.
            typeName = p.typeName ?: sources.firstNotNullOfOrNull { s -> s.profileTypes.firstOrNull { it.id == p.typeId }?.name }
                ?: resources.gameSystem?.profileTypes?.firstOrNull { it.id == p.typeId }?.name
            publicationId = p.publicationId
            page = p.page
            characteristics = p.characteristics.map { c ->
                CharacteristicVO().apply {
                    name = c.name
                    typeId = c.typeId
                    value = c.value
                }
            }.toMutableList()
        }

        private fun copy(r: RuleVO) = RuleVO().apply {
            id = r.id
            name = r.name
            hidden = r.hidden
            description = r.description
            publicationId = r.publicationId
            page = r.page
        }
    }
}
