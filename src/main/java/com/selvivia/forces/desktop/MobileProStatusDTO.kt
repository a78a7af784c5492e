/*
 * Serializable single flag saying whether pro is active, carried in MobileBenefitsDTO's optional
 * pro field.
 */
package com.selvivia.forces.desktop

import kotlinx.serialization.Serializable

@Serializable
data class MobileProStatusDTO(
    val active: Boolean
)
