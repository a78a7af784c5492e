/*
 * Runs SharedSyncedRosterRepository against an in-memory roster API served by TestServer, through
 * one synced roster's life: moving a local file to the account, listing it, publishing and
 * unpublishing a share token, pushing an edited copy back and refusing a second roster once the
 * quota is full. Store keeps each roster as a map of strings and answers by method and path, so
 * the test sees what the repository actually sent.
 */
import com.selvivia.forcescore.appdatabase.AppDatabase
import com.selvivia.forcescore.appdatabase.RosterMetaRepository
import com.selvivia.forcescore.rosters.ElevationLocalCopyPolicy
import com.selvivia.forcescore.rosters.SharedSyncedRosterRepository
import com.selvivia.forcescore.rosters.SyncedRosterQuotaException
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcescore.settings.SettingsStore
import java.io.File
import java.util.prefs.Preferences
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

class SyncedRostersTest {
    /** A roster store that keeps what it is sent, with room for [limit] rosters. */
    private class Store(var limit: Int) {
        val rosters = linkedMapOf<String, MutableMap<String, String?>>()

        /**
         * Builds the summary JSON: id, name, gameSystemName and token as strings or null,
         * updatedAt as a number; getValue throws for an unknown id.
         */
        fun summary(id: String) = rosters.getValue(id).let { r ->
            JsonObject(listOf("id", "name", "gameSystemName", "token").associateWith { JsonPrimitive(r[it]) } + ("updatedAt" to JsonPrimitive(r["updatedAt"]!!.toLong()))).toString()
        }

        fun handle(r: Request): Pair<Int, String> {
            // Each request must carry the token the repository was given, as a Bearer header.
            assertEquals("Bearer t0k", r.auth)
            // The path after /api/rosters split into segments: none for the list, quota or an id
            // for one item, and id plus content or publish for sub-resources.
            val parts = r.path.removePrefix("/api/rosters").split('/').filter { it.isNotEmpty() }
            // Primitive body fields become their string content; any other value becomes null.
            val body = if (r.body.isEmpty()) null else Json.parseToJsonElement(r.body).jsonObject.mapValues { (it.value as? JsonPrimitive)?.content }
            val id = parts.firstOrNull()
            return when (r.method to parts.getOrNull(1)) {
                "GET" to null -> if (id == "quota") 200 to """{"used":${rosters.size},"limit":$limit}"""
                    else if (id == null) 200 to """{"rosters":[${rosters.keys.joinToString(",") { summary(it) }}]}""" else 200 to summary(id)
                "POST" to null -> if (rosters.size >= limit) 507 to "" else "r${rosters.size + 1}".let {
                    rosters[it] = (body!! + mapOf("id" to it, "token" to null, "updatedAt" to "100")).toMutableMap()
                    200 to summary(it)
                }
                "PUT" to null -> rosters.getValue(id!!).run {
                    // Replaces content, renames only when a name is sent, and moves updatedAt to
                    // 200.
                    put("content", body!!["content"]); body["name"]?.let { put("name", it) }; put("updatedAt", "200")
                    200 to summary(id)
                }
                "GET" to "content" -> 200 to rosters.getValue(id!!)["content"]!!
                "POST" to "publish" -> rosters.getValue(id!!).put("token", "share-$id").let { 200 to """{"token":"share-$id"}""" }
                "DELETE" to "publish" -> rosters.getValue(id!!).put("token", null).let { 204 to "" }
                else -> 404 to ""
            }
        }
    }

    @Test
    fun `rosters move to the account, list, share and stop at the quota`() = runBlocking {
        val store = Store(limit = 1)
        TestServer(store::handle).use { server ->
            val home = File(System.getProperty("user.home"), "synced${System.nanoTime()}").apply { mkdirs() }
            // A fresh preferences node per run, with the local server setting switched on.
            val settings = SettingsRepository(SettingsStore(Preferences.userRoot().node("test/synced${System.nanoTime()}")))
            settings.setUseLocalServer(true)
            val meta = RosterMetaRepository(AppDatabase(File(home, "forces.db")).rosterMetaDAO())
            // Token and synced folder are given as lambdas; t0k is the token Store checks on each
            // request.
            val repo = SharedSyncedRosterRepository(settings, meta, { "t0k" }, { File(home, "synced") }, server.url)

            val local = File(home, "Mine.ros").apply { writeText("<roster/>") }
            // 0 of 1 used, so there is room.
            assertTrue(repo.hasStorageCapacity())
            // The policy answering true lets the local file be deleted; the copy holds the JSON
            // passed in, not the original file's text.
            val synced = repo.elevateLocalRoster(local, "Mine", "warcry", """{"name":"Mine"}""", ElevationLocalCopyPolicy { true })
            assertFalse(local.exists())
            val copy = synced.localFile!!
            assertEquals("""{"name":"Mine"}""", copy.readText())
            // The copy's meta links it to r1.
            assertEquals("r1", meta.findByPath(copy.absolutePath)?.syncedRosterId)

            val listed = repo.list().single()
            assertEquals(listOf("Mine", "warcry"), listOf(listed.summary.name, listed.summary.gameSystemName))
            assertEquals(copy, listed.localFile)
            // Not stale right after elevation.
            assertFalse(listed.isStale())

            assertEquals("share-r1", repo.publish("r1"))
            assertEquals("share-r1", repo.syncedRosterForFile(copy)?.summary?.token)
            repo.unpublish("r1")
            assertNull(repo.list().single().summary.token)

            // A renamed copy is pushed back under its new name.
            copy.writeText("""{"name":"Renamed"}""")
            // The changed copy is pushed, and its new name reaches the account along with the
            // content.
            repo.pushToSyncedAccountIfNeeded(copy)
            assertEquals("""{"name":"Renamed"}""", repo.fetchRosterContent("r1"))
            assertEquals("Renamed", repo.list().single().summary.name)

            // 1 of 1 used, so no room is left.
            assertFalse(repo.hasStorageCapacity())
            val second = File(home, "Second.ros").apply { writeText("<roster/>") }
            // The 507 answer surfaces as SyncedRosterQuotaException, and the local file stays
            // where it was.
            assertFailsWith<SyncedRosterQuotaException> { repo.elevateLocalRoster(second, "Second", "warcry", "{}", ElevationLocalCopyPolicy { true }) }
            assertTrue(second.exists())
        }
    }
}
