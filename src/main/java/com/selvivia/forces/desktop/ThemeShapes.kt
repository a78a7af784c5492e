/*
 * Serializable holder of optional integer sizes for theme shapes.
 */
package com.selvivia.forces.desktop

import kotlinx.serialization.Serializable

/**
 * Each size defaults to null, so absent keys decode as null.
 */
@Serializable
data class ThemeShapes(
    val extraSmall: Int? = null,
    val small: Int? = null,
    val medium: Int? = null,
    val large: Int? = null,
    val extraLarge: Int? = null
)
