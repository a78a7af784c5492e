/*
 * Turns a per-item content type function into a lookup by index; an index outside items throws.
 */
package com.selvivia.forces.desktop

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
