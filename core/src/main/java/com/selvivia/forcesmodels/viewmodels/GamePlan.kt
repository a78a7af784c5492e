package com.selvivia.forcesmodels.viewmodels

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A game plan as the AI wrote it: a title and sections of bullet points (stored as JSON with the plan record). */
@Serializable
data class GamePlan(val title: String, val sections: List<Section>) {
    @Serializable
    data class Section(val heading: String, val bullets: List<String>)

    companion object {
        private val BULLET = Regex("""^([-*•+]|\d+[.)])\s+""")

        /**
         * Reads the Markdown the plan prompt asks for: "# title", "## heading" and bullet lines. Other
         * text lines count as bullets, and text before any heading goes under "Plan".
         */
        fun parse(markdown: String): GamePlan {
            var title = "Game Plan"
            val sections = mutableListOf<Pair<String, MutableList<String>>>()
            for (raw in markdown.lines()) {
                val line = raw.trim().replace("**", "")
                if (line.all { it in "-*_=" }) continue // blank lines and rules
                val level = line.takeWhile { it == '#' }.length
                val text = line.drop(level).trim().replace(BULLET, "")
                when {
                    level == 1 -> title = text
                    level > 1 -> sections += text to mutableListOf()
                    else -> (sections.lastOrNull() ?: ("Plan" to mutableListOf<String>()).also { sections += it }).second += text
                }
            }
            require(sections.isNotEmpty()) { "The AI reply held no plan" }
            return GamePlan(title, sections.map { (heading, bullets) -> Section(heading, bullets) })
        }
    }
}

/** An OpenAI-style chat request, for platforms that call a chat-completions endpoint themselves. */
@Serializable
data class ChatCompletionRequest(
    val model: String,
    val messages: List<Message>,
    @SerialName("max_tokens") val maxTokens: Int,
) {
    @Serializable
    data class Message(val role: String, val content: String)
}

@Serializable
data class ChatCompletionResponse(val choices: List<Choice> = emptyList()) {
    @Serializable
    data class Choice(val message: ChatCompletionRequest.Message)
}
