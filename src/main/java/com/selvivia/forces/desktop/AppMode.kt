/*
 * Private two-value enum naming the app modes, Play and Edit.
 */
package com.selvivia.forces.desktop

private enum class AppMode { Play, Edit }
