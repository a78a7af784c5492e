package com.selvivia.forcescore.settings

import com.selvivia.forcescore.appdatabase.forcesDir
import java.io.File
import java.util.prefs.Preferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** String settings kept with `java.util.prefs`, like the desktop's own preferences. */
class SettingsStore(private val prefs: Preferences = Preferences.userRoot().node(ServerConfig.PREFERENCES_NODE)) {
    fun getString(key: String, default: String): String = prefs.get(key, default)

    internal fun get(key: String): String? = prefs.get(key, null)

    fun setString(key: String, value: String) {
        prefs.put(key, value)
        prefs.flush()
    }
}

/** The signed-in account, as far as settings know it: the bearer token the sign-in stored. */
data class ForcesAccountSession(val token: String)

/**
 * Every user setting as a [StateFlow] (so screens collect it and code reads `.value`), with a
 * setter that stores it and updates the flow. New instances read what earlier ones stored.
 */
class SettingsRepository(private val store: SettingsStore = SettingsStore()) {
    private inner class Setting<T>(private val key: String, default: T, parse: (String) -> T?) {
        val flow = MutableStateFlow(store.get(key)?.let(parse) ?: default)

        fun set(value: T) {
            store.setString(key, value?.toString().orEmpty())
            flow.value = value
        }
    }

    private fun text(key: String, default: String = "") = Setting(key, default) { it }
    private fun flag(key: String, default: Boolean) = Setting(key, default) { it.toBooleanStrictOrNull() }

    private val themeSetting = text("theme", "default")
    private val swatch = Setting<String?>("themeSwatch", null) { it.ifEmpty { null } }
    private val primaryLight = text("themePrimaryLightTint")
    private val primaryDark = text("themePrimaryDarkTint")
    private val secondaryLight = text("themeSecondaryLightTint")
    private val secondaryDark = text("themeSecondaryDarkTint")
    private val colorsLinked = flag("themeColorsLinked", true)
    private val noDynamicBackgrounds = flag("disableDynamicBackgrounds", false)
    private val shape = Setting("thumbnailShape", ThumbnailShape.Circle.name) { name -> name.takeIf { ThumbnailShape.entries.any { it.name == name } } }
    private val badgeStyle = Setting("factionBadgeStyle", FactionBadgeStyle.Solid.name) { name -> name.takeIf { FactionBadgeStyle.entries.any { it.name == name } } }
    private val lastRepositoryId = text("lastSelectedGameSystemRepositoryId")
    private val myName = text("lastGameMyName")
    private val groupBySystem = flag("gamesGroupBySystem", false)
    private val localServer = flag(ServerConfig.USE_LOCAL_SERVER_KEY, false)
    private val jsonRosters = flag("useExperimentalJsonRosterFormat", false)
    private val highComplexity = flag("mathhammerHighComplexity", false)
    private val w40kKeywords = flag("w40kKeywordHighlighting", true)
    private val waosKeywords = flag("waosKeywordHighlighting", true)
    private val ktKeywords = flag("ktKeywordHighlighting", true)
    private val warcryKeywords = flag("warcryKeywordHighlighting", true)
    private val w40kByFaction = flag("w40kOrganizeMetaByFaction", false)
    private val waosByAlliance = flag("waosMetaOrganizeByGrandAlliance", false)

    /** The theme key ([com.selvivia.forcesmodels.ThemeOption.key]). */
    val theme: StateFlow<String> = themeSetting.flow
    val themeSwatch: StateFlow<String?> = swatch.flow

    /** Tints are hex colours (`RRGGBB` or `AARRGGBB`, `#` optional); blank means none. */
    val themePrimaryLightTint: StateFlow<String> = primaryLight.flow
    val themePrimaryDarkTint: StateFlow<String> = primaryDark.flow
    val themeSecondaryLightTint: StateFlow<String> = secondaryLight.flow
    val themeSecondaryDarkTint: StateFlow<String> = secondaryDark.flow

    /** When true the light tints serve both modes. */
    val themeColorsLinked: StateFlow<Boolean> = colorsLinked.flow
    val disableDynamicBackgrounds: StateFlow<Boolean> = noDynamicBackgrounds.flow

    /** Always a [ThumbnailShape] name, since callers pass it to `valueOf`. */
    @get:JvmName("thumbnailShapeFlow")
    val thumbnailShape: StateFlow<String> = shape.flow
    fun getThumbnailShape(): StateFlow<String> = thumbnailShape

    /** A [FactionBadgeStyle] name; see [FactionBadgeStyle.effective]. */
    val factionBadgeStyle: StateFlow<String> = badgeStyle.flow

    /** The game system picked last, as `repositoryId|||file.gst`; blank for none. */
    @get:JvmName("lastSelectedGameSystemRepositoryIdFlow")
    val lastSelectedGameSystemRepositoryId: StateFlow<String> = lastRepositoryId.flow
    fun getLastSelectedGameSystemRepositoryId(): StateFlow<String> = lastSelectedGameSystemRepositoryId

    /** The player name the last new game used, offered for the next one. */
    val lastGameMyName: StateFlow<String> = myName.flow

    fun getGamesGroupBySystem(): StateFlow<Boolean> = groupBySystem.flow

    /** Points every backend client at `http://localhost:8080` (see [serverBaseUrl]). */
    val useLocalServer: StateFlow<Boolean> = localServer.flow
    val useExperimentalJsonRosterFormat: StateFlow<Boolean> = jsonRosters.flow

    /** 15000 simulation runs instead of 1000. */
    val mathhammerHighComplexity: StateFlow<Boolean> = highComplexity.flow
    val w40kKeywordHighlighting: StateFlow<Boolean> = w40kKeywords.flow
    val waosKeywordHighlighting: StateFlow<Boolean> = waosKeywords.flow
    val ktKeywordHighlighting: StateFlow<Boolean> = ktKeywords.flow
    val warcryKeywordHighlighting: StateFlow<Boolean> = warcryKeywords.flow
    val w40kOrganizeMetaByFaction: StateFlow<Boolean> = w40kByFaction.flow
    val waosMetaOrganizeByGrandAlliance: StateFlow<Boolean> = waosByAlliance.flow

    /** The backend every client talks to, switched by [useLocalServer]. */
    val serverBaseUrl: String
        get() = ServerConfig.baseUrl(useLocalServer.value)

    fun setTheme(key: String) = themeSetting.set(key)
    fun setThemeSwatch(id: String?) = swatch.set(id)
    fun setThemePrimaryLightTint(hex: String) = primaryLight.set(hex)
    fun setThemePrimaryDarkTint(hex: String) = primaryDark.set(hex)
    fun setThemeSecondaryLightTint(hex: String) = secondaryLight.set(hex)
    fun setThemeSecondaryDarkTint(hex: String) = secondaryDark.set(hex)
    fun setThemeColorsLinked(linked: Boolean) = colorsLinked.set(linked)
    fun setDisableDynamicBackgrounds(disabled: Boolean) = noDynamicBackgrounds.set(disabled)
    fun setThumbnailShape(value: ThumbnailShape) = shape.set(value.name)
    fun setFactionBadgeStyle(value: FactionBadgeStyle) = badgeStyle.set(value.name)
    fun setLastSelectedGameSystemRepositoryId(id: String) = lastRepositoryId.set(id)
    fun setLastGameMyName(name: String) = myName.set(name)
    fun setGamesGroupBySystem(enabled: Boolean) = groupBySystem.set(enabled)
    fun setUseLocalServer(enabled: Boolean) = localServer.set(enabled)
    fun setUseExperimentalJsonRosterFormat(enabled: Boolean) = jsonRosters.set(enabled)
    fun setMathhammerHighComplexity(enabled: Boolean) = highComplexity.set(enabled)
    fun setW40kKeywordHighlighting(enabled: Boolean) = w40kKeywords.set(enabled)
    fun setWaosKeywordHighlighting(enabled: Boolean) = waosKeywords.set(enabled)
    fun setKtKeywordHighlighting(enabled: Boolean) = ktKeywords.set(enabled)
    fun setWarcryKeywordHighlighting(enabled: Boolean) = warcryKeywords.set(enabled)
    fun setW40kOrganizeMetaByFaction(enabled: Boolean) = w40kByFaction.set(enabled)
    fun setWaosMetaOrganizeByGrandAlliance(enabled: Boolean) = waosByAlliance.set(enabled)

    /** The account session, or null when signed out: the sign-in keeps its token in `~/.forces/credentials`. */
    fun getForcesAccountSession(): ForcesAccountSession? =
        runCatching { File(forcesDir(), "credentials").readText().trim() }.getOrNull()
            ?.takeIf { it.isNotEmpty() }?.let(::ForcesAccountSession)
}
