package com.selvivia.forcescore.helpers

/** Debug log; silent unless [enabled] (debug builds), so failures the app recovers from stay quiet. */
object ForcesLog {
    @Volatile
    var enabled = false

    fun d(message: String) {
        if (enabled) println(message)
    }
}
