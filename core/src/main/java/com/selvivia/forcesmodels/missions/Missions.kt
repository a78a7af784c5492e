/*
 * Supplies fixed plan choices per game system as name-and-description pairs: primary missions,
 * deployment maps, secondary missions and Age of Sigmar battle tactics. Each type's companion
 * forGameSystem builds a new hard-coded list on each call for the systems it matches. Every other
 * system gets an empty list, so empty means there is nothing to offer.
 */
package com.selvivia.forcesmodels.missions

import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystem.warhammer40k10thEdition
import com.selvivia.forcesmodels.GameSystem.warhammer40k11thEdition
import com.selvivia.forcesmodels.GameSystem.warhammerAgeOfSigmar
import com.selvivia.forcesmodels.GameSystem.warhammerAgeOfSigmar4thEdition

// The choices a game plan can be made for; each list is what the plan dialog offers for a game system.

/** A primary mission (or AoS battleplan). 40k 11th edition derives it from the two force dispositions. */
data class Mission(val name: String, val description: String) {
    companion object {
        /**
         * Only 40k 10th edition and the two Age of Sigmar systems have lists here. 11th edition
         * falls to the else branch and gets none.
         */
        fun forGameSystem(gameSystem: GameSystem): List<Mission> = when (gameSystem) {
            warhammer40k10thEdition -> listOf(
                Mission("Take and Hold", "Score for each objective you control, from the second battle round."),
                Mission("Supply Drop", "Objectives in no man's land are removed as the game goes on; the last ones score more."),
                Mission("Purge the Foe", "Score for holding objectives and for destroying more units than your opponent each round."),
                Mission("Scorched Earth", "Hold objectives, or burn those in the enemy's half for a bigger score."),
            )
            // Both Age of Sigmar editions share the same three battleplans.
            warhammerAgeOfSigmar, warhammerAgeOfSigmar4thEdition -> listOf(
                Mission("Passing Seasons", "Matched-play battleplan."),
                Mission("Paths of the Fey", "Matched-play battleplan."),
                Mission("Cyclic Shifts", "Matched-play battleplan."),
            )
            else -> emptyList()
        }
    }
}

/** A deployment map for systems drawn from text only (10th edition uses the same zones as the 11th). */
data class DeploymentMapData(val name: String, val description: String) {
    companion object {
        /**
         * Only 10th edition gets maps: one per W40k11eDeploymentPattern entry, in the enum's
         * order, with its display name and description. 11th edition gets an empty list here.
         */
        fun forGameSystem(gameSystem: GameSystem): List<DeploymentMapData> =
            if (gameSystem == warhammer40k10thEdition) W40k11eDeploymentPattern.entries.map { DeploymentMapData(it.displayName, it.description) } else emptyList()
    }
}

/**
 * A secondary mission offered for 40k 10th and 11th edition.
 */
data class SecondaryMissionData(val name: String, val description: String) {
    companion object {
        /**
         * Both 40k editions share the same five secondaries; every other system gets none.
         */
        fun forGameSystem(gameSystem: GameSystem): List<SecondaryMissionData> =
            if (gameSystem != warhammer40k10thEdition && gameSystem != warhammer40k11thEdition) emptyList() else listOf(
                SecondaryMissionData("Assassination", "Destroy enemy characters."),
                SecondaryMissionData("Bring It Down", "Destroy enemy monsters and vehicles."),
                SecondaryMissionData("Behind Enemy Lines", "End turns with units in the enemy deployment zone."),
                SecondaryMissionData("Engage on All Fronts", "Have units in several table quarters away from the centre."),
                SecondaryMissionData("Area Denial", "Keep enemy units away from the centre of the battlefield."),
            )
    }
}

/**
 * An Age of Sigmar battle tactic.
 */
data class AoSBattleTacticData(val name: String, val description: String) {
    companion object {
        /**
         * Both Age of Sigmar editions share the same five tactics; every other system gets none.
         */
        fun forGameSystem(gameSystem: GameSystem): List<AoSBattleTacticData> =
            if (gameSystem != warhammerAgeOfSigmar && gameSystem != warhammerAgeOfSigmar4thEdition) emptyList() else listOf(
                AoSBattleTacticData("Broken Ranks", "Destroy an enemy battleline unit."),
                AoSBattleTacticData("Conquer", "Take an objective your opponent controls."),
                AoSBattleTacticData("Slay the Warlord", "Slay the enemy general."),
                AoSBattleTacticData("Gaining Momentum", "Destroy a chosen enemy unit and control more objectives than your opponent."),
                AoSBattleTacticData("Desecrate Their Lands", "Control a terrain feature in enemy territory at the end of the turn."),
            )
    }
}
