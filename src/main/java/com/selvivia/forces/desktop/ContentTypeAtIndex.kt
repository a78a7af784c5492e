/*
 * Maps an index to contentType(items[index]), so an index outside items throws before contentType
 * runs.
 */
package com.selvivia.forces.desktop

private class ContentTypeAtIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
