/*
 * Tests the AI web client and the game-plan parsing against a local com.sun HttpServer, along with
 * the 11th-edition disposition and map geometry helpers. The client tests cover plain posts, async
 * job polling and the way server errors surface. withServer passes each handler the request's
 * method and path plus its body, so a handler can branch with a when and record the calls. A
 * stubbed planner feeds generatePlan a fixed markdown reply, so plan parsing runs without a
 * network.
 */
import com.selvivia.bsparse.vo.CategoryVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.RosterForceFactory
import com.selvivia.forcesmodels.RosterParser
import com.selvivia.forcesmodels.missions.W40k11eDeploymentPattern
import com.selvivia.forcesmodels.missions.W40k11eForceDispositions
import com.selvivia.forcesmodels.missions.W40k11eMapGeometry
import com.selvivia.forcesmodels.services.AsyncPollingConfig
import com.selvivia.forcesmodels.services.JvmForcesWebAIService
import com.selvivia.forcesmodels.viewmodels.ChatCompletionRequest
import com.selvivia.forcesmodels.viewmodels.ChatCompletionResponse
import com.selvivia.forcesmodels.viewmodels.GamePlan
import com.selvivia.forcesmodels.viewmodels.GamePlanViewModel
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

class AiTest {
    /** Runs [block] against a local server answering each request "METHOD path" + body with (status, JSON). */
    private fun withServer(answer: (String, String) -> Pair<Int, String>, block: suspend (JvmForcesWebAIService) -> Unit) {
        // Port 0 lets the OS pick a free port; the real port is read back from server.address when
        // the service is built.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        server.createContext("/") { ex ->
            val (status, json) = answer("${ex.requestMethod} ${ex.requestURI.path}", ex.requestBody.readBytes().decodeToString())
            val bytes = json.toByteArray()
            // The content length must be the byte count, not the string length, so the JSON is
            // encoded first.
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        try {
            // runBlocking runs the suspend block inside this plain helper, and the service is
            // built after start, when the port is known; finally stops the server even when an
            // assertion fails.
            runBlocking { block(JvmForcesWebAIService(baseUrl = "http://localhost:${server.address.port}")) }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `a roster summary is what the server answered`() {
        var request = ""
        // Keeps the request so that, after the server stops, the test can check the JSON body,
        // including its explicit null field.
        withServer({ call, body -> request = "$call $body"; 200 to """{"content":"Strong list"}""" }) { service ->
            assertEquals("Strong list", service.summarizeRoster(rosterXml = "<roster/>", rosterFilename = null))
        }
        // The expected body writes the null filename as null rather than leaving the key out.
        assertEquals("""POST /api/ai/roster-summary {"rosterXml":"<roster/>","rosterFilename":null}""", request)
    }

    @Test
    fun `an async job is polled until it is done`() {
        val calls = mutableListOf<String>()
        withServer({ call, _ ->
            calls += call
            when {
                call == "POST /api/ai/jobs" -> 200 to """{"jobId":"j1"}"""
                // calls already holds the current call because it is appended first: the POST
                // makes size 1, the first GET makes size 2 and gets pending, the second GET makes
                // size 3 and gets done.
                calls.size < 3 -> 200 to """{"status":"pending"}"""
                else -> 200 to """{"status":"done","content":"Plan"}"""
            }
        }) { service ->
            assertEquals("Plan", service.performAsyncRosterSummarization("sys", "user", AsyncPollingConfig(intervalMillis = 5), "device"))
        }
        // Exactly two polls: the client stops at the first done status and returns its content.
        assertEquals(listOf("POST /api/ai/jobs", "GET /api/ai/jobs/j1", "GET /api/ai/jobs/j1"), calls)
    }

    @Test
    fun `failures raise the server's message`() {
        // Failures arrive two ways here, as an HTTP error status with an error body and as a job
        // whose status is failed; both must surface as IOException carrying the server's error
        // text.
        withServer({ call, _ ->
            when (call) {
                "POST /api/ai/unit-analysis" -> 503 to """{"error":"AI is busy"}"""
                "POST /api/ai/jobs" -> 200 to """{"jobId":"j2"}"""
                else -> 200 to """{"status":"failed","error":"Prompt too long"}"""
            }
        }) { service ->
            assertEquals("AI is busy", assertFailsWith<IOException> { service.analyzeUnit("unit", "40k", null) }.message)
            val failedJob = assertFailsWith<IOException> {
                service.performAsyncGamePlanGeneration("sys", "user", config = AsyncPollingConfig(intervalMillis = 5))
            }
            assertEquals("Prompt too long", failedJob.message)
        }
    }

    /**
     * Overrides the network hooks so generatePlan runs offline; callOpenAI records the user prompt
     * and returns reply, or null to simulate a missing answer.
     */
    private class StubPlanner(val reply: String?) : GamePlanViewModel() {
        var prompt = ""
        override suspend fun getApiKey(): String? = null
        override suspend fun executeHttpPost(url: String, apiKey: String, requestBody: ChatCompletionRequest) = ChatCompletionResponse()
        override suspend fun callOpenAI(systemPrompt: String, userPrompt: String, model: String, maxTokens: Int) = reply.also { prompt = userPrompt }
    }

    @Test
    fun `a game plan is made from the force and the model's reply`() {
        val force = RosterForceFactory.createOrGeneric(RosterParser.parseRoster(javaClass.getResource("/forcesmodels/generic.ros")!!.readText()))
        // The reply mixes text before any heading, an H1 title, H2 sections, bold markers,
        // numbered and bulleted items and a horizontal rule.
        val planner = StubPlanner("Intro line\n# Hold the Centre\n## Deployment\n- **Screen** early\n1. Keep the Chief back\n---\n## Scoring\n* Take objectives")
        planner.load(force, opponentFaction = "Orks")
        // Expected parse: the H1 becomes the title, loose text before the first H2 goes into a
        // section named Plan, bold markers and list prefixes are stripped, and the rule adds no
        // item.
        val expected = GamePlan(
            "Hold the Centre",
            listOf(
                GamePlan.Section("Plan", listOf("Intro line")),
                GamePlan.Section("Deployment", listOf("Screen early", "Keep the Chief back")),
                GamePlan.Section("Scoring", listOf("Take objectives")),
            ),
        )
        assertEquals(expected, runBlocking { planner.generatePlan(force) })
        assertEquals(expected, planner.plan.value)
        // The prompt must carry the opponent given to load and unit names taken from the force.
        assertContains(planner.prompt, "Opponent: Orks")
        assertContains(planner.prompt, "Chief")

        val silent = StubPlanner(null)
        assertNull(runBlocking { silent.generatePlan(force) })
        // A null reply makes generatePlan return null and sets an error message with the shown
        // prefix.
        assertEquals("Failed to generate game plan: The AI reply held no plan", silent.errorMessage.value)
    }

    @Test
    fun `an 11th-edition roster's disposition is found and maps are mirrored`() {
        // Builds the minimal roster shape the disposition lookup reads: a Configuration selection
        // holding a category whose name starts with "Force Disposition: ".
        fun roster(system: String) = RosterVO().apply {
            gameSystemName = system
            forces += ForceVO().apply {
                selections += SelectionVO().apply {
                    name = "Configuration"
                    selections += SelectionVO().apply { categories += CategoryVO().apply { name = "Force Disposition: Purge the Foe" } }
                }
            }
        }
        assertEquals("Purge the Foe", W40k11eForceDispositions.fromRoster(roster("Warhammer 40,000 11th Edition")))
        // The same structure under another edition's system name gives null, so the lookup depends
        // on the game system name.
        assertNull(W40k11eForceDispositions.dispositionOf(roster("Warhammer 40,000 10th Edition")))

        // Normalized geometry is expected in the 0..1 range: the second polygon starts at the far
        // corner, and of five objectives three sit at x = 0.5 while two sit at 0.15 and 0.85.
        val geometry = W40k11eMapGeometry.normalize(W40k11eDeploymentPattern.HammerAndAnvil)
        assertEquals(W40k11eMapGeometry.NormPoint(1f, 1f), geometry.polygons[1].points[0])
        assertEquals(listOf(0.5f, 0.15f, 0.5f, 0.85f, 0.5f), geometry.objectives.map { it.x })
    }
}
