/*
 * Builds an index-only key function by passing both the index and items[index] to key.
 */
package com.selvivia.forces.desktop

private class IndexedItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(index, items[index])
    }
}
