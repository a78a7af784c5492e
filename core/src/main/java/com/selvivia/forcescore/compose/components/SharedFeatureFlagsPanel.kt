package com.selvivia.forcescore.compose.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.featureflags.RemoteFeatureFlags
import kotlinx.coroutines.launch

/** The backend's feature flags for this user, with a Refresh that asks again using [token]'s account. */
@Composable
fun SharedFeatureFlagsPanel(token: () -> String?, modifier: Modifier = Modifier) {
    val flags by RemoteFeatureFlags.flags.collectAsState()
    val scope = rememberCoroutineScope()
    var refreshing by remember { mutableStateOf(false) }
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        SharedSectionHeader("Remote feature flags")
        if (flags.isEmpty()) Text("No flags from the server.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        flags.toSortedMap().forEach { (key, on) ->
            Row(Modifier.fillMaxWidth()) {
                Text(key, modifier = Modifier.weight(1f))
                Text(if (on) "On" else "Off", color = if (on) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        OutlinedButton(
            enabled = !refreshing,
            onClick = {
                refreshing = true
                scope.launch {
                    RemoteFeatureFlags.refresh(token())
                    refreshing = false
                }
            },
        ) { Text(if (refreshing) "Refreshing…" else "Refresh") }
    }
}
