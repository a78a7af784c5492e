/*
 * Turns an item key function into an index-based one; an index outside items throws.
 */
package com.selvivia.forces.desktop

import com.selvivia.forcesmodels.repository.RepositoryGameSystem

class ItemKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<RepositoryGameSystem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
