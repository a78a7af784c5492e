/*
 * Backs the desktop meta screen by building the shared meta, synergies, unit-graph and world-map
 * view-models on first access, all bound to one repository and game-system name. It keeps its own
 * selected-tab flow next to the shared one. Every tab choice is recorded, but selectTab forwards
 * Pro-gated tabs to the shared view-model only for subscribers. Faction colors come from the
 * slice's own hex value, then a snippet background color, then a palette color chosen by index.
 */
package com.selvivia.forces.desktop

import androidx.compose.ui.graphics.Color
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.ProGating
import com.selvivia.forcescore.helpers.ProSubscription
import com.selvivia.forcescore.helpers.SnippetColorResolver
import com.selvivia.forcescore.helpers.UselessKnowledgeHelper
import com.selvivia.forcescore.meta.models.FactionGroupingStyle
import com.selvivia.forcescore.meta.models.FactionSlice
import com.selvivia.forcescore.meta.repository.MetaRepository
import com.selvivia.forcescore.meta.viewmodels.MetaScreenViewModel
import com.selvivia.forcescore.meta.viewmodels.MetaSynergiesViewModel
import com.selvivia.forcescore.meta.viewmodels.MetaTab
import com.selvivia.forcescore.meta.viewmodels.MetaWorldMapViewModel
import com.selvivia.forcescore.meta.viewmodels.UnitGraphViewModel
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcescore.thumbnails.UnitThumbnailRepositoryImpl
import com.selvivia.forcesmodels.GameSystem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Desktop meta-screen view-model.
 *
 * Wraps the shared meta view-models (each created lazily on first use)
 * and owns the desktop screen's own state (selected tab, Pro lock).
 */
class DesktopMetaViewModel(
    private val metaRepository: MetaRepository,
    private val uselessKnowledgeHelper: UselessKnowledgeHelper,
    val pro: ProSubscription,
    private val settingsRepository: SettingsRepository,
    private val gameSystemName: String,
) {
    /**
     * The grouping style is read from settings once, at first access, so a later settings change
     * does not regroup this instance; each of the first three view-models gets its own new
     * thumbnail repository.
     */
    val metaScreenViewModel: MetaScreenViewModel by lazy {
        MetaScreenViewModel(
            metaRepository,
            gameSystemName,
            groupingStyle(gameSystemName),
            UnitThumbnailRepositoryImpl(),
        )
    }

    val synergiesViewModel: MetaSynergiesViewModel by lazy {
        MetaSynergiesViewModel(metaRepository, gameSystemName, UnitThumbnailRepositoryImpl())
    }

    val unitGraphViewModel: UnitGraphViewModel by lazy {
        UnitGraphViewModel(metaRepository, gameSystemName, unitThumbnailRepository = UnitThumbnailRepositoryImpl())
    }

    val worldMapViewModel: MetaWorldMapViewModel by lazy {
        MetaWorldMapViewModel(metaRepository, gameSystemName)
    }

    /**
     * Starts on OVERVIEW, and can differ from the shared view-model's tab after a non-subscriber
     * picks a gated tab.
     */
    private val _selectedTab = MutableStateFlow(MetaTab.OVERVIEW)
    val selectedTab: StateFlow<MetaTab> = _selectedTab

    private val snippetColorResolver = SnippetColorResolver(uselessKnowledgeHelper.keywordDetectedSnippets)

    /**
     * Reading this forces creation of metaScreenViewModel.
     */
    val availableTabsFlow: StateFlow<List<MetaTab>>
        get() = metaScreenViewModel.availableTabs

    /**
     * Filters [tabs] down to those this screen renders.
     */
    fun implementedIn(tabs: List<MetaTab>): List<MetaTab> =
        tabs.filter { it in implementedTabs }

    fun isSubscribed(): Boolean = pro.subscribed

    fun selectTab(tab: MetaTab) {
        // The selection is always recorded; Pro-gated tabs are only
        // forwarded to the shared view-model for subscribers.
        _selectedTab.value = tab
        // Example: a non-subscriber picking a tab for which requiresPro is true updates
        // selectedTab only, and the shared view-model keeps its previous tab.
        if (pro.subscribed || !ProGating.requiresPro(tab)) {
            metaScreenViewModel.selectTab(tab)
        }
    }

    /**
     * Holds no state of its own; both get and set go to the shared view-model and create it on
     * first use.
     */
    var countryFilter: String?
        get() = metaScreenViewModel.countryCode.value
        set(value) {
            metaScreenViewModel.selectCountry(value)
        }

    fun retrieveReport(gameSystem: String) {
        // Only makes sure the shared view-model has been created.
        metaScreenViewModel
    }

    /**
     * Trims the name before the snippet lookup, so a name with stray spaces matches the same
     * snippet as the bare name.
     */
    fun iconNameFor(factionName: String): String? =
        uselessKnowledgeHelper.snippet(factionName.trim())?.imageResourceName

    fun colorFor(slice: FactionSlice, index: Int): Color =
        resolveColor(slice.name, index, slice.hexColor)

    /**
     * Without a slice there is no hex and the index is 0, so this uses the snippet color or else
     * ColorPalette.getColor(0).
     */
    fun colorFor(factionName: String): Color =
        resolveColor(factionName, 0, null)

    /**
     * Resolves a faction's display color by checking, in order:
     * 1. The color hex already on the [FactionSlice]
     * 2. The snippet background color (matched by faction name)
     * 3. A fallback color from [ColorPalette] based on the slice index
     */
    private fun resolveColor(factionName: String, index: Int, hexColor: String?): Color {
        // A hex that fails to parse is logged and falls through to the snippet color instead of
        // failing.
        if (hexColor != null) {
            val parsed = parseHexColorOrNull(hexColor)
            if (parsed != null) return parsed
            ForcesLog.d("DesktopMetaViewModel: Failed to parse hex color '$hexColor' for faction '$factionName'")
        }

        val cacheColor = snippetColorResolver.resolveBackgroundColor(factionName)
        if (cacheColor != null) {
            val parsed = parseHexColorOrNull(cacheColor)
            if (parsed != null) return parsed
            ForcesLog.d("DesktopMetaViewModel: Failed to parse snippet color '$cacheColor' for faction '$factionName'")
        }

        return ColorPalette.getColor(index)
    }

    /**
     * Accepts RRGGBB or AARRGGBB with an optional leading #; every other length gives null.
     */
    private fun parseHexColorOrNull(hex: String): Color? {
        val clean = hex.removePrefix("#")
        return try {
            when (clean.length) {
                // Six digits get full alpha OR'd in, so "#1A2B3C" becomes 0xFF1A2B3C.
                6 -> Color((0xFF000000L or clean.toLong(16)).toInt())
                // Eight digits are read as ARGB; toInt keeps the low 32 bits, so a value above
                // 0x7FFFFFFF becomes a negative int with the same bit pattern.
                8 -> Color(clean.toLong(16).toInt())
                else -> null
            }
        } catch (e: NumberFormatException) {
            // Non-hex characters, as in "GG0000", make toLong throw, and the caller then tries the
            // next color source.
            null
        }
    }

    /**
     * Picks the faction grouping style for [gameSystem] from the user's
     * W40K and Age of Sigmar meta settings.
     */
    private fun groupingStyle(gameSystem: String): FactionGroupingStyle =
        when (gameSystem) {
            // Each of the three 40K editions uses the same by-faction setting; matching is an
            // exact comparison against reportedName.
            GameSystem.warhammer40k9thEdition.reportedName(),
            GameSystem.warhammer40k10thEdition.reportedName(),
            GameSystem.warhammer40k11thEdition.reportedName(),
            ->
                if (settingsRepository.w40kOrganizeMetaByFaction.value) {
                    FactionGroupingStyle.WARHAMMER_40K
                } else {
                    FactionGroupingStyle.NONE
                }
            // Both Age of Sigmar entries use the grand-alliance setting; any other system name
            // gets NONE.
            GameSystem.warhammerAgeOfSigmar.reportedName(),
            GameSystem.warhammerAgeOfSigmar4thEdition.reportedName(),
            ->
                if (settingsRepository.waosMetaOrganizeByGrandAlliance.value) {
                    FactionGroupingStyle.AGE_OF_SIGMAR
                } else {
                    FactionGroupingStyle.NONE
                }
            else -> FactionGroupingStyle.NONE
        }

    fun openSynergies(faction: String) {
        // The faction is set on the synergies view-model before the tab switch, and selectTab
        // still applies Pro gating to SYNERGIES.
        synergiesViewModel.select(faction)
        selectTab(MetaTab.SYNERGIES)
    }

    companion object {
        /**
         * These are the tabs this screen renders; implementedIn drops any other entry from the
         * shared availableTabs.
         */
        private val implementedTabs = setOf(
            MetaTab.OVERVIEW,
            MetaTab.FACTIONS,
            MetaTab.REPORT,
            MetaTab.SYNERGIES,
            MetaTab.TIMELINE,
            MetaTab.TOURNAMENTS,
            MetaTab.WORLD_MAP,
        )
    }
}
