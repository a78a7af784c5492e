package com.selvivia.forces.desktop

class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * Looks up the item's key by position; index must lie within items.
     */
    override fun invoke(index: Int) = key.invoke(items[index])
}
