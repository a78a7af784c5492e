/*
 * Returns the stat's percentOfArmiesContaining, read again on every call.
 */
package com.selvivia.forces.desktop

import com.selvivia.forcescore.meta.models.UnitMetaStatDTO

private class PercentOfArmiesContainingProvider(
    private val stat: UnitMetaStatDTO,
) : () -> Float {
    override fun invoke(): Float = stat.percentOfArmiesContaining
}
