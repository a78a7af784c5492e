import com.selvivia.forcescore.appdatabase.AppDatabase
import com.selvivia.forcescore.appdatabase.RosterMetaRepository
import com.selvivia.forcescore.helpers.DesktopProSubscription
import com.selvivia.forcescore.helpers.MinVersionChecker
import com.selvivia.forcescore.meta.repository.MetaRepositoryImpl
import com.selvivia.forcescore.repository.JvmRepositoryHelper
import com.selvivia.forcescore.repository.RepositoryServer
import com.selvivia.forcescore.repository.createHttpClient
import com.selvivia.forcescore.repository.unzipTopFolder
import com.selvivia.forcescore.rosters.ElevationLocalCopyPolicy
import com.selvivia.forcescore.rosters.SharedSyncedRosterRepository
import com.selvivia.forcescore.rosters.SyncedRosterQuotaException
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcescore.settings.SettingsStore
import com.selvivia.forcescore.tournaments.models.BCPFactionStatDTO
import com.selvivia.forcescore.tournaments.repository.TournamentResultsRepositoryImpl
import com.selvivia.forcescore.viewmodels.ComposeForceMakeupViewModel
import com.selvivia.forcescore.viewmodels.ComposeRosterEditViewModel
import com.selvivia.forcesmodels.AppCopy
import com.selvivia.forcesmodels.RosterForceFactory
import com.selvivia.forcesmodels.RosterParser
import com.selvivia.forcesmodels.services.AsyncPollingConfig
import com.selvivia.forcesmodels.services.JvmForcesWebAIService
import com.selvivia.forcesmodels.viewmodels.ChatCompletionRequest
import com.selvivia.forcesmodels.viewmodels.ChatCompletionResponse
import com.selvivia.forcesmodels.viewmodels.GamePlanViewModel
import java.io.File
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.LocalDate
import java.util.prefs.Preferences
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import stubs.StandIns

/** The stand-ins in stubs/, through the core's own clients. */
class StandInsTest {
    private val standIns = StandIns(port = 0, minVersion = "2030.1")

    @AfterTest
    fun close() = standIns.close()

    /** A plain request: (status, body). */
    private fun http(method: String, path: String, body: String? = null, token: String? = null): Pair<Int, String> {
        val request = HttpRequest.newBuilder(URI(standIns.url + path))
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
        token?.let { request.header("Authorization", "Bearer $it") }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).let { it.statusCode() to it.body() }
    }

    /** Follows the sign-in page's link as the desktop's loopback listener receives it and exchanges the code once. */
    private fun signIn(): String {
        val link = Regex("href=\"([^\"]+)\"").find(http("GET", "/desktop/signin?port=4321&state=n0nce").second)!!.groupValues[1]
        assertTrue(link.startsWith("http://127.0.0.1:4321/?code=") && link.endsWith("&state=n0nce"), link)
        val exchange = """{"code":"${link.substringAfter("code=").substringBefore('&')}","deviceId":null}"""
        val (status, body) = http("POST", "/api/auth/desktop/exchange", exchange)
        assertEquals(200, status)
        assertEquals(401, http("POST", "/api/auth/desktop/exchange", exchange).first)
        return Regex("\"accessToken\":\"([^\"]+)\"").find(body)!!.groupValues[1]
    }

    @Test
    fun `AI replies are built from the roster and the prompt`() = runBlocking {
        val ai = JvmForcesWebAIService(baseUrl = standIns.url)
        val xml = javaClass.getResource("/forcesmodels/w40k10e.ros")!!.readText()
        assertContains(ai.summarizeRoster(xml, null), "- Brother Castor (105 pts, 57 % of the army)\n- Intercessor Squad (80 pts, 43 % of the army)")

        val force = RosterForceFactory.createOrGeneric(RosterParser.parseRoster(xml))
        val planner = object : GamePlanViewModel() {
            override suspend fun getApiKey(): String? = null
            override suspend fun executeHttpPost(url: String, apiKey: String, requestBody: ChatCompletionRequest) = ChatCompletionResponse()
            override suspend fun callOpenAI(systemPrompt: String, userPrompt: String, model: String, maxTokens: Int) =
                ai.performAsyncGamePlanGeneration(systemPrompt, userPrompt, config = AsyncPollingConfig(intervalMillis = 5))
        }
        planner.load(force, opponentFaction = "Orks")
        val plan = planner.generatePlan(force)!!
        assertEquals("Space Marines vs Orks", plan.title)
        assertContains(plan.sections.single { it.heading == "Match-up" }.bullets, "Opponent: Orks")
        assertTrue(plan.sections.any { s -> s.bullets.any { it.startsWith("Intercessor Squad (80 pts)") } }, plan.toString())

        val failed = assertFailsWith<IOException> { ai.performAsyncRosterSummarization("sys", "Here is my roster file (XML):\n\n<roster", AsyncPollingConfig(intervalMillis = 5)) }
        assertContains(failed.message!!, "could not be read")
    }

    @Test
    fun `sign-in works locally and billing answers unpaid`() = runBlocking {
        val token = signIn()
        assertContains(http("GET", "/api/auth/me", token = token).second, """"benefits":{"planName":"Free","rosterStorageUsed":0,"rosterStorageLimit":10,"pro":{"active":false}}""")
        assertEquals(401, http("GET", "/api/auth/me", token = "made-up").first)

        val pro = DesktopProSubscription(Preferences.userRoot().node("test/standin${System.nanoTime()}")) { standIns.url }
        assertTrue(pro.refresh())
        assertFalse(pro.subscribed)
        val link = """{"rc_app_user_id":"${pro.appUserId}","platform":"desktop"}"""
        assertEquals(401, http("POST", "/api/pro/link", link).first)
        assertEquals("""{"linked":true,"pro_active":false}""", http("POST", "/api/pro/link", link, token).second)
        assertFalse("\"restored\":true" in http("POST", "/api/pro/restore", """{"email":"a@b.c","new_app_user_id":"x"}""").second)
        assertFalse("\"subscribed\":true" in http("POST", "/api/pro/redeem", """{"redemption_token":"t","app_user_id":"x"}""").second)
    }

    @Test
    fun `synced rosters are kept as sent, shared, unshared and counted against the quota`() = runBlocking {
        val token = signIn()
        val home = File(System.getProperty("user.home"), "standin${System.nanoTime()}").apply { mkdirs() }
        val settings = SettingsRepository(SettingsStore(Preferences.userRoot().node("test/standin${System.nanoTime()}")))
        settings.setUseLocalServer(true)
        val meta = RosterMetaRepository(AppDatabase(File(home, "forces.db")).rosterMetaDAO())
        val repo = SharedSyncedRosterRepository(settings, meta, { token }, { File(home, "synced") }, standIns.url)
        val local = File(home, "Mine.json").apply { writeText("""{"name":"Mine"}""") }

        val id = repo.elevateLocalRoster(local, "Mine", "Border Patrol", local.readText(), ElevationLocalCopyPolicy { false }).summary.id
        assertEquals("""{"name":"Mine"}""", repo.fetchRosterContent(id))
        val share = repo.publish(id)
        assertEquals(share, repo.publish(id))
        assertEquals(listOf("Mine" to share), repo.list().map { it.summary.name to it.summary.token })
        repo.unpublish(id)
        assertNull(repo.list().single().summary.token)
        assertContains(http("GET", "/api/auth/me", token = token).second, "\"rosterStorageUsed\":1")

        repeat(9) { repo.elevateLocalRoster(local, "Copy $it", "Border Patrol", "{}", ElevationLocalCopyPolicy { false }) }
        assertFalse(repo.hasStorageCapacity())
        assertFailsWith<SyncedRosterQuotaException> { repo.elevateLocalRoster(local, "Full", "Border Patrol", "{}", ElevationLocalCopyPolicy { false }) }
        repo.deleteRoster(id)
        assertTrue(repo.hasStorageCapacity())
    }

    @Test
    fun `meta and tournament numbers are computed from the stub data and reported armies`() = runBlocking {
        val system = "Warhammer 40,000 10th Edition"
        val meta = MetaRepositoryImpl { standIns.url }
        val (from, to) = LocalDate.now().minusYears(1).toString() to LocalDate.now().toString()
        val reports = meta.getMetaReports(system, null, from, to)
        assertEquals(3, reports.size)
        val latest = mapOf("Orks" to 3, "Space Marines" to 2, "Astra Militarum" to 1, "Aeldari" to 2, "Necrons" to 1, "Chaos Space Marines" to 1)
        assertEquals(latest, reports.first().results.mapValues { it.value.value })
        assertEquals(mapOf("Orks" to 1), meta.getMetaReports(system, "DE", from, to).first().results.mapValues { it.value.value })

        // Boyz in 3 of 5 Ork armies, 3, 2 and 3 of them.
        val boyz = meta.getUnitStats(system, "Orks", null).single { it.name == "Boyz" }
        assertEquals(listOf(0.6f, 3f, 3), listOf(boyz.percentOfArmiesContaining, boyz.medianAmount, boyz.mostCommonAmount))
        assertEquals(3, meta.getUnitCounts(system, "Orks").pairs.single { it.first == "Boyz" && it.second == "Warboss" }.armies)
        assertEquals(listOf("War Horde" to 3, "Speed Freeks" to 2), meta.getDetachments(system, "Orks").map { it.name to it.armies })

        val army = """{"reporterId":"r","gameSystem":"warhammer40k10thEdition","rosterName":"Waaagh","factions":["Orks"],"units":["Boyz","Boyz"],"totalCost":500}"""
        assertEquals(200, http("POST", "/api/reports/armies", army).first)
        assertEquals(4, meta.getMetaReports(system, null, from, to).first().results.getValue("Orks").value)

        val factions = TournamentResultsRepositoryImpl { standIns.url }.getFactions("40k", "10", null)
        assertEquals("Space Marines", factions.first().faction)
        assertEquals(BCPFactionStatDTO("Orks", 4, 20, 13, 6, 1), factions.single { it.faction == "Orks" })
    }

    @Test
    fun `the sample game system installs from the stand-in, builds a roster and updates`() = runBlocking {
        val root = File(System.getProperty("user.home"), "standin-repos${System.nanoTime()}")
        createHttpClient().use { client ->
            val server = RepositoryServer(standIns.url, client)
            val id = server.manifest().single().id
            assertEquals(listOf("v2", "v1"), server.releases(id).map { it.tagName })
            unzipTopFolder(server.archive(id, "v1") {}).forEach { (name, bytes) -> File(root, "$id/v1/$name").apply { parentFile.mkdirs() }.writeBytes(bytes) }

            val helper = JvmRepositoryHelper(root)
            val repo = helper.repositories.single()
            val gameSystem = helper.getGameSystem(repo, repo.latestVersion()!!)
            val catalogue = helper.getCatalogue(repo, repo.latestVersion()!!, "Wardens")
            val makeup = ComposeForceMakeupViewModel("Test", gameSystem.name, id)
            makeup.initializeWithGameSystem(gameSystem, listOf(catalogue))
            makeup.addForce("patrol", "Wardens")
            val roster = makeup.getCurrentRoster()!!
            val edit = ComposeRosterEditViewModel("Test", gameSystem.name, id, roster.forces, roster)
            edit.gameSystem = gameSystem
            edit.catalogueCache[catalogue.name] = catalogue
            val force = roster.forces.single()
            val units = edit.getFilteredAvailableUnits(force).associateBy { it.name }
            edit.addUnit(force, units.getValue("Warden Squad"))
            edit.addUnit(force, units.getValue("Warden Captain"))
            edit.addUnit(force, units.getValue("Warden Captain"))
            // Five Wardens at 12 and two Captains at 60, one Captain over the Command limit.
            assertEquals(180 to 300, edit.state.value.totalCost to edit.state.value.costLimit)
            assertEquals(listOf("Command: at most 1 allowed (2 selected)"), edit.state.value.forceValidationResults.getValue(force.id).errors)

            val update = server.checkUpdate(repo)
            assertEquals(Triple("v2", listOf("wardens.cat"), emptyList()), Triple(update.availableVersion, update.filesUpdated, update.filesAdded))
        }
    }

    @Test
    fun `minimum version, feature flags and device ids come from the stand-in`() = runBlocking {
        val required = MinVersionChecker.checkIfNeeded("linux", appVersion = AppCopy.appVersion, baseUrl = standIns.url)
        assertEquals("2030.1", (required as MinVersionChecker.MinVersionResult.UpdateRequired).minVersion)
        assertEquals("""{"flags":${File("stubs/data/feature-flags.json").readText().replace(" ", "").trim()}}""", http("GET", "/api/feature-flags").second)

        val beat = """{"deviceId":%s,"platform":"linux","osVersion":"6","deviceFamily":"pc","appVersion":"1","environment":"development"}"""
        val id = Regex("\"deviceId\":\"([^\"]+)\"").find(http("POST", "/api/devices/heartbeat", beat.format("null")).second)!!.groupValues[1]
        assertEquals("""{"deviceId":"$id"}""", http("POST", "/api/devices/heartbeat", beat.format("\"$id\"")).second)
        assertEquals(400, http("POST", "/api/devices/heartbeat", "{}").first)
    }
}
