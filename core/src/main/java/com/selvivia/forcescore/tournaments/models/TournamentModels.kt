package com.selvivia.forcescore.tournaments.models

import com.selvivia.forcesmodels.GameSystem
import kotlinx.serialization.Serializable
import java.util.Locale

/** A game system as tournament results file it: [apiKey] and [apiEdition] select its events. */
enum class TournamentGameSystem(val displayName: String, val apiKey: String, val apiEdition: String, val gameSystem: GameSystem) {
    WARHAMMER_40K("Warhammer 40,000", "40k", "10", GameSystem.warhammer40k10thEdition),
    WARHAMMER_40K_11TH("Warhammer 40,000 (11th)", "40k", "11", GameSystem.warhammer40k11thEdition),
    AGE_OF_SIGMAR("Age of Sigmar", "aos", "4", GameSystem.warhammerAgeOfSigmar4thEdition),
    ;

    companion object {
        /** The tournament results of a meta game system (its reported name), or null when there are none. */
        fun forReportedName(gameSystemName: String): TournamentGameSystem? = entries.firstOrNull { it.gameSystem.reportedName() == gameSystemName }
    }
}

/** A faction's tournament games; [winRate] counts a draw as half a win. */
@Serializable
data class BCPFactionStatDTO(
    val faction: String,
    val players: Int,
    val games: Int,
    val wins: Int,
    val losses: Int,
    val draws: Int,
) {
    val winRate: Float get() = if (games == 0) 0f else (wins + draws / 2f) / games
}

@Serializable
data class BCPCountryStatDTO(val countryCode: String, val events: Int, val players: Int)

/** One faction's games in one month (yyyy-MM). */
@Serializable
data class TournamentMonthDTO(val month: String, val faction: String, val games: Int, val wins: Int, val draws: Int = 0)

/** An event's top placings. [date] is yyyy-MM-dd. */
@Serializable
data class TournamentPodiumDTO(
    val eventName: String,
    val date: String,
    val countryCode: String?,
    val players: Int,
    val placings: List<PodiumPlacingDTO>,
)

@Serializable
data class PodiumPlacingDTO(val rank: Int, val player: String, val faction: String)

object CountryDisplayNames {
    /** "GB" → "United Kingdom"; null for a code that names no country. */
    fun englishNameFor(code: String): String? = runCatching { Locale.Builder().setRegion(code).build() }.getOrNull()
        ?.getDisplayCountry(Locale.ENGLISH)
        ?.takeIf { it.isNotBlank() && !it.equals(code, ignoreCase = true) }
}
