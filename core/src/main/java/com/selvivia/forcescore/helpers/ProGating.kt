package com.selvivia.forcescore.helpers

/** Which parts of the meta screen need Pro: every tab but the overview, which shows what Pro opens. */
object ProGating {
    /** [tab] is a meta tab (its constant names are stable). */
    fun requiresPro(tab: Enum<*>): Boolean = tab.name != "OVERVIEW"
}
