/*
 * Wraps the shared informational selection card for desktop, passing the user's stored thumbnail
 * shape as a Compose shape and forwarding every other argument unchanged.
 */
package com.selvivia.forces.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcescore.compose.forcelist.SharedInformationalSelectionCard
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcescore.settings.ThumbnailShape
import com.selvivia.forcescore.settings.toComposeShape
import org.koin.compose.koinInject

@Composable
fun DesktopInformationalSelectionCard(
    selection: SelectionVO,
    modifier: Modifier = Modifier,
    initiallyExpanded: Boolean = false,
    onDelete: (() -> Unit)? = null,
) {
    val settingsRepository: SettingsRepository = koinInject()
    // Collecting as state makes this card recompose whenever the stored thumbnail shape setting
    // changes.
    val thumbnailShape by settingsRepository.thumbnailShape.collectAsState()

    SharedInformationalSelectionCard(
        selection,
        modifier,
        ThumbnailShape.valueOf(thumbnailShape).toComposeShape(),
        initiallyExpanded,
        onDelete,
    )
}
