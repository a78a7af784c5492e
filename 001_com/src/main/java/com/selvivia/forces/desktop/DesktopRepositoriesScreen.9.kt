package com.selvivia.forces.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.repository.RepositoryVersionOption

// Actions menu of an available game system: force reinstall, then a picker of releases or commits.
@Composable
private fun ColumnScope.dropdownMenuContent(
    onReinstall: () -> Unit,
    usesCommits: Boolean,
    isLoadingVersions: Boolean,
    versionOptions: List<RepositoryVersionOption>?,
    showActionsMenuDelegate: MutableState<Boolean>,
    onSelectVersion: (RepositoryVersionOption) -> Unit
) {
    DropdownMenuItem(text = { Text("Force reinstall curated files") }, onClick = remember(onReinstall) { {
        // The menu closes before the callback runs.
        showActionsMenuDelegate.value = false
        onReinstall()
    } })
    HorizontalDivider()
    Text(text = if (!usesCommits) "Previous releases" else "Recent commits", modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
    when {
        // A null list counts as still loading, and the loading flag wins even when an older list
        // is present, so stale versions are never offered while a fetch runs.
        isLoadingVersions || versionOptions == null -> {
            DropdownMenuItem(text = { Text("Loading...") }, onClick = remember { {} }, enabled = false)
        }
        // An empty result after loading reads as a failure, not as "no versions exist".
        versionOptions.isEmpty() -> {
            DropdownMenuItem(text = { Text("Unable to load versions") }, onClick = remember { {} }, enabled = false)
        }
        else -> {
            versionOptions.forEach { option ->
                val onSelectClick = remember(onSelectVersion, option) { {
                    showActionsMenuDelegate.value = false
                    onSelectVersion(option)
                } }
                // The installed option stays listed for context but is disabled, so the current
                // version cannot be selected again.
                DropdownMenuItem(
                    text = {
                        Column {
                            Text(text = if (!option.isInstalled) option.label else "${option.label} · Installed", style = MaterialTheme.typography.bodyMedium)
                            // Rows with an empty detail show only the label.
                            if (option.detail.isNotEmpty()) {
                                Text(
                                    text = option.detail,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                    },
                    onClick = onSelectClick,
                    enabled = !option.isInstalled
                )
            }
        }
    }
}
