/*
 * Turns an item content-type function into an index-based one by looking each index up in items.
 */
package com.selvivia.forces.desktop

import com.selvivia.forcesmodels.repository.RepositoryGameSystem

class ItemContentTypeLambda(
    private val contentType: (Any) -> Any?,
    private val items: List<RepositoryGameSystem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
