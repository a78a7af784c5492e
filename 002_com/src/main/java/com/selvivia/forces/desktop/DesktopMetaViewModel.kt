package com.selvivia.forces.desktop

import com.selvivia.forcescore.helpers.ProSubscription
import com.selvivia.forcescore.helpers.SnippetColorResolver
import com.selvivia.forcescore.helpers.UselessKnowledgeHelper
import com.selvivia.forcescore.meta.models.BasicGameSystemReportDTO
import com.selvivia.forcescore.meta.models.ReportItem
import com.selvivia.forcescore.meta.repository.MetaRepository
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Desktop-specific view model for Meta Reports.
 * Wraps MetaRepository for desktop use and exposes the report as chart data points.
 */
class DesktopMetaViewModel(
    private val metaRepository: MetaRepository,
    private val uselessKnowledgeHelper: UselessKnowledgeHelper,
    private val pro: ProSubscription
) {
    private val scope = CoroutineScope(Dispatchers.IO)

    private val _dataPoints = MutableStateFlow<List<DesktopMetaDataPoint>>(emptyList())
    val dataPoints: StateFlow<List<DesktopMetaDataPoint>> = _dataPoints

    private val _report = MutableStateFlow<BasicGameSystemReportDTO?>(null)
    val report: StateFlow<BasicGameSystemReportDTO?> = _report

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    var countryFilter: String? = null

    val isSubscribed: Boolean get() = pro.subscribed

    /**
     * Retrieve a meta report for the given game system.
     * If the user is not subscribed, displays demo data instead.
     */
    fun retrieveReport(gameSystem: String) {
        scope.launch {
            _isLoading.value = true
            _error.value = null
            try {
                if (pro.notSubscribed) {
                    // Not subscribed: show demo data
                    val demoResults = mutableMapOf(
                        "Space Dwarves" to ReportItem(22, "#0000FF"),
                        "Scary Daemons" to ReportItem(18, "#AA4A44"),
                        "Noble Knights" to ReportItem(15, "#454B1B"),
                        "Zany Xenos" to ReportItem(15, "#BF40BF"),
                        "Weird Wizards" to ReportItem(8, "#FFA500"),
                        "Onward Orcs" to ReportItem(8, "#FFFF00"),
                        "Terrible Traitors" to ReportItem(30, "#00FFFF"),
                        "Golden Knights" to ReportItem(10, "#d4af37")
                    )
                    // The demo path never sets the report flow, so it keeps whatever value it held
                    // before.
                    val demoReport = BasicGameSystemReportDTO("", "", "", demoResults)
                    _dataPoints.value = processReport(demoReport)
                } else {
                    // Subscribed: load real data
                    val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
                    val today = LocalDate.now()
                    // The query covers one year up to today's local date, sent as yyyy-MM-dd
                    // strings.
                    val aYearAgo = today.minusYears(1)

                    // The country filter is read here, so a change takes effect on the next call.
                    val reports = metaRepository.getMetaReports(
                        gameSystem,
                        countryFilter,
                        aYearAgo.format(formatter),
                        today.format(formatter)
                    )

                    // Only the first report is shown; an empty list leaves the earlier report and
                    // data points unchanged.
                    reports.firstOrNull()?.let { latestReport ->
                        _report.value = latestReport
                        _dataPoints.value = processReport(latestReport)
                    }
                }
            } catch (e: Exception) {
                // Any failure leaves the previous data points in place and only sets the error
                // text.
                _error.value = e.message ?: "Failed to load meta report"
            } finally {
                // This runs on success and failure alike, so the loading flag never stays set.
                _isLoading.value = false
            }
        }
    }

    /**
     * Convert a meta report into sorted DesktopMetaDataPoints with percentages and colors.
     */
    private fun processReport(report: BasicGameSystemReportDTO): List<DesktopMetaDataPoint> {
        val colorResolver = SnippetColorResolver(uselessKnowledgeHelper.keywordDetectedSnippets)

        // For the demo data the total is 126, so "Space Dwarves" with 22 becomes 22 / 126 * 100 ≈
        // 17.46%.
        val totalResults = report.results.values.sumOf { it.value }.toFloat()
        // A zero total would divide by zero, so the divisor falls back to 1 and an empty or
        // all-zero report gives 0% for every entry.
        val divisor = if (totalResults > 0) totalResults else 1f

        // Fallback palette for faction bars when meta reports do not specify colors
        val palette = listOf(
            "#4E79A7",  // steel blue
            "#F28E2B",  // orange
            "#E15759",  // red
            "#76B7B2",  // teal
            "#59A14F",  // green
            "#EDC948",  // yellow
            "#B07AA1",  // purple
            "#FF9DA7",  // pink
            "#9C755F",  // brown
            "#BAB0AC"   // gray
        )

        return report.results.entries
            .sortedByDescending { it.value.value }
            .mapIndexed { index, (name, data) ->
                val percentage = (data.value / divisor) * 100f
                // The report's own color wins, then a color resolved from the name, then the
                // palette by sorted rank; past ten entries the palette repeats, so rank 10 reuses
                // the first color.
                val color = data.hexColor
                    ?: colorResolver.resolveBackgroundColor(name)
                    ?: palette[index % palette.size]
                DesktopMetaDataPoint(
                    label = name,
                    value = percentage,
                    hexColor = color
                )
            }
    }
}
