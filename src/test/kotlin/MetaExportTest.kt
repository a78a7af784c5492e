/*
 * Covers three areas: text and PDF exports of the test roster, meta and tournament figures fetched
 * over HTTP and turned into view model state, and player statistics built from a fresh database.
 * The HTTP tests start a TestServer that maps each request path to a status and canned JSON, point
 * the repository at its URL, and record every path requested. View models publish their results
 * through StateFlows, so each test awaits the first value that meets its condition. PDF documents
 * are checked through their block kinds and their plainText().
 */
import com.selvivia.bsparse.BSParseK
import com.selvivia.forcescore.appdatabase.AppDatabase
import com.selvivia.forcescore.appdatabase.RosterMetaVO
import com.selvivia.forcescore.appdatabase.games.GameStatus
import com.selvivia.forcescore.appdatabase.games.GameVO
import com.selvivia.forcescore.appdatabase.games.GamesRepository
import com.selvivia.forcescore.export.ExportGranularity
import com.selvivia.forcescore.export.ListForgeLink
import com.selvivia.forcescore.export.RosterTextExporter
import com.selvivia.forcescore.export.pdf.AiSummaryPdfDocumentBuilder
import com.selvivia.forcescore.export.pdf.AiSummaryPdfRequestFactory
import com.selvivia.forcescore.export.pdf.GamePlanPdfDocumentBuilder
import com.selvivia.forcescore.export.pdf.GamePlanPdfRequestFactory
import com.selvivia.forcescore.export.pdf.PdfBlockKind
import com.selvivia.forcescore.export.pdf.PdfInlineRun
import com.selvivia.forcescore.export.pdf.PdfInlineStyle
import com.selvivia.forcescore.export.pdf.RosterPdfDocumentBuilder
import com.selvivia.forcescore.meta.models.FactionGroupingStyle
import com.selvivia.forcescore.meta.repository.MetaRepositoryImpl
import com.selvivia.forcescore.meta.viewmodels.MetaScreenViewModel
import com.selvivia.forcescore.meta.viewmodels.TournamentTrendsViewModel
import com.selvivia.forcescore.meta.viewmodels.UnitPairing
import com.selvivia.forcescore.reporting.ReportingIdentityProvider
import com.selvivia.forcescore.stats.RosterDataProviderImpl
import com.selvivia.forcescore.stats.StatsRepositoryImpl
import com.selvivia.forcescore.stats.StatsViewModel
import com.selvivia.forcescore.thumbnails.ThumbnailStatus
import com.selvivia.forcescore.thumbnails.UnitThumbnail
import com.selvivia.forcescore.thumbnails.UnitThumbnailRepositoryImpl
import com.selvivia.forcescore.tournaments.models.TournamentGameSystem
import com.selvivia.forcescore.tournaments.repository.TournamentResultsRepositoryImpl
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.missions.Mission
import com.selvivia.forcesmodels.missions.W40k11eDeploymentPattern
import com.selvivia.forcesmodels.viewmodels.GamePlan
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class MetaExportTest {
    /**
     * Turns a classpath resource into a File through its URI; the !! fails the test if the
     * resource is missing.
     */
    private fun resource(path: String) = File(javaClass.getResource(path)!!.toURI())
    /**
     * Parsed when the test class is built, and JUnit builds one instance per test.
     */
    private val roster = BSParseK().readRoster(resource("/forcesmodels/w40k10e.ros"))

    private suspend fun <T> StateFlow<T>.await(until: (T) -> Boolean): T = withTimeout(10_000) { first(until) }

    @Test
    fun `a roster exports as text with its units and points`() {
        // COMPACT gives a title block (roster name, system and total points), then each force with
        // its detachment and one line per unit; a unit with a custom name shows its entry name in
        // brackets.
        val compact = RosterTextExporter.export(roster, ExportGranularity.COMPACT)
        assertEquals(
            """
            Gladius
            Warhammer 40,000 10th Edition · 185 pts

            Space Marines – Army Roster (185 pts)
            Detachment: Gladius Task Force
            - Intercessor Squad (80 pts)
            - Brother Castor (Captain) (105 pts)
            """.trimIndent(),
            compact,
        )
        val standard = RosterTextExporter.export(roster, ExportGranularity.STANDARD)
        // STANDARD adds model and wargear lines with counts, but still leaves out abilities.
        assertContains(standard, "Intercessor Squad (80 pts)\n  Models: 5× Intercessor\n  Wargear: 5× Bolt rifle, 5× Close combat weapon")
        assertTrue("Oath of Moment" !in standard)
        assertNotNull(ListForgeLink.url(roster))
    }

    @Test
    fun `roster, AI summary and game plan documents`() {
        // The third argument is the date shown in the text, and the fourth goes into the file name
        // as roster name, dash, date.
        val document = RosterPdfDocumentBuilder.build(roster, ExportGranularity.FULL, "1 Jan 2026", "2026-01-01")
        assertEquals("Gladius-2026-01-01.pdf", document.suggestedFileName)
        assertEquals(PdfBlockKind.DOCUMENT_TITLE, document.blocks.first().kind)
        val text = document.plainText()
        assertContains(text, "Exported 1 Jan 2026")
        assertContains(text, "Bolt rifle: Range 24\" · A 2 · BS 3+")
        assertContains(text, "Oath of Moment: Re-roll hits against one target.")

        val xml = resource("/forcesmodels/w40k10e.ros").readText()
        // The markdown turns into blocks: a ## heading, a paragraph, a bullet, and a numbered line
        // that stays a paragraph.
        val summary = AiSummaryPdfDocumentBuilder.build(
            AiSummaryPdfRequestFactory.forRoster("## Plan\nStay **close**.\n- Hold `obj 1`\n1. Move", xml, false, "gladius.ros", null),
        )
        // Blocks before the first section heading are dropped, so the checks start at the
        // markdown's own content.
        val plan = summary.blocks.dropWhile { it.kind != PdfBlockKind.SECTION_HEADING }
        assertEquals(listOf(PdfBlockKind.SECTION_HEADING, PdfBlockKind.PARAGRAPH, PdfBlockKind.BULLET, PdfBlockKind.PARAGRAPH), plan.take(4).map { it.kind })
        // Bold marks split the paragraph into plain and bold runs and are removed from the text.
        assertEquals(listOf(PdfInlineRun("Stay "), PdfInlineRun("close", PdfInlineStyle.BOLD), PdfInlineRun(".")), plan[1].text.runs)
        assertEquals(PdfInlineStyle.CODE, plan[2].text.runs.last().style)
        // The roster XML passed in is rendered into the same document, and the file name is built
        // from the roster file name without .ros.
        assertContains(summary.plainText(), "- Intercessor Squad (80 pts)")
        assertTrue(summary.suggestedFileName.startsWith("gladius-summary-"))

        val gamePlan = GamePlanPdfDocumentBuilder.build(
            GamePlanPdfRequestFactory.create(
                plan = GamePlan("Hold the line", listOf(GamePlan.Section("Turn 1", listOf("Screen the **flank**")))),
                gameSystem = GameSystem.warhammer40k10thEdition,
                armyFaction = "Space Marines",
                detachment = "Gladius",
                pointsLimit = 2000,
                enemyArmy = "Orks",
                exportFileName = "gladius.ros",
                selectedMission = Mission("Take and Hold", "Hold objectives."),
                selectedDeploymentMap = null,
                selectedDeploymentPattern = W40k11eDeploymentPattern.DawnOfWar,
                ownDisposition = null,
                opponentDisposition = null,
            ),
        )
        // Exactly one block draws the deployment map, and it carries the chosen pattern.
        assertEquals(W40k11eDeploymentPattern.DawnOfWar, gamePlan.blocks.single { it.kind == PdfBlockKind.DEPLOYMENT_MAP }.map?.pattern)
        assertContains(gamePlan.plainText(), "Mission: Take and Hold – Hold objectives.\nDeployment: Dawn of War")
        // Plain text drops the markdown bold and prefixes each section item with a dash.
        assertContains(gamePlan.plainText(), "Turn 1\n- Screen the flank")
    }

    @Test
    fun `a meta report is read and aggregated`() = runBlocking {
        // A thread-safe list, since the handler may run on a server thread while the test reads
        // the list.
        val requests = CopyOnWriteArrayList<String>()
        TestServer { request ->
            requests += request.path
            when {
                "Broken" in request.path -> 500 to "{}"
                // Two reports come back: the later one feeds the slices and both feed the
                // timeline.
                request.path.startsWith("/api/meta/reports") -> 200 to """[
                    {"gameSystem":"Age of Sigmar 4.0","fromDate":"2026-11-01","toDate":"2026-11-30","results":{
                      "Stormcast Eternals":{"value":6,"hexColor":"#FFD700","group":"Order"},
                      "Cities of Sigmar":{"value":2,"group":"Order"},"Skaven":{"value":2,"group":"Chaos"}}},
                    {"gameSystem":"Age of Sigmar 4.0","fromDate":"2026-10-01","toDate":"2026-10-31","results":{"Skaven":{"value":1}}}]"""
                request.path.startsWith("/api/meta/units") -> 200 to """[{"name":"Liberators","percentOfArmiesContaining":0.5,
                    "meanAmount":1.5,"medianAmount":1,"mostCommonAmount":1,"topLoadouts":[{"name":"Warhammers","percentOfArmiesWithUnit":0.7}]}]"""
                // Ten armies in all, Liberators in 5 of them, and pairs listed with the unit on
                // either side.
                request.path.startsWith("/api/meta/pairs") -> 200 to """{"faction":"Stormcast Eternals","armies":10,
                    "units":{"Liberators":5,"Prosecutors":4,"Lord":2},
                    "pairs":[{"first":"Liberators","second":"Prosecutors","armies":4},{"first":"Lord","second":"Liberators","armies":1}]}"""
                request.path.startsWith("/api/meta/detachments") -> 200 to
                    """[{"name":"Vanguard","armies":4,"units":{"Liberators":1}},{"name":"Thunderhead","armies":6,"units":{"Liberators":3}}]"""
                else -> 404 to "{}"
            }
        }.use { server ->
            val system = GameSystem.warhammerAgeOfSigmar4thEdition
            val thumbnails = UnitThumbnailRepositoryImpl()
            thumbnails.saveThumbnail(
                UnitThumbnail("meta-test", "Liberators", "liberators", system.name, null, byteArrayOf(1), 0, null, ThumbnailStatus.FOUND, true),
            )
            // The repository gets its base URL from the lambda, here the server's URL.
            val repository = MetaRepositoryImpl { server.url }
            val vm = MetaScreenViewModel(repository, system.reportedName(), FactionGroupingStyle.AGE_OF_SIGMAR, thumbnails)
            vm.report.await { it != null }
            val (order, chaos) = vm.slices.value
            // Order holds 6 + 2 = 8 of the 10 armies in the later report, a share of 0.8, with its
            // factions listed biggest first.
            assertEquals(listOf("Order", 8, 0.8f, listOf("Stormcast Eternals", "Cities of Sigmar")), listOf(order.name, order.armies, order.share, order.factions.map { it.name }))
            assertEquals("Chaos" to listOf("Skaven"), chaos.name to chaos.factions.map { it.name })
            assertEquals(listOf("Stormcast Eternals", "Cities of Sigmar", "Skaven"), vm.factions.value.map { it.name })
            // The timeline runs oldest first: Skaven have 1 of 1 in the earlier report and 2 of 10
            // in the later one.
            assertEquals(listOf("2026-10-01" to 1f, "2026-11-01" to 0.2f), vm.timeline.value.map { it.fromDate to it.shares.getValue("Skaven") })

            // Country, army and unit are chosen before the unit detail loads, and the country then
            // appears on the unit request, as checked below.
            vm.selectCountry("GB")
            vm.selectArmy("Stormcast Eternals")
            vm.selectUnit("Stormcast Eternals", "Liberators")
            val detail = vm.unitDetail.await { it != null }!!
            // Prosecutors share 4 of the 5 Liberators armies, 0.8, and Lord 1 of 5, 0.2; the third
            // value matches that share divided by the partner's share of all 10 armies: 0.8 / 0.4
            // = 2.0 and 0.2 / 0.2 = 1.0.
            assertEquals(listOf(UnitPairing("Prosecutors", 0.8f, 2.0, 4), UnitPairing("Lord", 0.2f, 1.0, 1)), detail.pairings)
            // Detachment shares split the unit's counts, not the army counts: Thunderhead with 3
            // and Vanguard with 1 of the 4 Liberators give 0.75 and 0.25.
            assertEquals(listOf("Thunderhead" to 0.75, "Vanguard" to 0.25), detail.detachments.map { it.name to it.share })
            assertEquals(0.7f, detail.stat?.topLoadouts?.single()?.percentOfArmiesWithUnit)
            // The thumbnail saved under the key liberators reaches the view model's map.
            vm.thumbnails.await { "liberators" in it }
            assertTrue(requests.any { it.startsWith("/api/meta/units") && "faction=Stormcast" in it && "country=GB" in it })

            val broken = MetaScreenViewModel(repository, "Broken", FactionGroupingStyle.NONE, thumbnails)
            // A 500 sets an error and leaves the report null.
            broken.error.await { it != null }
            assertEquals(null, broken.report.value)
        }
    }

    @Test
    fun `tournament results are read and aggregated`() = runBlocking {
        val requests = CopyOnWriteArrayList<String>()
        TestServer { request ->
            requests += request.path
            when {
                request.path.startsWith("/api/tournaments/factions") -> 200 to """[
                    {"faction":"Orks","players":3,"games":10,"wins":4,"losses":6,"draws":0},
                    {"faction":"Necrons","players":2,"games":10,"wins":5,"losses":3,"draws":2}]"""
                request.path.startsWith("/api/tournaments/trends") -> 200 to """[
                    {"month":"2026-10","faction":"Necrons","games":4,"wins":2},
                    {"month":"2026-09","faction":"Necrons","games":4,"wins":1,"draws":2},
                    {"month":"2026-10","faction":"Orks","games":1,"wins":1}]"""
                request.path.startsWith("/api/tournaments/podiums") -> 200 to """[
                    {"eventName":"Autumn GT","date":"2026-09-20","countryCode":"GB","players":40,"placings":[]},
                    {"eventName":"Winter GT","date":"2026-11-02","countryCode":"GB","players":60,
                     "placings":[{"rank":2,"player":"B","faction":"Orks"},{"rank":1,"player":"A","faction":"Necrons"}]}]"""
                else -> 404 to "{}"
            }
        }.use { server ->
            val repository = TournamentResultsRepositoryImpl { server.url }
            val factions = repository.getFactions("40k", "10", null)
            // Draws count as half a win: Necrons score (5 + 2 × 0.5) / 10 = 0.6 and Orks 4 / 10 =
            // 0.4, listed highest first.
            assertEquals(listOf("Necrons" to 0.6f, "Orks" to 0.4f), factions.map { it.faction to it.winRate })

            val trends = TournamentTrendsViewModel(repository)
            // The view model is started, then refreshed for 40k in GB, and trends and podiums
            // arrive through their flows.
            trends.start()
            trends.refresh(TournamentGameSystem.WARHAMMER_40K, "GB")
            val (necrons, orks) = trends.monthlyTrends.await { it.isNotEmpty() }
            // Months run oldest first: the earlier Necrons month has 1 win and 2 draws in 4 games,
            // (1 + 1) / 4 = 0.5, and the later month 2 wins of 4.
            assertEquals(listOf("2026-09" to 0.5f, "2026-10" to 0.5f), necrons.months.map { it.month to it.winRate })
            assertEquals("Orks" to 1, orks.faction to orks.games)
            val podiums = trends.podiums.await { it.isNotEmpty() }
            // Podiums run newest event first and placings by rank, whatever order the server sends
            // them in.
            assertEquals(listOf("Winter GT", "Autumn GT"), podiums.map { it.eventName })
            assertEquals(listOf("A", "B"), podiums.first().placings.map { it.player })
            // The enum maps to system=40k&edition=10, and the country joins the query.
            assertTrue(requests.any { it.startsWith("/api/tournaments/trends?system=40k&edition=10&country=GB") })
        }
    }

    @Test
    fun `stats come from two rosters and a game`() = runBlocking {
        // A fresh database file in user.home, deleted first so that earlier runs leave nothing
        // behind.
        val db = AppDatabase(File(System.getProperty("user.home"), "metaexport-stats.db").apply { delete() })
        listOf("/forcesmodels/w40k10e.ros", "/forcesmodels/aos4e.ros").forEach { db.rosterMetaDAO().insert(RosterMetaVO(resource(it).path)) }
        // This roster path does not exist; stats skip it, which is why rosterCount is 2.
        db.rosterMetaDAO().insert(RosterMetaVO("/gone/missing.ros"))
        val games = GamesRepository(
            db.gameDAO(), db.gamePlanRecordDAO(), db.gamePhotoDAO(),
            reportingIdentityProvider = object : ReportingIdentityProvider {
                override fun reporterId() = "reporter"
                override fun deviceId() = null
                override fun authToken() = null
            },
            scoringSessionDAO = db.scoringSessionDAO(),
            rosterMetaDAO = db.rosterMetaDAO(),
        )
        // One played win and one planned game; only the played game counts toward the game record.
        games.save(GameVO(status = GameStatus.PLAYED.name, myFaction = "Space Marines", outcome = "win"))
        games.save(GameVO(status = GameStatus.PLANNED.name, myFaction = "Space Marines"))

        val vm = StatsViewModel(StatsRepositoryImpl(games), RosterDataProviderImpl { db.rosterMetaDAO() })
        vm.loadStats()
        vm.processingState.await { it == StatsViewModel.ProcessingState.DONE }
        val stats = vm.stats.value!!
        assertEquals(2, stats.rosterCount)
        // The two rosters cost 185 and 100 points, and their mean of 142.5 is reported as 143.
        assertEquals(143, stats.averagePoints)
        assertEquals(setOf("Space Marines", "Stormcast Eternals"), stats.topFactions.map { it.label }.toSet())
        // Liberators are counted with a share of 0.5 across the two rosters.
        assertEquals(0.5f, stats.topUnits.first { it.label == "Liberators" }.share)
        // One played game, won, gives a win rate of 1.
        assertEquals(1 to 1f, stats.games.played to stats.games.winRate)
        assertEquals("Space Marines", stats.factionRecords.single().label)
        db.close()
    }
}
