/*
 * Three public shape choices, with ordinals Heart 0, Star 1 and Leaf 2.
 */
package com.selvivia.forces.desktop

enum class FloatingShapeType { Heart, Star, Leaf }
