package com.selvivia.forcesmodels

/**
 * What the shared animated background draws for a theme: particles of one kind drifting over a
 * vertical gradient. Colours are ARGB, so the models need no UI library.
 */
data class AmbientBackgroundStyle(
    /** Gradient stops, top to bottom. */
    val colors: List<Long>,
    val particleColor: Long,
    val particle: Particle,
    /** 1 is the normal pace; lower is calmer. */
    val speed: Float = 1f,
    /** Alpha of the whole layer. */
    val opacity: Float,
) {
    /** The name the layer-alpha helpers read. */
    val themeOpacity: Float get() = opacity

    enum class Particle {
        /** Soft dots drifting sideways. */
        MOTES,
        /** Small bright points rising. */
        SPARKS,
    }
}
