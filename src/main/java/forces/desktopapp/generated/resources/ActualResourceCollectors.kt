/*
 * Builds name-to-resource lookup tables for each resource kind and exposes them as extension
 * properties on Res. Each table is built lazily on first read and then reused. Only the drawable
 * table gets entries, which the collector in Drawable0_main adds to a map passed in here. The
 * string, string-array, plural and font tables are returned with no entries.
 */
package forces.desktopapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

@OptIn(InternalResourceApi::class)
private val drawableResourceMap: Map<String, DrawableResource> by lazy {
    val map = mutableMapOf<String, DrawableResource>()
    // The collector keys each entry by its bare name, so lookups use "symbol_close_24" rather than
    // "drawable:symbol_close_24".
    _collectMainDrawable0Resources(map)
    // The mutable map is handed out typed as a read-only Map, so callers cannot add entries
    // through these properties.
    map
}

/**
 * Every read returns the same instance once it is built; Kotlin's default lazy is synchronized, so
 * concurrent first reads build the map once.
 */
public val Res.allDrawableResources: Map<String, DrawableResource>
    get() = drawableResourceMap
private val stringResourceMap: Map<String, StringResource> by lazy {
    val map = mutableMapOf<String, StringResource>()
    
    map
}

public val Res.allStringResources: Map<String, StringResource>
    get() = stringResourceMap
private val stringArrayResourceMap: Map<String, StringArrayResource> by lazy {
    val map = mutableMapOf<String, StringArrayResource>()
    
    map
}

public val Res.allStringArrayResources: Map<String, StringArrayResource>
    get() = stringArrayResourceMap
private val pluralStringResourceMap: Map<String, PluralStringResource> by lazy {
    val map = mutableMapOf<String, PluralStringResource>()
    
    map
}

public val Res.allPluralStringResources: Map<String, PluralStringResource>
    get() = pluralStringResourceMap
private val fontResourceMap: Map<String, FontResource> by lazy {
    val map = mutableMapOf<String, FontResource>()
    
    map
}

public val Res.allFontResources: Map<String, FontResource>
    get() = fontResourceMap
