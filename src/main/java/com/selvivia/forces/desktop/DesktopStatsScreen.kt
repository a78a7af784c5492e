/*
 * Renders the desktop stats view by creating a StatsViewModel over the injected games repository
 * and a roster data provider, loading it once, and drawing its processing state and stats through
 * SharedUserStatsSection. Settings supply the thumbnail shape, and the keyword snippet helper
 * supplies leader faction colours and image names through lambdas. A header button re-runs the
 * calculation, a spinner covers the content while processing, and a dialog opens on request to
 * explain the calculation. The thumbnail repository is published as a CompositionLocal so
 * everything inside the surface can reach it.
 */
package com.selvivia.forces.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.selvivia.forcescore.appdatabase.games.GamesRepository
import com.selvivia.forcescore.compose.components.parseHexColorOrNull
import com.selvivia.forcescore.compose.stats.SharedUserStatsSection
import com.selvivia.forcescore.compose.thumbnails.LocalUnitThumbnailRepository
import com.selvivia.forcescore.helpers.SnippetColorResolver
import com.selvivia.forcescore.helpers.UselessKnowledgeHelper
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcescore.settings.ThumbnailShape
import com.selvivia.forcescore.settings.toComposeShape
import com.selvivia.forcescore.stats.RosterDataProviderImpl
import com.selvivia.forcescore.stats.StatsRepositoryImpl
import com.selvivia.forcescore.stats.StatsViewModel
import com.selvivia.forcescore.thumbnails.UnitThumbnailRepositoryImpl

import org.koin.compose.koinInject

/**
 * Desktop stats screen.
 *
 * Shows stats directly, loaded via a [StatsViewModel]
 * created for this screen.
 */
@Composable
fun DesktopStatsScreen() {
    val settingsRepository: SettingsRepository = koinInject()
    val thumbnailRepository = remember { UnitThumbnailRepositoryImpl() }
    val uselessKnowledgeHelper: UselessKnowledgeHelper = koinInject()
    val gamesRepository: GamesRepository = koinInject()
    // Keyed on the helper instance, so the snippet list is read once and the resolver is rebuilt
    // only if a different helper is injected.
    val snippetColorResolver = remember(uselessKnowledgeHelper) {
        SnippetColorResolver(uselessKnowledgeHelper.getKeywordDetectedSnippets())
    }

    // Remembered without keys and not tied to any lifecycle owner, so leaving composition drops it
    // and returning builds a fresh one that loads again; the games repository is captured only on
    // first composition.
    val viewModel = remember {
        StatsViewModel(StatsRepositoryImpl(gamesRepository), RosterDataProviderImpl())
    }
    // Each emission from these flows triggers recomposition with the latest value.
    val processingState by viewModel.processingState.collectAsState()
    val stats by viewModel.stats.collectAsState()
    val thumbnailShapeName by settingsRepository.thumbnailShape.collectAsState()
    // Enum valueOf throws IllegalArgumentException if the stored name matches no ThumbnailShape
    // constant.
    val thumbnailShape = ThumbnailShape.valueOf(thumbnailShapeName).toComposeShape()

    // Load stats on first composition
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once each time the screen enters composition, not on
        // recomposition.
        viewModel.loadStats()
    }

    // Calculation explanation overlay state
    var showCalculationExplanation by remember { mutableStateOf(false) }
    // The flag is set by the stats section's explanation click and cleared by dismissing the
    // dialog.
    if (showCalculationExplanation) {
        Dialog(onDismissRequest = { showCalculationExplanation = false }) {
            CalculationExplanationOverlay()
        }
    }

    CompositionLocalProvider(LocalUnitThumbnailRepository provides thumbnailRepository) {
        Surface(modifier = Modifier.fillMaxSize()) {
            Box(modifier = Modifier.fillMaxSize()) {
                // Drawn first inside the Box so the header and stats paint over it.
                DesktopDynamicBackgroundView()

                Column(modifier = Modifier.fillMaxSize()) {
                    DesktopWindowHeader(title = "Stats") {
                        Spacer(modifier = Modifier.weight(1f))
                        // Disabled while processing, so this button cannot start a refresh on top
                        // of a running load; the initial load is not gated by it.
                        IconButton(
                            onClick = { viewModel.refresh() },
                            enabled = processingState != StatsViewModel.ProcessingState.PROCESSING,
                            modifier = Modifier.size(desktopHeaderIconButtonSize),
                        ) {
                            Icon(
                                imageVector = Icons.Default.Refresh,
                                contentDescription = "Refresh stats",
                                tint = MaterialTheme.colorScheme.onSurface,
                            )
                        }
                    }

                    Box(modifier = Modifier.fillMaxSize()) {
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .verticalScroll(rememberScrollState())
                                .padding(vertical = 8.dp)
                        ) {
                            // leaderFactionColor maps an index to the colour of that top faction's
                            // label. getOrNull turns an index past the end into null, for example
                            // index 5 with three top factions, and any null along label, resolved
                            // colour or hex parse gives null. Image lookup trims the name first,
                            // so " Name " and "Name" find the same snippet.
                            SharedUserStatsSection(
                                processingState = processingState,
                                stats = stats,
                                thumbnailShape = thumbnailShape,
                                leaderFactionColor = { index ->
                                    val label = stats?.topFactions?.getOrNull(index)?.label
                                    label?.let { snippetColorResolver.resolveBackgroundColor(it)?.let(::parseHexColorOrNull) }
                                },
                                leaderFactionImageResourceName = { name ->
                                    uselessKnowledgeHelper.snippet(name.trim())?.imageResourceName
                                },
                                detailThumbnailShape = thumbnailShape,
                                onCalculationExplanationClick = { showCalculationExplanation = true },
                            )
                        }

                        // Loading overlay
                        if (processingState == StatsViewModel.ProcessingState.PROCESSING) {
                            // Placed after the scrolling Column in the same Box, so it is drawn on
                            // top while the stats stay rendered underneath.
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center,
                            ) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(48.dp),
                                    color = MaterialTheme.colorScheme.primary,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/** How the stats are calculated, in the stats tooltip's rounded surface. */
@Composable
internal fun CalculationExplanationOverlay() = ComposableSingletons.statsTooltip()
