package com.selvivia.forcescore.appdatabase.games

import java.net.URLEncoder
import kotlinx.serialization.Serializable

typealias RosterMetaVO = com.selvivia.forcescore.appdatabase.RosterMetaVO

/** A game the user plans, plays or played. `GameVO()` is a new, unsaved game (id 0). */
@Serializable
data class GameVO(
    val id: Long = 0,
    val title: String? = null,
    /** A [GameStatus] name. */
    val status: String = GameStatus.PLANNED.name,
    /** A `GameSystem` name. */
    val gameSystem: String? = null,
    val myName: String? = null,
    val myFaction: String? = null,
    val rosterFilePath: String? = null,
    val rosterFileName: String? = null,
    val opponentName: String? = null,
    val opponentFaction: String? = null,
    val opponentDiscordId: String? = null,
    /** Planned start; null for an unscheduled game. */
    val scheduledAt: Long? = null,
    val startedAt: Long? = null,
    val finishedAt: Long? = null,
    /** A street address, for the map links. */
    val location: String? = null,
    val region: String? = null,
    /** "win", "loss", "draw", or "" while unknown. */
    val outcome: String = "",
    val myScore: Int? = null,
    val opponentScore: Int? = null,
    /** May start with an emoji tag (`EmojiTags`). */
    val notes: String? = null,
    /** The result went to the backend's game statistics. */
    val reported: Boolean = false,
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
)

enum class GameStatus {
    PLANNED,
    PLAYING,
    PLAYED,
    ;

    companion object {
        /** Reads a stored status; anything unknown counts as planned. */
        fun fromDb(value: String): GameStatus = entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: PLANNED
    }
}

/** An event to hand to the calendar. */
data class GameCalendarDraft(val startMillis: Long, val title: String, val location: String?, val notes: String?)

/** How many photos (or plans) one game has. */
data class GameEntityCount(val gameId: Long, val count: Int)

/** A stored photo without its bytes, which load on demand by [id]. */
data class GamePhotoRef(val id: Long, val gameId: Long, val tagIds: List<String>, val createdAt: Long)

fun GameVO.isPlayed(): Boolean = GameStatus.fromDb(status) == GameStatus.PLAYED

/** The game's title, else "Game vs <opponent>", else "Game". */
internal fun GameVO.defaultTitle(): String =
    title?.takeIf { it.isNotBlank() } ?: opponentName?.takeIf { it.isNotBlank() }?.let { "Game vs $it" } ?: "Game"

/** Null unless the game has a start time and is still to be played. */
fun GameVO.toCalendarDraft(): GameCalendarDraft? {
    val start = scheduledAt?.takeUnless { isPlayed() } ?: return null
    return GameCalendarDraft(start, defaultTitle(), location?.takeIf { it.isNotBlank() }, notes?.takeIf { it.isNotBlank() })
}

/** A new game against the same opponent with the same setup, planned for [nowMillis]; not saved. */
fun GameVO.asRematch(nowMillis: Long): GameVO = copy(
    id = 0,
    status = GameStatus.PLANNED.name,
    scheduledAt = nowMillis,
    startedAt = null,
    finishedAt = null,
    outcome = "",
    myScore = null,
    opponentScore = null,
    notes = null,
    reported = false,
    createdAt = nowMillis,
    updatedAt = nowMillis,
)

/** How picked photos are stored: scaled down to [maxDimensionPx] and saved as JPEG. */
object GamePhotos {
    const val maxDimensionPx = 2048
    const val jpegQuality = 85
}

object MapLinks {
    fun appleMapsUrlOrNull(address: String?): String? = query(address)?.let { "https://maps.apple.com/?q=$it" }

    fun googleMapsUrlOrNull(address: String?): String? =
        query(address)?.let { "https://www.google.com/maps/search/?api=1&query=$it" }

    private fun query(address: String?) = address?.trim()?.takeIf { it.isNotEmpty() }?.let { URLEncoder.encode(it, Charsets.UTF_8) }
}

/** Links to a Discord user; only numeric user ids make links. */
object DiscordLinks {
    fun appUrlOrNull(discordId: String?): String? = id(discordId)?.let { "discord://-/users/$it" }

    fun userProfileUrlOrNull(discordId: String?): String? = id(discordId)?.let { "https://discord.com/users/$it" }

    private fun id(discordId: String?) = discordId?.trim()?.takeIf { it.isNotEmpty() && it.all(Char::isDigit) }
}
