package com.selvivia.bsparse.vo.catalogues

import com.selvivia.bsparse.vo.CatalogueBaseVO
import com.selvivia.bsparse.vo.CatalogueLinkVO
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A `.cat` file: a faction's entries for the game system [gameSystemId]. `CatalogueVO()` stands for a missing one. */
@Serializable
@SerialName("catalogue")
class CatalogueVO : CatalogueBaseVO() {
    var gameSystemId: String = ""
    var gameSystemRevision: String? = null
    var library: Boolean = false
    var catalogueLinks: MutableList<CatalogueLinkVO> = mutableListOf()
}
