package com.selvivia.forces.desktop

class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * Same lookup as ItemKeyLambda, but the content type may be null.
     */
    override fun invoke(index: Int) = contentType.invoke(items[index])
}
