package com.selvivia.forcescore.utils

/** Build-time switches of this build. */
object FeatureFlags {
    /** A test build: purchases go to the billing sandbox. */
    const val prerelease = false
    const val mathhammer = true
    const val meta = true
    const val enableAISettings = true
    const val unitNameGenerators = true
    const val repositoryUpdateAlerts = true
    const val keywordHighlighting = true
}

/** The same switches under the name newer callers use. */
object BuildConfiguration {
    const val prerelease = FeatureFlags.prerelease
    const val repositoryUpdateAlerts = FeatureFlags.repositoryUpdateAlerts
}
