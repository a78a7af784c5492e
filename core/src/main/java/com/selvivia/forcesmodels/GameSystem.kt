package com.selvivia.forcesmodels

import com.selvivia.forcesmodels.GameSystemStatus.complete
import com.selvivia.forcesmodels.GameSystemStatus.experimental
import com.selvivia.forcesmodels.GameSystemStatus.partial
import com.selvivia.forcesmodels.GameSystemStatus.unsupported

/** How well the roster editor supports building rosters of a game system. */
enum class GameSystemStatus {
    complete,
    experimental,
    partial,
    unsupported,
    ;

    /** The badge text; the repositories list shows it as a warning for the statuses below [experimental]. */
    fun title(): String = when (this) {
        complete -> "Fully supported"
        experimental -> "Experimental"
        partial -> "Partly supported: some options may be missing"
        unsupported -> "Roster building not supported"
    }
}

/**
 * The game systems the app knows. [name] is stable: analytics, thumbnail keys and stored ids use it.
 * [rosterNames] are the exact `gameSystemName`s rosters of the system carry, the canonical one first.
 */
enum class GameSystem(
    val displayName: String,
    private val shortCode: String,
    val composingSupport: GameSystemStatus,
    val rosterNames: List<String> = emptyList(),
) {
    generic("Generic", "generic", unsupported),
    warhammer40k9thEdition("Warhammer 40,000 9th Edition", "40k9e", partial, listOf("Warhammer 40,000 9th Edition", "Warhammer 40,000 8th Edition")),
    warhammer40k10thEdition("Warhammer 40,000 10th Edition", "40k10e", complete, listOf("Warhammer 40,000 10th Edition", "wh40k-10e_main")),
    warhammer40k11thEdition("Warhammer 40,000 11th Edition", "40k11e", complete, listOf("Warhammer 40,000 11th Edition")),
    warhammerAgeOfSigmar("Age of Sigmar 3rd Edition", "aos3e", partial, listOf("Age of Sigmar")),
    warhammerAgeOfSigmar4thEdition("Age of Sigmar 4th Edition", "aos4e", complete, listOf("Age of Sigmar 4.0")),
    warhammerTheHorusHeresy2ndEdition("The Horus Heresy 2nd Edition", "hh2e", partial, listOf("Horus Heresy (2022)", "(HH V2) Horus Heresy (2022)")),
    warhammerTheHorusHeresy3rdEdition("The Horus Heresy 3rd Edition", "hh3e", complete, listOf("Horus Heresy 3rd Edition")),
    warhammerLegionsImperialis("Legions Imperialis", "li", experimental, listOf("Horus Heresy: Legions Imperialis")),
    warhammerTheOldWorld("The Old World", "tow", complete, listOf("Warhammer The Old World")),
    warcry("Warcry", "warcry", experimental, listOf("Warhammer Age of Sigmar: Warcry")),
    killTeam2ndEdition("Kill Team (2021)", "kt2e", partial, listOf("Warhammer 40,000: Kill Team (2021)")),
    killTeam3rdEdition("Kill Team (2024)", "kt3e", complete, listOf("Warhammer 40,000: Kill Team (2024)")),
    aeronauticaImperialis("Aeronautica Imperialis", "ai", experimental, listOf("Warhammer 40,000: Aeronautica Imperialis")),
    battlefleetGothic("Battlefleet Gothic", "bfg", experimental, listOf("Battlefleet Gothic")),
    adeptusTitanicus("Adeptus Titanicus", "at", experimental, listOf("Adeptus Titanicus 2018")),
    middleEarth("Middle-earth Strategy Battle Game", "mesbg", experimental, listOf("Middle-Earth Strategy Battle Game", "Middle Earth Strategy Battle Game")),
    middleEarthWarOfTheRohirrim("War of the Rohirrim", "wotr", experimental, listOf("Middle-Earth Strategy Battle Game v2 - War of the Rohirrim")),
    starcraft("StarCraft Tabletop Miniatures Game", "starcraft", experimental),
    bloodBowl("Blood Bowl", "bb", experimental, listOf("Blood Bowl")),
    warhammerArmiesProject("Warhammer Armies Project", "wap", experimental, listOf("Warhammer Armies Project")),
    ;

    /** The name the meta-report backend files this system under: its canonical roster name. */
    fun reportedName(): String = rosterNames.firstOrNull() ?: displayName

    /** The compact code stored with a roster's recent-file entry. */
    fun shortName(): String = shortCode

    companion object {
        /** The system whose rosters carry [gameSystemName] (exact match), or null. */
        fun fromRosterName(gameSystemName: String?): GameSystem? = entries.firstOrNull { gameSystemName in it.rosterNames }
    }
}
