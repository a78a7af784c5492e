/*
 * Bundles a stat string with its label and a Compose drawable resource.
 */
package com.selvivia.forces.desktop

import org.jetbrains.compose.resources.DrawableResource

internal data class StatPreviewRow(
    val stat: String,
    val label: String,
    val icon: DrawableResource
)
