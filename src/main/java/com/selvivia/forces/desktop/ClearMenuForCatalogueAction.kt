/*
 * Closes the open catalogue menu by setting the shared menu state back to null.
 */
package com.selvivia.forces.desktop

import androidx.compose.runtime.MutableState

internal class ClearMenuForCatalogueAction(
    private val menuForCatalogue: MutableState<String?>
) : Function0<Unit> {
    override fun invoke() {
        menuForCatalogue.value = null
    }
}
