/*
 * Enumerates the Settings sidebar entries. Constructor defaults let app-level entries give only a
 * label and an icon. Game-system entries add a section, a GameSystem and, for systems with several
 * editions, a shared groupLabel plus an editionChip. Entries without a section are the app-level
 * ones, and every game-system entry uses the section text "Game Systems" and leaves icon null. The
 * editions of one group are declared next to each other, newest first, so a pass over the entries
 * in declaration order meets each group as one consecutive run, matching the single row that
 * SidebarRowItem.Edition holds.
 */
package com.selvivia.forces.desktop

import com.selvivia.forcesmodels.GameSystem
import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.symbol_bar_chart_24
import forces.forcescore.generated.resources.symbol_blur_on_24
import forces.forcescore.generated.resources.symbol_camera_24
import forces.forcescore.generated.resources.symbol_campaign_24
import forces.forcescore.generated.resources.symbol_download_24
import forces.forcescore.generated.resources.symbol_info_24
import forces.forcescore.generated.resources.symbol_monitor_24
import forces.forcescore.generated.resources.symbol_shield_24
import forces.forcescore.generated.resources.symbol_speed_24
import forces.forcescore.generated.resources.symbol_star_shine_24
import org.jetbrains.compose.resources.DrawableResource

/** Sidebar categories of the Settings window: app-level entries first, then Game Systems. */
enum class SettingsCategory(
    val label: String,
    val section: String? = null,
    val groupLabel: String? = null,
    val editionChip: String? = null,
    val icon: DrawableResource? = null,
    val gameSystem: GameSystem? = null,
) {
    /**
     * App-level entries set only label and icon, so section, groupLabel, editionChip and
     * gameSystem stay null for each of them.
     */
    ForcesPro("Forces Pro", icon = Res.drawable.symbol_star_shine_24),
    Account("Account", icon = Res.drawable.symbol_shield_24),
    Theme("Themes & Style", icon = Res.drawable.symbol_blur_on_24),
    General("General", icon = Res.drawable.symbol_monitor_24),
    Media("Media", icon = Res.drawable.symbol_camera_24),
    Data("Data", icon = Res.drawable.symbol_download_24),
    /**
     * Privacy uses the same shield drawable as Account, so these two rows differ only by label.
     */
    Privacy("Privacy", icon = Res.drawable.symbol_shield_24),
    Mathhammer("Mathhammer", icon = Res.drawable.symbol_bar_chart_24),
    Experimental("Experimental", icon = Res.drawable.symbol_speed_24),
    WhatsNew("What's New", icon = Res.drawable.symbol_campaign_24),
    Help("Help", icon = Res.drawable.symbol_info_24),

    // ── Game Systems ────────────────────────────────────────────────────
    // Single-edition systems are one entry each. Multi-edition systems are
    // separate entries per edition that share a groupLabel and carry an
    // editionChip.
    AdeptusTitanicus(
        label = "Adeptus Titanicus",
        section = "Game Systems",
        gameSystem = GameSystem.adeptusTitanicus,
    ),
    AeronauticaImperialis(
        label = "Aeronautica Imperialis",
        section = "Game Systems",
        gameSystem = GameSystem.aeronauticaImperialis,
    ),
    AgeOfSigmar4e(
        label = "Age of Sigmar 4e",
        section = "Game Systems",
        groupLabel = "Age of Sigmar",
        editionChip = "4e",
        gameSystem = GameSystem.warhammerAgeOfSigmar4thEdition,
    ),
    /**
     * This 3e entry maps to the plain warhammerAgeOfSigmar value while 4e maps to an edition-named
     * one, so the edition is read from editionChip and the constant name, not from the GameSystem
     * name.
     */
    AgeOfSigmar3e(
        label = "Age of Sigmar 3e",
        section = "Game Systems",
        groupLabel = "Age of Sigmar",
        editionChip = "3e",
        gameSystem = GameSystem.warhammerAgeOfSigmar,
    ),
    BattlefleetGothic(
        label = "Battlefleet Gothic",
        section = "Game Systems",
        gameSystem = GameSystem.battlefleetGothic,
    ),
    /**
     * Kill Team editions follow the same pattern: identical groupLabel text on both entries, with
     * the newer edition declared first.
     */
    KillTeam3e(
        label = "Kill Team 3e",
        section = "Game Systems",
        groupLabel = "Kill Team",
        editionChip = "3e",
        gameSystem = GameSystem.killTeam3rdEdition,
    ),
    KillTeam2e(
        label = "Kill Team 2e",
        section = "Game Systems",
        groupLabel = "Kill Team",
        editionChip = "2e",
        gameSystem = GameSystem.killTeam2ndEdition,
    ),
    LegionsImperialis(
        label = "Legions Imperialis",
        section = "Game Systems",
        gameSystem = GameSystem.warhammerLegionsImperialis,
    ),
    /**
     * Single-edition entry, so groupLabel and editionChip stay null; it maps to a different
     * GameSystem from WarOfTheRohirrim below.
     */
    MiddleEarth(
        label = "Middle-earth: Strategy Battle Game",
        section = "Game Systems",
        gameSystem = GameSystem.middleEarth,
    ),
    HorusHeresy3e(
        label = "The Horus Heresy 3e",
        section = "Game Systems",
        groupLabel = "The Horus Heresy",
        editionChip = "3e",
        gameSystem = GameSystem.warhammerTheHorusHeresy3rdEdition,
    ),
    HorusHeresy2e(
        label = "The Horus Heresy 2e",
        section = "Game Systems",
        groupLabel = "The Horus Heresy",
        editionChip = "2e",
        gameSystem = GameSystem.warhammerTheHorusHeresy2ndEdition,
    ),
    WarOfTheRohirrim(
        label = "War of the Rohirrim",
        section = "Game Systems",
        gameSystem = GameSystem.middleEarthWarOfTheRohirrim,
    ),
    Starcraft(
        label = "Starcraft",
        section = "Game Systems",
        gameSystem = GameSystem.starcraft,
    ),
    Warcry(
        label = "Warcry",
        section = "Game Systems",
        gameSystem = GameSystem.warcry,
    ),
    /**
     * Warhammer 40k is the one group with three editions; each entry's label and editionChip
     * repeat the same edition text, so renaming an edition means editing both together.
     */
    Warhammer40k11e(
        label = "Warhammer 40k 11e",
        section = "Game Systems",
        groupLabel = "Warhammer 40k",
        editionChip = "11e",
        gameSystem = GameSystem.warhammer40k11thEdition,
    ),
    Warhammer40k10e(
        label = "Warhammer 40k 10e",
        section = "Game Systems",
        groupLabel = "Warhammer 40k",
        editionChip = "10e",
        gameSystem = GameSystem.warhammer40k10thEdition,
    ),
    Warhammer40k9e(
        label = "Warhammer 40k 9e",
        section = "Game Systems",
        groupLabel = "Warhammer 40k",
        editionChip = "9e",
        gameSystem = GameSystem.warhammer40k9thEdition,
    ),
    /**
     * Last constant with no trailing comma; adding a member function or property to the enum body
     * would need a semicolon after it.
     */
    WarhammerTheOldWorld(
        label = "Warhammer: The Old World",
        section = "Game Systems",
        gameSystem = GameSystem.warhammerTheOldWorld,
    )
}
