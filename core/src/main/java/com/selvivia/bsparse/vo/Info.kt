package com.selvivia.bsparse.vo

import com.selvivia.bsparse.XmlChild
import com.selvivia.bsparse.XmlText
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/*
 * The parts every data file shares (BattleScribe's public data format): costs, profiles, rules,
 * info links and groups, publications. Each class is named after its XML element.
 */

@Serializable
@SerialName("cost")
class CostVO {
    var name: String = ""
    var typeId: String = ""
    var value: Double = 0.0
}

/** A data class: the force makeup edits a limit as text through `copy(value = …)`. */
@Serializable
@SerialName("costLimit")
data class CostLimitVO(
    var name: String = "",
    var typeId: String = "",
    var value: String = "",
)

@Serializable
@SerialName("costType")
class CostTypeVO {
    var id: String = ""
    var name: String = ""
    var defaultCostLimit: Double = -1.0
    var hidden: Boolean = false
}

@Serializable
@SerialName("publication")
class PublicationVO {
    var id: String = ""
    var name: String = ""
    var shortName: String? = null
    var publisher: String? = null
    var publicationDate: String? = null
    var publisherUrl: String? = null
}

@Serializable
@SerialName("characteristicType")
class CharacteristicTypeVO {
    var id: String = ""
    var name: String = ""
}

@Serializable
@SerialName("profileType")
class ProfileTypeVO {
    var id: String = ""
    var name: String = ""
    var characteristicTypes: MutableList<CharacteristicTypeVO> = mutableListOf()
}

@Serializable
@SerialName("characteristic")
class CharacteristicVO {
    var name: String = ""
    var typeId: String = ""
    @XmlText
    var value: String = ""
}

/** What every catalogue entry has: identity, visibility, source and modifiers. */
@Serializable
abstract class EntryBaseVO {
    var id: String = ""
    var name: String = ""
    var hidden: Boolean = false
    var publicationId: String? = null
    var page: String? = null
    var modifiers: MutableList<ModifierVO> = mutableListOf()
    var modifierGroups: MutableList<ModifierGroupVO> = mutableListOf()
}

@Serializable
@SerialName("profile")
class ProfileVO : EntryBaseVO() {
    var typeId: String = ""
    var typeName: String? = null
    var characteristics: MutableList<CharacteristicVO> = mutableListOf()
}

@Serializable
@SerialName("rule")
class RuleVO : EntryBaseVO() {
    @XmlChild
    var description: String? = null
}

/** Points at a shared profile, rule or info group by [targetId]; [type] says which. */
@Serializable
@SerialName("infoLink")
class InfoLinkVO : EntryBaseVO() {
    var targetId: String = ""
    var type: String = "profile"
}

@Serializable
@SerialName("infoGroup")
class InfoGroupVO : EntryBaseVO() {
    var profiles: MutableList<ProfileVO> = mutableListOf()
    var rules: MutableList<RuleVO> = mutableListOf()
    var infoGroups: MutableList<InfoGroupVO> = mutableListOf()
    var infoLinks: MutableList<InfoLinkVO> = mutableListOf()
}
