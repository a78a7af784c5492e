package com.selvivia.forcesmodels.network

import kotlinx.serialization.Serializable

/** A backend suggestion of units that work well together in a force, with why. */
@Serializable
data class MultiUnitSuggestion(
    val unitNames: List<String>,
    val reason: String,
)
