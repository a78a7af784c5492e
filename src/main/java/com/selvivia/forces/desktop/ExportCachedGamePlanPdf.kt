/*
 * Builds a game-plan PDF from current UI state values plus the saved record's roster filename,
 * then passes the built document to the desktop save dialog. Failures are logged and replaced by a
 * user-facing error message. The exporting flag is cleared in every outcome; this function only
 * resets it and never sets it.
 */
package com.selvivia.forces.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.selvivia.forces.desktop.pdf.DesktopForcesPdfExport
import com.selvivia.forcescore.appdatabase.gameplans.GamePlanRecordVO
import com.selvivia.forcescore.export.pdf.GamePlanPdfDocumentBuilder
import com.selvivia.forcescore.export.pdf.GamePlanPdfRequestFactory
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.missions.Mission
import com.selvivia.forcesmodels.viewmodels.GamePlan

/** Renders [currentPlan] to a PDF and shows the native "Save PDF" dialog. */
suspend fun exportCachedGamePlanPdf(
    currentPlan: GamePlan,
    record: GamePlanRecordVO,
    gameSystem: State<GameSystem>,
    armyFaction: State<String>,
    detachment: State<String>,
    pointsLimit: State<Int>,
    enemyArmy: State<String>,
    selectedMission: State<Mission?>,
    exportError: MutableState<String?>,
    isExportingPdf: MutableState<Boolean>
) {
    // Exceptions from request creation, document building or the dialog all land in the same
    // catch.
    try {
        // Each state value is read once here, so later state changes don't affect this export. The
        // four trailing nulls fill the factory's remaining parameters.
        val request = GamePlanPdfRequestFactory.create(
            currentPlan,
            gameSystem.value,
            armyFaction.value,
            detachment.value,
            pointsLimit.value,
            enemyArmy.value,
            // Use the persisted roster filename.
            record.rosterFileName,
            selectedMission.value,
            null,
            null,
            null,
            null
        )
        // The document is built before the dialog opens, so a build failure means no dialog is
        // shown.
        DesktopForcesPdfExport.saveWithDialog(
            owner = null,
            document = GamePlanPdfDocumentBuilder.build(request)
        )
    } catch (e: Exception) {
        // Only the exception message goes to the log.
        ForcesLog.d("[ForcesPdf] cached plan export failed: ${e.message}")
        // The user sees this fixed generic text rather than the exception detail.
        exportError.value = "Couldn't create the PDF. Please try again."
    } finally {
        // This runs after success or failure, so the exporting indicator is released either way.
        isExportingPdf.value = false
    }
}
