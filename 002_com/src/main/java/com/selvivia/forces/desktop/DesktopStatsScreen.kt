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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.compose.stats.SharedUserStatsSection
import com.selvivia.forcescore.compose.thumbnails.LocalUnitThumbnailRepository
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcescore.settings.ThumbnailShape
import com.selvivia.forcescore.settings.toComposeShape
import com.selvivia.forcescore.stats.RosterDataProviderImpl
import com.selvivia.forcescore.stats.StatsRepositoryImpl
import com.selvivia.forcescore.stats.StatsViewModel
import com.selvivia.forcescore.thumbnails.UnitThumbnailRepositoryImpl
import org.koin.compose.koinInject

@Composable
fun DesktopStatsScreen() {
    val settingsRepository = koinInject<SettingsRepository>()
    val thumbnailRepository = remember { UnitThumbnailRepositoryImpl() }

    // remember keeps one view model across recompositions, built here rather than from Koin, so
    // its state is lost once this screen leaves the composition.
    val viewModel = remember {
        StatsViewModel(
            statsRepository = StatsRepositoryImpl(),
            rosterDataProvider = RosterDataProviderImpl()
        )
    }

    val processingState by viewModel.processingState.collectAsState()
    val stats by viewModel.stats.collectAsState()
    val thumbnailShapeName by settingsRepository.thumbnailShape.collectAsState()
    // valueOf throws IllegalArgumentException when the stored name matches no ThumbnailShape
    // constant, so the setting must hold an exact enum name.
    val thumbnailShape = ThumbnailShape.valueOf(thumbnailShapeName).toComposeShape()

    // The Unit key runs the initial load once on entering the composition, not on recomposition;
    // later reloads go through the refresh button.
    LaunchedEffect(Unit) {
        viewModel.loadStats()
    }

    // Thumbnail lookups inside SharedUserStatsSection resolve through this local to the remembered
    // repository.
    CompositionLocalProvider(LocalUnitThumbnailRepository provides thumbnailRepository) {
        Surface(modifier = Modifier.fillMaxSize()) {
            Box(modifier = Modifier.fillMaxSize()) {
                // Placed first in the Box so it draws behind the header and content.
                DesktopDynamicBackgroundView()

                Column(modifier = Modifier.fillMaxSize()) {
                    DesktopWindowHeader(title = "Stats") {
                        Text("Stats", style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.weight(1f))
                        // Refresh is disabled while stats are being processed
                        IconButton(
                            onClick = { viewModel.refresh() },
                            modifier = Modifier.size(DesktopHeaderIconButtonSize),
                            enabled = processingState != StatsViewModel.ProcessingState.PROCESSING
                        ) {
                            Icon(
                                imageVector = Icons.Filled.Refresh,
                                contentDescription = "Refresh"
                            )
                        }
                    }

                    Box(modifier = Modifier.fillMaxSize()) {
                        // Padding comes after verticalScroll, so it scrolls with the content
                        // instead of staying fixed at the edges.
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .verticalScroll(rememberScrollState())
                                .padding(vertical = 8.dp)
                        ) {
                            SharedUserStatsSection(
                                processingState = processingState,
                                stats = stats,
                                thumbnailShape = thumbnailShape
                            )
                        }

                        // Declared after the scrolling column in the same Box, so the spinner
                        // draws on top of the stats while they stay in place beneath it.
                        if (processingState == StatsViewModel.ProcessingState.PROCESSING) {
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center
                            ) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(48.dp),
                                    color = MaterialTheme.colorScheme.primary
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
