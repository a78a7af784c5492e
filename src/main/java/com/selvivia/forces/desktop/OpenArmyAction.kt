/*
 * Holds one faction slice and acts as a no-argument action that passes the slice's name to
 * onOpenArmy, reading the name each time it runs.
 */
package com.selvivia.forces.desktop

import com.selvivia.forcescore.meta.models.FactionSlice

internal class OpenArmyAction(
    private val onOpenArmy: (String) -> Unit,
    private val slice: FactionSlice,
) : () -> Unit {
    private fun openArmy() {
        onOpenArmy(slice.name)
    }

    override fun invoke() {
        this.openArmy()
    }
}
