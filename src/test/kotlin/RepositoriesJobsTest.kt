/*
 * Exercises the repositories features end to end. One Compose UI test drives the Repositories
 * screen through install, downgrade, update, forced reinstall, catalogue download and deletion.
 * Two coroutine tests call the download code directly against local HTTP servers. All three work
 * under the user home's .forces/repositories folder and clear what they create, and the UI test
 * also empties the Downloads folder it later inspects. The Pro subscription flag is shared test
 * state: the UI test turns it on partway through, and the @AfterTest hook turns it off again so
 * the next test starts unsubscribed.
 */
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.selvivia.forces.desktop.DesktopPlatformFileOperations
import com.selvivia.forces.desktop.DesktopRepositoriesScreen
import com.selvivia.forcescore.helpers.ProSubscription
import com.selvivia.forcescore.repository.JvmRepositoryHelper
import com.selvivia.forcescore.repository.RepositoryHelper
import com.selvivia.forcescore.repository.RepositoryInfo
import com.selvivia.forcescore.repository.RepositoryVersionHistory
import com.selvivia.forcescore.viewmodels.AddGameSystemViewModel
import com.selvivia.forcescore.viewmodels.DownloadOption
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import com.selvivia.forcescore.repository.createHttpClient
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The Repositories pane's jobs on the stand-in's sample game system (releases v1 and v2). */
@OptIn(ExperimentalTestApi::class)
class RepositoriesJobsTest {
    /**
     * Kotlin runs init blocks and property initialisers in declaration order, so useStandIns is
     * called before the pro field below is fetched from the environment.
     */
    init {
        DesktopTestEnv.useStandIns()
    }

    /**
     * Kept as a field so the UI test can switch the catalogue download from the refused case to
     * the saving case by setting subscribed.
     */
    private val pro = DesktopTestEnv.get<ProSubscription>()
    private val repositories = File(System.getProperty("user.home"), ".forces/repositories")

    /**
     * Runs after every test, including failing ones, so a subscribed state set mid-test never
     * carries into the next test.
     */
    @AfterTest
    fun unpaid() {
        pro.subscribed = false
    }

    /**
     * The stages depend on one another: each one waits for the text the previous stage should
     * leave on screen. A stage that does not finish therefore shows up as a 15-second waitUntil
     * timeout at the next check.
     */
    @Test
    fun `a game system installs, goes back a release, updates, reinstalls from its source, saves a catalogue for Pro and is deleted`() = runComposeUiTest {
        val helper = DesktopTestEnv.get<RepositoryHelper>()
        // Refreshing first makes the list reflect what is on disk; toList takes a snapshot so the
        // loop does not walk the same collection that delete works on.
        helper.refresh()
        helper.repositories.toList().forEach(helper::delete)
        // Downloads is emptied because the checks below expect exactly the files this test saves.
        // listFiles returns null when the folder is absent, which the ?. skips.
        val downloads = File(System.getProperty("user.home"), "Downloads").apply { listFiles()?.forEach { it.delete() } }
        setContent { DesktopRepositoriesScreen() }
        // Polls until at least one node's text equals the given string exactly, failing after 15
        // seconds; used wherever a step's result appears asynchronously.
        fun until(text: String) = waitUntil(timeoutMillis = 15_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

        // Install: the available system's latest release.
        waitUntil(timeoutMillis = 15_000) { runCatching { onNodeWithContentDescription("Download").assertExists() }.isSuccess }
        // With nothing installed, the row offers Download, which installs the latest release,
        // expected to be v2.
        onNodeWithContentDescription("Download").performClick()
        until("Version v2")

        // An older release from the row's version menu, after the downgrade warning.
        onNodeWithContentDescription("Version options").performClick()
        // Waiting for v1 ensures the menu has loaded its releases before the installed entry is
        // checked.
        until("v1")
        // The installed release is listed with an Installed suffix and cannot be picked again.
        onNodeWithText("v2 · Installed").assertIsNotEnabled()
        onNodeWithText("v1").performClick()
        // Picking a release older than the installed one raises a warning, and the install only
        // goes ahead after Install anyway.
        onNodeWithText("Install anyway").performClick()
        until("Version v1")

        // The update check finds v2; applying it installs it.
        onNodeWithContentDescription("Check for Updates").performClick()
        // The result of the check is shown as an icon's content description, not text, so its
        // existence is polled with runCatching around assertExists.
        waitUntil(timeoutMillis = 15_000) { runCatching { onNodeWithContentDescription("Update available").assertExists() }.isSuccess }
        onNodeWithContentDescription("More options").performClick()
        // The update entry is labelled with the release the check found.
        onNodeWithText("Apply v2").performClick()
        until("Version v2")

        // Reinstall asks first, then the source is picked; it puts back a curated file.
        val curated = File(repositories, "border-patrol/v2/wardens.cat").apply { delete() }
        onNodeWithContentDescription("Version options").performClick()
        onNodeWithText("Force reinstall curated files").performClick()
        // Yes confirms the reinstall prompt, and only then does the fork picker open.
        onNodeWithText("Yes").performClick()
        onNodeWithText("Select Fork for Border Patrol").assertExists()
        // The dialog title also contains Border Patrol, so the match is narrowed to a clickable
        // node inside the dialog to hit the list entry and not the heading.
        onNode(hasText("Border Patrol") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        waitUntil(timeoutMillis = 15_000) { curated.isFile }

        // Details: a catalogue downloads for Pro only, next to an earlier copy unless overwritten.
        onNodeWithText("Version v2").performClick()
        // Exactly one catalogue means exactly one ⋮ button, so the single-node lookups in download
        // stay unambiguous.
        onNodeWithText("Catalogues (1)").assertExists()
        // Reopens the catalogue's menu for each call, waiting for its button first, then picks the
        // named entry.
        fun download(item: String) {
            until("⋮")
            onNodeWithText("⋮").performClick()
            onNodeWithText(item).performClick()
        }
        download("Download")
        // Without Pro the download is refused with this message, and nothing is written, as
        // checked next.
        onNodeWithText("Downloading catalogue files needs Forces Pro.").assertExists()
        // ifEmpty turns an empty listing into null, so this passes whether Downloads is missing or
        // empty.
        assertEquals(null, downloads.list()?.toList()?.ifEmpty { null })
        pro.subscribed = true
        download("Download")
        // The first save takes the plain name. The second finds it taken and gets wardens (1).cat.
        // Overwrite reuses the plain name, so the folder ends with exactly two files.
        until("Saved to ${File(downloads, "wardens.cat").path}")
        download("Download")
        until("Saved to ${File(downloads, "wardens (1).cat").path}")
        download("Download & Overwrite")
        until("Saved to ${File(downloads, "wardens.cat").path}")
        // The !! relies on the folder existing by now, since saves have gone into it.
        assertEquals(setOf("wardens.cat", "wardens (1).cat"), downloads.list()!!.toSet())
        onNodeWithText("Close").performClick()

        // The row menu links to the source and deletes the system.
        onNodeWithContentDescription("More options").performClick()
        // Only the link entry's presence is checked; it is not clicked.
        onNodeWithText("View on GitHub").assertExists()
        onNodeWithText("Delete Repository").performClick()
        // Delete confirms the prompt opened by Delete Repository.
        onNodeWithText("Delete").performClick()
        // Waits for the row to disappear from the screen, then checks the folder itself is gone
        // and not just the list entry.
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Version v2").fetchSemanticsNodes().isEmpty() }
        assertFalse(File(repositories, "border-patrol").exists())
    }

    /**
     * Builds an in-memory zip of name-to-text entries. use closes the ZipOutputStream before also
     * returns, so the zip's directory is written before toByteArray reads the buffer.
     */
    private fun zip(vararg entries: Pair<String, String>) = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip ->
            entries.forEach { (name, text) ->
                zip.putNextEntry(ZipEntry(name))
                zip.write(text.toByteArray())
            }
        }
    }.toByteArray()

    /**
     * One download checks two rules. Index entries must resolve against the folder of the index's
     * URL on the server. Neither a .. path in the index nor a zip entry named ../ may be written
     * outside the repository.
     */
    @Test
    fun `an index archive fetches its data files from beside the index, and nothing lands outside the repository`() = runBlocking {
        // The server's body for the catalogue, compared byte for byte with the installed copy
        // below.
        val catalogue = javaClass.getResource("/roster/rangers.cat")!!.readText()
        // nanoTime makes the name unique, so a file left from an earlier run cannot satisfy or
        // spoil the final check.
        val escaped = "escaped-${System.nanoTime()}.txt"
        // Only /data/rangers.cat answers 200. Since the archive URL ends in /data/index.zip, the
        // catalogue is found only if rangers.cat is resolved against /data/. Every other path,
        // including the escaping one, gets 404.
        TestServer { if (it.path == "/data/rangers.cat") 200 to catalogue else 404 to "" }.use { server ->
            val archive = zip(
                "pack/index.xml" to """<dataIndex><dataIndexEntry filePath="rangers.cat"/><dataIndexEntry filePath="../../$escaped"/></dataIndex>""",
                "pack/tiny.gst" to javaClass.getResource("/roster/tiny.gst")!!.readText(),
                "../$escaped" to "outside",
            )
            val info = RepositoryInfo("index-pack", "Index Pack", "v1", "${server.url}/data/index.zip", "")
            // An installed system whose name is part of this one's, and listed first, is not taken for it.
            val index = File(repositories, "Index")
            // Gives the decoy folder a real game system file so it looks like an installed system.
            File(index, "v1").apply { mkdirs() }.resolve("tiny.gst").writeText(javaClass.getResource("/roster/tiny.gst")!!.readText())
            val repository = DesktopPlatformFileOperations(JvmRepositoryHelper()).processRepositoryDownload(archive, info, {}, createHttpClient())
            // Removed straight after the download, before any assertion can fail, so it cannot
            // linger for other tests.
            index.deleteRecursively()
            // repository.url is the installed folder; the catalogue must be in its v1 folder with
            // exactly the server's text.
            assertEquals(catalogue, File(repository.url, "v1/rangers.cat").readText())
            File(repository.url).deleteRecursively()
        }
        // Checked after the server is closed: the escaped file must be absent from both the
        // repositories root and the system temp folder.
        assertFalse(File(repositories, escaped).exists() || File(System.getProperty("java.io.tmpdir"), escaped).exists())
    }

    @Test
    fun `a system without releases installs its newest commit and goes back a commit`() = runBlocking {
        // Two 40-character SHAs; the labels asserted below use their first seven characters, such
        // as bbbbbbb.
        val (newer, older) = "b".repeat(40) to "a".repeat(40)
        val archive = zip("tiny/tiny.gst" to javaClass.getResource("/roster/tiny.gst")!!.readText())
        // Port 0 lets the OS choose a free port, read back later from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Routes on the last path segment only. manifest.json, releases and commits get JSON,
            // and any other request, including the archive download, gets the zip.
            createContext("/") { ex ->
                val body = when (ex.requestURI.path.substringAfterLast('/')) {
                    "manifest.json" -> """[{"id":"tiny","displayName":"Tiny Wars"}]""".toByteArray()
                    "releases" -> "[]".toByteArray()
                    "commits" -> listOf(newer, older).joinToString(",", "[", "]") { """{"sha":"$it","message":"Fix ${it[0]}"}""" }.toByteArray()
                    else -> archive
                }
                // The body length is known up front, so it is sent as the Content-Length; closing
                // responseBody through use ends the exchange.
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        val files = DesktopPlatformFileOperations(JvmRepositoryHelper())
        // The trailing lambda returns the local server's base address.
        val add = AddGameSystemViewModel(files, DesktopTestEnv.get()) { "http://127.0.0.1:${server.address.port}" }
        // Waits for downloadComplete to become true, then resets it so the next install can be
        // awaited the same way. It then builds the label from the single local repository with id
        // tiny.
        suspend fun installed(): String {
            withTimeout(10_000) { add.downloadComplete.first { it } }
            add.resetDownloadComplete()
            val repository = files.getLocalRepositories().single { it.id == "tiny" }
            return RepositoryVersionHistory.installedLabel(repository.latestVersion()!!.name, repository.commitSha)
        }
        try {
            // Polls every 20 ms until the manifest has loaded; single then requires exactly the
            // one system the server lists.
            withTimeout(10_000) { while (add.availableGameSystems.isEmpty()) delay(20) }
            val system = add.availableGameSystems.single()
            add.downloadGameSystem(system, DownloadOption.LATEST_RELEASE)
            // Even with LATEST_RELEASE, the label names a commit: the newest one, bbbbbbb.
            assertEquals("Commit bbbbbbb", installed())
            add.loadVersionHistory(system, "bbbbbbb", newer)
            val history = withTimeout(10_000) { add.versionHistory.first { it != null }!! }
            // Only the commit currently installed, the newer one, is marked as installed.
            assertEquals(listOf("bbbbbbb Fix b" to true, "aaaaaaa Fix a" to false), history.map { it.label to it.isInstalled })
            // history[1] is the older commit, so this goes back one commit.
            add.downloadVersion(system, history[1])
            assertEquals("Commit aaaaaaa", installed())
        } finally {
            server.stop(0)
            File(repositories, "tiny").deleteRecursively()
        }
    }
}
