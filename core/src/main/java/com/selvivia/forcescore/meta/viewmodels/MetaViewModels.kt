/*
 * Four meta view models built on MetaLoadingViewModel's keyed `load`: synergies and a unit graph,
 * both derived from one faction's unit and pair counts; per-country army totals; and the most used
 * units across factions. Each public call first sets or clears its StateFlows, then starts a load
 * whose key cancels any earlier load of the same kind. Lift compares how often two units are
 * fielded together with the rate their separate shares would predict, and both synergy views keep
 * only pairs with a lift above 1. Thumbnails of the listed units are fetched after the data is
 * published.
 */
package com.selvivia.forcescore.meta.viewmodels

import com.selvivia.forcescore.meta.models.UnitMetaStatDTO
import com.selvivia.forcescore.meta.repository.MetaRepository
import com.selvivia.forcescore.thumbnails.UnitThumbnailRepository
import com.selvivia.forcescore.tournaments.models.CountryDisplayNames
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** A unit of a faction, in [share] (0…1) of its armies, with the units taken with it more often than by chance. */
data class UnitSynergy(val name: String, val armies: Int, val share: Float, val pairings: List<UnitPairing>)

/** For each unit of the selected faction, the units that go with it (lift above 1), most often first. */
class MetaSynergiesViewModel(
    private val metaRepository: MetaRepository,
    private val gameSystemName: String,
    unitThumbnailRepository: UnitThumbnailRepository,
) : MetaLoadingViewModel(gameSystemName, unitThumbnailRepository) {
    private val _selectedFaction = MutableStateFlow<String?>(null)
    val selectedFaction: StateFlow<String?> = _selectedFaction

    private val _synergies = MutableStateFlow<List<UnitSynergy>>(emptyList())
    val synergies: StateFlow<List<UnitSynergy>> = _synergies

    fun select(faction: String) {
        _selectedFaction.value = faction
        // Cleared at once so the previous faction's synergies are not shown while the new faction
        // loads.
        _synergies.value = emptyList()
        load("synergies") {
            val counts = metaRepository.getUnitCounts(gameSystemName, faction)
            // Units with the most armies come first. A null lift, where the other unit is in no
            // army, counts as 0 and is dropped. A faction reporting zero armies divides by 1
            // instead of 0. For example, a unit in 30 of 120 armies gets a share of 0.25.
            _synergies.value = counts.units.entries.sortedByDescending { it.value }.map { (unit, armies) ->
                val pairings = counts.pairingsOf(unit).filter { (it.liftMultiplier ?: 0.0) > 1.0 }
                UnitSynergy(unit, armies, armies.toFloat() / counts.armies.coerceAtLeast(1), pairings)
            }
            loadThumbnails(counts.units.keys)
        }
    }
}

data class UnitGraphNode(val name: String, val armies: Int, val share: Float)

/** Two units taken together in [armies] armies, [lift] times as often as by chance. */
data class UnitGraphEdge(val first: String, val second: String, val armies: Int, val lift: Double)

data class UnitGraph(val faction: String, val nodes: List<UnitGraphNode>, val edges: List<UnitGraphEdge>)

/** A faction's units as a graph: a node per unit, an edge per pair taken together more than by chance. */
class UnitGraphViewModel(
    private val metaRepository: MetaRepository,
    private val gameSystemName: String,
    unitThumbnailRepository: UnitThumbnailRepository,
) : MetaLoadingViewModel(gameSystemName, unitThumbnailRepository) {
    private val _graphFactions = MutableStateFlow<List<String>>(emptyList())

    /** The factions of the latest report, most armies first. */
    val graphFactions: StateFlow<List<String>> = _graphFactions

    private val _graphFaction = MutableStateFlow<String?>(null)
    val graphFaction: StateFlow<String?> = _graphFaction

    private val _graph = MutableStateFlow<UnitGraph?>(null)
    val graph: StateFlow<UnitGraph?> = _graph

    init {
        load("factions") {
            val (from, to) = lastYear()
            _graphFactions.value = metaRepository.getMetaReports(gameSystemName, null, from, to).firstOrNull()
                ?.results?.entries?.sortedByDescending { it.value.value }?.map { it.key }.orEmpty()
        }
    }

    fun selectFaction(name: String) {
        _graphFaction.value = name
        _graph.value = null
        load("graph") {
            val counts = metaRepository.getUnitCounts(gameSystemName, name)
            val total = counts.armies.coerceAtLeast(1).toDouble()
            val edges = counts.pairs.mapNotNull { pair ->
                val expected = (counts.units[pair.first] ?: 0) / total * (counts.units[pair.second] ?: 0) / total
                // Observed rate over expected. If the pair is in 36 armies: 36 / 100 / 0.24 = 1.5.
                // A unit missing from `units` makes `expected` 0, and the pair is skipped.
                val lift = if (expected > 0) pair.armies / total / expected else return@mapNotNull null
                // Keeps only pairs taken together more often than chance predicts.
                UnitGraphEdge(pair.first, pair.second, pair.armies, lift).takeIf { lift > 1.0 }
            }
            _graph.value = UnitGraph(
                faction = name,
                nodes = counts.units.entries.sortedByDescending { it.value }.map { UnitGraphNode(it.key, it.value, (it.value / total).toFloat()) },
                edges = edges.sortedByDescending { it.lift },
            )
            loadThumbnails(counts.units.keys)
        }
    }
}

/** A country's armies: [share] (0…1) of all reported, and its most played faction's share of its own. */
data class CountryMeta(
    val countryCode: String,
    val countryName: String,
    val armies: Int,
    val share: Float,
    val topFaction: String?,
    val topFactionShare: Float,
)

/**
 * The countries' army totals for the world map. It lists no units, so it has no thumbnail
 * repository.
 */
class MetaWorldMapViewModel(
    private val metaRepository: MetaRepository,
    private val gameSystemName: String,
) : MetaLoadingViewModel(gameSystemName, unitThumbnailRepository = null) {
    private val _countries = MutableStateFlow<List<CountryMeta>>(emptyList())

    /** Most armies first. */
    val countries: StateFlow<List<CountryMeta>> = _countries

    /**
     * Set only at the end of a block that succeeded. After a failure it stays false, so the next
     * `loadIfNeeded` tries again.
     */
    private var loaded = false

    /** Loads once; again only after a failure. */
    fun loadIfNeeded() {
        if (loaded || isLoading.value) return
        load("countries") {
            val countries = metaRepository.getCountries(gameSystemName)
            // `coerceAtLeast(1)` makes an empty response give shares of 0 rather than NaN.
            val total = countries.sumOf { it.armies }.coerceAtLeast(1).toFloat()
            _countries.value = countries.sortedByDescending { it.armies }.map { country ->
                val top = country.factions.maxByOrNull { it.value }
                // Falls back to the country code when no English name is known. `topFactionShare`
                // is measured against the country's own armies: 20 of 50 gives 0.4.
                CountryMeta(
                    countryCode = country.countryCode,
                    countryName = CountryDisplayNames.englishNameFor(country.countryCode) ?: country.countryCode,
                    armies = country.armies,
                    share = country.armies / total,
                    topFaction = top?.key,
                    topFactionShare = top?.let { it.value.toFloat() / country.armies.coerceAtLeast(1) } ?: 0f,
                )
            }
            loaded = true
        }
    }
}

/** The most used units of a game system across its factions. */
class MetaTopUnitsViewModel(
    private val metaRepository: MetaRepository,
    unitThumbnailRepository: UnitThumbnailRepository,
) : MetaLoadingViewModel(gameSystemName = "", unitThumbnailRepository) {
    private val _units = MutableStateFlow<List<UnitMetaStatDTO>>(emptyList())

    /** Most armies first. */
    val units: StateFlow<List<UnitMetaStatDTO>> = _units

    /**
     * Overloads the inherited protected `load(key, block)`; the two-argument call inside resolves
     * to the base method.
     */
    fun load(gameSystemReportedName: String) {
        _units.value = emptyList()
        load("units") {
            // Null faction and null country ask for every faction's most used units worldwide.
            _units.value = metaRepository.getUnitStats(gameSystemReportedName, null, null).sortedByDescending { it.percentOfArmiesContaining }
            // The base class was given an empty system name, so the system is passed explicitly
            // for the thumbnail lookup.
            loadThumbnails(_units.value.map { it.name }, gameSystemReportedName)
        }
    }
}
