package com.selvivia.forces.desktop

/**
 * Private, so only code in this file can refer to these shapes.
 */
private enum class FloatingShapeType { Heart, Star, Leaf }
