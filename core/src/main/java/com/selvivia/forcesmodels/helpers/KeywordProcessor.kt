package com.selvivia.forcesmodels.helpers

import com.selvivia.forcesmodels.GameSystem
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import java.net.URLEncoder

/**
 * Marks a game system's rules keywords in text as Markdown. [json] maps a [GameSystem] name to its
 * keywords and their definitions: `{"warcry": {"Double": "…"}}`; "{}" knows none.
 */
class KeywordProcessor(json: String) {
    private val patterns: Map<String, Regex> = Json.parseToJsonElement(json).jsonObject
        .filterValues { it.jsonObject.isNotEmpty() }
        .mapValues { (_, keywords) ->
        // Longest first, so "Sustained Hits" wins over "Hits"; whole words only.
        val words = keywords.jsonObject.keys.sortedByDescending { it.length }.joinToString("|") { Regex.escape(it) }
        Regex("(?<!\\w)(?:$words)(?!\\w)", RegexOption.IGNORE_CASE)
    }

    /**
     * [string] with [gameSystem]'s keywords in bold when [keywordHighlighting] is on; Pro users also get
     * each one as a `keyword:` link that opens its definition. Unchanged when highlighting is off.
     */
    fun markdownString(string: String, gameSystem: GameSystem, keywordHighlighting: Boolean, isPro: Boolean): String {
        if (!keywordHighlighting) return string
        val pattern = patterns[gameSystem.name] ?: return string
        return pattern.replace(string) { m ->
            if (isPro) "[**${m.value}**](keyword:${URLEncoder.encode(m.value, Charsets.UTF_8).replace("+", "%20")})" else "**${m.value}**"
        }
    }
}
