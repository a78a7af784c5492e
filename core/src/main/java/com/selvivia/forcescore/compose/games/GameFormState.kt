package com.selvivia.forcescore.compose.games

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.selvivia.forcescore.appdatabase.games.GameVO
import com.selvivia.forcescore.appdatabase.games.RosterMetaVO
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.games.GameWizardStep
import java.io.File

/**
 * The game form's inputs, shared by the wizard and the stacked form. Scores are kept as the text
 * typed; [buildGame] turns everything back into a [GameVO].
 */
class GameFormState(private val initial: GameVO, lastMyName: String) {
    var title by mutableStateOf(initial.title.orEmpty())
    /** A [GameSystem] name, or null while none is picked. */
    var gameSystem by mutableStateOf(initial.gameSystem)
    var rosterFilePath by mutableStateOf(initial.rosterFilePath)
    var myName by mutableStateOf(initial.myName ?: lastMyName)
    var myFaction by mutableStateOf(initial.myFaction.orEmpty())
    var opponentName by mutableStateOf(initial.opponentName.orEmpty())
    var opponentFaction by mutableStateOf(initial.opponentFaction.orEmpty())
    var opponentDiscordId by mutableStateOf(initial.opponentDiscordId.orEmpty())
    var scheduledAt by mutableStateOf(initial.scheduledAt)
    var location by mutableStateOf(initial.location.orEmpty())
    var region by mutableStateOf(initial.region.orEmpty())
    var status by mutableStateOf(initial.status)
    var outcome by mutableStateOf(initial.outcome)
    var myScore by mutableStateOf(initial.myScore?.toString().orEmpty())
    var opponentScore by mutableStateOf(initial.opponentScore?.toString().orEmpty())
    var notes by mutableStateOf(initial.notes.orEmpty())
    val pendingPhotos = mutableStateListOf<ByteArray>()
    val deletePhotoIds = mutableStateListOf<Long>()

    fun isNew(): Boolean = initial.id == 0L

    /** Links [meta]'s roster (null unlinks), taking its system and faction where none is set. */
    fun pickRoster(meta: RosterMetaVO?) {
        rosterFilePath = meta?.filePath
        if (meta == null) return
        if (gameSystem == null) gameSystem = GameSystem.entries.firstOrNull { it.shortName() == meta.gameSystem }?.name
        if (myFaction.isBlank()) myFaction = meta.catalogueName
    }

    fun buildGame(): GameVO = initial.copy(
        title = title.trim().ifBlank { null },
        gameSystem = gameSystem,
        rosterFilePath = rosterFilePath,
        rosterFileName = rosterFilePath?.let { File(it).name } ?: initial.rosterFileName.takeIf { initial.rosterFilePath == null },
        myName = myName.trim().ifBlank { null },
        myFaction = myFaction.trim().ifBlank { null },
        opponentName = opponentName.trim().ifBlank { null },
        opponentFaction = opponentFaction.trim().ifBlank { null },
        opponentDiscordId = opponentDiscordId.trim().ifBlank { null },
        scheduledAt = scheduledAt,
        location = location.trim().ifBlank { null },
        region = region.trim().ifBlank { null },
        status = status,
        outcome = outcome,
        myScore = myScore.trim().toIntOrNull(),
        opponentScore = opponentScore.trim().toIntOrNull(),
        notes = notes.ifBlank { null },
    )
}

/** Walks the new-game wizard through [GameWizardStep]s; a game system must be picked first. */
class GameWizardController internal constructor(private val state: GameFormState) {
    var step by mutableStateOf(GameWizardStep.entries.first())
        private set
    val progressLabel: String get() = "Step ${step.ordinal + 1} of ${GameWizardStep.entries.size}"
    val isFirst: Boolean get() = step.ordinal == 0
    val isLast: Boolean get() = step.ordinal == GameWizardStep.entries.lastIndex
    val canAdvance: Boolean get() = !isLast && (step != GameWizardStep.GAME || state.gameSystem != null)

    fun back() {
        if (!isFirst) step = GameWizardStep.entries[step.ordinal - 1]
    }

    fun next() {
        if (canAdvance) step = GameWizardStep.entries[step.ordinal + 1]
    }
}

@Composable
fun rememberGameWizardController(state: GameFormState): GameWizardController = remember(state) { GameWizardController(state) }
