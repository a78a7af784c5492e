/*
 * Desktop implementation of the games platform: it picks photos through the native file dialog and
 * re-encodes them as scaled JPEG, saves photo bytes to a user-chosen path, opens map, Discord and
 * web links through the OS handler, formats dates and reads a roster's force disposition.
 * pickPhoto chains pickImageFile and processGamePhoto, so a cancelled dialog becomes Cancelled and
 * any decode or encode failure becomes Unreadable. Blocking file and image work runs on
 * Dispatchers.IO. openInCalendar writes a temporary iCalendar file holding one three-hour event
 * and asks the OS to open it.
 */
package com.selvivia.forces.desktop

import com.selvivia.forcescore.appdatabase.games.DiscordLinks
import com.selvivia.forcescore.appdatabase.games.GameCalendarDraft
import com.selvivia.forcescore.appdatabase.games.GamePhotos
import com.selvivia.forcescore.appdatabase.games.MapLinks
import com.selvivia.forcescore.compose.games.GamePhotoPick
import com.selvivia.forcescore.compose.games.GamesPlatform
import com.selvivia.forcescore.compose.games.scaleDownGamePhoto
import com.selvivia.forcesmodels.missions.W40k11eForceDispositions
import java.awt.Desktop
import java.awt.FileDialog
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Desktop binding for [GamesPlatform]. Photos are picked and saved through
 * the native file dialog; URLs open in the desktop's default handler.
 */
object DesktopGamesPlatform : GamesPlatform {
    override val savePhotoLabel: String = "Save As\u2026"

    /**
     * macOS gets an Apple Maps link and other systems a Google Maps link; either helper may return
     * null, and that null passes straight to the caller.
     */
    override fun mapsUrl(address: String?): String? =
        if (DesktopPlatform.isMac()) MapLinks.appleMapsUrlOrNull(address) else MapLinks.googleMapsUrlOrNull(address)

    override fun openUrl(url: String) {
        // Default-handler dispatch — asks the OS to open the URL in the
        // user's default handler. Failures (no default handler) swallow.
        runCatching { Desktop.getDesktop().browse(URI(url)) }
    }

    override fun openDiscord(discordId: String?) {
        // Try the app URL first so the OS can hand it to an installed
        // Discord app. If that fails, fall through to the web profile URL
        // so the user always lands somewhere.
        val appUrl = DiscordLinks.appUrlOrNull(discordId) ?: return
        // Both URLs must resolve before anything is opened, so a null from either helper returns
        // without opening anything.
        val webUrl = DiscordLinks.userProfileUrlOrNull(discordId) ?: return
        // isSuccess is false when browse throws, for example when desktop browsing is unsupported
        // or no handler accepts the app URL.
        val openedApp = runCatching { Desktop.getDesktop().browse(URI(appUrl)) }.isSuccess
        if (!openedApp) openUrl(webUrl)
    }

    override suspend fun pickPhoto(): GamePhotoPick {
        val source = pickImageFile() ?: return GamePhotoPick.Cancelled
        // A null here covers both a file ImageIO cannot decode and a failure while re-encoding.
        val bytes = processGamePhoto(source) ?: return GamePhotoPick.Unreadable
        return GamePhotoPick.Picked(bytes)
    }

    override suspend fun savePhoto(bytes: ByteArray, suggestedName: String): Boolean {
        val dest = showFileDialog(
            title = "Save As\u2026",
            mode = FileDialog.SAVE,
            suggestedName = suggestedName,
        ) ?: return false
        // The write runs off the caller's thread, and any exception is reported as false rather
        // than thrown.
        return withContext(Dispatchers.IO) {
            runCatching { dest.writeBytes(bytes) }.isSuccess
        }
    }

    /**
     * SimpleDateFormat is not thread-safe, so a fresh instance per call avoids sharing one; it
     * uses the default locale and time zone.
     */
    override fun formatAbsoluteDate(millis: Long): String =
        SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(Date(millis))

    override suspend fun forceDispositionForRoster(filePath: String): String? =
        withContext(Dispatchers.IO) {
            // Any load exception yields null, and fromRoster's own result passes through
            // unchanged.
            runCatching { DesktopRosterLoader.load(filePath).roster }
                .getOrNull()
                ?.let { W40k11eForceDispositions.fromRoster(it) }
        }

    private suspend fun pickImageFile(): File? = showFileDialog(
        title = "Choose Photo",
        mode = FileDialog.LOAD,
    ) { _, name ->
        name.substringAfterLast('.', "").lowercase() in IMAGE_EXTENSIONS
    }

    private val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic")

    private suspend fun processGamePhoto(file: File): ByteArray? = withContext(Dispatchers.IO) {
        runCatching {
            // ImageIO.read returns null when no reader handles the file, which becomes an
            // Unreadable pick.
            val src = ImageIO.read(file) ?: return@runCatching null
            val scaled = scaleDownGamePhoto(src, GamePhotos.maxDimensionPx)
            val out = ByteArrayOutputStream()
            // next() throws if no JPEG writer is registered; runCatching turns that into null.
            val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
            val param = writer.defaultWriteParam.apply {
                compressionMode = ImageWriteParam.MODE_EXPLICIT
                // The quality percent is mapped to the 0..1 range, so 85 becomes 0.85.
                compressionQuality = GamePhotos.jpegQuality / 100f
            }
            try {
                ImageIO.createImageOutputStream(out).use { stream ->
                    writer.output = stream
                    writer.write(null, IIOImage(scaled, null, null), param)
                }
            } finally {
                // Disposing in finally releases the writer even when write throws.
                writer.dispose()
            }
            out.toByteArray()
        }.getOrNull()
    }
}

fun openInCalendar(draft: GameCalendarDraft) {
    runCatching {
        // build a minimal iCalendar event and hand it to the OS default handler
        val fmt = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC)
        val start = Instant.ofEpochMilli(draft.startMillis)
        // Every event lasts three hours, so a start at 18:00 UTC ends at 21:00 UTC.
        val end = start.plusSeconds(3 * 3600L)
        val lines = buildList {
            add("BEGIN:VCALENDAR")
            add("VERSION:2.0")
            add("PRODID:-//Offblast Softworks//Forces//EN")
            add("BEGIN:VEVENT")
            // The UID depends only on the start time, so two drafts with the same start share a
            // UID.
            add("UID:forces-game-${draft.startMillis}@forces.app")
            add("DTSTAMP:${fmt.format(Instant.now())}")
            add("DTSTART:${fmt.format(start)}")
            add("DTEND:${fmt.format(end)}")
            add("SUMMARY:${openInCalendarEscape(draft.title)}")
            draft.location?.let { add("LOCATION:${openInCalendarEscape(it)}") }
            draft.notes?.let { add("DESCRIPTION:${openInCalendarEscape(it)}") }
            add("END:VEVENT")
            add("END:VCALENDAR")
        }
        val file = File.createTempFile("forces-game-", ".ics")
        // The file is removed only when the JVM exits, so the calendar app can still read it after
        // open returns.
        file.deleteOnExit()
        // iCalendar lines are CRLF-terminated
        file.writeText(lines.joinToString("\r\n") + "\r\n")
        // Failures from open, such as no handler for .ics files, are swallowed by the enclosing
        // runCatching.
        Desktop.getDesktop().open(file)
    }
}

/**
 * Backslashes are escaped first so that the backslashes added for ';' and ',' are not doubled;
 * "a,b" becomes "a\,b".
 */
private fun openInCalendarEscape(text: String): String =
    text.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\n", "\\n")
