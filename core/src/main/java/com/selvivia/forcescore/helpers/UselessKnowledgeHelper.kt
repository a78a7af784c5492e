package com.selvivia.forcescore.helpers

import com.selvivia.forcescore.utils.backendJson
import kotlinx.serialization.Serializable

/**
 * A faction's fun fact and colours. [keywords] are the words that detect the faction in a longer
 * name ("Imperium - Space Marines"); [name] always does.
 */
@Serializable
data class Snippet(
    val name: String,
    val keywords: List<String> = emptyList(),
    val body: String = "",
    val backgroundColor: String? = null,
    val foregroundColor: String? = null,
    val imageResourceName: String? = null,
) {
    /** The length of the longest of its words found in [text], 0 for none; longer is more specific. */
    internal fun matchLength(text: String): Int =
        (keywords + name).filter { it.isNotBlank() && text.contains(it, ignoreCase = true) }.maxOfOrNull { it.length } ?: 0
}

@Serializable
private class UselessKnowledge(val snippets: List<Snippet> = emptyList())

/** The snippet whose words match [name] most specifically. */
internal fun List<Snippet>.bestMatch(name: String): Snippet? =
    map { it to it.matchLength(name) }.filter { it.second > 0 }.maxByOrNull { it.second }?.first

/**
 * Faction snippets from `uselessKnowledge.json` (`{"snippets": [Snippet…]}`). The colours and images
 * style faction rows for everyone; the fun facts themselves are a Pro extra.
 */
class UselessKnowledgeHelper(json: String, private val pro: ProSubscription) {
    private val snippets: List<Snippet> =
        runCatching { backendJson.decodeFromString<UselessKnowledge>(json).snippets }.getOrDefault(emptyList())

    /** The snippets that keywords can detect, for [SnippetColorResolver]. */
    @get:JvmName("keywordDetectedSnippetsList")
    val keywordDetectedSnippets: List<Snippet> = snippets.filter { it.keywords.isNotEmpty() }

    fun getKeywordDetectedSnippets(): List<Snippet> = keywordDetectedSnippets

    /** The snippet of a faction or catalogue [name]: an exact name first, else the best keyword match. */
    fun snippet(name: String): Snippet? {
        val found = snippets.firstOrNull { it.name.equals(name, ignoreCase = true) } ?: snippets.bestMatch(name)
        return if (found == null || pro.subscribed) found else found.copy(body = "")
    }
}

/** Chart colours for faction names, from the snippets' background colours. */
class SnippetColorResolver(private val snippets: List<Snippet>) {
    /** The hex background colour of the snippet detected in [name], or null. */
    fun resolveBackgroundColor(name: String): String? = snippets.bestMatch(name)?.backgroundColor
}
