/*
 * Shared dialog pieces: a scrollable keyword definition and a title row with a close button.
 */
package com.selvivia.forcescore.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** A keyword and its rules text; the dialog around it handles dismissal. */
@Composable
fun SharedForcesKeywordDefinitionContent(keyword: String, definition: String, modifier: Modifier = Modifier) {
    // verticalScroll comes before padding, so the 24dp inset scrolls with the text instead of
    // staying fixed around it.
    Column(
        modifier = modifier.verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(keyword, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text(definition, style = MaterialTheme.typography.bodyMedium)
    }
}

/** A dialog title with a close button that calls [onDismiss]. */
@Composable
internal fun DialogHeader(title: String, subtitle: String?, onDismiss: () -> Unit) {
    Row(Modifier.padding(start = 20.dp, end = 8.dp, top = 12.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the text column the remaining width, which keeps the close button at
        // the row's end however long the title is.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // A null subtitle adds no second line of text.
            subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        // The content description gives screen readers a label for this icon-only button.
        IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, contentDescription = "Close") }
    }
}
