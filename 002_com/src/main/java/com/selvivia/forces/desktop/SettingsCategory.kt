package com.selvivia.forces.desktop

import com.selvivia.forcesmodels.GameSystem
import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.symbol_bar_chart_24
import forces.forcescore.generated.resources.symbol_blur_on_24
import forces.forcescore.generated.resources.symbol_campaign_24
import forces.forcescore.generated.resources.symbol_camera_24
import forces.forcescore.generated.resources.symbol_info_24
import forces.forcescore.generated.resources.symbol_monitor_24
import forces.forcescore.generated.resources.symbol_speed_24
import forces.forcescore.generated.resources.symbol_star_shine_24
import org.jetbrains.compose.resources.DrawableResource

/**
 * Entries with no section are top-level pages and carry an icon. Game-system entries set section
 * and gameSystem and leave icon null. Declaration order fixes the order of entries and ordinal.
 */
enum class SettingsCategory(
    val label: String,
    val section: String? = null,
    val groupLabel: String? = null,
    val editionChip: String? = null,
    val icon: DrawableResource? = null,
    val gameSystem: GameSystem? = null
) {
    ForcesPro("Forces Pro", icon = Res.drawable.symbol_star_shine_24),

    /**
     * supportsCustomIcons is read once, when the enum class initializes, so this label stays fixed
     * for the rest of the process.
     */
    Theme(
        label = if (supportsCustomIcons) "Themes & Icons" else "Themes",
        icon = Res.drawable.symbol_blur_on_24
    ),

    Display("Display", icon = Res.drawable.symbol_monitor_24),



    Media("Media", icon = Res.drawable.symbol_camera_24),

    Mathhammer("Mathhammer", icon = Res.drawable.symbol_bar_chart_24),

    Experimental("Experimental", icon = Res.drawable.symbol_speed_24),

    WhatsNew("What's New", icon = Res.drawable.symbol_campaign_24),

    Help("Help", icon = Res.drawable.symbol_info_24),

    // Game systems
    AdeptusTitanicus(
        label = "Adeptus Titanicus",
        section = "Game Systems",
        gameSystem = GameSystem.adeptusTitanicus
    ),
    AeronauticaImperialis(
        label = "Aeronautica Imperialis",
        section = "Game Systems",
        gameSystem = GameSystem.aeronauticaImperialis
    ),
    /**
     * Editions of one game share groupLabel and differ only by editionChip. Label is groupLabel
     * plus chip, e.g. "Age of Sigmar" + "4e". The newer edition is declared first.
     */
    AgeOfSigmar4e(
        label = "Age of Sigmar 4e",
        section = "Game Systems",
        groupLabel = "Age of Sigmar",
        editionChip = "4e",
        gameSystem = GameSystem.warhammerAgeOfSigmar4thEdition
    ),
    AgeOfSigmar3e(
        label = "Age of Sigmar 3e",
        section = "Game Systems",
        groupLabel = "Age of Sigmar",
        editionChip = "3e",
        gameSystem = GameSystem.warhammerAgeOfSigmar
    ),
    BattlefleetGothic(
        label = "Battlefleet Gothic",
        section = "Game Systems",
        gameSystem = GameSystem.battlefleetGothic
    ),
    KillTeam3e(
        label = "Kill Team 3e",
        section = "Game Systems",
        groupLabel = "Kill Team",
        editionChip = "3e",
        gameSystem = GameSystem.killTeam3rdEdition
    ),
    KillTeam2e(
        label = "Kill Team 2e",
        section = "Game Systems",
        groupLabel = "Kill Team",
        editionChip = "2e",
        gameSystem = GameSystem.killTeam2ndEdition
    ),
    LegionsImperialis(
        label = "Legions Imperialis",
        section = "Game Systems",
        gameSystem = GameSystem.warhammerLegionsImperialis
    ),
    MiddleEarth(
        label = "Middle-earth: Strategy Battle Game",
        section = "Game Systems",
        gameSystem = GameSystem.middleEarth
    ),
    /**
     * Game systems go in alphabetical order of label, so "The Horus Heresy" sits under T, after
     * Middle-earth.
     */
    HorusHeresy3e(
        label = "The Horus Heresy 3e",
        section = "Game Systems",
        groupLabel = "The Horus Heresy",
        editionChip = "3e",
        gameSystem = GameSystem.warhammerTheHorusHeresy3rdEdition
    ),
    HorusHeresy2e(
        label = "The Horus Heresy 2e",
        section = "Game Systems",
        groupLabel = "The Horus Heresy",
        editionChip = "2e",
        gameSystem = GameSystem.warhammerTheHorusHeresy2ndEdition
    ),
    /**
     * This entry has its own gameSystem and no groupLabel, so it is not an edition of MiddleEarth.
     */
    WarOfTheRohirrim(
        label = "War of the Rohirrim",
        section = "Game Systems",
        gameSystem = GameSystem.middleEarthWarOfTheRohirrim
    ),
    Warcry(
        label = "Warcry",
        section = "Game Systems",
        gameSystem = GameSystem.warcry
    ),
    Warhammer40k10e(
        label = "Warhammer 40k 10e",
        section = "Game Systems",
        groupLabel = "Warhammer 40k",
        editionChip = "10e",
        gameSystem = GameSystem.warhammer40k10thEdition
    ),
    Warhammer40k9e(
        label = "Warhammer 40k 9e",
        section = "Game Systems",
        groupLabel = "Warhammer 40k",
        editionChip = "9e",
        gameSystem = GameSystem.warhammer40k9thEdition
    ),
    WarhammerTheOldWorld(
        label = "Warhammer: The Old World",
        section = "Game Systems",
        gameSystem = GameSystem.warhammerTheOldWorld
    ),
}
