/*
 * Serializable subscription status; a missing subscribed field decodes as false.
 */
package com.selvivia.forces.desktop

import kotlinx.serialization.Serializable

@Serializable
data class ProStatusResponse(val subscribed: Boolean = false)
