/*
 * Maps an index to key(items[index]); an index outside items throws.
 */
package com.selvivia.forces.desktop

private class KeyAtIndex(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
