/*
 * Serializable reply with linked and pro_active flags; a missing field decodes as false.
 */
package com.selvivia.forces.desktop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProLinkResponse(
    val linked: Boolean = false,
    @SerialName("pro_active") val proActive: Boolean = false,
)
