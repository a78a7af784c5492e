/*
 * Builds the game-plan PDF. The factory gathers the plan and the chosen game settings into a
 * GamePlanPdfRequest, turning mission and deployment into "name – description" text. The builder
 * lays out the document in this order: title, matchup subtitle, system and date caption, then a
 * Game section of label rows that skips empty values. An optional deployment map with its caption
 * follows, and then one section per plan section with its bullets.
 */
package com.selvivia.forcescore.export.pdf

import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.missions.DeploymentMapData
import com.selvivia.forcesmodels.missions.Mission
import com.selvivia.forcesmodels.missions.W40k11eDeploymentPattern
import com.selvivia.forcesmodels.missions.W40k11eDisposition
import com.selvivia.forcesmodels.missions.W40k11eMapGeometry
import com.selvivia.forcesmodels.viewmodels.GamePlan

/** A game plan with the game it was made for; [mission] and [deployment] as "name – description". */
data class GamePlanPdfRequest(
    val plan: GamePlan,
    val gameSystem: GameSystem,
    val armyFaction: String,
    val detachment: String,
    val pointsLimit: Int,
    val enemyArmy: String,
    val fileBaseName: String,
    val mission: String?,
    val deployment: String?,
    val deploymentPattern: W40k11eDeploymentPattern?,
    val ownDisposition: W40k11eDisposition?,
    val opponentDisposition: W40k11eDisposition?,
    val secondaryMissions: List<String>,
    val battleTactics: List<String>,
    val displayDate: String = PdfDateStamps.display(),
    val fileStamp: String = PdfDateStamps.fileStamp(),
)

/**
 * The file base name is the export file name without its folder or extension, so "saves/Vs
 * Orks.json" gives "Vs Orks". When that is missing or blank it is the faction, or "Game" if the
 * faction is also blank. For deployment, a chosen map's text wins over the pattern's.
 */
object GamePlanPdfRequestFactory {
    /** [selectedMission] is a [Mission], or any other value printed as it reads; [exportFileName] names the file. */
    fun create(
        plan: GamePlan,
        gameSystem: GameSystem,
        armyFaction: String,
        detachment: String,
        pointsLimit: Int,
        enemyArmy: String,
        exportFileName: String?,
        selectedMission: Any?,
        selectedDeploymentMap: DeploymentMapData?,
        selectedDeploymentPattern: W40k11eDeploymentPattern?,
        ownDisposition: W40k11eDisposition?,
        opponentDisposition: W40k11eDisposition?,
        selectedSecondaryMissions: List<String> = emptyList(),
        selectedBattleTactics: List<String> = emptyList(),
    ) = GamePlanPdfRequest(
        plan = plan,
        gameSystem = gameSystem,
        armyFaction = armyFaction,
        detachment = detachment,
        pointsLimit = pointsLimit,
        enemyArmy = enemyArmy,
        fileBaseName = exportFileName?.substringAfterLast('/')?.substringBeforeLast('.')?.takeIf { it.isNotBlank() }
            ?: armyFaction.ifBlank { "Game" },
        mission = when (selectedMission) {
            // Null stays null and so leaves no Mission row. A Mission prints as name –
            // description, and any other value prints through toString.
            null -> null
            is Mission -> "${selectedMission.name} – ${selectedMission.description}"
            else -> selectedMission.toString()
        },
        deployment = selectedDeploymentMap?.let { "${it.name} – ${it.description}" }
            ?: selectedDeploymentPattern?.let { "${it.displayName} – ${it.description}" },
        deploymentPattern = selectedDeploymentPattern,
        ownDisposition = ownDisposition,
        opponentDisposition = opponentDisposition,
        secondaryMissions = selectedSecondaryMissions,
        battleTactics = selectedBattleTactics,
    )
}

object GamePlanPdfDocumentBuilder {
    fun build(request: GamePlanPdfRequest): ForcesPdfDocument = with(request) {
        // The subtitle joins the non-blank armies with " vs " and adds the limit only when
        // positive, as in "A vs B · 2000 pts". With both armies blank and no limit, it is empty.
        val blocks = mutableListOf(
            PdfBlock.plain(PdfBlockKind.DOCUMENT_TITLE, plan.title),
            PdfBlock.plain(
                PdfBlockKind.SUBTITLE,
                listOf(armyFaction, enemyArmy).filter { it.isNotBlank() }.joinToString(" vs ") +
                    if (pointsLimit > 0) " · $pointsLimit pts" else "",
            ),
            PdfBlock.plain(PdfBlockKind.CAPTION, "${gameSystem.displayName} · $displayDate"),
            PdfBlock.plain(PdfBlockKind.SECTION_HEADING, "Game"),
        )
        // Rows keep this fixed order. A null or blank value leaves its row out, and that includes
        // an empty list, which joins to "".
        listOf(
            "Army" to armyFaction,
            "Detachment" to detachment,
            "Opponent" to enemyArmy,
            "Mission" to mission,
            "Your disposition" to ownDisposition?.displayName,
            "Their disposition" to opponentDisposition?.displayName,
            "Deployment" to deployment,
            "Secondaries" to secondaryMissions.joinToString(", "),
            "Battle tactics" to battleTactics.joinToString(", "),
        ).forEach { (label, value) -> if (!value.isNullOrBlank()) blocks += PdfBlock.keyValue(label, value) }
        // The map block carries the pattern to draw, along with text that plainText prints in
        // place of the drawing. The caption then repeats the pattern's name under the map.
        deploymentPattern?.let {
            val map = PdfMapBlock(W40k11eMapGeometry.ASPECT_RATIO, PdfMapSource.VECTOR_11E, it, PdfStyledText.plain("${it.displayName}: ${it.description}"))
            blocks += PdfBlock(PdfBlockKind.DEPLOYMENT_MAP, map = map)
            blocks += PdfBlock.plain(PdfBlockKind.CAPTION, it.displayName)
        }
        for (section in plan.sections) {
            // Headings and bullets go through the inline Markdown parser, so bold, italic and code
            // markers in the plan become styled runs.
            blocks += PdfBlock.markdown(PdfBlockKind.SECTION_HEADING, section.heading)
            section.bullets.forEach { blocks += PdfBlock.markdown(PdfBlockKind.BULLET, it) }
        }
        // fileSafe turns "Vs Orks" into "Vs-Orks", giving "Vs-Orks-game-plan-" followed by the
        // file stamp and ".pdf".
        ForcesPdfDocument(blocks, "${fileSafe(fileBaseName)}-game-plan-$fileStamp.pdf", "${plan.title} · $displayDate")
    }
}
