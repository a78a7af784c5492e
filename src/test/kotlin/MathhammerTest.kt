/*
 * Runs the dice simulation engine for each supported game system and compares the mean outcome
 * with figures worked out by hand. Each test instance builds its engine with seed 7, so every run
 * repeats exactly, and 200,000 runs keep the sampled mean within the tolerance of 1 % plus 0.01.
 * Results come back as maps from an outcome value to the number of runs that produced it. The last
 * tests cover dice formula parsing and the chart helper that turns such maps into percentage rows.
 */
import com.selvivia.forcescore.helpers.MathhammerChartHelper
import com.selvivia.mathhammer.types.HitRuleType
import com.selvivia.mathhammerk.*
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class MathhammerTest {
    private val runs = 200_000
    private val engine = Mathhammer(Random(7))

    /**
     * Weighted mean: each outcome times its run count, divided by the total number of runs.
     */
    private fun Map<Int, Int>.mean() = entries.sumOf { it.key.toDouble() * it.value } / values.sum()
    private fun assertMean(expected: Double, results: Map<Int, Int>) =
        assertEquals(expected, results.mean(), expected * 0.01 + 0.01)

    /**
     * Ten attacks (5 models with 2 each) hitting on 3+, strength 4 against toughness 4, AP -1
     * against a 3+ save, 1 damage into 1-wound models; reroll selects the hit reroll rule.
     */
    private fun w40k(reroll: Int = -1) = Warhammer40KFlowParams(
        attackerAttacksFormula = "2", attackerModelCount = 5, attackerToHit = 3, rerollHitsType = reroll,
        rerollHits1 = false, rerollWoundsType = -1, attackerStrength = 4, attackerArmourPenetration = -1,
        attackerWeaponDamage = "1", defenderToughness = 4, defenderSave = 3, defenderCover = 0,
        defenderReducesAPBy = null, defenderReducesDamageBy = null, defenderInvulnerableSave = null,
        defenderModelMaxWounds = 1,
    )

    @Test fun `40k mean and rerolls`() {
        val plain = engine.averageSuccessesDetailed40K(gameRuns = runs, args = w40k())
        // A hit is 2/3, a wound 1/2, and the save worsened to 4+ fails 1/2, so the mean is 10 ×
        // 2/3 × 1/2 × 1/2; against 1-wound models the kills equal the damage.
        assertMean(10 * 2 / 3.0 / 4, plain.damageResults)
        assertMean(10 * 2 / 3.0 / 4, plain.modelsKilledResults)
        val means = listOf(HitRuleType.NONE, HitRuleType.REROLL_1S, HitRuleType.REROLL_ALL).map {
            engine.averageSuccessesDetailed40K(gameRuns = runs, args = w40k(it.rerollValue())).damageResults.mean()
        }
        assertTrue(means[0] < means[1] && means[1] < means[2], "$means")
        // Rerolling 1s lifts the hit chance to 2/3 + 1/6 × 2/3 = 7/9.
        assertEquals(10 * 7 / 9.0 / 4, means[1], 0.03)
    }

    @Test fun `keywords fold into the params only when they apply`() {
        val keywords = Warhammer40KKeywordDetector.parse("Rapid Fire 1, [Melta 2], Lethal Hits")
        val base = w40k().copy(attackerAttacksFormula = "D6", attackerWeaponDamage = "D3")
        // Within half range, Rapid Fire 1 adds 1 to the attacks and Melta 2 adds 2 to the damage,
        // and Lethal Hits is switched on.
        val near = Warhammer40KKeywordDetector.applyTo(base.copy(targetWithinHalfDistance = true), keywords)
        assertEquals(listOf("D6+1", "D3+2", "true"), listOf(near.attackerAttacksFormula, near.attackerWeaponDamage, "${near.lethalHits}"))
        // Out of half range, the two range-dependent keywords leave both formulas unchanged.
        val far = Warhammer40KKeywordDetector.applyTo(base, keywords)
        assertEquals("D6" to "D3", far.attackerAttacksFormula to far.attackerWeaponDamage)
    }

    @Test fun `age of sigmar spills damage and 4e cover hurts hit rolls`() {
        val aos3 = WarhammerAgeOfSigmarFlowParams(
            attackerModelCount = 1, attackerAttacksFormula = "10", attackerToHit = 3, rerollHitsType = -1,
            rerollHits1 = false, attackerToWound = 3, attackerRend = 1, attackerDamage = "2", defenderSave = 4,
            defenderCover = 0, defenderWard = null, defenderModelMaxWounds = 2,
        )
        val r3 = engine.averageSuccessesDetailedAoS(gameRuns = runs, args = aos3)
        // Hit and wound on 3+ are 2/3 each, and rend 1 turns the 4+ save into 5+, which fails 2/3
        // of the time: 8/27 per attack at 2 damage each. Against 2-wound models, each unsaved
        // attack kills one model.
        assertMean(10 * 8 / 27.0 * 2, r3.damageResults)
        assertMean(10 * 8 / 27.0, r3.modelsKilledResults)
        // The same profile in 4th edition with cover 1: the hit now needs 4+, a chance of 1/2, so
        // each attack lands 1/2 × 2/3 × 2/3 = 2/9 of the time.
        val aos4 = WarhammerAgeOfSigmar4eFlowParams(1, "10", 3, -1, false, 3, 1, "2", 4, 1, null, 2)
        assertMean(10 * 2 / 9.0 * 2, engine.averageSuccessesDetailedAoS(gameRuns = runs, args = aos4).damageResults)
    }

    @Test fun `horus heresy AP beating the save ignores it`() {
        val hh = HorusHeresyFlowParams("10", 1, "4", -1, 4, 3, "1", 4, 3, 0)
        // The expected mean has no save factor at all: 10 × 2/3 × 1/2.
        assertMean(10 * 2 / 3.0 / 2, engine.averageSuccesses(gameRuns = runs, args = hh))
    }

    @Test fun `kill team saves and parries`() {
        val ranged = KillteamRangedFlowParams(1, 3, "3/4", "", defenderDefence = 1, defenderSave = 4)
        assertMean(0.75 + 4 / 6.0 * 5 / 6, engine.averageSuccesses(gameRuns = runs, args = ranged))
        val melee = KillteamMeleeFlowParams(2, 4, "3", "", defenderAttacks = 1, defenderWeaponSkill = 2)
        assertMean(3 * (1 - 41 / 216.0), engine.averageSuccesses(gameRuns = runs, args = melee))
    }

    @Test fun `warcry and aeronautica means`() {
        assertMean(4.0, engine.averageSuccesses(gameRuns = runs, args = WarcryFlowParams(4, 4, 4, "1/4", "")))
        assertMean(4 / 6.0, engine.averageSuccesses(gameRuns = runs, args = AeronauticaImperialisFlowParams(4, 5, 4, "")))
    }

    @Test fun `battlefleet gothic shields and hull states`() {
        fun target(cls: BFGTargetClass, hull: Int) = BFGTargetParams(
            targetClass = cls, aspect = BFGTargetAspect.CLOSING, frontArmour = 6, shields = 1, hullPoints = hull,
            turrets = 2, rearArmour = 5, isBraced = false, isCrippled = false, shieldsDown = false,
        )
        val shooter = BFGShooterParams(rangeCm = 30, throughBlastMarkers = false, lockOn = false, halfEffect = false)
        val lances = listOf(BFGArmamentParams.Lance(3))
        // Three lances against a capital ship with 8 hull points.
        val cruiser = engine.averageSuccessesDetailedBFG(gameRuns = runs, args = BattlefleetGothicFlowParams(lances, shooter, target(BFGTargetClass.CAPITAL_SHIP, 8)))
        assertMean(0.625, cruiser.damageResults)
        // Every run records exactly one hull state, so the counts add up to the number of runs.
        assertEquals(runs, cruiser.hullStateResults.values.sum())
        val escort = engine.averageSuccessesDetailedBFG(gameRuns = runs, args = BattlefleetGothicFlowParams(lances, shooter, target(BFGTargetClass.ESCORT, 1)))
        assertEquals(runs, escort.hullStateResults.values.sum())
        // States are keyed by BFGHullState ordinal; a 1-hull escort is destroyed in about half the
        // runs.
        assertEquals(0.5, escort.hullStateResults.getValue(BFGHullState.DESTROYED.ordinal) / runs.toDouble(), 0.01)
    }

    @Test fun `formulas read back and bad ones throw`() {
        // Formulas read back in upper case without spaces, and in this example the D6 term comes
        // before the D3 term.
        assertEquals(listOf("2D3+1", "D6+D3-1", "3"), listOf("2d3 + 1", "D3+D6-1", "3").map { Mathhammer.formula(it).toString() })
        // Every bad input throws IllegalArgumentException, and the input itself serves as the
        // failure message.
        listOf("", "abc", "D", "2D6x", "-D6").forEach { assertFailsWith<IllegalArgumentException>(it) { Mathhammer.formula(it) } }
    }

    @Test fun `chart rows are percentages sorted by outcome`() {
        // Three of the 4 runs gave 0 and one gave 2, so the rows are 75.0 and 25.0 percent, sorted
        // by outcome and keyed by the outcome as a string; meanValue weighs each outcome by its
        // percentage, 2 × 0.25 = 0.5.
        val rows = MathhammerChartHelper.mapResults(4, mapOf(2 to 1, 0 to 3))
        assertEquals(listOf("0" to 75.0, "2" to 25.0), rows)
        assertEquals(0.5, MathhammerChartHelper.meanValue(rows))
    }
}
