package com.selvivia.forces.desktop

import androidx.compose.runtime.MutableState
import com.selvivia.forcescore.appdatabase.gameplans.GamePlanSummary
import com.selvivia.forcescore.appdatabase.games.GameVO
import com.selvivia.forcescore.appdatabase.games.GamesRepository
import com.selvivia.forcesmodels.EmojiTags
import com.selvivia.forcesmodels.GamesAnalytics
import com.selvivia.forcesmodels.games.GameDetailsTab
import com.selvivia.forcesmodels.viewmodels.GamesListViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Handlers for single user actions on the desktop games screen: editing, tagging,
// saving notes, plan viewing, photo handling and tab selection. Most of them also
// log the matching analytics event.
// Members used here but declared elsewhere in the screen:
//   private fun setEditingGame(editingGame: MutableState<GameVO?>, vo: GameVO)
internal fun onEditGame(game: GameVO, editingGame: MutableState<GameVO?>) {
    setEditingGame(editingGame, game)
}

internal fun saveGameWithEmojiTag(
    game: GameVO,
    viewModel: GamesListViewModel,
    tag: String?,
) {
    // Strip any tag already in the notes before composing, so the chosen tag replaces the old one
    // instead of sitting beside it.
    val tagged = game.copy(notes = EmojiTags.compose(tag, EmojiTags.stripTag(game.notes)))
    // A null tag is logged as "none".
    desktopLogEvent(GamesAnalytics.emojiTagSet, mapOf(GamesAnalytics.paramTag to (tag ?: "none")))
    viewModel.saveGame(tagged)
}

internal fun saveGameNotes(
    game: GameVO,
    viewModel: GamesListViewModel,
    body: String,
) {
    // Keep the game's existing tag and replace its body.
    val tag = EmojiTags.extractTag(game.notes)
    val saved = game.copy(notes = EmojiTags.compose(tag, body))
    desktopLogEvent(GamesAnalytics.notesSaved)
    viewModel.saveGame(saved)
}

internal fun onPlanSelected(
    scope: CoroutineScope,
    gamesRepository: GamesRepository,
    viewingPlan: MutableState<GamePlanSummary?>,
    summary: GamePlanSummary,
) {
    // The event is logged before the load starts, so it is recorded even if loading the summary
    // fails.
    desktopLogEvent(
        "game_plan_viewed",
        mapOf("game_system" to summary.gameSystem),
    )
    // The summary loads in the given scope, so this returns without waiting for it.
    scope.launch {
        showPlanSummary(gamesRepository, summary, viewingPlan)
    }
}

internal fun deletePlan(viewModel: GamesListViewModel, planId: Long) {
    viewModel.deletePlan(planId)
}

internal fun addPhoto(
    viewModel: GamesListViewModel,
    game: GameVO,
    bytes: ByteArray,
) {
    desktopLogEvent(GamesAnalytics.photoAdded)
    viewModel.addPhoto(game.id, bytes)
}

internal fun setPhotoTags(
    viewModel: GamesListViewModel,
    photoId: Long,
    tagIds: List<String>,
) {
    viewModel.setPhotoTags(photoId, tagIds)
    // The count is the list size, so duplicate ids are counted too. The source is always "details"
    // from this handler.
    desktopLogEvent(
        GamesAnalytics.photoTagsSet,
        mapOf(
            GamesAnalytics.paramTagCount to tagIds.size.toString(),
            GamesAnalytics.paramSource to "details",
        ),
    )
}

internal fun logEvent(name: String) {
    desktopLogEvent(name)
}

internal fun savePhoto(destination: String) {
    desktopLogEvent(
        GamesAnalytics.photoSaved,
        mapOf(GamesAnalytics.paramDestination to destination),
    )
}

internal fun deletePhoto(
    viewModel: GamesListViewModel,
    photoId: Long,
) {
    viewModel.deletePhoto(photoId)
}

internal fun logTabSelected(tab: GameDetailsTab) {
    // The tab goes into analytics as its enum name in lower case.
    desktopLogEvent(
        GamesAnalytics.tabSelected,
        mapOf(GamesAnalytics.paramTab to tab.name.lowercase()),
    )
}
