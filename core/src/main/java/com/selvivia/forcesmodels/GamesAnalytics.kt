/*
 * Holds, as constants, the event names and parameter keys that the games screens send to
 * analytics, plus one helper for the scoring-mode value. The helper keeps a ruleset id that has
 * any non-blank text, so "abc" stays "abc". A null, empty or blank id such as "  " becomes "none",
 * so the parameter never carries an empty value.
 */
package com.selvivia.forcesmodels

/** Analytics event and parameter names of the games screens. */
object GamesAnalytics {
    const val viewModeChanged = "games_view_mode_changed"
    const val detailsViewed = "game_details_viewed"
    const val planGenerateTapped = "game_plan_generate_tapped"
    const val scoreTrackerOpened = "score_tracker_opened"
    const val emojiTagSet = "game_emoji_tag_set"
    const val notesSaved = "game_notes_saved"
    const val photoAdded = "game_photo_added"
    const val photoTagsSet = "game_photo_tags_set"
    const val photoSaved = "game_photo_saved"
    const val tabSelected = "game_tab_selected"
    const val scoringReset = "scoring_reset"
    const val scoringStarted = "scoring_started"
    const val scoreRecorded = "score_recorded"

    const val paramMode = "mode"
    const val paramGameSystem = "game_system"
    const val paramStatus = "status"
    const val paramPro = "pro"
    const val paramEntry = "entry"
    const val paramTag = "tag"
    const val paramTagCount = "tag_count"
    const val paramSource = "source"
    const val paramDestination = "destination"
    const val paramTab = "tab"

    /** The scoring mode of a ruleset: its id, or "none" without one. */
    fun scoringModeParam(rulesetId: String?): String = rulesetId?.takeIf { it.isNotBlank() } ?: "none"
}
