/*
 * Serializable plan summary with roster storage used against its limit, and a pro status that
 * input may omit, leaving null.
 */
package com.selvivia.forces.desktop

import kotlinx.serialization.Serializable

@Serializable
data class MobileBenefitsDTO(
    val planName: String,
    val rosterStorageUsed: Int,
    val rosterStorageLimit: Int,
    val pro: MobileProStatusDTO? = null
)
