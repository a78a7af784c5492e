package forces.forcescore.generated.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

/**
 * The core's Compose resources, written by hand in the form the resources plugin generates, so the
 * desktop (another source root) can import them: everything here is public.
 */
@OptIn(InternalResourceApi::class)
public object Res {
  /** [path] is relative to this package's resource directory, e.g. "drawable/symbol_close_24.xml". */
  @OptIn(InternalResourceApi::class, ExperimentalResourceApi::class)
  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/forces.forcescore.generated.resources/$path")

  public fun getUri(path: String): String =
      getResourceUri("composeResources/forces.forcescore.generated.resources/$path")

    /** Empty holders; resources hang off them as extension properties. */
    public object drawable

    public object string
}
