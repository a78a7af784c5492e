package com.selvivia.forces.desktop

object ThemeItemsDefaultKey : (Any?) -> Void? {
    /**
     * Always returns null for every item, so no explicit key.
     */
    override fun invoke(it: Any?): Void? = null
}
