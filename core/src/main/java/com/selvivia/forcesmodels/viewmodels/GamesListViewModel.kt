/*
 * Turns the repository's single stream of all games into three sorted list states and hands each
 * user action to a GamesRepository call launched in the view model's scope without waiting for it.
 * The lists change only when that stream emits, so an action shows once the stored data changes.
 * Every state starts eagerly, so the queries begin as soon as the view model is built.
 */
package com.selvivia.forcesmodels.viewmodels

import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import com.selvivia.forcescore.appdatabase.games.GameEntityCount
import com.selvivia.forcescore.appdatabase.games.GameVO
import com.selvivia.forcescore.appdatabase.games.GamesRepository
import com.selvivia.forcescore.appdatabase.games.isPlayed
import com.selvivia.forcescore.compose.games.systemName
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** The Games tab: games split into unscheduled, upcoming and played, with their actions. */
class GamesListViewModel(private val gamesRepository: GamesRepository) : ViewModel() {
    /**
     * Starts sharing at once, so each list holds its initial value until the first emission.
     */
    private fun <T> Flow<T>.state(initial: T): StateFlow<T> = stateIn(viewModelScope.coroutineScope, SharingStarted.Eagerly, initial)

    /**
     * The block runs with the repository as its receiver, so calls such as save(game) inside it
     * resolve to GamesRepository methods.
     */
    private fun launch(block: suspend GamesRepository.() -> Unit) {
        viewModelScope.coroutineScope.launch { gamesRepository.block() }
    }

    /** One query per change, shared by the lists. */
    private val games = gamesRepository.observeAll().shareIn(viewModelScope.coroutineScope, SharingStarted.Eagerly, replay = 1)

    /** Not played and without a date, newest first. */
    val unscheduledGames: StateFlow<List<GameVO>> =
        games.map { all -> all.filter { !it.isPlayed() && it.scheduledAt == null }.sortedByDescending { it.createdAt } }.state(emptyList())

    /** Not played and dated, soonest first. */
    val upcomingGames: StateFlow<List<GameVO>> =
        games.map { all -> all.filter { !it.isPlayed() && it.scheduledAt != null }.sortedBy { it.scheduledAt } }.state(emptyList())

    /** Played, most recent first. */
    val playedGames: StateFlow<List<GameVO>> =
        games.map { all -> all.filter { it.isPlayed() }.sortedByDescending { it.finishedAt ?: it.scheduledAt ?: it.createdAt } }.state(emptyList())

    /**
     * Turns true on the first emission, even when there are no games.
     */
    val hasLoaded: StateFlow<Boolean> = games.map { true }.state(false)
    val photoCounts: StateFlow<List<GameEntityCount>> = gamesRepository.observePhotoCounts().state(emptyList())
    val planCounts: StateFlow<List<GameEntityCount>> = gamesRepository.observePlanCounts().state(emptyList())

    fun saveGame(game: GameVO) = launch { save(game) }

    fun saveGame(game: GameVO, newMedia: List<ByteArray>, deleted: List<Long>) = launch { save(game, newMedia, deleted) }

    /** The edit dialog's save: the game with the photos it added and removed. */
    fun update(game: GameVO, pendingPhotos: List<ByteArray>, deletePhotoIds: List<Long>) = saveGame(game, pendingPhotos, deletePhotoIds)

    /**
     * Deletes by id only; the rest of the game value is not used.
     */
    fun delete(game: GameVO) = deleteGame(game.id)

    fun deleteGame(gameId: Long) = launch { delete(gameId) }

    fun startGame(gameId: Long, startedAtMillis: Long) = launch { start(gameId, startedAtMillis) }

    fun finishGame(gameId: Long, finishedAtMillis: Long) = launch { finish(gameId, finishedAtMillis) }

    /**
     * Inside the block the repository is the innermost receiver, so addPhoto here calls the
     * repository's method rather than this one; the same holds for the photo and plan actions
     * below.
     */
    fun addPhoto(gameId: Long, bytes: ByteArray) = launch { addPhoto(gameId, bytes) }

    fun setPhotoTags(photoId: Long, tagIds: List<String>) = launch { setPhotoTags(photoId, tagIds) }

    fun deletePhoto(photoId: Long) = launch { deletePhoto(photoId) }

    fun deletePlan(planId: Long) = launch { deletePlan(planId) }

    /** Copies a short text of the game (who, what, result) to the clipboard, for pasting anywhere. */
    fun share(game: GameVO) {
        // Builds one line per known part and skips the missing ones; for example, with a blank
        // title, factions A and B, and a score of 20 with no opponent score, the text is "A vs B",
        // the system name, then "20 - 0".
        val text = listOfNotNull(
            game.title?.takeIf { it.isNotBlank() },
            listOfNotNull(game.myFaction, game.opponentFaction).takeIf { it.isNotEmpty() }?.joinToString(" vs "),
            systemName(game.gameSystem).ifBlank { null },
            game.myScore?.let { "${game.myScore} - ${game.opponentScore ?: 0}" },
            game.outcome.takeIf { it.isNotBlank() },
        ).joinToString("\n")
        // Any clipboard failure, such as having no system clipboard, is caught, and nothing is
        // copied.
        runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null) }
    }
}
