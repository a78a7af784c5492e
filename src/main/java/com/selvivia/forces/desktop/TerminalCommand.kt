/*
 * Holds a command's prefix, text and line type with its output lines.
 */
package com.selvivia.forces.desktop

internal data class TerminalCommand(
    val prefix: String,
    val text: String,
    val type: TerminalLineType,
    val output: List<String>
)
