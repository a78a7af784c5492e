package com.selvivia.forces.desktop

import androidx.compose.runtime.State
import com.selvivia.forcesmodels.ThemeOption

/** Pro opens every theme; without it only the free ones (listed, or free by their option). */
fun isThemeUnlocked(freeThemes: Set<String>, isPro: State<Boolean>, themeKey: String): Boolean =
    isPro.value || themeKey in freeThemes || ThemeOption.fromKey(themeKey)?.free == true
