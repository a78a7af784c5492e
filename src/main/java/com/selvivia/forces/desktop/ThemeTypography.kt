/*
 * Describes a theme's fonts, sizes, line height and link styling as one serializable value.
 */
package com.selvivia.forces.desktop

import kotlinx.serialization.Serializable

/**
 * When decoding, only fontDesign must be present; any missing field takes its default of null or
 * false.
 */
@Serializable
data class ThemeTypography(
    val fontDesign: String,
    val bodyFont: String? = null,
    val bodyFontSize: Double? = null,
    val subheadFont: String? = null,
    val secondaryFont: String? = null,
    val caption2Font: String? = null,
    val titleFont: String? = null,
    val titleFontSize: Double? = null,
    val monospaced: Boolean = false,
    val lineHeight: Int? = null,
    val linkFont: String? = null,
    val linkFontSize: Double? = null,
    val linkAllCaps: Boolean = false,
)
