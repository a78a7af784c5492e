package com.selvivia.forces.desktop

/**
 * Result of a Pro redeem attempt; only Error carries data, its message.
 */
sealed class ProRedeemState {
    object Idle : ProRedeemState()
    object Loading : ProRedeemState()
    object Success : ProRedeemState()
    data class Error(val message: String) : ProRedeemState()
}
