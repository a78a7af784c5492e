package com.selvivia.forcescore.helpers

import com.selvivia.forcesmodels.GameSystem
import java.net.URLEncoder

enum class WebSearchType { X_PLANET_GAMES, WAHAPEDIA, DEFAULT, IMAGE_SEARCH, GAMES_WORKSHOP }

/** Browser links to look a unit up on the web. */
object WebSearchUrlBuilder {
    /** A search for [unitName] (sites by web search, so no site's page layout is assumed); null for a blank name. */
    fun buildUrl(type: WebSearchType, unitName: String, gameSystem: GameSystem): String? {
        val unit = unitName.trim().ifEmpty { return null }
        val withSystem = if (gameSystem == GameSystem.generic) unit else "$unit ${gameSystem.displayName}"
        fun q(text: String) = URLEncoder.encode(text, Charsets.UTF_8)
        val google = "https://www.google.com/search?q="
        return when (type) {
            WebSearchType.X_PLANET_GAMES -> google + q("X Planet Games $unit")
            WebSearchType.WAHAPEDIA -> google + q("site:wahapedia.ru $withSystem")
            WebSearchType.DEFAULT -> google + q(withSystem)
            WebSearchType.IMAGE_SEARCH -> "https://www.google.com/search?tbm=isch&q=" + q(withSystem)
            WebSearchType.GAMES_WORKSHOP -> google + q("site:games-workshop.com $unit")
        }
    }
}
