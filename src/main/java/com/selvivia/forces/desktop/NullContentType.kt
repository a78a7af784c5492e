/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.selvivia.forces.desktop

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
