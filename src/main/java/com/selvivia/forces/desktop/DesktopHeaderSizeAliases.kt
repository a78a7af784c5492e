package com.selvivia.forces.desktop

import androidx.compose.ui.unit.Dp

/** The spellings some callers use; a file of their own keeps their JVM getters apart. */
val DesktopHeaderIconSize: Dp get() = desktopHeaderIconSize
val DesktopHeaderIconButtonSize: Dp get() = desktopHeaderIconButtonSize
