/*
 * Treats its argument as a numeric index and returns contentType for items at that index.
 */
package com.selvivia.forces.desktop

class ThemeItemsContentTypeAdapter(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Any?) -> Any? {
    fun invoke(index: Int): Any? = contentType(items[index])

    override fun invoke(p1: Any?): Any? {
        return invoke((p1 as Number).toInt())
    }
}
