package com.selvivia.forces.desktop

/**
 * Two modes, Play and Edit, of the opened roster.
 */
internal enum class AppMode { Play, Edit }
