/*
 * Serializable payload: a platform string plus an ID written under the key rc_app_user_id.
 */
package com.selvivia.forces.desktop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProLinkRequest(
    @SerialName("rc_app_user_id") val rcAppUserId: String,
    val platform: String,
)
