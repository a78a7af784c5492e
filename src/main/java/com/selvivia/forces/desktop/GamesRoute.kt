/*
 * Closed set of serializable game destinations: one list object, plus details and score entries
 * each carrying a gameId.
 */
package com.selvivia.forces.desktop

import kotlinx.serialization.Serializable

sealed interface GamesRoute {
    @Serializable data object List : GamesRoute
    @Serializable data class Details(val gameId: Long) : GamesRoute
    @Serializable data class Score(val gameId: Long) : GamesRoute
}
