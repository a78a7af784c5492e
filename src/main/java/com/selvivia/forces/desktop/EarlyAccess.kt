/*
 * Derives display text, expiry status and remaining days from one cutoff date.
 */
package com.selvivia.forces.desktop

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

object EarlyAccess {
    /** Date on which the early-access build expires. */
    val expiryDate: LocalDate = LocalDate.of(2026, 11, 1)

    val expiryFormatted: String = expiryDate.format(DateTimeFormatter.ofPattern("MMMM d, yyyy"))

    /**
     * True from the expiry date itself onward.
     */
    val isExpired: Boolean get() = !LocalDate.now().isBefore(expiryDate)

    /**
     * Past expiry, the negative difference clamps to 0.
     */
    val daysLeft: Int get() = ChronoUnit.DAYS.between(LocalDate.now(), expiryDate).toInt().coerceAtLeast(0)
}
