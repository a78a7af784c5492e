package com.selvivia.forcescore.meta.models

import kotlinx.serialization.Serializable

/** One faction's army count in a report; [group] is its grand alliance or super-faction, when it has one. */
@Serializable
data class ReportItem(val value: Int, val hexColor: String? = null, val group: String? = null)

/** Armies by faction for [gameSystem] reported from [fromDate] to [toDate] (yyyy-MM-dd). */
@Serializable
data class BasicGameSystemReportDTO(
    val gameSystem: String,
    val fromDate: String,
    val toDate: String,
    val results: Map<String, ReportItem>,
)

/** How factions are grouped in the pie: by the report items' groups, or not at all. */
enum class FactionGroupingStyle { WARHAMMER_40K, AGE_OF_SIGMAR, NONE }

/** A pie slice: a faction, or a group of [factions]; [share] of all armies (0…1). */
data class FactionSlice(
    val name: String,
    val hexColor: String?,
    val armies: Int,
    val share: Float,
    val factions: List<FactionSlice> = emptyList(),
)

/** A loadout choice and the share (0…1) of the unit's armies that take it. */
@Serializable
data class UnitLoadoutOptionDTO(val name: String, val percentOfArmiesWithUnit: Float)

/** How a unit is used: the share (0…1) of armies that field it, and how many copies they field. */
@Serializable
data class UnitMetaStatDTO(
    val name: String,
    val percentOfArmiesContaining: Float,
    val meanAmount: Float,
    val medianAmount: Float,
    val mostCommonAmount: Int,
    val topLoadouts: List<UnitLoadoutOptionDTO>? = null,
    /** Set in lists across factions (top units). */
    val faction: String? = null,
)

/** A faction's army count and how many of its armies hold each unit and each pair of units. */
@Serializable
data class FactionUnitCountsDTO(
    val faction: String,
    val armies: Int,
    val units: Map<String, Int>,
    val pairs: List<UnitPairCountDTO>,
)

@Serializable
data class UnitPairCountDTO(val first: String, val second: String, val armies: Int)

/** A detachment of one faction: its army count and how many of those hold each unit. */
@Serializable
data class DetachmentCountsDTO(val name: String, val armies: Int, val units: Map<String, Int>)

/** Armies reported from one country, by faction. */
@Serializable
data class CountryMetaDTO(val countryCode: String, val armies: Int, val factions: Map<String, Int>)
