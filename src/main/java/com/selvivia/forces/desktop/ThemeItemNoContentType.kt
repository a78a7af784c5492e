package com.selvivia.forces.desktop

/** Yields null for every grid item. */
object ThemeItemNoContentType : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item, including null ones, maps to null.
     */
    override fun invoke(it: Any?): Any? = null
}
