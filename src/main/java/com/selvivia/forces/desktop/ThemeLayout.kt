/*
 * Serializable holder for a theme layout, carrying only its type string.
 */
package com.selvivia.forces.desktop

import kotlinx.serialization.Serializable

@Serializable
data class ThemeLayout(val type: String)
