/*
 * Records a details-viewed analytics event with the game system and status; a null game logs
 * nothing, and Locale.ROOT keeps the lowercased status independent of the user's locale.
 */
package com.selvivia.forces.desktop

import com.selvivia.forcescore.appdatabase.games.GameVO
import com.selvivia.forcesmodels.GamesAnalytics
import java.util.Locale

internal fun logGameDetailsViewed(game: GameVO?) {
    game?.let {
        desktopLogEvent(
            GamesAnalytics.detailsViewed,
            mapOf(
                GamesAnalytics.paramGameSystem to gameSystemParam(it),
                GamesAnalytics.paramStatus to it.status.lowercase(Locale.ROOT),
            )
        )
    }
}
