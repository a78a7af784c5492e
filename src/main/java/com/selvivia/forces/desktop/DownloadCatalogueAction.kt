/*
 * Click handler for a catalogue's download entry. It closes the menu, then either records the
 * filename and starts loading the catalogue's units or raises the subscription-required flag.
 */
package com.selvivia.forces.desktop

import androidx.compose.runtime.MutableState
import com.selvivia.forcescore.helpers.ProSubscription
import com.selvivia.forcescore.viewmodels.RepositoryViewModel

internal class DownloadCatalogueAction(
    private val pro: ProSubscription,
    private val filename: String,
    private val viewModel: RepositoryViewModel,
    private val menuForCatalogue: MutableState<String?>,
    private val downloadCatalogueFileName: MutableState<String?>,
    private val showProRequired: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        // Cleared before the branch, so the menu closes whether or not the user is subscribed.
        menuForCatalogue.value = null
        if (pro.subscribed) {
            // Set before the load call, so the filename is already recorded when loading begins.
            downloadCatalogueFileName.value = filename
            viewModel.loadCatalogueUnitsForDownload(filename)
        } else {
            showProRequired.value = true
        }
    }
}
