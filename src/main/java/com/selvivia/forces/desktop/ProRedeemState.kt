/*
 * Closed set of redeem states: three singletons plus Error, which carries a message.
 */
package com.selvivia.forces.desktop

sealed class ProRedeemState {
    object Idle : ProRedeemState()
    object Loading : ProRedeemState()
    object Success : ProRedeemState()
    data class Error(val message: String) : ProRedeemState()
}
