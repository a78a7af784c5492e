package com.selvivia.forces.desktop

/**
 * Desktop OS detection for platform-specific branches. Backed by `System.getProperty("os.name")`.
 */
object DesktopPlatform {
    /**
     * A missing property becomes an empty string, so every check is false and the platform counts
     * as Linux.
     */
    private val osName: String = System.getProperty("os.name") ?: ""

    val isMac: Boolean by lazy { osName.contains("Mac", ignoreCase = true) }

    /** Function form of [isMac] for callers that call it; JvmName avoids the getter's name. */
    @JvmName("isMacFunction")
    fun isMac(): Boolean = isMac
    val isWindows: Boolean by lazy { osName.contains("Windows", ignoreCase = true) }
    /**
     * Any OS that is neither Mac nor Windows counts as Linux.
     */
    val isLinux: Boolean by lazy { !isMac && !isWindows }

    /**
     * Whether the platform supports custom application icons (macOS and Windows).
     */
    val supportsCustomIcons: Boolean by lazy { isMac || isWindows }

    /**
     * Human-friendly name of the OS file manager.
     */
    val fileManagerName: String by lazy {
        when {
            isMac -> "Finder"
            isWindows -> "Explorer"
            else -> "File Manager"
        }
    }

    /** Platform name used by the API. */
    fun apiPlatformName(): String = when {
        isMac -> "macos"
        isWindows -> "windows"
        else -> "linux"
    }
}
