/*
 * Holds one line of text with its line type and prefix.
 */
package com.selvivia.forces.desktop

internal data class TerminalLine(
    val text: String,
    val type: TerminalLineType,
    val prefix: String
)
