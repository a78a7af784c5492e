/*
 * Holds one sparkle's state; each property left out at construction gets a fresh random value.
 */
package com.selvivia.forces.desktop

import kotlin.random.Random

/**
 * Defaults: position in [0,1), size 8 to 20, rotation 0 to 360, target opacity 0.6 to 1, starting
 * at opacity 0.
 */
data class Sparkle(
	val posX: Float = Random.nextFloat(),
	val posY: Float = Random.nextFloat(),
	val size: Float = 8f + Random.nextFloat() * 12f,
	val rotation: Float = Random.nextFloat() * 360f,
	val targetOpacity: Float = 0.6f + Random.nextFloat() * 0.4f,
	val opacity: Float = 0f,
	val isNew: Boolean = true,
)
