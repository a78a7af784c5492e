package forces.desktopapp.generated.resources

@org.jetbrains.compose.resources.InternalResourceApi
internal object Res {
  @androidx.compose.runtime.internal.StabilityInferred(parameters = 1)
  public object drawable

  @androidx.compose.runtime.internal.StabilityInferred(parameters = 1)
  public object string

  @androidx.compose.runtime.internal.StabilityInferred(parameters = 1)
  public object array

  @androidx.compose.runtime.internal.StabilityInferred(parameters = 1)
  public object plurals

  @androidx.compose.runtime.internal.StabilityInferred(parameters = 1)
  public object font

  /**
   * Callers pass a path relative to this package's resource directory; the prefix is prepended
   * unchanged, so a leading slash would produce a double separator.
   */
  public suspend fun readBytes(path: String): kotlin.ByteArray =
      org.jetbrains.compose.resources.readResourceBytes("composeResources/forces.desktopapp.generated.resources/$path")
  /**
   * Uses the same prefix as readBytes, so a path resolves to the same resource either way.
   */
  public fun getUri(path: String): String =
      org.jetbrains.compose.resources.getResourceUri("composeResources/forces.desktopapp.generated.resources/$path")
}
