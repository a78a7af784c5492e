/*
 * Checks that roster files bundled under /forcesmodels parse into the force model for each game
 * system. RosterParser reads the XML text, and RosterForceFactory picks the matching force type;
 * it throws for a system it has no type for, unless createOrGeneric is used. Further tests cover
 * the text summaries at three detail levels, Battlefleet Gothic ship stats and armaments, keyword
 * markup from the shipped keywords.json, and emoji tags kept inside game notes. The tests share no
 * state, and each one parses its own roster.
 */
import com.selvivia.forcescore.mathhammer.BFGMathhammerPreset
import com.selvivia.forcesmodels.EmojiTags
import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GenericForce
import com.selvivia.forcesmodels.RosterForceFactory
import com.selvivia.forcesmodels.RosterParser
import com.selvivia.forcesmodels.RosterSummaryDetail
import com.selvivia.forcesmodels.battlefleetgothic.BFGArmamentKind
import com.selvivia.forcesmodels.battlefleetgothic.BFGFireArc
import com.selvivia.forcesmodels.battlefleetgothic.BFGShipStats
import com.selvivia.forcesmodels.battlefleetgothic.BFGUnit
import com.selvivia.forcesmodels.helpers.KeywordProcessor
import com.selvivia.forcesmodels.warhammer40k10e.W40k10eForce
import com.selvivia.forcesmodels.warhammer40k10e.W40k10eUnit
import com.selvivia.forcesmodels.warhammerageofsigmar4e.WAOS4eForce
import com.selvivia.forcesmodels.warhammerageofsigmar4e.WAOS4eUnit
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class ForcesModelsTest {
    /**
     * Loads a roster from the test classpath and parses it; the !! makes a missing resource fail
     * with a NullPointerException rather than a parse error.
     */
    private fun roster(name: String) = RosterParser.parseRoster(javaClass.getResource("/forcesmodels/$name")!!.readText())

    @Test
    fun `a 10th edition roster opens with its units, points and weapons`() {
        val roster = roster("w40k10e.ros")
        val force = RosterForceFactory.create(roster)
        assertIs<W40k10eForce>(force)
        assertSame(roster, force.roster)
        // 185 is the sum of the two unit costs, which the summary test also checks: 80 for the
        // squad plus 105 for the captain.
        assertEquals(185, force.primaryCost)
        // The unit list holds the entry name Captain, while the summary shows that unit under its
        // custom name Brother Castor.
        assertEquals(listOf("Intercessor Squad", "Captain"), force.units.map { it.name })
        val squad = assertIs<W40k10eUnit>(force.units.first())
        assertEquals(80.0, squad.cost)
        val (rifle, knife) = squad.allWeapons
        // A ranged weapon has a ballistic skill and no weapon skill, and isMelee() is false for
        // it; its keywords come joined into one string.
        assertEquals(listOf("Bolt rifle", "3+", null, "4", "-1", "2", "Assault, Heavy", false), listOf(rifle.name, rifle.ballisticsSkill, rifle.weaponSkill, rifle.strength, rifle.armourPenetration, rifle.attacks, rifle.keywords, rifle.isMelee()))
        assertTrue(knife.isMelee())
        assertNull(knife.keywords)
        val subdivision = force.subdivisions.single()
        // The subdivision reports its cost as a string, unlike the force's integer primaryCost.
        assertEquals(listOf("185", "Gladius Task Force"), listOf(subdivision.primaryCost, subdivision.subfactionDisplayName()))
    }

    @Test
    fun `the roster summary lists units with their costs, and wargear from medium detail`() {
        val force = RosterForceFactory.create(roster("w40k10e.ros"))
        // Short lists each unit with its points only, Medium adds an indented wargear line, and
        // Long adds abilities; each assertion checks the first level that should carry that text.
        val short = force.getRosterSummary(RosterSummaryDetail.Short)
        assertTrue("- Intercessor Squad (80 pts)" in short && "- Brother Castor (105 pts)" in short, short)
        assertFalse("Bolt rifle" in short)
        assertTrue("  Bolt rifle, Close combat weapon" in force.getRosterSummary(RosterSummaryDetail.Medium))
        assertTrue("Abilities: Oath of Moment" in force.getRosterSummary(RosterSummaryDetail.Long))
    }

    @Test
    fun `an Age of Sigmar roster opens with its attack profiles`() {
        val force = RosterForceFactory.create(roster("aos4e.ros"))
        assertIs<WAOS4eForce>(force)
        assertEquals(100, force.primaryCost)
        val attack = assertIs<WAOS4eUnit>(force.units.single()).allAttacks.single()
        assertEquals(listOf("Warhammer", "2", "3+", "3+", "1", "1"), listOf(attack.name, attack.attacks, attack.toHit, attack.toWound, attack.rend, attack.damage))
    }

    @Test
    fun `an unknown game system opens only as a generic force`() {
        val roster = roster("generic.ros")
        // create throws for a system without its own force type, while createOrGeneric falls back
        // to a GenericForce that still carries the cost and the unit names.
        assertFailsWith<UnsupportedOperationException> { RosterForceFactory.create(roster) }
        val force: ForceInterface = RosterForceFactory.createOrGeneric(roster)
        assertIs<GenericForce>(force)
        assertEquals(GameSystem.generic, force.getGameSystem())
        assertEquals(40, force.primaryCost)
        assertEquals(listOf("Chief"), force.units.map { it.name })
    }

    @Test
    fun `a BFG squadron reads its ship stats and armaments with arcs and owners`() {
        val unit = assertIs<BFGUnit>(RosterForceFactory.create(roster("bfg.ros")).units.single())
        assertTrue(unit.isEscort)
        val ship = unit.models.single()
        assertEquals("3", ship.count)
        // fromModel returns a nullable result, so the !! asserts that this model has a ship
        // profile.
        val stats = BFGShipStats.fromModel(ship)!!
        assertEquals(BFGShipStats(hits = 1, shields = 1, prowArmour = 6, flankArmour = 5, turrets = 2), stats)
        // The preset takes its prow armour of 6 from the stats read above.
        assertEquals(6, BFGMathhammerPreset.fromShip("Same as this ship", stats, unit.isEscort).prowArmour)
        val (battery, torpedoes) = unit.allArmaments
        assertEquals(listOf(BFGArmamentKind.BATTERY, 2, 30, "Sword Frigate"), listOf(battery.kind, battery.strengthValue, battery.rangeCm, battery.ownerName))
        // bearsOn is asked per arc: this battery covers the left arc but not the rear one.
        assertTrue(battery.bearsOn(BFGFireArc.LEFT) && !battery.bearsOn(BFGFireArc.REAR))
        assertEquals(BFGArmamentKind.TORPEDOES, torpedoes.kind)
        // Torpedoes carry no fixed range, so rangeCm stays null for them.
        assertNull(torpedoes.rangeCm)
    }

    @Test
    fun `keywords are marked only when highlighting is on, as links for Pro`() {
        // The relative path reads the shipped keyword list, so the test must run with the project
        // root as its working directory.
        val processor = KeywordProcessor(File("src/main/resources/keywords.json").readText())
        val text = "Lethal Hits and Sustained Hits 1"
        val w40k = GameSystem.warhammer40k10thEdition
        // With highlighting off, the text comes back unchanged even when the last flag is true;
        // with highlighting on, that flag chooses between bold text and keyword: links whose
        // target is URL-encoded, so the space becomes %20.
        assertEquals(text, processor.markdownString(text, w40k, keywordHighlighting = false, true))
        assertEquals("**Lethal Hits** and **Sustained Hits** 1", processor.markdownString(text, w40k, keywordHighlighting = true, false))
        assertEquals("[**Lethal Hits**](keyword:Lethal%20Hits) and 1", processor.markdownString("Lethal Hits and 1", w40k, keywordHighlighting = true, true))
        // A game system with no entries in the list, and an empty JSON object, both leave the text
        // untouched.
        assertEquals(text, processor.markdownString(text, GameSystem.bloodBowl, keywordHighlighting = true, false))
        assertEquals("x", KeywordProcessor("{}").markdownString("x", w40k, keywordHighlighting = true, true))
    }

    @Test
    fun `an emoji tag round-trips through the notes and plain notes have none`() {
        // compose joins the emoji and the notes so that extractTag and stripTag can split them
        // again; an emoji made of several code points, such as the heart with its variation
        // selector, is read back whole even when the notes are empty.
        val notes = EmojiTags.compose("🏆", "Won on the last turn")
        assertEquals("🏆" to "Won on the last turn", EmojiTags.extractTag(notes) to EmojiTags.stripTag(notes))
        assertEquals("❤️", EmojiTags.extractTag(EmojiTags.compose("❤️", "")))
        // Plain notes yield no tag and pass through stripTag unchanged.
        assertNull(EmojiTags.extractTag("Won 3-1"))
        assertEquals("Won 3-1", EmojiTags.stripTag("Won 3-1"))
    }
}
