/*
 * A key function that ignores its argument and always returns null.
 */
package com.selvivia.forces.desktop

object DefaultItemKey : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?) = null
}
