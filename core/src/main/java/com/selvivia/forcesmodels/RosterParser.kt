package com.selvivia.forcesmodels

import com.selvivia.bsparse.BSParseK
import com.selvivia.bsparse.vo.rosters.RosterVO

/** Reads and writes roster text over the BattleScribe codec; malformed text throws with a showable message. */
object RosterParser {
    private val codec = BSParseK()

    /** Roster XML (`.ros`), or the JSON form when [isJson]. */
    fun parseRoster(text: String, isJson: Boolean = false): RosterVO = if (isJson) codec.decodeJson(text) else codec.decode(text)

    /** Pretty-printed JSON when [prettyPrint] (the synced and `.json` form), else roster XML. */
    fun encodeRoster(roster: RosterVO, prettyPrint: Boolean = false): String =
        if (prettyPrint) codec.encodeJson(roster, prettyPrint = true) else codec.encode(roster)
}
