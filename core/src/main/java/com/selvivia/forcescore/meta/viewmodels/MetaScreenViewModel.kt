package com.selvivia.forcescore.meta.viewmodels

import com.selvivia.forcescore.meta.models.BasicGameSystemReportDTO
import com.selvivia.forcescore.meta.models.DetachmentCountsDTO
import com.selvivia.forcescore.meta.models.FactionGroupingStyle
import com.selvivia.forcescore.meta.models.FactionSlice
import com.selvivia.forcescore.meta.models.FactionUnitCountsDTO
import com.selvivia.forcescore.meta.models.UnitMetaStatDTO
import com.selvivia.forcescore.meta.repository.MetaRepository
import com.selvivia.forcescore.thumbnails.UnitThumbnailRepository
import com.selvivia.forcescore.tournaments.models.TournamentGameSystem
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** [share] (0…1) of the armies in one report period, by faction. */
data class MetaTimelinePoint(val fromDate: String, val toDate: String, val armies: Int, val shares: Map<String, Float>)

/** How often [name] is taken with the unit in view: in [armies] armies, [conditional] of the unit's (0…1). */
data class UnitPairing(val name: String, val conditional: Float, val liftMultiplier: Double?, val armies: Int)

/** Of the unit's armies, [share] (0…1) used detachment [name]: [armiesWithUnit] of its [detachmentArmies]. */
data class UnitDetachmentAffinity(val name: String, val share: Double, val armiesWithUnit: Int, val detachmentArmies: Int)

data class MetaUnitDetail(
    val faction: String,
    val name: String,
    val stat: UnitMetaStatDTO?,
    val pairings: List<UnitPairing>,
    val detachments: List<UnitDetachmentAffinity>,
)

enum class UnitSort { POPULARITY, NAME, AMOUNT }

/**
 * The meta of one game system over the last year: the faction pie and table (latest report), the
 * timeline of all reports, an army's units and a unit's detail, optionally for one country.
 */
class MetaScreenViewModel(
    private val metaRepository: MetaRepository,
    private val gameSystemName: String,
    private val groupingStyle: FactionGroupingStyle,
    unitThumbnailRepository: UnitThumbnailRepository,
) : MetaLoadingViewModel(gameSystemName, unitThumbnailRepository) {
    /** Tournaments only where tournament results exist for the system. */
    val availableTabs: StateFlow<List<MetaTab>> = MutableStateFlow(
        MetaTab.entries.filter { it != MetaTab.TOURNAMENTS || TournamentGameSystem.forReportedName(gameSystemName) != null },
    )

    private val _selectedTab = MutableStateFlow(MetaTab.OVERVIEW)
    val selectedTab: StateFlow<MetaTab> = _selectedTab

    private val _countryCode = MutableStateFlow<String?>(null)
    val countryCode: StateFlow<String?> = _countryCode

    private val _report = MutableStateFlow<BasicGameSystemReportDTO?>(null)

    /** The latest report. */
    val report: StateFlow<BasicGameSystemReportDTO?> = _report

    private val _factions = MutableStateFlow<List<FactionSlice>>(emptyList())

    /** Every faction of the latest report, most armies first. */
    val factions: StateFlow<List<FactionSlice>> = _factions

    private val _slices = MutableStateFlow<List<FactionSlice>>(emptyList())

    /** The pie: [factions], grouped as [groupingStyle] says. */
    val slices: StateFlow<List<FactionSlice>> = _slices

    private val _timeline = MutableStateFlow<List<MetaTimelinePoint>>(emptyList())

    /** Oldest first. */
    val timeline: StateFlow<List<MetaTimelinePoint>> = _timeline

    private val _selectedArmy = MutableStateFlow<String?>(null)
    val selectedArmy: StateFlow<String?> = _selectedArmy

    private var loadedUnits: List<UnitMetaStatDTO> = emptyList()
    private val _armyUnits = MutableStateFlow<List<UnitMetaStatDTO>>(emptyList())
    val armyUnits: StateFlow<List<UnitMetaStatDTO>> = _armyUnits

    private val _unitSort = MutableStateFlow(UnitSort.POPULARITY)
    val unitSort: StateFlow<UnitSort> = _unitSort

    private val _unitDetail = MutableStateFlow<MetaUnitDetail?>(null)
    val unitDetail: StateFlow<MetaUnitDetail?> = _unitDetail

    init {
        loadReports()
    }

    fun selectTab(tab: MetaTab) {
        _selectedTab.value = tab
    }

    /** Reloads the reports and the open army for [code] (null: every country). */
    fun selectCountry(code: String?) {
        if (code == _countryCode.value) return
        _countryCode.value = code
        retry()
    }

    fun retry() {
        loadReports()
        _selectedArmy.value?.let(::selectArmy)
    }

    fun selectArmy(faction: String) {
        _selectedArmy.value = faction
        load("army") {
            loadedUnits = metaRepository.getUnitStats(gameSystemName, faction, _countryCode.value)
            _armyUnits.value = loadedUnits.sortedFor(_unitSort.value)
            loadThumbnails(loadedUnits.map { it.name })
        }
    }

    fun setUnitSort(sort: UnitSort) {
        _unitSort.value = sort
        _armyUnits.value = loadedUnits.sortedFor(sort)
    }

    /** The unit's stats in its army, the units taken with it and the detachments it is taken in. */
    fun selectUnit(faction: String, unitName: String) {
        _unitDetail.value = null
        load("unit") {
            coroutineScope {
                val counts = async { metaRepository.getUnitCounts(gameSystemName, faction) }
                val detachments = async { metaRepository.getDetachments(gameSystemName, faction) }
                val stat = loadedUnits.takeIf { _selectedArmy.value == faction }.orEmpty().firstOrNull { it.name == unitName }
                    ?: metaRepository.getUnitStats(gameSystemName, faction, _countryCode.value).firstOrNull { it.name == unitName }
                val pairings = counts.await().pairingsOf(unitName)
                _unitDetail.value = MetaUnitDetail(faction, unitName, stat, pairings, detachmentAffinities(unitName, detachments.await()))
                loadThumbnails(pairings.map { it.name } + unitName)
            }
        }
    }

    private fun loadReports() = load("reports") {
        val (from, to) = lastYear()
        val reports = metaRepository.getMetaReports(gameSystemName, _countryCode.value, from, to)
        val latest = reports.firstOrNull()
        _factions.value = latest?.let { factionSlices(it, FactionGroupingStyle.NONE) }.orEmpty()
        _slices.value = latest?.let { factionSlices(it, groupingStyle) }.orEmpty()
        _timeline.value = reports.asReversed().map { report ->
            val total = report.results.values.sumOf { it.value }
            MetaTimelinePoint(report.fromDate, report.toDate, total, report.results.mapValues { it.value.value.toFloat() / total.coerceAtLeast(1) })
        }
        _report.value = latest
    }

    private fun List<UnitMetaStatDTO>.sortedFor(sort: UnitSort) = when (sort) {
        UnitSort.POPULARITY -> sortedByDescending { it.percentOfArmiesContaining }
        UnitSort.NAME -> sortedBy { it.name.lowercase() }
        UnitSort.AMOUNT -> sortedByDescending { it.meanAmount }
    }
}

/** Slices of [report], biggest first; grouped by the items' groups unless [style] is NONE. */
internal fun factionSlices(report: BasicGameSystemReportDTO, style: FactionGroupingStyle): List<FactionSlice> {
    val total = report.results.values.sumOf { it.value }.coerceAtLeast(1).toFloat()
    val flat = report.results.map { (name, item) -> FactionSlice(name, item.hexColor, item.value, item.value / total) }
        .sortedByDescending { it.armies }
    if (style == FactionGroupingStyle.NONE) return flat
    return flat.groupBy { report.results.getValue(it.name).group ?: it.name }
        .map { (group, members) ->
            members.singleOrNull()?.takeIf { it.name == group }
                ?: FactionSlice(group, null, members.sumOf { it.armies }, members.sumOf { it.armies } / total, members)
        }
        .sortedByDescending { it.armies }
}

/** The units taken with [unit], most often first; lift is how much likelier that is than in any army of the faction. */
internal fun FactionUnitCountsDTO.pairingsOf(unit: String): List<UnitPairing> {
    val withUnit = units[unit]?.takeIf { it > 0 } ?: return emptyList()
    return pairs.mapNotNull { pair ->
        val other = when (unit) {
            pair.first -> pair.second
            pair.second -> pair.first
            else -> return@mapNotNull null
        }
        val conditional = pair.armies.toDouble() / withUnit
        val otherShare = (units[other] ?: 0).toDouble() / armies.coerceAtLeast(1)
        UnitPairing(other, conditional.toFloat(), if (otherShare > 0) conditional / otherShare else null, pair.armies)
    }.sortedByDescending { it.conditional }
}

internal fun detachmentAffinities(unit: String, detachments: List<DetachmentCountsDTO>): List<UnitDetachmentAffinity> {
    val withUnit = detachments.sumOf { it.units[unit] ?: 0 }.takeIf { it > 0 } ?: return emptyList()
    return detachments.mapNotNull { d ->
        val armies = d.units[unit]?.takeIf { it > 0 } ?: return@mapNotNull null
        UnitDetachmentAffinity(d.name, armies.toDouble() / withUnit, armies, d.armies)
    }.sortedByDescending { it.share }
}
