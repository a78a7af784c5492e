/*
 * Tests the account-side services against a local TestServer, whose handler lambda gets each
 * request and returns a status with a JSON body. The tests cover Pro status from backend refreshes
 * and account verdicts, the minimum-version check, the on-disk analytics queue, and faction
 * snippet lookup. Each test builds its own Preferences node or queue file with a System.nanoTime()
 * suffix, so runs share no stored state. The handler lambdas capture mutable locals, which lets a
 * test change the server's answer between calls without restarting it.
 */
import com.selvivia.forcescore.analytics.AnalyticsService
import com.selvivia.forcescore.devices.DeviceEnvironment
import com.selvivia.forcescore.helpers.DesktopProSubscription
import com.selvivia.forcescore.helpers.MinVersionChecker
import com.selvivia.forcescore.helpers.MinVersionChecker.MinVersionResult
import com.selvivia.forcescore.helpers.SnippetColorResolver
import com.selvivia.forcescore.helpers.UselessKnowledgeHelper
import java.io.File
import java.util.prefs.Preferences
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class AccountServicesTest {
    @Test
    fun `Pro comes only from backend answers, per install and per account`() = runBlocking {
        // The server lambda reads this at each request, so setting it to false later changes the
        // next refresh's answer.
        var subscribed = true
        val paths = mutableListOf<String>()
        val server = TestServer { paths += it.path; 200 to """{"subscribed":$subscribed}""" }
        // A second DesktopProSubscription below reads this same node, so anything it finds there
        // was written during this test.
        val prefs = Preferences.userRoot().node("test/pro${System.nanoTime()}")
        val pro = DesktopProSubscription(prefs) { server.url }
        // Before any refresh, the test expects no Pro and a pending status check.
        assertTrue(pro.notSubscribed)
        assertTrue(pro.needsStatusCheck())

        assertTrue(pro.refresh())
        assertTrue(pro.isPro)
        // The status path carries the install's appUserId, and single() also proves that only one
        // request had been made by this point.
        assertEquals("/api/pro/status/${pro.appUserId}", paths.single())
        assertFalse(pro.needsStatusCheck())
        subscribed = false
        pro.refresh()
        assertFalse(pro.subscribed)

        // Account verdicts are applied apart from the install refresh: the test expects
        // subscribedFlow to show the verdict and clearAccountPro to drop it.
        pro.applyAccountProVerdict(true)
        assertTrue(pro.subscribedFlow.value)
        pro.clearAccountPro()
        assertFalse(pro.subscribed)

        // A new run keeps the install's id but not a verdict, and no answer grants nothing.
        server.close()
        // The server is already closed, so this refresh fails: the new instance must return false,
        // stay unsubscribed and still want a check, while reading the same appUserId from the
        // shared node.
        val next = DesktopProSubscription(prefs) { server.url }
        assertEquals(pro.appUserId, next.appUserId)
        assertFalse(next.refresh())
        assertFalse(next.subscribed)
        assertTrue(next.needsStatusCheck())
    }

    @Test
    fun `the minimum version blocks older apps only`() = runBlocking {
        // The handler checks the requested path and platform query before it answers.
        TestServer {
            assertEquals("/api/min-version?platform=linux", it.path)
            200 to """{"minVersion":"2026.9.10","message":"Please update","downloadUrl":"https://downloads.example/app"}"""
        }.use { server ->
            assertEquals(
                MinVersionResult.UpdateRequired("2026.9.10", "Please update", "https://downloads.example/app", null),
                MinVersionChecker.checkIfNeeded("linux", appVersion = "2026.9.9", baseUrl = server.url),
            )
            assertEquals(MinVersionResult.UpToDate, MinVersionChecker.checkIfNeeded("linux", appVersion = "2026.10.1", baseUrl = server.url))
            // An equal version also counts as up to date, so only a strictly lower version gets
            // UpdateRequired.
            assertEquals(MinVersionResult.UpToDate, MinVersionChecker.checkIfNeeded("linux", appVersion = "2026.9.10", baseUrl = server.url))
        }
        // With no server at the given base URL, the test expects Unknown rather than UpToDate or
        // an exception.
        assertEquals(MinVersionResult.Unknown, MinVersionChecker.checkIfNeeded("linux", appVersion = "1.0", baseUrl = "http://localhost:1"))
    }

    @Test
    fun `analytics events wait on disk until the backend takes them`() = runBlocking {
        var up = false
        val received = mutableListOf<String>()
        // Answers 503 until up is set, and records bodies only once it starts accepting them.
        TestServer { if (up) { received += it.body; 200 to "{}" } else 503 to "" }.use { server ->
            val queue = File(System.getProperty("user.home"), "analytics${System.nanoTime()}.jsonl")
            val analytics = AnalyticsService(queue) { server.url }
            analytics.logEvent("roster_opened", mapOf("game_system" to "warcry"), "device-1", "linux", "2026.9.10", 1234L, DeviceEnvironment.DEVELOPMENT)
            // A refused flush returns false and leaves the event as one line in the queue file.
            assertFalse(analytics.flush())
            assertEquals(1, queue.readLines().size)

            up = true
            // A fresh AnalyticsService on the same file finds the queued event, which shows the
            // queue lives on disk; a successful flush leaves the file empty.
            assertTrue(AnalyticsService(queue) { server.url }.flush())
            assertEquals("", queue.readText())
            val sent = received.single()
            // The sent JSON must carry the event name and the environment in lowercase.
            assertTrue("\"name\":\"roster_opened\"" in sent && "\"environment\":\"development\"" in sent, sent)
        }
    }

    @Test
    fun `faction snippets match the most specific name and keep their facts for Pro`() {
        val pro = DesktopProSubscription(Preferences.userRoot().node("test/snippets${System.nanoTime()}"))
        val helper = UselessKnowledgeHelper(javaClass.getResource("/uselessKnowledge.json")!!.readText(), pro)
        val colors = SnippetColorResolver(helper.getKeywordDetectedSnippets())
        // The resolver is expected to pick the most specific matching name, so two names that
        // share words get different colors.
        assertEquals("#2B2B2B", colors.resolveBackgroundColor("Chaos - Chaos Space Marines"))
        assertEquals("#1F4E9C", colors.resolveBackgroundColor("Imperium - Space Marines"))
        // Without Pro the snippet is found but its body is empty; setting subscribed on the same
        // object the helper holds unlocks the body.
        assertEquals("", helper.snippet("Orks")?.body)
        pro.subscribed = true
        assertTrue(helper.snippet("Orks")!!.body.isNotEmpty())
    }
}
