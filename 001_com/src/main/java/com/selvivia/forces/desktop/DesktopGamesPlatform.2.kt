package com.selvivia.forces.desktop

import com.selvivia.forcescore.appdatabase.games.GameCalendarDraft
import java.awt.Desktop
import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

fun openInCalendar(draft: GameCalendarDraft) {
    // Any failure, including a platform with no desktop open support, is swallowed silently, so
    // the user gets no error.
    runCatching {
        // build a minimal iCalendar event and hand it to the OS default handler
        val fmt = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC)
        val start = Instant.ofEpochMilli(draft.startMillis)
        // Every event is given a fixed three-hour length from the start time.
        val end = start.plusSeconds(3 * 3600L)
        val lines = buildList {
            add("BEGIN:VCALENDAR")
            add("VERSION:2.0")
            add("PRODID:-//Offblast Softworks//Forces//EN")
            add("BEGIN:VEVENT")
            // The UID comes only from the start time, so two games starting at the same
            // millisecond share a UID.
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
        file.deleteOnExit()
        // iCalendar lines are CRLF-terminated
        file.writeText(lines.joinToString("\r\n") + "\r\n")
        Desktop.getDesktop().open(file)
    }
}

/**
 * Backslashes are escaped first so the backslashes added for later characters are not doubled;
 * "a,b;c" becomes "a\,b\;c".
 */
private fun openInCalendarEscape(text: String): String =
    text.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\n", "\\n")
