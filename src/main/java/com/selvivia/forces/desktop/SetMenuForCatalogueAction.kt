/*
 * Opens a catalogue's menu by storing its filename in the shared state that the clear action sets
 * to null.
 */
package com.selvivia.forces.desktop

import androidx.compose.runtime.MutableState

internal class SetMenuForCatalogueAction(
    private val filename: String,
    private val menuForCatalogue: MutableState<String?>
) : Function0<Unit> {
    override fun invoke() {
        menuForCatalogue.value = filename
    }
}
