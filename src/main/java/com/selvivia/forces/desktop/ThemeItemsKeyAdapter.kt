/*
 * Treats its argument as a numeric index and returns key for items at that index.
 */
package com.selvivia.forces.desktop

class ThemeItemsKeyAdapter(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Any?) -> Any? {
    fun invoke(index: Int): Any? = key(items[index])

    override fun invoke(p1: Any?): Any? {
        return invoke((p1 as Number).toInt())
    }
}
