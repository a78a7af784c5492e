/*
 * Looks up the full game plan by the summary's id and writes it into viewingPlan, replacing the
 * previously held value once the suspend lookup returns.
 */
package com.selvivia.forces.desktop

import androidx.compose.runtime.MutableState
import com.selvivia.forcescore.appdatabase.gameplans.GamePlanRecordVO
import com.selvivia.forcescore.appdatabase.gameplans.GamePlanSummary
import com.selvivia.forcescore.appdatabase.games.GamesRepository

internal suspend fun loadViewingPlan(
    gamesRepository: GamesRepository,
    summary: GamePlanSummary,
    viewingPlan: MutableState<GamePlanRecordVO?>,
) {
    viewingPlan.value = gamesRepository.plan(summary.id)
}
