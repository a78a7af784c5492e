/*
 * Given an index, reads that element from items and returns key applied to it.
 */
package com.selvivia.forces.desktop

class MetaUnitDetailItemKey6(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
