package com.selvivia.forces.desktop

import kotlinx.serialization.Serializable

/**
 * Only accessToken and userID are required; other fields fall back to defaults when absent.
 */
@Serializable
private data class MobileAuthResponseDTO(
    val accessToken: String,
    val userID: String,
    val email: String? = null,
    val displayName: String? = null,
    val avatarURL: String? = null,
    val isAdmin: Boolean = false,
    val benefits: MobileBenefitsDTO? = null,
    val isNewUser: Boolean = false,
)
