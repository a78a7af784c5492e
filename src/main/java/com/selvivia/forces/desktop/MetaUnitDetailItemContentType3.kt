/*
 * Turns a list index into contentType applied to the element of items at that index.
 */
package com.selvivia.forces.desktop

class MetaUnitDetailItemContentType3(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
