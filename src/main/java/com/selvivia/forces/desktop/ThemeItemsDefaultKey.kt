/*
 * Key function that returns null for every item.
 */
package com.selvivia.forces.desktop

object ThemeItemsDefaultKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
