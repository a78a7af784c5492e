package com.selvivia.mathhammerk

/** The 40k weapon keywords that change the dice; X values are formulas ("1", "D3"). */
data class Warhammer40KKeywords(
    val rapidFire: String? = null,
    val melta: String? = null,
    val sustainedHits: String? = null,
    val blast: Boolean = false,
    val heavy: Boolean = false,
    val lethalHits: Boolean = false,
    val devastatingWounds: Boolean = false,
    val twinLinked: Boolean = false,
    val torrent: Boolean = false,
    val lance: Boolean = false,
    val ignoresCover: Boolean = false,
)

/**
 * Reads a weapon's keyword text ("Rapid Fire 1, Lethal Hits") and folds the keywords into the
 * engine params. Anti-X is not read: the params carry no target keywords to match it against.
 */
object Warhammer40KKeywordDetector {
    fun parse(keywords: String?): Warhammer40KKeywords {
        val list = keywords.orEmpty().split(',', ';').map { it.trim().trim('[', ']').trim().lowercase() }
        fun value(name: String) = list.firstNotNullOfOrNull { k -> k.removePrefix("$name ").takeIf { it != k }?.trim() }
        fun has(vararg names: String) = list.any { it in names }
        return Warhammer40KKeywords(
            rapidFire = value("rapid fire"),
            melta = value("melta"),
            sustainedHits = value("sustained hits"),
            blast = has("blast"),
            heavy = has("heavy"),
            lethalHits = has("lethal hits"),
            devastatingWounds = has("devastating wounds"),
            twinLinked = has("twin-linked", "twin linked"),
            torrent = has("torrent"),
            lance = has("lance"),
            ignoresCover = has("ignores cover"),
        )
    }

    /**
     * Rapid Fire and Melta count only within half range, Heavy only when stationary; Blast adds
     * an attack per five defender models; Torrent auto-hits; Twin-linked rerolls failed wounds.
     */
    fun applyTo(base: Warhammer40KFlowParams, parsed: Warhammer40KKeywords): Warhammer40KFlowParams = with(parsed) {
        val near = base.targetWithinHalfDistance
        base.copy(
            attackerAttacksFormula = base.attackerAttacksFormula
                .adding(rapidFire.takeIf { near })
                .adding("${base.defenderModelCount / 5}".takeIf { blast }),
            attackerWeaponDamage = base.attackerWeaponDamage.adding(melta.takeIf { near }),
            attackerToHit = if (heavy && base.attackerStationary) base.attackerToHit - 1 else base.attackerToHit,
            rerollHits1 = base.rerollHits1 || torrent,
            rerollWoundsType = if (twinLinked) 6 else base.rerollWoundsType,
            defenderCover = if (ignoresCover) 0 else base.defenderCover,
            lethalHits = lethalHits,
            sustainedHits = sustainedHits,
            devastatingWounds = devastatingWounds,
            lance = lance,
        )
    }

    private fun String.adding(extra: String?) =
        if (extra == null) this else (Mathhammer.formula(this) + Mathhammer.formula(extra)).toString()
}
