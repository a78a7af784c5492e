package com.selvivia.forces.desktop

import kotlinx.serialization.Serializable

/**
 * code is always required; deviceId may be null.
 */
@Serializable
private data class DesktopExchangeRequest(
	val code: String,
	val deviceId: String?
)
