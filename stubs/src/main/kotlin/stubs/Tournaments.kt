// Stands in for the tournament results server (`/api/tournaments/…`): every answer is computed from
// the players' results in stubs/data/tournaments.csv.
package stubs

import com.selvivia.forcescore.tournaments.models.BCPCountryStatDTO
import com.selvivia.forcescore.tournaments.models.BCPFactionStatDTO
import com.selvivia.forcescore.tournaments.models.PodiumPlacingDTO
import com.selvivia.forcescore.tournaments.models.TournamentMonthDTO
import com.selvivia.forcescore.tournaments.models.TournamentPodiumDTO
import java.io.File
import java.time.LocalDate

/**
 * Parses the CSV rows once into Result records, and each route filters them by the system and
 * edition query values before grouping and summing them into DTOs. The country query narrows every
 * route except the countries route, which passes null to ignore it. Podiums list events newest
 * first, each with its top three players.
 */
class Tournaments(file: File) {
    private class Result(
        val event: String,
        val system: String,
        val edition: String,
        val country: String,
        val date: LocalDate,
        val player: String,
        val faction: String,
        val wins: Int,
        val losses: Int,
        val draws: Int,
    ) {
        val games get() = wins + losses + draws
    }

    // Columns: event; system; edition; country; months ago; player; faction; wins; losses; draws.
    private val results = readCsv(file).map { c -> Result(c[0], c[1], c[2], c[3], monthsAgo(c[4]), c[5], c[6], c[7].toInt(), c[8].toInt(), c[9].toInt()) }

    /** The results of the system and edition asked for, of one country when it is given. */
    private fun Call.results(country: String? = query["country"]) =
        results.filter { it.system == query("system") && it.edition == query("edition") && (country == null || it.country == country) }

    fun routes(router: Router) {
        router.get("/api/tournaments/factions") { call ->
            ok(
                call.results().groupBy { it.faction }.map { (faction, rows) ->
                    BCPFactionStatDTO(faction, rows.size, rows.sumOf { it.games }, rows.sumOf { it.wins }, rows.sumOf { it.losses }, rows.sumOf { it.draws })
                },
            )
        }
        router.get("/api/tournaments/countries") { call ->
            ok(call.results(country = null).groupBy { it.country }.map { (code, rows) -> BCPCountryStatDTO(code, rows.distinctBy { it.event }.size, rows.size) })
        }
        router.get("/api/tournaments/trends") { call ->
            val rows = call.results().groupBy { it.date.toString().take(7) to it.faction }
            ok(rows.entries.sortedBy { it.key.first }.map { (key, list) -> TournamentMonthDTO(key.first, key.second, list.sumOf { it.games }, list.sumOf { it.wins }, list.sumOf { it.draws }) })
        }
        router.get("/api/tournaments/podiums") { call ->
            val events = call.results().groupBy { it.event }.values.sortedByDescending { it.first().date }
            ok(
                events.map { rows ->
                    // Most wins first; draws break ties, then the order of the file.
                    val ranked = rows.sortedWith(compareByDescending<Result> { it.wins }.thenByDescending { it.draws })
                    TournamentPodiumDTO(
                        eventName = rows.first().event,
                        date = rows.first().date.toString(),
                        countryCode = rows.first().country,
                        players = rows.size,
                        placings = ranked.take(3).mapIndexed { i, r -> PodiumPlacingDTO(i + 1, r.player, r.faction) },
                    )
                },
            )
        }
    }
}
