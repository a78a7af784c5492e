/*
 * Turns a Battlefleet Gothic roster into ships and armaments. Each unit is a BFGUnit, whose init
 * walks its selection tree once. A selection with a Shields or Turrets profile becomes a ship.
 * Each profile with an arc or firepower/strength column becomes an armament owned by the nearest
 * ship at or above it. armament reads kind, arcs, strength and range from the profile's name and
 * columns, and numbers pulls out the digits.
 */
package com.selvivia.forcesmodels.battlefleetgothic

import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GenericProfile
import com.selvivia.forcesmodels.RosterForce
import com.selvivia.forcesmodels.RosterUnit
import com.selvivia.forcesmodels.toProfiles

class BFGForce(roster: RosterVO) : RosterForce(roster, GameSystem.battlefleetGothic, ::BFGUnit)

enum class BFGArmamentKind { BATTERY, BOMBARDMENT_CANNON, LANCE, TORPEDOES, LAUNCH_BAY, NOVA_CANNON, UNKNOWN }

/** Fire arcs: prow, port, starboard and aft. */
enum class BFGFireArc { FRONT, LEFT, RIGHT, REAR }

/** A ship selection: [count] ships (an escort squadron's number) sharing the ship [profile]. */
data class BFGModel(val name: String, val count: String?, val profile: GenericProfile?)

/** A weapon of ship [ownerName]: [strengthValue] is firepower or strength per ship, [rangeCm] null for ordnance. */
data class BFGArmament(
    val name: String,
    val kind: BFGArmamentKind,
    val strengthValue: Int?,
    val rangeCm: Int?,
    val arcs: Set<BFGFireArc>,
    val ownerName: String?,
) {
    fun bearsOn(arc: BFGFireArc): Boolean = arc in arcs
}

/** A ship's defences; armour "6/5" reads as prow 6, flanks 5. */
data class BFGShipStats(val hits: Int, val shields: Int, val prowArmour: Int, val flankArmour: Int, val turrets: Int) {
    companion object {
        /**
         * Hits takes the last number, so "Cruiser/8" gives 8. Armour "6/5" gives prow 6 and flank
         * 5, and a lone "5" gives 5 for both. With no hits number or no armour number, there are
         * no stats.
         */
        fun fromModel(model: BFGModel): BFGShipStats? {
            val p = model.profile ?: return null
            val armour = p["Armour", "Armor"]?.numbers().orEmpty()
            return BFGShipStats(
                hits = p["Hits", "Type/Hits"]?.numbers()?.lastOrNull() ?: return null,
                shields = p["Shields"]?.numbers()?.firstOrNull() ?: 0,
                prowArmour = armour.firstOrNull() ?: return null,
                flankArmour = armour.last(),
                turrets = p["Turrets"]?.numbers()?.firstOrNull() ?: 0,
            )
        }
    }
}

class BFGUnit(selection: SelectionVO, costName: String?) : RosterUnit(selection, GameSystem.battlefleetGothic, costName) {
    val models: List<BFGModel>
    val allArmaments: List<BFGArmament>
    val isEscort: Boolean

    init {
        val models = mutableListOf<BFGModel>()
        val armaments = mutableListOf<BFGArmament>()
        // A weapon belongs to the nearest ship selection above it (or its own).
        fun visit(s: SelectionVO, owner: String?) {
            val own = s.profiles.asSequence().toProfiles()
            // Only the first such profile is the ship. A selection with none passes its parent's
            // ship name down to its children.
            val ship = own.firstOrNull { it["Shields"] != null || it["Turrets"] != null }
            if (ship != null) models += BFGModel(s.name, s.number, ship)
            val shipName = if (ship != null) s.name else owner
            own.filter { it["Fire Arc", "Firepower/Strength", "Firepower", "Strength"] != null }.forEach { armaments += armament(it, shipName) }
            s.selections.forEach { visit(it, shipName) }
        }
        // The root starts with no owner, so weapons not under any ship get a null ownerName.
        visit(selection, null)
        this.models = models
        allArmaments = armaments
        // A unit is an escort when a keyword, or a ship's Type/Hits (else Type) column, contains
        // "Escort" in any case.
        isEscort = keywords.any { it.contains("Escort", ignoreCase = true) } ||
            models.any { it.profile?.get("Type/Hits", "Type").orEmpty().contains("Escort", ignoreCase = true) }
    }
}

private fun armament(p: GenericProfile, owner: String?): BFGArmament {
    val n = p.name.lowercase()
    // The first match wins, so "Nova Cannon" is never BATTERY and "Torpedo Bay" is TORPEDOES, not
    // LAUNCH_BAY.
    val kind = when {
        "nova" in n -> BFGArmamentKind.NOVA_CANNON
        "bombardment" in n -> BFGArmamentKind.BOMBARDMENT_CANNON
        "lance" in n -> BFGArmamentKind.LANCE
        "torpedo" in n -> BFGArmamentKind.TORPEDOES
        "bay" in n -> BFGArmamentKind.LAUNCH_BAY
        "batter" in n || "weapon" in n || "gun" in n -> BFGArmamentKind.BATTERY
        else -> BFGArmamentKind.UNKNOWN
    }
    val arcText = p["Fire Arc", "Arc"].orEmpty().lowercase()
    // An "all" anywhere gives all four arcs. Otherwise the text is split on non-letters and known
    // words map to arcs, so "Left/Front" gives LEFT and FRONT, and unknown words drop out.
    val arcs = if ("all" in arcText) BFGFireArc.entries.toSet() else arcText.split(Regex("[^a-z]+")).mapNotNull {
        when (it) {
            "front", "prow", "forward" -> BFGFireArc.FRONT
            "left", "port" -> BFGFireArc.LEFT
            "right", "starboard" -> BFGFireArc.RIGHT
            "rear", "aft" -> BFGFireArc.REAR
            else -> null
        }
    }.toSet()
    // Torpedoes and launch bays keep no range, so their Range/Speed value is never read as a
    // range.
    val ordnance = kind == BFGArmamentKind.TORPEDOES || kind == BFGArmamentKind.LAUNCH_BAY
    return BFGArmament(
        name = p.name,
        kind = kind,
        strengthValue = p["Firepower/Strength", "Firepower", "Strength"]?.numbers()?.firstOrNull(),
        rangeCm = if (ordnance) null else p["Range/Speed", "Range"]?.numbers()?.firstOrNull(),
        arcs = arcs,
        ownerName = owner,
    )
}

/**
 * Returns each run of digits in order, so "6/5+" gives [6, 5]. Text with no digits gives an empty
 * list, and a run too long for Int throws.
 */
private fun String.numbers(): List<Int> = Regex("\\d+").findAll(this).map { it.value.toInt() }.toList()
