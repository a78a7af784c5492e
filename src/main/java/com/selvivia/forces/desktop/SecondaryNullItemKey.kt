/*
 * Item function that returns null for every item passed in.
 */
package com.selvivia.forces.desktop

internal object SecondaryNullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
