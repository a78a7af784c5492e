// Stands in for the meta statistics server (`/api/meta/…`): every answer is computed from the army
// lists in stubs/data/armies.csv plus the armies reported to this server while it runs.
package stubs

import com.selvivia.forcescore.meta.models.BasicGameSystemReportDTO
import com.selvivia.forcescore.meta.models.CountryMetaDTO
import com.selvivia.forcescore.meta.models.DetachmentCountsDTO
import com.selvivia.forcescore.meta.models.FactionUnitCountsDTO
import com.selvivia.forcescore.meta.models.ReportItem
import com.selvivia.forcescore.meta.models.UnitMetaStatDTO
import com.selvivia.forcescore.meta.models.UnitPairCountDTO
import java.io.File
import java.time.LocalDate
import java.time.YearMonth
import java.util.concurrent.CopyOnWriteArrayList

/** The rows of a `;`-separated file after its header. */
fun readCsv(file: File): List<List<String>> = file.readLines().drop(1).filter { it.isNotBlank() }.map { row -> row.split(';').map { it.trim() } }

/** The data sets date rows by months before today, so they stay within the app's "last year". */
fun monthsAgo(months: String): LocalDate = YearMonth.now().minusMonths(months.toLong()).atDay(1)

class MetaStats(file: File) {
    /** One army list; [units] counts each unit's copies. */
    class Army(
        val gameSystem: String,
        val faction: String,
        val group: String?,
        val detachment: String?,
        val country: String?,
        val date: LocalDate,
        val units: Map<String, Int>,
    )

    // Columns: game system; faction; group; detachment; country; months ago; units ("3 Boyz, Warboss").
    private val armies = CopyOnWriteArrayList(
        readCsv(file).map { c ->
            val units = c[6].split(',').map { it.trim() }.associate { u ->
                Regex("""(\d+) (.+)""").matchEntire(u)?.let { it.groupValues[2] to it.groupValues[1].toInt() } ?: (u to 1)
            }
            Army(c[0], c[1], c[2], c[3], c[4], monthsAgo(c[5]), units)
        },
    )

    fun add(army: Army) {
        armies += army
    }

    private fun Call.armies(faction: String? = query["faction"], country: String? = query["country"]) = query("gameSystem").let { system ->
        armies.filter { it.gameSystem == system && (faction == null || it.faction == faction) && (country == null || it.country == country) }
    }

    fun routes(router: Router) {
        router.get("/api/meta/reports") { call ->
            val from = LocalDate.parse(call.query("from"))
            val to = LocalDate.parse(call.query("to"))
            val byMonth = call.armies(faction = null).filter { it.date in from..to }.groupBy { YearMonth.from(it.date) }
            ok(
                byMonth.keys.sortedDescending().map { month ->
                    val results = byMonth.getValue(month).groupBy { it.faction }.mapValues { (_, list) -> ReportItem(list.size, group = list.first().group) }
                    BasicGameSystemReportDTO(call.query("gameSystem"), maxOf(month.atDay(1), from).toString(), minOf(month.atEndOfMonth(), to).toString(), results)
                },
            )
        }
        router.get("/api/meta/units") { call ->
            val faction = call.query["faction"]
            val armies = call.armies()
            // Without a faction: the three most used units of each faction.
            ok(if (faction != null) unitStats(armies, null) else armies.groupBy { it.faction }.flatMap { (f, list) -> unitStats(list, f).take(3) })
        }
        router.get("/api/meta/pairs") { call ->
            val armies = call.armies(faction = call.query("faction"), country = null)
            val pairs = armies.flatMap { army -> army.units.keys.sorted().let { u -> u.indices.flatMap { i -> (i + 1 until u.size).map { u[i] to u[it] } } } }
            ok(
                FactionUnitCountsDTO(
                    faction = call.query("faction"),
                    armies = armies.size,
                    units = holders(armies),
                    pairs = pairs.groupingBy { it }.eachCount().map { (pair, n) -> UnitPairCountDTO(pair.first, pair.second, n) }.sortedByDescending { it.armies },
                ),
            )
        }
        router.get("/api/meta/detachments") { call ->
            val byDetachment = call.armies(faction = call.query("faction"), country = null).filter { it.detachment != null }.groupBy { it.detachment!! }
            ok(byDetachment.map { (name, list) -> DetachmentCountsDTO(name, list.size, holders(list)) }.sortedByDescending { it.armies })
        }
        router.get("/api/meta/countries") { call ->
            val byCountry = call.armies(faction = null, country = null).filter { it.country != null }.groupBy { it.country!! }
            ok(byCountry.map { (code, list) -> CountryMetaDTO(code, list.size, list.groupingBy { it.faction }.eachCount()) })
        }
    }

    /** How many of [armies] hold each unit. */
    private fun holders(armies: List<Army>): Map<String, Int> = armies.flatMap { it.units.keys }.groupingBy { it }.eachCount()

    /** Per unit: the share of [armies] fielding it and how many copies those field; most fielded first. */
    private fun unitStats(armies: List<Army>, faction: String?): List<UnitMetaStatDTO> = holders(armies).keys.map { unit ->
        val counts = armies.mapNotNull { it.units[unit] }.sorted()
        val mid = counts.size / 2
        UnitMetaStatDTO(
            name = unit,
            percentOfArmiesContaining = counts.size.toFloat() / armies.size,
            meanAmount = counts.average().toFloat(),
            medianAmount = if (counts.size % 2 == 1) counts[mid].toFloat() else (counts[mid - 1] + counts[mid]) / 2f,
            mostCommonAmount = counts.groupingBy { it }.eachCount().maxBy { it.value }.key,
            faction = faction,
        )
    }.sortedByDescending { it.percentOfArmiesContaining }
}
