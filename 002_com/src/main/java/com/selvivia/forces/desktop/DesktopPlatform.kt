package com.selvivia.forces.desktop

object DesktopPlatform {
    private val osName = System.getProperty("os.name").orEmpty()

    val isMac by lazy { osName.contains("Mac", ignoreCase = true) }
    val isWindows by lazy { osName.contains("Windows", ignoreCase = true) }
    /**
     * Linux is the fallback for any OS that is neither Mac nor Windows, including a missing
     * os.name, which reads as empty.
     */
    val isLinux by lazy { !isMac && !isWindows }

    val supportsCustomIcons by lazy { isMac || isWindows }

    /**
     * Every non-Mac OS, Linux included, gets "Explorer".
     */
    val fileManagerName by lazy { if (isMac) "Finder" else "Explorer" }

    fun apiPlatformName(): String = if (isMac) "macos" else if (isWindows) "windows" else "linux"
}
