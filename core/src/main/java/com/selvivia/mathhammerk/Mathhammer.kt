package com.selvivia.mathhammerk

import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.random.Random

/**
 * Monte Carlo dice engine: each call plays [gameRuns] attacks and counts how many runs ended with
 * each outcome. [random] is injectable so tests are repeatable. Bad input (an unreadable formula)
 * throws; callers drop that weapon.
 */
class Mathhammer(private val random: Random = Random) {

    /** 40k (9th to 11th edition): hit, wound, save, damage, feel no pain, one model at a time. */
    fun averageSuccessesDetailed40K(gameRuns: Int, args: Warhammer40KFlowParams): MathhammerResults = with(args) {
        val attacks = formula(attackerAttacksFormula)
        val damage = formula(attackerWeaponDamage)
        val sustained = sustainedHits?.let(::formula)
        val hitNeed = attackerToHit.coerceAtMost(6)
        val s = attackerStrength
        val t = defenderToughness
        val woundNeed = (when {
            s >= 2 * t -> 2
            s > t -> 3
            s == t -> 4
            2 * s <= t -> 6
            else -> 5
        } - if (lance) 1 else 0).coerceIn(2, 6)
        val ap = (abs(attackerArmourPenetration) - (defenderReducesAPBy ?: 0)).coerceAtLeast(0)
        // Cover adds 1 to armour saves, except to a 3+ or better save against AP 0.
        val cover = if (defenderCover > 0 && (ap > 0 || defenderSave > 3)) 1 else 0
        val saveNeed = minOf(defenderSave + ap - cover, defenderInvulnerableSave ?: 7)
        val r = simulate(gameRuns) { out ->
            val pool = WoundPool(defenderModelMaxWounds, spill = false)
            fun wound(saveAllowed: Boolean) {
                if (saveAllowed && pass(d6(), saveNeed)) return
                val points = (damage.roll(random) - (defenderReducesDamageBy ?: 0)).coerceAtLeast(1)
                pool.take(ignored(points, defenderFeelNoPain))
            }
            repeat(attackerModelCount) {
                repeat(attacks.roll(random)) {
                    var hits = 1
                    if (!rerollHits1) {
                        val d = d6(hitNeed, rerollHitsType)
                        if (!pass(d, hitNeed)) hits = 0
                        if (d == 6) {
                            out[CRITS]++
                            if (lethalHits) hits = 0.also { wound(saveAllowed = true) }
                            if (sustained != null) hits += sustained.roll(random)
                        }
                    }
                    repeat(hits) {
                        val w = d6(woundNeed, rerollWoundsType)
                        // Devastating Wounds: a critical wound allows no saving throw.
                        if (pass(w, woundNeed)) wound(saveAllowed = !(devastatingWounds && w == 6))
                    }
                }
            }
            pool.report(out)
        }
        MathhammerResults(r[DAMAGE], r[KILLED], r[CRITS], r[WASTED])
    }

    /** Age of Sigmar 3rd and 4th edition: damage spills over to the next model, ward saves each point. */
    fun averageSuccessesDetailedAoS(gameRuns: Int, args: WarhammerAgeOfSigmarFlowParams): MathhammerResults = with(args) {
        val attacks = formula(attackerAttacksFormula)
        val damage = formula(attackerDamage)
        val fourth = edition >= 4
        val hitNeed = (attackerToHit + if (fourth) defenderCover else 0).coerceAtMost(6)
        val woundNeed = attackerToWound.coerceAtMost(6)
        val saveNeed = defenderSave + attackerRend - if (fourth) 0 else defenderCover
        val r = simulate(gameRuns) { out ->
            val pool = WoundPool(defenderModelMaxWounds, spill = true)
            repeat(attackerModelCount) {
                repeat(attacks.roll(random)) {
                    val d = if (rerollHits1) 0 else d6(hitNeed, rerollHitsType)
                    if (d == 6) out[CRITS]++
                    if ((rerollHits1 || pass(d, hitNeed)) && pass(d6(), woundNeed) && !pass(d6(), saveNeed)) {
                        pool.take(ignored(damage.roll(random), defenderWard))
                    }
                }
            }
            pool.report(out)
        }
        MathhammerResults(r[DAMAGE], r[KILLED], r[CRITS], r[WASTED])
    }

    /** Horus Heresy: BS to-hit, the S/T wound table, AP that ignores saves it equals or beats, 5+ cover. */
    fun averageSuccesses(gameRuns: Int, args: HorusHeresyFlowParams): Map<Int, Int> = with(args) {
        val attacks = formula(attackerAttacksFormula)
        val damage = formula(attackerWeaponDamage)
        val hitNeed = (7 - attackerToHit.trim().removeSuffix("+").toInt()).coerceIn(2, 7)
        val diff = attackerStrength - defenderToughness
        val woundNeed = when {
            diff >= 2 -> 2
            diff >= -1 -> 4 - diff
            diff >= -3 -> 6
            else -> 7
        }
        val ap = abs(attackerArmourPenetration)
        val armour = if (ap in 1..defenderSave) 7 else defenderSave
        val saveNeed = if (defenderCover > 0) minOf(armour, 5) else armour
        simulate(gameRuns) { out ->
            repeat(attackerModelCount) {
                repeat(attacks.roll(random)) {
                    if (pass(d6(hitNeed, rerollHitsType), hitNeed) && pass(d6(), woundNeed) && !pass(d6(), saveNeed)) {
                        out[DAMAGE] += damage.roll(random)
                    }
                }
            }
        }[DAMAGE]
    }

    /**
     * Kill Team fight. The attacker strikes first, crits before normal hits; the defender spends
     * every success parrying (a crit parries anything, a normal only a normal; Brutal: crits only).
     */
    fun averageSuccesses(gameRuns: Int, args: KillteamMeleeFlowParams): Map<Int, Int> = with(args) {
        val rules = KillTeamRules(attackerSpecialAction)
        val (normal, crit) = splitDamage(attackerWeaponDamage)
        simulate(gameRuns) { out ->
            var (n, c) = killTeamDice(attackerAttacks, attackerWeaponSkill, rules)
            var (pn, pc) = killTeamDice(defenderAttacks, defenderWeaponSkill, KillTeamRules(""))
            if (rules.brutal) pn = 0
            while (n + c > 0) {
                out[DAMAGE] += if (c > 0) crit.also { c-- } else normal.also { n-- }
                when {
                    c > 0 && pc > 0 -> { c--; pc-- }
                    n > 0 && pn > 0 -> { n--; pn-- }
                    n > 0 && pc > 0 -> { n--; pc-- }
                }
            }
        }[DAMAGE]
    }

    /**
     * Kill Team shooting. Mortal wounds land before saves; the defender cancels crits with crit
     * saves first, then uses normal saves singly on normal hits or in pairs on crits, whichever
     * stops more damage.
     */
    fun averageSuccesses(gameRuns: Int, args: KillteamRangedFlowParams): Map<Int, Int> = with(args) {
        val rules = KillTeamRules(attackerSpecialAction)
        val (normal, crit) = splitDamage(attackerDamage)
        simulate(gameRuns) { out ->
            var (n, c) = killTeamDice(attackerAttacks, attackerBallisticSkill, rules)
            val mortal = c * rules.mortalWounds
            var saves = 0
            var critSaves = 0
            repeat((defenderDefence - rules.ap - if (c > 0) rules.piercing else 0).coerceAtLeast(0)) {
                val d = d6()
                if (d == 6) critSaves++ else if (pass(d, defenderSave)) saves++
            }
            val onCrits = minOf(critSaves, c)
            c -= onCrits
            n -= minOf(critSaves - onCrits, n)
            out[DAMAGE] = mortal + (0..minOf(c, saves / 2)).minOf { pairs ->
                (c - pairs) * crit + (n - (saves - 2 * pairs)).coerceAtLeast(0) * normal
            }
        }[DAMAGE]
    }

    /** Warcry: S above T hits on 3+, equal on 4+, below on 5+; a 6 is a critical hit. */
    fun averageSuccesses(gameRuns: Int, args: WarcryFlowParams): Map<Int, Int> = with(args) {
        val (hit, crit) = splitDamage(attackerWeaponDamage)
        val need = when {
            attackerStrength > defenderToughness -> 3
            attackerStrength == defenderToughness -> 4
            else -> 5
        }
        simulate(gameRuns) { out ->
            repeat(attackerAttacks) {
                val d = d6()
                out[DAMAGE] += if (d == 6) crit else if (d >= need) hit else 0
            }
        }[DAMAGE]
    }

    /** Aeronautica Imperialis: each fire die hits, then each hit rolls to damage. */
    fun averageSuccesses(gameRuns: Int, args: AeronauticaImperialisFlowParams): Map<Int, Int> = with(args) {
        simulate(gameRuns) { out ->
            repeat(attackerAttacks) {
                if (d6() >= defenderDefence && d6() >= attackerToPass) out[DAMAGE]++
            }
        }[DAMAGE]
    }

    /**
     * Battlefleet Gothic. Batteries (combined into one firepower) roll gunnery-table dice against
     * armour; lances hit on 4+; hits knock down shields before they reach the hull; torpedoes and
     * bombers ignore shields but meet the turrets first; bracing saves each hull hit on 4+. A
     * capital ship suffers critical damage on a 6 per hit and is crippled at half its hull points.
     */
    fun averageSuccessesDetailedBFG(gameRuns: Int, args: BattlefleetGothicFlowParams): MathhammerResults {
        val (armaments, shooter, target) = args
        val escort = target.targetClass == BFGTargetClass.ESCORT
        val armour = if (target.aspect == BFGTargetAspect.MOVING_AWAY) target.rearArmour else target.frontArmour
        fun half(n: Int) = if (shooter.halfEffect) (n + 1) / 2 else n
        // Gunnery table column: capital ships abeam first, each step harder to hit; range and
        // blast markers shift it.
        val column = (
            when (target.aspect) {
                BFGTargetAspect.ABEAM -> 0
                BFGTargetAspect.MOVING_AWAY -> 1
                BFGTargetAspect.CLOSING -> 2
            } + (if (escort) 1 else 0) + (if (shooter.throughBlastMarkers) 1 else 0) +
                (if (shooter.rangeCm <= 15) -1 else if (shooter.rangeCm > 30) 1 else 0)
            ).coerceIn(0, 3)
        fun gunneryDice(firepower: Int) = (half(firepower) * GUNNERY[column]).roundToInt()
        val batteries = armaments.filter { it is BFGArmamentParams.Battery && !it.bombardment }.sumOf { it.count }
        val hull = if (target.isCrippled && !escort) target.hullPoints / 2 else target.hullPoints
        val r = simulate(gameRuns) { out ->
            var shields = if (target.shieldsDown) 0 else target.shields
            fun hit(critOn: Int, ignoresShields: Boolean) {
                if (!ignoresShields && shields > 0) {
                    shields--
                    return
                }
                if (target.isBraced && d6() >= 4) return
                out[DAMAGE]++
                if (!escort && d6() >= critOn) out[CRITS]++
            }
            fun fire(dice: Int, need: Int, critOn: Int = 6, direct: Boolean = true) = repeat(dice) {
                val d = d6()
                val hits = d >= need || (direct && shooter.lockOn && d6() >= need)
                if (hits) hit(critOn, ignoresShields = !direct)
            }
            fun pastTurrets(n: Int) = n - minOf(n, (1..target.turrets).count { d6() >= 4 })
            fire(gunneryDice(batteries), armour)
            armaments.forEach { a ->
                when (a) {
                    is BFGArmamentParams.Battery -> if (a.bombardment) fire(gunneryDice(a.count), 4, critOn = 4)
                    is BFGArmamentParams.Lance -> fire(half(a.count), 4)
                    is BFGArmamentParams.Torpedoes -> fire(pastTurrets(a.count), armour, direct = false)
                    is BFGArmamentParams.Bombers -> repeat(pastTurrets(a.count)) {
                        fire((d6() - target.turrets).coerceAtLeast(0), 4, direct = false)
                    }
                }
            }
            val left = hull - out[DAMAGE]
            out[HULL] = when {
                left <= 0 -> BFGHullState.DESTROYED
                target.isCrippled && !escort || left * 2 <= target.hullPoints -> BFGHullState.CRIPPLED
                else -> BFGHullState.UNHARMED
            }.ordinal
        }
        return MathhammerResults(damageResults = r[DAMAGE], criticalHitsResults = r[CRITS], hullStateResults = r[HULL])
    }

    private fun d6() = random.nextInt(1, 7)

    /** One die for a roll needing [need], rerolled per the reroll code (1: ones, 6: any failure). */
    private fun d6(need: Int, reroll: Int): Int {
        val d = d6()
        return if (reroll == 1 && d == 1 || reroll == 6 && !pass(d, need)) d6() else d
    }

    /** Points of damage left after a per-point save such as feel no pain or ward. */
    private fun ignored(points: Int, need: Int?) = if (need == null) points else (1..points).count { !pass(d6(), need) }

    /** Normal and critical successes of Kill Team attack dice (Balanced, Ceaseless, Relentless, Lethal, Rending). */
    private fun killTeamDice(dice: Int, need: Int, rules: KillTeamRules): Pair<Int, Int> {
        var balanced = rules.balanced
        var n = 0
        var c = 0
        repeat(dice) {
            var d = d6()
            if (d < need && (rules.relentless || rules.ceaseless && d == 1 || balanced)) {
                balanced = false
                d = d6()
            }
            if (d >= rules.lethal) c++ else if (pass(d, need)) n++
        }
        return if (rules.rending && c > 0 && n > 0) Pair(n - 1, c + 1) else Pair(n, c)
    }

    /** Simulation helper: [run] fills one run's outcomes, indexed by the slot constants. */
    private inline fun simulate(runs: Int, run: (IntArray) -> Unit): List<Map<Int, Int>> {
        val maps = List(SLOTS) { HashMap<Int, Int>() }
        repeat(runs) {
            val out = IntArray(SLOTS)
            run(out)
            out.forEachIndexed { i, v -> maps[i].merge(v, 1, Int::plus) }
        }
        return maps
    }

    /** Defender models taking damage one at a time; without [spill], points beyond a slain model are lost. */
    private class WoundPool(wounds: Int, private val spill: Boolean) {
        private val max = wounds.coerceAtLeast(1)
        private var left = max
        private var dealt = 0
        private var killed = 0
        private var wasted = 0

        fun take(points: Int) {
            dealt += points
            var rest = points
            while (rest > 0) {
                val x = minOf(rest, left)
                left -= x
                rest -= x
                if (left == 0) {
                    killed++
                    left = max
                    if (!spill) wasted += rest.also { rest = 0 }
                }
            }
        }

        fun report(out: IntArray) {
            out[DAMAGE] = dealt
            out[KILLED] = killed
            out[WASTED] = wasted
        }
    }

    /** The Kill Team weapon rules that change the dice, read from the rules text. */
    private class KillTeamRules(private val text: String) {
        private fun number(key: String) = Regex("\\b$key ?(\\d+)", RegexOption.IGNORE_CASE).find(text)?.groupValues?.get(1)?.toInt()
        private fun has(key: String) = text.contains(key, ignoreCase = true)
        val ap = number("AP") ?: 0
        val piercing = number("P") ?: 0
        val mortalWounds = number("MW") ?: 0
        val lethal = number("Lethal") ?: 6
        val rending = has("Rending")
        val balanced = has("Balanced")
        val ceaseless = has("Ceaseless")
        val relentless = has("Relentless")
        val brutal = has("Brutal")
    }

    companion object {
        private const val DAMAGE = 0
        private const val KILLED = 1
        private const val CRITS = 2
        private const val WASTED = 3
        private const val HULL = 4
        private const val SLOTS = 5

        /** Dice per firepower in each gunnery table column. */
        private val GUNNERY = doubleArrayOf(1.0, 0.75, 0.5, 1.0 / 3)
        private val TERM = Regex("([+-])(?:(\\d*)D(\\d+)|(\\d+))")

        /** Reads a dice expression such as "D6", "2D3+1" or "3"; throws IllegalArgumentException otherwise. */
        fun formula(text: String): DiceFormula {
            val s = text.replace(" ", "").uppercase().let { if (it.firstOrNull() in setOf('+', '-')) it else "+$it" }
            val terms = TERM.findAll(s).toList()
            require(terms.isNotEmpty() && terms.sumOf { it.value.length } == s.length) { "Not a dice formula: $text" }
            val dice = mutableListOf<Int>()
            var bonus = 0
            for (m in terms) {
                val (sign, count, sides, number) = m.destructured
                if (number.isNotEmpty()) {
                    bonus += if (sign == "-") -number.toInt() else number.toInt()
                } else {
                    require(sign == "+" && sides.toInt() > 0) { "Not a dice formula: $text" }
                    repeat(count.ifEmpty { "1" }.toInt()) { dice += sides.toInt() }
                }
            }
            return DiceFormula(dice, bonus)
        }

        /** A die result passes [need]+ unless it is an unmodified 1. */
        private fun pass(d: Int, need: Int) = d > 1 && d >= need

        /** "3/4" as normal and critical damage; a single value serves both. */
        private fun splitDamage(text: String): Pair<Int, Int> {
            val parts = text.split("/").map { it.trim().toInt() }
            return Pair(parts.first(), parts.last())
        }
    }
}
