/*
 * Tests the BSParseK parser on sample roster, game-system and catalogue files from the test
 * resources. It reads a .ros file, saves and rereads it as a zipped .rosz, converts to JSON and
 * back, and decodes .gst and .cat data. assertSample checks one known roster shape, so each round
 * trip must keep names, notes, costs, profiles and nested selections. A last test expects each
 * malformed input to end in an IllegalArgumentException whose message can be shown to the user.
 */
import com.selvivia.bsparse.BSParseK
import com.selvivia.bsparse.vo.rosters.RosterVO
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.zip.ZipFile
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class BSParseKTest {
    private val parser = BSParseK()
    private fun sample(name: String) = javaClass.getResource("/bsparse/$name")!!.readText()

    /**
     * Costs are compared as Double but the cost limit as a String, so the two expectations differ
     * in type.
     */
    private fun assertSample(roster: RosterVO) {
        assertEquals("Test Patrol", roster.name)
        assertEquals("Bring dice.", roster.customNotes)
        assertEquals(115.0, roster.costs.single().value)
        assertEquals("500.0", roster.costLimits.single().value)
        val force = roster.forces.single()
        assertEquals("Rangers", force.getCatalogueName())
        val unit = force.selections.single()
        assertEquals("Blue Squad", unit.customName)
        assertEquals("Hold the ridge.", unit.customNotes)
        assertEquals("Hard to hit at range.", unit.rules.single().description)
        // Characteristic values stay raw strings, inch mark included.
        assertEquals(listOf("6\"", "1"), unit.profiles.single().characteristics.map { it.value })
        assertEquals("5", unit.selections.single().number)
        assertEquals(100.0, unit.selections.single().costs.single().value)
        assertTrue(unit.categories.single().primary)
    }

    @Test
    fun `a ros and the rosz written from it read into the same roster`(@TempDir dir: File) {
        val roster = parser.readRoster(File(dir, "army.ros").apply { writeText(sample("sample.ros")) })
        assertSample(roster)
        val rosz = File(dir, "army.rosz")
        roster.save(rosz.path)
        // The archive's first entry takes the .rosz file's base name with a .ros extension.
        assertEquals("army.ros", ZipFile(rosz).use { it.entries().nextElement().name })
        // Comparing the encodeJson output checks the zipped reread against the in-memory roster
        // field by field.
        assertEquals(parser.encodeJson(roster), parser.encodeJson(parser.readRoster(rosz)))
    }

    @Test
    fun `XML to JSON and back keeps the roster`(@TempDir dir: File) {
        val json = File(dir, "army.json")
        // Writing to a .json file and reading it back through readRoster shows that the reader
        // accepts JSON as well as XML.
        parser.writeRoster(parser.decode(sample("sample.ros")), json)
        val roster = parser.readRoster(json)
        assertSample(roster)
        assertEquals(roster.forces[0].selections[0].name, parser.decodeJson(parser.encodeJson(roster)).forces[0].selections[0].name)
        // encodeSelectionJson serializes a single selection on its own.
        assertTrue(parser.encodeSelectionJson(roster.forces[0].selections[0]).contains("\"customName\":\"Blue Squad\""))
    }

    @Test
    fun `a game system and a catalogue read with their entries`() {
        val gameSystem = parser.decodeGameSystem(sample("sample.gst"))
        assertEquals("Sample Wars", gameSystem.name)
        assertEquals(listOf("M", "W"), gameSystem.profileTypes.single().characteristicTypes.map { it.name })
        val link = gameSystem.forceEntries.single().categoryLinks.single()
        // Pairing the values checks both the link target and its constraint type in one assertion.
        assertEquals("ce1" to "min", link.targetId to link.constraints.single().type)
        assertEquals("Hard to hit at range.", gameSystem.sharedRules.single().description)

        val catalogue = parser.decodeCatalogue(sample("sample.cat"))
        assertEquals("gs1", catalogue.gameSystemId)
        assertEquals("se1", catalogue.entryLinks.single().targetId)
        val unit = catalogue.sharedSelectionEntries.single()
        assertTrue(unit.import && unit.categoryLinks.single().primary)
        assertEquals("atLeast", unit.modifiers.single().conditions.single().type)
        assertEquals("ru1", unit.infoLinks.single().targetId)
        val model = unit.selectionEntries.single()
        // The nested model entry carries both a constraint value and its own cost.
        assertEquals(5.0 to 20.0, model.constraints.single().value to model.costs.single().value)
    }

    @Test
    fun `malformed files throw a message to show`() {
        // Each key is text the error message must contain, mapped to a call that must fail:
        // truncated XML, a catalogue read as a roster, a non-numeric cost, an array where the name
        // string belongs, and a short byte array.
        val cases = mapOf(
            "Not a readable roster file" to { parser.decode("<roster id=\"r1\"") },
            "Not a roster file: it holds a <catalogue>" to { parser.decode(sample("sample.cat")) },
            "<cost> has a bad value: \"lots\"" to { parser.decode(sample("sample.ros").replace("115.0", "lots")) },
            "name" to { parser.decodeJson("{\"name\": [1]}") },
            "no file" to { parser.readRoster(byteArrayOf('P'.code.toByte(), 'K'.code.toByte(), 5, 6) + ByteArray(18)) },
        )
        cases.forEach { (message, read) ->
            val e = assertFailsWith<IllegalArgumentException> { read() }
            // contains rather than equals lets the message add context around the expected text.
            assertTrue(e.message!!.contains(message), "${e.message} should say $message")
        }
    }
}
