/*
 * Forwards the reload request to the caller-supplied callback, adding nothing else.
 */
package com.selvivia.forces.desktop

internal fun reloadForce(onReloadForce: () -> Unit) {
    onReloadForce()
}
