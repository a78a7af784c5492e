import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GenericForce
import com.selvivia.forcesmodels.RosterForceFactory
import com.selvivia.forcesmodels.RosterParser
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs

class ForcesModelsTest {
    private fun roster(name: String) = RosterParser.parseRoster(javaClass.getResource("/forcesmodels/$name")!!.readText())

    @Test
    fun `an unknown game system opens only as a generic force`() {
        val roster = roster("generic.ros")
        assertFailsWith<UnsupportedOperationException> { RosterForceFactory.create(roster) }
        val force: ForceInterface = RosterForceFactory.createOrGeneric(roster)
        assertIs<GenericForce>(force)
        assertEquals(GameSystem.generic, force.getGameSystem())
        assertEquals(40, force.primaryCost)
        assertEquals(listOf("Chief"), force.units.map { it.name })
    }
}
