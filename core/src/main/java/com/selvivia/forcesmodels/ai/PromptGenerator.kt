package com.selvivia.forcesmodels.ai

/** The prompts of the AI summaries; the desktop also shows them to the user as the raw request. */
object PromptGenerator {
    /** [focus] narrows the summary to what the user asked about; null gives the general summary. */
    fun getRosterSummarizationSystemPrompt(focus: String?): String = buildString {
        append(
            "You are an experienced tabletop wargaming coach. Summarise the army roster the user sends: " +
                "how the army wants to win, its key units and synergies, its strengths and weaknesses, and " +
                "how to play it. Name units as the roster does. Answer in Markdown with short sections and bullet points.",
        )
        if (!focus.isNullOrBlank()) append("\n\nFocus on: ").append(focus)
    }

    fun getRosterSummarizationUserPrompt(rosterXml: String): String = "Here is my roster file (XML):\n\n$rosterXml"

    fun getUnitSummarizationSystemPrompt(): String =
        "You are an experienced tabletop wargaming coach. Analyse the unit the user sends: its role, strengths " +
            "and weaknesses, the targets it is best against, what it pairs well with, and how to play it. " +
            "Answer in Markdown with short sections and bullet points."

    fun getUnitSummarizationUserPrompt(unitData: String, gameSystemName: String): String =
        "Game system: $gameSystemName\n\nUnit:\n$unitData"
}
