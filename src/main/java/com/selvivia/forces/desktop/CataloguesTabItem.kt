/*
 * Draws one row of a lazy list of catalogue filenames, with an overflow menu that offers a plain
 * download or a download-and-overwrite. Rows coordinate through shared state holders passed into
 * the constructor. menuForCatalogue holds the filename whose menu is open, and
 * downloadCatalogueFileName holds the filename being fetched. Each row compares these holders with
 * its own filename to decide whether to show its menu or a spinner. Both download actions are
 * gated on the Pro subscription; without it, the row raises showProRequired instead.
 */
package com.selvivia.forces.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selvivia.forcescore.helpers.ProSubscription
import com.selvivia.forcescore.viewmodels.RepositoryViewModel

// ── Catalogues list ────────────────────────────────────────────────────────────

internal class CataloguesTabItem(
    private val items: List<String>,
    private val isLoadingDownload: State<Boolean>,
    private val downloadCatalogueFileName: MutableState<String?>,
    private val menuForCatalogue: MutableState<String?>,
    private val pro: ProSubscription,
    private val viewModel: RepositoryViewModel,
    private val showProRequired: MutableState<Boolean>,
) {
    /**
     * The invoke operator lets a caller use an instance like a composable function from a lazy
     * list's item builder; index must be within items, or items[index] throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The filename is the row's only identity for the shared menu and download state, so
        // duplicate filenames in items would open menus and show spinners together.
        val filename = items[index]
        Row(
            modifier              = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment     = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector        = Icons.Default.List,
                contentDescription = null,
                modifier           = Modifier.size(20.dp),
                tint               = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the name all width left over after the icon and spacer, which
            // pushes the menu button to the row's end.
            Text(
                text     = filename,
                modifier = Modifier.weight(1f),
                color    = MaterialTheme.colorScheme.onSurface,
                style    = MaterialTheme.typography.bodyMedium,
            )
            // The spinner replaces the menu only for the catalogue currently being downloaded
            if (isLoadingDownload.value && downloadCatalogueFileName.value == filename) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            } else {
                // The Box anchors the DropdownMenu to the button's position.
                Box(contentAlignment = Alignment.TopStart) {
                    // Writing this filename into the shared holder also closes any other row's
                    // menu, because each row's expanded flag tests equality with its own filename.
                    IconButton(onClick = { menuForCatalogue.value = filename }) {
                        Text("⋮", style = MaterialTheme.typography.titleMedium)
                    }
                    DropdownMenu(
                        expanded         = menuForCatalogue.value == filename,
                        onDismissRequest = { menuForCatalogue.value = null },
                    ) {
                        // The menu is cleared before the Pro check, so it closes whether the
                        // download starts or the Pro-required flag is set instead.
                        DropdownMenuItem(
                            text = { Text("Download") },
                            onClick = {
                                menuForCatalogue.value = null
                                if (pro.isPro) {
                                    // The filename is recorded before the view-model call, so the
                                    // spinner shows on this row once isLoadingDownload becomes
                                    // true.
                                    downloadCatalogueFileName.value = filename
                                    viewModel.downloadRepositoryCatalogue(filename)
                                } else showProRequired.value = true
                            },
                        )
                        // This item has the same gating and state updates as the plain Download
                        // item; only the view-model method differs.
                        DropdownMenuItem(
                            text = { Text("Download & Overwrite") },
                            onClick = {
                                menuForCatalogue.value = null
                                if (pro.isPro) {
                                    downloadCatalogueFileName.value = filename
                                    viewModel.downloadRepositoryCatalogueAndOverWrite(filename)
                                } else showProRequired.value = true
                            },
                        )
                    }
                }
            }
        }
        // A divider follows every row, including the last.
        HorizontalDivider(modifier = Modifier.padding(horizontal = 20.dp))
    }
}
