/*
 * Builds the fixed user-facing sentences that several screens share, each by inserting its
 * arguments into a fixed English template.
 */
package com.selvivia.forcesmodels

/** User-facing texts shared by several screens. */
object AppCopy {
    const val appVersion = "2026.9.10"

    fun unsupportedGameSystemMessage(gameSystemName: String): String =
        "$gameSystemName is not supported yet. You can still open the roster to read its units, or see which games are supported."

    fun downgradeConfirmMessage(displayName: String, versionLabel: String): String =
        "Install $versionLabel of $displayName? It replaces the newer version you have installed."

    fun reinstallRepositoryMessage(displayName: String): String =
        "Reinstall $displayName? Its files are downloaded again and replace the installed ones."

    /**
     * The numbers go in as given, so (2, 5) gives "Page 2 of 5".
     */
    fun forcesPdfPageLabel(page: Int, total: Int): String = "Page $page of $total"
}
