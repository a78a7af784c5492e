package com.selvivia.forces.desktop

import com.selvivia.forcescore.helpers.ForcesLog
import io.sentry.Sentry

/** Reports a failure the app recovered from: to Sentry (a no-op until it is set up) and the debug log. */
internal fun desktopLogException(where: String, e: Throwable) {
    ForcesLog.d("[$where] ${e.message}")
    Sentry.captureException(e)
}
