// Starts every stand-in for the app's servers on one local address: the address the app's
// "use local server" setting selects (http://localhost:8080). See README.md, "Stand-ins".
package stubs

import com.sun.net.httpserver.HttpServer
import com.selvivia.forcesmodels.AppCopy
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors

/**
 * The stand-ins on one server. [port] 0 takes a free port (tests); [minVersion] is the oldest app
 * version the min-version check allows; [data] holds the sample data sets.
 */
class StandIns(
    port: Int = 8080,
    minVersion: String = AppCopy.appVersion,
    data: File = File("stubs/data"),
) : AutoCloseable {
    private val executor = Executors.newCachedThreadPool()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        val router = Router()
        val accounts = Accounts()
        val meta = MetaStats(File(data, "armies.csv"))
        AiStandIn().routes(router)
        val rosters = SyncedRosters(accounts).apply { routes(router) }
        accounts.routes(router, rosterCount = { rosters.count })
        Billing(accounts).routes(router)
        AppServices(minVersion, File(data, "feature-flags.json"), meta).routes(router)
        meta.routes(router)
        Synergies(File(data, "armies.csv")).routes(router)
        Tournaments(File(data, "tournaments.csv")).routes(router)
        CatalogueRepositories(File(data, "repositories")).routes(router)
        server.createContext("/", router::handle)
        server.executor = executor
        server.start()
    }

    val url: String get() = "http://localhost:${server.address.port}"

    override fun close() {
        server.stop(0)
        executor.shutdown()
    }
}

/** `MIN_VERSION` (or the first argument) sets the minimum app version; the app's own by default. */
fun main(args: Array<String>) {
    val standIns = StandIns(minVersion = args.firstOrNull()?.takeIf { it.isNotBlank() } ?: System.getenv("MIN_VERSION") ?: AppCopy.appVersion)
    println("Stand-ins listening on ${standIns.url}")
}
