package com.selvivia.bsparse.vo

import com.selvivia.bsparse.XmlChild
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/*
 * The parts of a roster: forces, their selections and categories. Each copies the name, profiles
 * and rules of the catalogue entry [RosterElementBaseVO.entryId] it was made from.
 */

@Serializable
abstract class RosterElementBaseVO {
    var id: String = ""
    var name: String = ""
    var entryId: String = ""
    var entryGroupId: String? = null
    var customName: String? = null
    var publicationId: String? = null
    var page: String? = null
    @XmlChild
    var customNotes: String? = null
    var rules: MutableList<RuleVO> = mutableListOf()
    var profiles: MutableList<ProfileVO> = mutableListOf()
}

/** A force (detachment) made from the force entry [entryId] of the catalogue [catalogueId]. */
@Serializable
@SerialName("force")
class ForceVO : RosterElementBaseVO() {
    var catalogueId: String = ""
    var catalogueRevision: String? = null
    @get:JvmName("catalogueNameValue")
    var catalogueName: String = ""
    var selections: MutableList<SelectionVO> = mutableListOf()
    var publications: MutableList<PublicationVO> = mutableListOf()
    var categories: MutableList<CategoryVO> = mutableListOf()
    var forces: MutableList<ForceVO> = mutableListOf()

    /** Older callers use the getter form. */
    fun getCatalogueName(): String = catalogueName
}

/** [number] copies of a selection entry; [type] "unit", "model" or "upgrade"; [costs] already count [number]. */
@Serializable
@SerialName("selection")
class SelectionVO : RosterElementBaseVO() {
    var number: String = "1"
    var type: String = "upgrade"
    var selections: MutableList<SelectionVO> = mutableListOf()
    var costs: MutableList<CostVO> = mutableListOf()
    var categories: MutableList<CategoryVO> = mutableListOf()
}

/** A category a selection or force is in; [entryId] is the category entry. */
@Serializable
@SerialName("category")
class CategoryVO : RosterElementBaseVO() {
    var primary: Boolean = false
}
