package com.selvivia.forces.desktop

import androidx.compose.runtime.State

import com.selvivia.bsparse.BSParseK
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.viewmodels.EditSelectionState
import com.selvivia.forcesmodels.services.JvmForcesWebAIService

/**
 * Sends the current [EditSelectionState]'s selection, encoded as JSON by BSParse, to
 * [JvmForcesWebAIService] and returns the generated unit notes.
 */
internal suspend fun generateWithAi(
    roster: RosterVO?,
    editSelectionState: State<EditSelectionState>,
    isUsingLocal: State<Boolean>,
): String {
    // Use BSParse's own JSON encoder for the selection tree
    val parseK = BSParseK()
    val selectionJson = parseK.encodeSelectionJson(editSelectionState.value.selection)
    // Only the first force's catalogue is used; a null roster or empty forces sends null names.
    val factionName = roster?.forces?.firstOrNull()?.catalogueName
    val gameSystemName = roster?.gameSystemName

    val aiService = JvmForcesWebAIService(useLocalServer = isUsingLocal.value)
    val notes = aiService.generateUnitNotes(
        selectionJson = selectionJson,
        factionName = factionName,
        gameSystemName = gameSystemName
    )
    // Logged only after notes return; a failing call throws to the caller without logging.
    desktopLogEvent(
        "ai_notes_generated",
        mapOf("scope" to "unit", "provider" to "forces_ai")
    )
    return notes
}
