/*
 * Reads a bundled keywords.json once at construction and builds two things from it: a keyword
 * processor that renders text as markdown, and a per-system map of keyword definitions. Whether
 * keywords are highlighted comes from that game system's setting, read at each call, and is passed
 * along with the subscription flag.
 */
package com.selvivia.forces.desktop

import com.selvivia.forcescore.helpers.ProSubscription
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.helpers.KeywordProcessor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class DesktopKeywordDetector(
    private val settingsRepository: SettingsRepository,
    private val pro: ProSubscription,
) {
    private val processor: KeywordProcessor

    /** Each game system's keywords (by [GameSystem] name) with their definitions. */
    private val definitions: Map<String, Map<String, String>>

    init {
        // A missing resource falls back to an empty JSON object, so both the processor and the
        // definitions map start empty instead of failing.
        val jsonString =
            DesktopKeywordDetector::class.java.classLoader
                ?.getResourceAsStream("keywords.json")
                ?.bufferedReader()
                ?.use { it.readText() }
                ?: "{}"

        processor = KeywordProcessor(jsonString)
        // Expects a top-level object of system names mapping to objects of keyword-to-text; any
        // non-object system value or non-primitive definition makes this throw during
        // construction.
        definitions = Json.parseToJsonElement(jsonString).jsonObject.mapValues { (_, words) ->
            words.jsonObject.mapValues { it.value.jsonPrimitive.content }
        }
    }

    /** The definition of a highlighted [keyword] (any case), or null when the system has none. */
    fun definition(keyword: String, gameSystem: GameSystem): String? =
        definitions[gameSystem.name]?.entries?.firstOrNull { it.key.equals(keyword, ignoreCase = true) }?.value

    fun markdownString(
        string: String?,
        gameSystem: GameSystem,
    ): String {
        // A null input returns an empty string without calling the processor.
        if (string == null) return ""

        return processor.markdownString(
            string,
            gameSystem,
            keywordHighlighting =
                when (gameSystem) {
                    GameSystem.warhammerAgeOfSigmar, GameSystem.warhammerAgeOfSigmar4thEdition ->
                        settingsRepository.waosKeywordHighlighting.value
                    GameSystem.warhammer40k9thEdition,
                    GameSystem.warhammer40k10thEdition,
                    GameSystem.warhammer40k11thEdition,
                    -> settingsRepository.w40kKeywordHighlighting.value
                    GameSystem.killTeam2ndEdition -> settingsRepository.ktKeywordHighlighting.value
                    GameSystem.warcry -> settingsRepository.warcryKeywordHighlighting.value
                    else -> false
                },
            pro.subscribed,
        )
    }
}
