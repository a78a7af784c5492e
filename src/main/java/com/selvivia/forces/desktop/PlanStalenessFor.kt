/*
 * Reports how stale a plan is against the game's linked roster file, falling back to UNKNOWN when
 * the game has no roster path or the repository returns null.
 */
package com.selvivia.forces.desktop

import com.selvivia.forcescore.appdatabase.gameplans.GamePlanStaleness
import com.selvivia.forcescore.appdatabase.gameplans.GamePlanSummary
import com.selvivia.forcescore.appdatabase.games.GameVO
import com.selvivia.forcescore.appdatabase.games.GamesRepository

internal suspend fun planStalenessFor(
    summary: GamePlanSummary,
    game: GameVO,
    gamesRepository: GamesRepository,
): GamePlanStaleness {
    val forcePath = game.rosterFilePath ?: return GamePlanStaleness.UNKNOWN
    return gamesRepository.planStaleness(summary, forcePath) ?: GamePlanStaleness.UNKNOWN
}
