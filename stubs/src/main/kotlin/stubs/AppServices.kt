// Stands in for the backend's small services: minimum app version, feature flags, device
// heartbeat, analytics events, army and data-issue reports and game reports. Each keeps what it is
// sent; reported armies join the meta statistics.
package stubs

import com.selvivia.forcescore.reporting.DataIssueContext
import com.selvivia.forcesmodels.GameSystem
import java.io.File
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

class AppServices(private val minVersion: String, private val flagsFile: File, private val meta: MetaStats) {
    @Serializable
    class MinVersion(val minVersion: String, val message: String)

    @Serializable
    class Heartbeat(val deviceId: String? = null, val platform: String, val appVersion: String)

    @Serializable
    class ArmyReport(val gameSystem: String, val rosterName: String, val factions: List<String>, val units: List<String>)

    @Serializable
    class DataIssue(val category: String, val details: String, val context: DataIssueContext)

    @Serializable
    class Batch(val events: List<JsonObject> = emptyList(), val games: List<JsonObject> = emptyList())

    /** Device id → the last heartbeat. */
    private val devices = ConcurrentHashMap<String, Heartbeat>()
    private val events = CopyOnWriteArrayList<JsonObject>()
    private val dataIssues = CopyOnWriteArrayList<DataIssue>()
    private val games = CopyOnWriteArrayList<JsonObject>()

    fun routes(router: Router) {
        router.get("/api/min-version") { call ->
            ok(MinVersion(minVersion, "Version $minVersion or newer is needed on ${call.query("platform")}."))
        }
        router.get("/api/feature-flags") { ok(mapOf("flags" to stubJson.decodeFromString<Map<String, Boolean>>(flagsFile.readText()))) }
        router.post("/api/devices/heartbeat") { call ->
            val beat = call.body<Heartbeat>()
            val id = beat.deviceId?.takeIf { devices.containsKey(it) } ?: UUID.randomUUID().toString()
            devices[id] = beat
            ok(mapOf("deviceId" to id))
        }
        router.post("/api/analytics/events") { call -> ok(mapOf("accepted" to call.body<Batch>().events.also { events += it }.size)) }
        router.post("/api/games/report") { call -> ok(mapOf("accepted" to call.body<Batch>().games.also { games += it }.size)) }
        router.post("/api/reports/armies") { call ->
            val report = call.body<ArmyReport>()
            val system = GameSystem.entries.firstOrNull { it.name == report.gameSystem }?.reportedName() ?: report.gameSystem
            val faction = report.factions.firstOrNull() ?: throw HttpError(400, "No faction")
            meta.add(MetaStats.Army(system, faction, null, null, null, LocalDate.now(), report.units.groupingBy { it }.eachCount()))
            ok(mapOf("accepted" to 1))
        }
        router.post("/api/reports/data-issues") { call ->
            dataIssues += call.body<DataIssue>()
            ok(mapOf("id" to "issue-${dataIssues.size}"))
        }
    }
}
