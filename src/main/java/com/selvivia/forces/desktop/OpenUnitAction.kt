/*
 * Binds one unit stat to a callback, so it can be passed as a no-argument action that calls
 * onOpenUnit(stat).
 */
package com.selvivia.forces.desktop

import com.selvivia.forcescore.meta.models.UnitMetaStatDTO

private class OpenUnitAction(
    private val onOpenUnit: (UnitMetaStatDTO) -> Unit,
    private val stat: UnitMetaStatDTO,
) : () -> Unit {
    private fun openUnit() {
        onOpenUnit(stat)
    }

    override fun invoke() {
        this.openUnit()
    }
}
