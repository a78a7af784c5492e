/*
 * Orders repository game systems by displayName using compareValues, which places a null name
 * before any non-null one.
 */
package com.selvivia.forces.desktop

import com.selvivia.forcesmodels.repository.RepositoryGameSystem

internal class DisplayNameComparator : Comparator<RepositoryGameSystem> {
    override fun compare(a: RepositoryGameSystem, b: RepositoryGameSystem) =
        compareValues(a.displayName, b.displayName)
}
