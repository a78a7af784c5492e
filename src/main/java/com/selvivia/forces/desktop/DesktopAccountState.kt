package com.selvivia.forces.desktop

/**
 * The defaults describe a signed-out account with no profile and no benefits.
 */
data class DesktopAccountState(
    val isSignedIn: Boolean = false,
    val email: String? = null,
    val displayName: String? = null,
    val avatarURL: String? = null,
    val benefits: MobileBenefitsDTO? = null,
) {
    /** Function form of [isSignedIn] for callers that call it. */
    @JvmName("isSignedInFunction")
    fun isSignedIn(): Boolean = isSignedIn
}
