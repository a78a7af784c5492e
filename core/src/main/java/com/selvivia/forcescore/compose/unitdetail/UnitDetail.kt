package com.selvivia.forcescore.compose.unitdetail

import androidx.compose.runtime.staticCompositionLocalOf

/** An entry of a unit's context menu: a leaf runs [onClick], an entry with a [submenu] opens it. */
data class UnitMenuItem(
    val label: String,
    val onClick: (() -> Unit)? = null,
    val submenu: List<UnitMenuItem> = emptyList(),
)

/** Called with a highlighted keyword when the user taps it in unit text. */
val LocalKeywordClickHandler = staticCompositionLocalOf<(String) -> Unit> { {} }
