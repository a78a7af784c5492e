/*
 * A key function that ignores its item and always returns null.
 */
package com.selvivia.forces.desktop

object MetaUnitDetailDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
