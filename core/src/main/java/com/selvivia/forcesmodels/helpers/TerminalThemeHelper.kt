package com.selvivia.forcesmodels.helpers

/** Scripted shell sessions that the terminal-style theme backgrounds type out in a loop. */
object TerminalThemeHelper {
    enum class TerminalLineType { COMMAND, OUTPUT, COMMENT }

    /** One typed line: [prefix] is the prompt, [output] the lines printed after it. */
    data class TerminalCommand(
        val prefix: String,
        val text: String,
        val type: TerminalLineType,
        val output: List<String>,
    )

    private fun cmd(prompt: String, text: String, vararg output: String) =
        TerminalCommand(prefix = prompt, text = text, type = TerminalLineType.COMMAND, output = output.toList())

    private fun note(text: String) =
        TerminalCommand(prefix = "", text = text, type = TerminalLineType.COMMENT, output = emptyList())

    /** The session for a theme key ("ide", "solarized", "gruvbox", "dracula", "spacedwarf"); empty for others. */
    fun commandsForTheme(themeKey: String): List<TerminalCommand> = when (themeKey) {
        "ide" -> listOf(
            note("// build the roster tools"),
            cmd("$ ", "mvn -q verify", "Tests run: 42, Failures: 0"),
            cmd("$ ", "git log --oneline -2", "a1c9e2f Add points check", "7d03b44 Sort units by role"),
        )
        "solarized" -> listOf(
            cmd("~ % ", "ls rosters", "strike_force.ros  patrol.rosz"),
            note("# 2000 points, ready to play"),
            cmd("~ % ", "grep -c Unit strike_force.ros", "14"),
        )
        "gruvbox" -> listOf(
            cmd("λ ", "cat todo.txt", "paint the sergeant", "base the squad"),
            cmd("λ ", "wc -l rosters/*", "  312 rosters/alpha.ros", "  187 rosters/beta.ros"),
            note("# dice are rolling"),
        )
        "dracula" -> listOf(
            cmd("❯ ", "whoami", "warmaster"),
            cmd("❯ ", "roll 10d6", "6 5 5 4 3 3 2 2 1 1"),
            note("# night falls on the table"),
        )
        "spacedwarf" -> listOf(
            cmd("forge> ", "status", "hull 98%  drills 4/4"),
            note("; ore seam found at depth 12"),
            cmd("forge> ", "mine --deep", "+120 ore", "+8 gems"),
        )
        else -> emptyList()
    }
}
