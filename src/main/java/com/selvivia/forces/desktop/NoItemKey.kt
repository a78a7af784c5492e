package com.selvivia.forces.desktop

// Default key provider for list items: no key.
object NoItemKey : (Any?) -> Void? {
    /**
     * Declared as Void? so null is the only possible result.
     */
    override fun invoke(it: Any?): Void? = null
}
