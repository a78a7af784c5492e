import com.selvivia.bsparse.BSParseK
import com.selvivia.forces.desktop.installedResearchSources
import com.selvivia.forces.desktop.rosterCatalogues
import com.selvivia.forces.desktop.stratagemsIn
import com.selvivia.forcescore.cache.CatalogueCache
import com.selvivia.forcescore.repository.JvmRepositoryHelper
import com.selvivia.forcesmodels.RosterForceFactory
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class ScreensTest {
    private val resources = File("src/test/resources/bsparse")

    /** A repository holding the sample game system and its catalogue, with a stratagem profile, rule and group added. */
    private fun repository(): JvmRepositoryHelper {
        val root = Files.createTempDirectory("screens").toFile()
        val version = File(root, "sample/v1").apply { mkdirs() }
        File(resources, "sample.gst").copyTo(File(version, "sample.gst"))
        File(version, "sample.cat").writeText(
            File(resources, "sample.cat").readText().replace(
                "</catalogue>",
                """
                <sharedProfiles><profile id="s1" name="Hold Fast" typeId="x" typeName="Stratagem"/><profile id="p1" name="Trooper" typeId="x" typeName="Unit"/></sharedProfiles>
                <sharedRules><rule id="s2" name="Stratagem: Rally"/><rule id="r1" name="Stealthy"/></sharedRules>
                <sharedSelectionEntryGroups><selectionEntryGroup id="g1" name="Stratagems"><rules><rule id="s3" name="Ambush"/></rules></selectionEntryGroup></sharedSelectionEntryGroups>
                </catalogue>
                """.trimIndent(),
            ),
        )
        return JvmRepositoryHelper(root)
    }

    @Test
    fun `the open roster's catalogues give the stratagems by type, by name and under a stratagems entry`() {
        val force = RosterForceFactory.createOrGeneric(BSParseK().readRoster(File(resources, "sample.ros")))
        val stratagems = stratagemsIn(rosterCatalogues(force, repository(), CatalogueCache()))
        assertEquals(listOf("Ambush", "Hold Fast", "Stratagem: Rally"), stratagems.map { it.name })
        assertEquals("Rangers", stratagems.first().source)
    }

    @Test
    fun `research searches every installed game system with its catalogues`() {
        assertEquals(listOf("Sample Wars", "Rangers"), installedResearchSources(repository()).map { it.name })
    }
}
