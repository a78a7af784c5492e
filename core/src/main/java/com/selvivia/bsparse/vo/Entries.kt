package com.selvivia.bsparse.vo

import com.selvivia.bsparse.XmlChild
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/*
 * The catalogue and game system entries a roster is built from.
 */

/** An entry that can carry constraints and info (profiles, rules, info groups and links). */
@Serializable
abstract class ContainerEntryBaseVO : EntryBaseVO() {
    var constraints: MutableList<ConstraintVO> = mutableListOf()
    var profiles: MutableList<ProfileVO> = mutableListOf()
    var rules: MutableList<RuleVO> = mutableListOf()
    var infoGroups: MutableList<InfoGroupVO> = mutableListOf()
    var infoLinks: MutableList<InfoLinkVO> = mutableListOf()
}

@Serializable
@SerialName("categoryEntry")
class CategoryEntryVO : ContainerEntryBaseVO()

/** Puts its entry in the category [targetId]; [primary] marks the category a unit is listed under. */
@Serializable
@SerialName("categoryLink")
class CategoryLinkVO : ContainerEntryBaseVO() {
    var targetId: String = ""
    var primary: Boolean = false
}

/** A force organisation entry (a detachment or similar) that a roster's force is made from. */
@Serializable
@SerialName("forceEntry")
class ForceEntryVO : ContainerEntryBaseVO() {
    var forceEntries: MutableList<ForceEntryVO> = mutableListOf()
    var categoryLinks: MutableList<CategoryLinkVO> = mutableListOf()
}

/** What selection entries, their groups and links to them share: categories and child entries. */
@Serializable
abstract class SelectionEntryBaseVO : ContainerEntryBaseVO() {
    var collective: Boolean = false
    var import: Boolean = false
    var categoryLinks: MutableList<CategoryLinkVO> = mutableListOf()
    var selectionEntries: MutableList<SelectionEntryVO> = mutableListOf()
    var selectionEntryGroups: MutableList<SelectionEntryGroupVO> = mutableListOf()
    var entryLinks: MutableList<EntryLinkVO> = mutableListOf()
}

/** Something a roster can select; [type] is "unit", "model" or "upgrade". */
@Serializable
@SerialName("selectionEntry")
class SelectionEntryVO : SelectionEntryBaseVO() {
    var type: String = "upgrade"
    var costs: MutableList<CostVO> = mutableListOf()
}

@Serializable
@SerialName("selectionEntryGroup")
class SelectionEntryGroupVO : SelectionEntryBaseVO() {
    var defaultSelectionEntryId: String? = null
}

/** Points at a shared selection entry or group by [targetId]; [type] "selectionEntry" or "selectionEntryGroup". */
@Serializable
@SerialName("entryLink")
class EntryLinkVO : SelectionEntryBaseVO() {
    var targetId: String = ""
    var type: String = "selectionEntry"
    var costs: MutableList<CostVO> = mutableListOf()
}

/** Makes the catalogue [targetId]'s shared entries (and root entries with [importRootEntries]) usable. */
@Serializable
@SerialName("catalogueLink")
class CatalogueLinkVO {
    var id: String = ""
    var name: String = ""
    var targetId: String = ""
    var type: String = "catalogue"
    var importRootEntries: Boolean = false
}

/** The contents a game system and a catalogue share. */
@Serializable
abstract class CatalogueBaseVO {
    var id: String = ""
    var name: String = ""
    var revision: String? = null
    var battleScribeVersion: String? = null
    var authorName: String? = null
    var authorContact: String? = null
    var authorUrl: String? = null
    @XmlChild
    var readme: String? = null
    var publications: MutableList<PublicationVO> = mutableListOf()
    var costTypes: MutableList<CostTypeVO> = mutableListOf()
    var profileTypes: MutableList<ProfileTypeVO> = mutableListOf()
    var categoryEntries: MutableList<CategoryEntryVO> = mutableListOf()
    var forceEntries: MutableList<ForceEntryVO> = mutableListOf()
    var selectionEntries: MutableList<SelectionEntryVO> = mutableListOf()
    var entryLinks: MutableList<EntryLinkVO> = mutableListOf()
    var rules: MutableList<RuleVO> = mutableListOf()
    var infoLinks: MutableList<InfoLinkVO> = mutableListOf()
    var sharedSelectionEntries: MutableList<SelectionEntryVO> = mutableListOf()
    var sharedSelectionEntryGroups: MutableList<SelectionEntryGroupVO> = mutableListOf()
    var sharedRules: MutableList<RuleVO> = mutableListOf()
    var sharedProfiles: MutableList<ProfileVO> = mutableListOf()
    var sharedInfoGroups: MutableList<InfoGroupVO> = mutableListOf()
}
