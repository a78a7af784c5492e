package com.selvivia.bsparse.vo.gameSystems

import com.selvivia.bsparse.vo.CatalogueBaseVO
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A `.gst` file: the cost types, profile types, categories and force entries its catalogues build on. */
@Serializable
@SerialName("gameSystem")
class GameSystemVO : CatalogueBaseVO()
