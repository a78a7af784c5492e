package com.selvivia.forces.desktop

/**
 * Debug-build marker, read from the `forces.debug` JVM system property.
 */
internal object DesktopBuildConfig {
    /** true iff the `forces.debug` system property is `"true"`. */
    val isDebug = System.getProperty("forces.debug") == "true"
}
