/*
 * Forwards to loadIfNeeded on the world-map view model and adds no checks of its own.
 */
package com.selvivia.forces.desktop

import com.selvivia.forcescore.meta.viewmodels.MetaWorldMapViewModel

internal fun loadWorldMapIfNeeded(wv: MetaWorldMapViewModel) {
    wv.loadIfNeeded()
}
