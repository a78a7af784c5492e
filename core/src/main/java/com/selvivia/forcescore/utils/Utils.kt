package com.selvivia.forcescore.utils

import com.selvivia.forcesmodels.GameSystem
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.UUID

object UUIDGenerator {
    fun generateId(): String = UUID.randomUUID().toString()
}

object GameSystemUtils {
    /** The app's game system for a repository's or game system file's name: a roster name, display name, code or enum name. */
    fun gameSystemFromAssociatedRepo(name: String): GameSystem? {
        val key = name.trim().lowercase()
        return GameSystem.entries.firstOrNull { gs ->
            key == gs.name.lowercase() || key == gs.displayName.lowercase() || key == gs.shortName() || gs.rosterNames.any { it.lowercase() == key }
        }
    }
}

object RosterPaths {
    /** The file name of [path], whichever separator it uses. */
    fun leafName(path: String): String = path.substringAfterLast('/').substringAfterLast('\\')
}

object FileDateFormat {
    /** "Today", "Yesterday" or "n days ago" within a week of [nowMillis] (calendar days here); null for older dates. */
    fun relativeOrNull(millis: Long, nowMillis: Long): String? {
        val zone = ZoneId.systemDefault()
        val days = ChronoUnit.DAYS.between(Instant.ofEpochMilli(millis).atZone(zone).toLocalDate(), Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate())
        return when (days) {
            0L -> "Today"
            1L -> "Yesterday"
            in 2L..6L -> "$days days ago"
            else -> null
        }
    }
}
