package com.selvivia.forces.desktop

/**
 * Returns null for every item and never looks at the item.
 */
private object NullItemKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
