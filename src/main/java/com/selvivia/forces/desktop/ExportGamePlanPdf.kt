/*
 * Turns a finished game plan and the current screen selections into a PDF and hands it to the
 * desktop save dialog. Each State is read once while the request is built, so later changes to a
 * selection do not reach an export already in progress. A failure is logged and reported through
 * exportError, and isExportingPdf is cleared however the call ends.
 */
package com.selvivia.forces.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.selvivia.forces.desktop.pdf.DesktopForcesPdfExport
import com.selvivia.forcescore.export.pdf.GamePlanPdfDocumentBuilder
import com.selvivia.forcescore.export.pdf.GamePlanPdfRequestFactory
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.missions.AoSBattleTacticData
import com.selvivia.forcesmodels.missions.DeploymentMapData
import com.selvivia.forcesmodels.missions.SecondaryMissionData
import com.selvivia.forcesmodels.missions.W40k11eDeploymentPattern
import com.selvivia.forcesmodels.missions.W40k11eDisposition
import com.selvivia.forcesmodels.viewmodels.GamePlan

/**
 * Only exportError and isExportingPdf are written here; every other State is only read. Being
 * suspend, it has to be called from a coroutine.
 */
internal suspend fun exportGamePlanPdf(
    plan: GamePlan,
    fileName: String,
    gameSystem: State<GameSystem>,
    armyFaction: State<String>,
    detachment: State<String>,
    pointsLimit: State<Int>,
    enemyArmy: State<String>,
    selectedMission: State<Any?>,
    selectedDeploymentMap: State<DeploymentMapData?>,
    selectedDeploymentPattern: State<W40k11eDeploymentPattern?>,
    ownDisposition: State<W40k11eDisposition?>,
    opponentDisposition: State<W40k11eDisposition?>,
    selectedSecondaries: State<List<SecondaryMissionData>>,
    selectedBattleTactics: State<List<AoSBattleTacticData>>,
    exportError: MutableState<String?>,
    isExportingPdf: MutableState<Boolean>,
) {
    try {
        // Secondary missions and battle tactics are reduced to their names, so an empty selection
        // becomes an empty list rather than null.
        val request = GamePlanPdfRequestFactory.create(
            plan = plan,
            gameSystem = gameSystem.value,
            armyFaction = armyFaction.value,
            detachment = detachment.value,
            pointsLimit = pointsLimit.value,
            enemyArmy = enemyArmy.value,
            exportFileName = fileName,
            selectedMission = selectedMission.value,
            selectedDeploymentMap = selectedDeploymentMap.value,
            selectedDeploymentPattern = selectedDeploymentPattern.value,
            ownDisposition = ownDisposition.value,
            opponentDisposition = opponentDisposition.value,
            selectedSecondaryMissions = selectedSecondaries.value.map { it.name },
            selectedBattleTactics = selectedBattleTactics.value.map { it.name }
        )
        // The document is built before the dialog opens, so a failure while building is caught
        // without any dialog appearing.
        val document = GamePlanPdfDocumentBuilder.build(request)
        // Route the generated document into the OS save dialog.
        DesktopForcesPdfExport.saveWithDialog(null, document)
    } catch (exception: Exception) {
        // Only the exception message goes to the log, while the user is shown a fixed text.
        ForcesLog.d("[ForcesPdf] export failed: ${exception.message}")
        exportError.value = "Couldn't create the PDF. Please try again."
    } finally {
        // Runs after success and after a caught failure, so the busy flag is reset in both cases.
        isExportingPdf.value = false
    }
}
