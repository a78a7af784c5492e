package forces.desktopapp.generated.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class)
public object Res {
  /**
   * The path is relative to the resources root: readBytes("drawable/symbol_close_24.xml") reads
   * the same file as Res.drawable.symbol_close_24.
   * Callers pass a path relative to this package's resource directory; the prefix is prepended
   * unchanged, so a leading slash would produce a double separator.
   */
  @OptIn(InternalResourceApi::class, ExperimentalResourceApi::class)
  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/forces.desktopapp.generated.resources/$path")

  /**
   * Uses the same prefix as readBytes, so one relative path works for both.
   */
  public fun getUri(path: String): String =
      getResourceUri("composeResources/forces.desktopapp.generated.resources/$path")

    /**
     * Empty holder; resources hang off it as extension properties, such as
     * Res.drawable.symbol_close_24.
     */
    @OptIn(InternalResourceApi::class)
    public object drawable

    @OptIn(InternalResourceApi::class)
    public object string

    @OptIn(InternalResourceApi::class)
    public object array

    @OptIn(InternalResourceApi::class)
    public object plurals

    @OptIn(InternalResourceApi::class)
    public object font
}
