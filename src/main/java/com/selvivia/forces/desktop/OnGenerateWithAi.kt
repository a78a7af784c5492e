/*
 * Encodes the current edit selection as JSON, takes faction and game-system names from the roster,
 * and sends all three to the web AI service to get unit notes back as text.
 */
package com.selvivia.forces.desktop

import androidx.compose.runtime.State
import com.selvivia.bsparse.BSParseK
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.viewmodels.EditSelectionState
import com.selvivia.forcesmodels.services.JvmForcesWebAIService

/**
 * Asks [JvmForcesWebAIService] to generate unit notes for the current selection.
 */
suspend fun onGenerateWithAi(
    roster: RosterVO?,
    selectionState: State<EditSelectionState>,
    useLocalServer: State<Boolean>,
): String =
    BSParseK().encodeSelectionJson(selectionState.value.selection).let { unitText ->
        val factionName = roster?.getForces()?.firstOrNull()?.getCatalogueName()
        // A null roster leaves both names null. The faction comes only from the first force's
        // catalogue, so it is also null when the roster has no forces.
        val gameSystemName = roster?.getGameSystemName()

        // A new service is built on every call, so the local-server flag is read when generation
        // starts.
        JvmForcesWebAIService(useLocalServer = useLocalServer.value)
            .generateUnitNotes(
                selectionJson = unitText,
                factionName = factionName,
                gameSystemName = gameSystemName,
            )
    }
