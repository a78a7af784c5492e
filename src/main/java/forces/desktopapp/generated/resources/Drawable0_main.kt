/*
 * Declares each XML drawable bundled with the app as a lazily built DrawableResource on
 * Res.drawable, and registers all twelve in a name map. Each property pairs an id of the form
 * "drawable:<name>" with one ResourceItem. That item's path joins the shared MD prefix with
 * drawable/<name>.xml, and its empty qualifier set makes the one file serve every configuration.
 * _collectMainDrawable0Resources reads every property, which runs each lazy initializer, and
 * stores the result under its bare name. ActualResourceCollectors calls it when the drawable map
 * is first read.
 */
@file:OptIn(InternalResourceApi::class)

package forces.desktopapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * This prefix must match the one in Res.readBytes and Res.getUri, so Res.drawable.symbol_close_24
 * and readBytes("drawable/symbol_close_24.xml") resolve to the same file.
 */
private const val MD: String = "composeResources/forces.desktopapp.generated.resources/"
@ResourceContentHash(-1109572013)
internal val Res.drawable.symbol_close_24: DrawableResource by lazy {
      // The offset and size of -1 mean the whole file is read rather than a slice of it.
      DrawableResource("drawable:symbol_close_24", setOf(
        ResourceItem(setOf(), "${MD}drawable/symbol_close_24.xml", -1, -1),
      ))
    }

@ResourceContentHash(-249825184)
internal val Res.drawable.symbol_collapse_content_24: DrawableResource by lazy {
      DrawableResource("drawable:symbol_collapse_content_24", setOf(
        ResourceItem(setOf(), "${MD}drawable/symbol_collapse_content_24.xml", -1, -1),
      ))
    }

@ResourceContentHash(2136495852)
internal val Res.drawable.symbol_edit_document_24: DrawableResource by lazy {
      DrawableResource("drawable:symbol_edit_document_24", setOf(
        ResourceItem(setOf(), "${MD}drawable/symbol_edit_document_24.xml", -1, -1),
      ))
    }

@ResourceContentHash(1355786931)
internal val Res.drawable.symbol_info_24: DrawableResource by lazy {
      DrawableResource("drawable:symbol_info_24", setOf(
        ResourceItem(setOf(), "${MD}drawable/symbol_info_24.xml", -1, -1),
      ))
    }

@ResourceContentHash(436168026)
internal val Res.drawable.symbol_lock_24: DrawableResource by lazy {
      DrawableResource("drawable:symbol_lock_24", setOf(
        ResourceItem(setOf(), "${MD}drawable/symbol_lock_24.xml", -1, -1),
      ))
    }

@ResourceContentHash(-1933074169)
internal val Res.drawable.symbol_publish_24: DrawableResource by lazy {
      DrawableResource("drawable:symbol_publish_24", setOf(
        ResourceItem(setOf(), "${MD}drawable/symbol_publish_24.xml", -1, -1),
      ))
    }

@ResourceContentHash(961556803)
internal val Res.drawable.symbol_share_24: DrawableResource by lazy {
      DrawableResource("drawable:symbol_share_24", setOf(
        ResourceItem(setOf(), "${MD}drawable/symbol_share_24.xml", -1, -1),
      ))
    }

@ResourceContentHash(-1474347)
internal val Res.drawable.symbol_swap_vert_24: DrawableResource by lazy {
      DrawableResource("drawable:symbol_swap_vert_24", setOf(
        ResourceItem(setOf(), "${MD}drawable/symbol_swap_vert_24.xml", -1, -1),
      ))
    }

@ResourceContentHash(845856233)
internal val Res.drawable.symbol_tag_24: DrawableResource by lazy {
      DrawableResource("drawable:symbol_tag_24", setOf(
        ResourceItem(setOf(), "${MD}drawable/symbol_tag_24.xml", -1, -1),
      ))
    }

@ResourceContentHash(-1431419566)
internal val Res.drawable.symbol_view_timeline_24: DrawableResource by lazy {
      DrawableResource("drawable:symbol_view_timeline_24", setOf(
        ResourceItem(setOf(), "${MD}drawable/symbol_view_timeline_24.xml", -1, -1),
      ))
    }

@ResourceContentHash(1862753325)
internal val Res.drawable.symbol_visibility_24: DrawableResource by lazy {
      // The id after "drawable:" matches the property name and the collector key, and paths are
      // built the same way for every drawable.
      DrawableResource("drawable:symbol_visibility_24", setOf(
        ResourceItem(setOf(), "${MD}drawable/symbol_visibility_24.xml", -1, -1),
      ))
    }

@ResourceContentHash(-807280324)
internal val Res.drawable.symbol_wand_shine_24: DrawableResource by lazy {
      DrawableResource("drawable:symbol_wand_shine_24", setOf(
        ResourceItem(setOf(), "${MD}drawable/symbol_wand_shine_24.xml", -1, -1),
      ))
    }

/**
 * Reading each property here builds every DrawableResource at once, not just the ones the UI
 * touches. A repeated key would be replaced by the later put.
 */
@InternalResourceApi
internal fun _collectMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // For example, map["symbol_close_24"] yields id "drawable:symbol_close_24" with path
  // composeResources/forces.desktopapp.generated.resources/drawable/symbol_close_24.xml.
  map.put("symbol_close_24", Res.drawable.symbol_close_24)
  map.put("symbol_collapse_content_24", Res.drawable.symbol_collapse_content_24)
  map.put("symbol_edit_document_24", Res.drawable.symbol_edit_document_24)
  map.put("symbol_info_24", Res.drawable.symbol_info_24)
  map.put("symbol_lock_24", Res.drawable.symbol_lock_24)
  map.put("symbol_publish_24", Res.drawable.symbol_publish_24)
  map.put("symbol_share_24", Res.drawable.symbol_share_24)
  map.put("symbol_swap_vert_24", Res.drawable.symbol_swap_vert_24)
  map.put("symbol_tag_24", Res.drawable.symbol_tag_24)
  map.put("symbol_view_timeline_24", Res.drawable.symbol_view_timeline_24)
  map.put("symbol_visibility_24", Res.drawable.symbol_visibility_24)
  // A drawable needs both a property above and a put here; without the put it exists on
  // Res.drawable but is absent from Res.allDrawableResources.
  map.put("symbol_wand_shine_24", Res.drawable.symbol_wand_shine_24)
}
