package com.selvivia.forcescore.compose.games

import com.selvivia.forcescore.appdatabase.gameplans.GamePlanStaleness
import com.selvivia.forcescore.appdatabase.gameplans.GamePlanSummary
import com.selvivia.forcescore.appdatabase.games.GameVO
import com.selvivia.forcescore.appdatabase.games.defaultTitle
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import kotlin.math.max
import kotlin.math.roundToInt

/** What the games screens need from the platform: files, links and dates. */
interface GamesPlatform {
    /** The label of the photo "save" action, e.g. "Save As…". */
    val savePhotoLabel: String
    fun mapsUrl(address: String?): String?
    fun openUrl(url: String)
    fun openDiscord(discordId: String?)
    suspend fun pickPhoto(): GamePhotoPick
    suspend fun savePhoto(bytes: ByteArray, suggestedName: String): Boolean
    fun formatAbsoluteDate(millis: Long): String

    /** The 11th edition force disposition of the roster at [filePath], if it has one. */
    suspend fun forceDispositionForRoster(filePath: String): String?
}

sealed interface GamePhotoPick {
    data object Cancelled : GamePhotoPick
    data object Unreadable : GamePhotoPick
    class Picked(val bytes: ByteArray) : GamePhotoPick
}

enum class GamesViewMode { LIST, CALENDAR }

/** The top-bar title of a game: its title, else "Game vs <opponent>", else "Game". */
fun GameVO.gameTitle(): String = defaultTitle()

/** When the game is, was or will be played; null for an unscheduled game. */
internal fun GameVO.dateMillis(): Long? = scheduledAt ?: startedAt ?: finishedAt

/**
 * Scales [src] so its longer side is at most [maxDimensionPx], keeping the aspect ratio, onto an RGB
 * image (photos are written as JPEG, which has no alpha).
 */
fun scaleDownGamePhoto(src: BufferedImage, maxDimensionPx: Int): BufferedImage {
    val scale = minOf(1.0, maxDimensionPx.toDouble() / max(src.width, src.height))
    val width = max(1, (src.width * scale).roundToInt())
    val height = max(1, (src.height * scale).roundToInt())
    if (scale == 1.0 && src.type == BufferedImage.TYPE_INT_RGB) return src
    return BufferedImage(width, height, BufferedImage.TYPE_INT_RGB).also { out ->
        val g = out.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        g.drawImage(src, 0, 0, width, height, java.awt.Color.WHITE, null)
        g.dispose()
    }
}

/** A games list row's actions. [onEdit] starts a rematch of the game. */
data class GameRowActions(
    val onOpen: (GameVO) -> Unit,
    val onDelete: (GameVO) -> Unit,
    val onEdit: (GameVO) -> Unit,
    val onCalendar: (GameVO) -> Unit,
)

/**
 * The game details page's actions. Null [onOpenRoster] means no roster file resolves; null
 * [onRequestTagsPro] means photo tags are open (Pro), otherwise tagging asks for Pro through it.
 */
data class GameDetailsActions(
    val onEditGame: () -> Unit = {},
    /** Called as the photo picker opens. */
    val onPickPhoto: () -> Unit = {},
    val onTitleChange: (String) -> Unit = {},
    /** The whole notes text, emoji tag included. */
    val onNotesChange: (String) -> Unit = {},
    val onOpenRoster: (() -> Unit)? = null,
    val onOpenSettings: () -> Unit = {},
    val onOpenPlan: (GamePlanSummary) -> Unit = {},
    val onGeneratePlan: () -> Unit = {},
    val onDelete: (GameVO) -> Unit = {},
    val onAddPhoto: (ByteArray) -> Unit = {},
    /** A photo's new tag ids: (photoId, tagIds). */
    val onUpdatePhotos: (Long, List<String>) -> Unit = { _, _ -> },
    /** Receives the page's reload of photo thumbnails, for the platform to call after outside changes. */
    val onRegisterRefresh: (refresh: () -> Unit) -> Unit = {},
    val onRequestTagsPro: (() -> Unit)? = null,
    /** A [com.selvivia.forcescore.appdatabase.games.GameStatus] name. */
    val onUpdateStatus: (String) -> Unit = {},
    val onUpdateRegion: (String) -> Unit = {},
    val onDeletePlan: (Long) -> Unit = {},
    /** Whether a saved plan still matches its roster file; the plans list marks stale ones. */
    val planStaleness: suspend (GamePlanSummary) -> GamePlanStaleness = { GamePlanStaleness.UNKNOWN },
    val onOpenScoreTracker: () -> Unit = {},
)
