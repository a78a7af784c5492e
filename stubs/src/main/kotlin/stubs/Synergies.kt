// Stands in for the backend's unit synergy suggestions (`/api/meta/synergies`): the pairs of units
// most often fielded together in a faction's army lists of stubs/data/armies.csv.
package stubs

import com.selvivia.forcesmodels.network.MultiUnitSuggestion
import java.io.File

class Synergies(file: File) {
    /** Game system, faction and the units of each army list (copies dropped). */
    private val armies = readCsv(file).map { c -> Triple(c[0], c[1], c[6].split(',').map { it.trim().replace(Regex("""^\d+ """), "") }.sorted()) }

    /** Pairs fielded together in at least two lists, those with one of `units` (the force's) first, at most five. */
    fun routes(router: Router) {
        router.get("/api/meta/synergies") { call ->
            val faction = call.query("faction")
            val lists = armies.filter { it.first == call.query("gameSystem") && it.second == faction }.map { it.third }
            val held = call.query["units"].orEmpty().split(',').map { it.trim() }.toSet()
            val pairs = lists.flatMap { u -> u.indices.flatMap { i -> (i + 1 until u.size).map { listOf(u[i], u[it]) } } }
            ok(
                pairs.groupingBy { it }.eachCount().filterValues { it > 1 }.entries
                    .sortedWith(compareBy({ (pair, _) -> pair.none { it in held } }, { -it.value }))
                    .take(5)
                    .map { (pair, n) -> MultiUnitSuggestion(pair, "Fielded together in $n of ${lists.size} $faction lists") },
            )
        }
    }
}
