package com.selvivia.forces.desktop

private class IndexedNoContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is still read, so an out-of-range index fails here; no content type is given.
        @Suppress("UNUSED_EXPRESSION")
        items[index]
        return null
    }
}
