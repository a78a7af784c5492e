package com.selvivia.forces.desktop

import kotlinx.serialization.Serializable

/**
 * Only userID is required; other fields take their defaults when absent.
 */
@Serializable
private data class MobileProfileDTO(
    val userID: String,
    val email: String? = null,
    val displayName: String? = null,
    val avatarURL: String? = null,
    val isAdmin: Boolean = false,
    val benefits: MobileBenefitsDTO? = null
)
