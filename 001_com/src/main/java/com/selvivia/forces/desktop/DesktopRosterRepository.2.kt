package com.selvivia.forces.desktop

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/**
 * CompositionLocal that holds the injected [DesktopRosterRepository] instance.
 * Reading it without a provided value throws.
 */
val LocalRosterRepository: ProvidableCompositionLocal<DesktopRosterRepository> = compositionLocalOf<DesktopRosterRepository> {
    // Runs only when no provider supplies a repository, so a missing provider fails at first read.
    error("No DesktopRosterRepository provided")
}
