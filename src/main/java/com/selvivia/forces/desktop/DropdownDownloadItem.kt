/*
 * Renders the "Download" entry of a catalogue dropdown. Its click is wired to a
 * DownloadCatalogueAction built from the subscription, filename, view model and the three shared
 * states this item holds.
 */
package com.selvivia.forces.desktop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.selvivia.forcescore.helpers.ProSubscription
import com.selvivia.forcescore.viewmodels.RepositoryViewModel

internal class DropdownDownloadItem(
    private val pro: ProSubscription,
    private val filename: String,
    private val viewModel: RepositoryViewModel,
    private val menuForCatalogue: MutableState<String?>,
    private val downloadCatalogueFileName: MutableState<String?>,
    private val showProRequired: MutableState<Boolean>
) {
    @Composable
    public fun invoke(
        scope: ColumnScope
    ) {
        val text: @Composable () -> Unit = { Text("Download") }
        // Remembered so the same action object is kept across recompositions. It is rebuilt only
        // when pro, filename or viewModel change, so different state holders passed with unchanged
        // keys are not picked up.
        val onClick = remember(pro, filename, viewModel) {
            DownloadCatalogueAction(pro, filename, viewModel, menuForCatalogue, downloadCatalogueFileName, showProRequired)
        }
        DropdownMenuItem(
            text = text,
            onClick = onClick
        )
    }
}
