/*
 * Declares the core's vector icons as lazily built DrawableResource extension properties on
 * Res.drawable, each passing its name to the private drawable helper, which turns it into the id
 * "drawable:<name>" and one qualifier-free ResourceItem under the MD prefix. Each property creates
 * its resource on first read and returns that same instance afterwards, so adding an icon takes
 * the matching XML file under drawable/ plus one line with its exact base name.
 */
@file:OptIn(InternalResourceApi::class)

package forces.forcescore.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/** Must equal the prefix [Res.readBytes] adds, so both reach the same file. */
internal const val MD: String = "composeResources/forces.forcescore.generated.resources/"

/** One 24dp vector file for every locale, theme and density. */
private fun drawable(name: String) = DrawableResource("drawable:$name", setOf(
    ResourceItem(setOf(), "${MD}drawable/$name.xml", -1, -1),
))

/**
 * The string must equal the XML file's base name; this one resolves to
 * composeResources/forces.forcescore.generated.resources/drawable/symbol_bar_chart_24.xml with id
 * drawable:symbol_bar_chart_24.
 */
public val Res.drawable.symbol_bar_chart_24: DrawableResource by lazy { drawable("symbol_bar_chart_24") }
public val Res.drawable.symbol_blur_on_24: DrawableResource by lazy { drawable("symbol_blur_on_24") }
public val Res.drawable.symbol_calendar_today_24: DrawableResource by lazy { drawable("symbol_calendar_today_24") }
public val Res.drawable.symbol_camera_24: DrawableResource by lazy { drawable("symbol_camera_24") }
public val Res.drawable.symbol_campaign_24: DrawableResource by lazy { drawable("symbol_campaign_24") }
public val Res.drawable.symbol_close_24: DrawableResource by lazy { drawable("symbol_close_24") }
public val Res.drawable.symbol_download_24: DrawableResource by lazy { drawable("symbol_download_24") }
public val Res.drawable.symbol_edit_24: DrawableResource by lazy { drawable("symbol_edit_24") }
/**
 * Unlike its neighbours this name has no _24 suffix, so it reads drawable/symbol_edit_note.xml;
 * renaming means changing property, string and file together.
 */
public val Res.drawable.symbol_edit_note: DrawableResource by lazy { drawable("symbol_edit_note") }
public val Res.drawable.symbol_info_24: DrawableResource by lazy { drawable("symbol_info_24") }
public val Res.drawable.symbol_list_24: DrawableResource by lazy { drawable("symbol_list_24") }
public val Res.drawable.symbol_monitor_24: DrawableResource by lazy { drawable("symbol_monitor_24") }
public val Res.drawable.symbol_more_vert_24: DrawableResource by lazy { drawable("symbol_more_vert_24") }
public val Res.drawable.symbol_network_intelligence_24: DrawableResource by lazy { drawable("symbol_network_intelligence_24") }
public val Res.drawable.symbol_shield_24: DrawableResource by lazy { drawable("symbol_shield_24") }
public val Res.drawable.symbol_speed_24: DrawableResource by lazy { drawable("symbol_speed_24") }
public val Res.drawable.symbol_star_shine_24: DrawableResource by lazy { drawable("symbol_star_shine_24") }
public val Res.drawable.symbol_text_snippet_24: DrawableResource by lazy { drawable("symbol_text_snippet_24") }
