package com.selvivia.forces.desktop

import kotlinx.serialization.Serializable

/**
 * Only fontDesign is required when decoding; omitted fields fall back to null or false.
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
    val lineHeight: Int? = null
)
