/*
 * Shows the units that match a keyword inside a rounded dialog of fixed width, handing the list
 * and its callbacks to the shared matches content. It first resolves the injected subscription and
 * turns it into an observed isPro value, so desktop subscription changes redraw the content. Both
 * the outside dismiss request and the content share the same onDismiss.
 */
package com.selvivia.forces.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.selvivia.forcescore.compose.SharedKeywordUnitMatchesContent
import com.selvivia.forcescore.helpers.DesktopProSubscription
import com.selvivia.forcescore.helpers.ProSubscription
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcesmodels.GenericUnit
import kotlinx.coroutines.flow.MutableStateFlow
import org.koin.compose.koinInject

@Composable
fun DesktopKeywordUnitMatchesDialog(
    keyword: String,
    matches: List<GenericUnit>,
    onDismiss: () -> Unit,
    onUnitSelected: ((GenericUnit) -> Unit)? = null,
    settingsRepository: SettingsRepository? = null,
) {
    val proSubscription = koinInject<ProSubscription>()
    // The safe cast yields null for any other implementation, which selects the fixed fallback
    // below.
    val desktopProSubscription = proSubscription as? DesktopProSubscription
    // Non-desktop subscriptions have no flow, so wrap the current value in a fixed one
    val subscribedFlow = desktopProSubscription?.subscribedFlow
        ?: MutableStateFlow(proSubscription.subscribed)
    // On the fallback path the value stays at whatever subscribed returned when composed.
    val isPro by subscribedFlow.collectAsState()

    Dialog(onDismissRequest = onDismiss) {
        // Width is pinned at 520dp while height follows the content up to 620dp.
        Box(
            modifier =
                Modifier
                    .width(520.dp)
                    .heightIn(max = 620.dp)
                    .background(
                        MaterialTheme.colorScheme.surface,
                        RoundedCornerShape(12.dp),
                    ),
        ) {
            // The nullable onUnitSelected and settingsRepository are passed through unchanged.
            SharedKeywordUnitMatchesContent(
                keyword = keyword,
                matches = matches,
                onDismiss = onDismiss,
                onUnitSelected = onUnitSelected,
                settingsRepository = settingsRepository,
                isPro = isPro,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
