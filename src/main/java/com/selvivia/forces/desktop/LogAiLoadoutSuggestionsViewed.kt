package com.selvivia.forces.desktop

/** Logs that the AI loadout suggestions were shown. */
internal suspend fun logAiLoadoutSuggestionsViewed() {
    // Recorded by event name alone, with no extra parameters.
    desktopLogEvent("ai_loadout_suggestions_viewed")
}
