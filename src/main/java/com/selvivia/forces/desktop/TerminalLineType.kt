/*
 * Lists the three kinds of terminal line: command, output and comment.
 */
package com.selvivia.forces.desktop

internal enum class TerminalLineType {
    COMMAND,
    OUTPUT,
    COMMENT
}
