package com.selvivia.forces.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.selvivia.forcescore.compose.SharedForcesKeywordDefinitionContent

/**
 * Dialog for a parsed keyword definition, built on the Compose Multiplatform `Dialog` and the
 * shared keyword definition content.
 */
@Composable
internal fun DesktopForcesKeywordDefinitionDialog(
    keyword: String,
    definition: String,
    onDismiss: () -> Unit,
) {
    // The dialog stays on screen for as long as it is composed, so onDismiss runs on a dismiss
    // request (an outside click or Escape) and the caller must stop composing it to close it.
    Dialog(onDismissRequest = onDismiss) {
        // The width is fixed at 520dp and the height only capped at 560dp. Because min constraints
        // are not passed on, the content sizes to its own height within that cap.
        Box(
            modifier = Modifier
                .width(520.dp)
                .heightIn(max = 560.dp)
                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(12.dp)),
            propagateMinConstraints = false,
            contentAlignment = Alignment.TopStart,
        ) {
            // The content fills the 520dp width, and its height follows the content.
            SharedForcesKeywordDefinitionContent(
                keyword = keyword,
                definition = definition,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
