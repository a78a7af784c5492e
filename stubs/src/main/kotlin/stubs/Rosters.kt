// Stands in for the account's roster storage (`/api/rosters`): keeps the rosters uploaded with the
// local account's token and returns them as sent, makes and revokes share links and serves them, counts the quota.
package stubs

import com.selvivia.forcescore.rosters.SyncedRosterSummary
import java.util.UUID
import kotlinx.serialization.Serializable

class SyncedRosters(private val accounts: Accounts) {
    @Serializable
    class Upload(val name: String, val gameSystemName: String, val content: String)

    @Serializable
    class Update(val name: String? = null, val content: String)

    @Serializable
    class Quota(val used: Int, val limit: Int)

    private class Stored(var summary: SyncedRosterSummary, var content: String)

    private val rosters = linkedMapOf<String, Stored>()

    val count: Int get() = synchronized(rosters) { rosters.size }

    fun routes(router: Router) {
        /** Runs [block] signed in and under the store's lock; the roster named by the path, if any. */
        fun <T> signedIn(call: Call, block: (Stored?) -> T): T {
            accounts.requireSignedIn(call)
            return synchronized(rosters) {
                block(call.params.firstOrNull()?.let { rosters[it] ?: throw HttpError(404, "No roster $it") })
            }
        }

        // Only an edit makes downloaded copies stale; sharing leaves updatedAt alone.
        fun Stored.edit(name: String?) {
            summary = summary.copy(name = name ?: summary.name, updatedAt = maxOf(System.currentTimeMillis(), summary.updatedAt + 1))
        }

        router.get("/api/rosters/quota") { call -> signedIn(call) { ok(Quota(rosters.size, LIMIT)) } }
        router.get("/api/rosters") { call -> signedIn(call) { ok(mapOf("rosters" to rosters.values.map { it.summary })) } }
        router.get("/api/rosters/{}") { call -> signedIn(call) { ok(it!!.summary) } }
        router.get("/api/rosters/{}/content") { call -> signedIn(call) { Reply(200, it!!.content.toByteArray()) } }
        router.post("/api/rosters") { call ->
            val upload = call.body<Upload>()
            signedIn(call) {
                if (rosters.size >= LIMIT) throw HttpError(507, "Roster storage is full")
                val summary = SyncedRosterSummary(UUID.randomUUID().toString().take(8), upload.name, upload.gameSystemName, null, System.currentTimeMillis())
                rosters[summary.id] = Stored(summary, upload.content)
                ok(summary)
            }
        }
        router.put("/api/rosters/{}") { call ->
            val update = call.body<Update>()
            signedIn(call) { it!!.content = update.content; it.edit(update.name); ok(it.summary) }
        }
        router.delete("/api/rosters/{}") { call -> signedIn(call) { rosters.remove(it!!.summary.id); Reply(204) } }
        router.post("/api/rosters/{}/publish") { call ->
            signedIn(call) {
                if (it!!.summary.token == null) it.summary = it.summary.copy(token = UUID.randomUUID().toString().replace("-", ""))
                ok(mapOf("token" to it.summary.token))
            }
        }
        router.delete("/api/rosters/{}/publish") { call -> signedIn(call) { it!!.summary = it.summary.copy(token = null); Reply(204) } }
        // The public link the app copies (`/r/<token>`): the shared roster, to anyone holding the link.
        router.get("/r/{}") { call ->
            val shared = synchronized(rosters) { rosters.values.firstOrNull { it.summary.token == call.params[0] } } ?: throw HttpError(404, "No shared roster")
            Reply(200, shared.content.toByteArray())
        }
    }

    companion object {
        /** Rosters the free plan keeps. */
        const val LIMIT = 10
    }
}
