package com.selvivia.forcesmodels

/**
 * The themes of the theme picker. [key] is what settings store and names the class-path file
 * `themes/<key>.json`, so a key must never change. Country entries are not themes of their own:
 * their keys are the swatch ids of [WORLD_CUP], which picks the country background.
 */
enum class ThemeOption(
    val key: String,
    val displayName: String,
    /** Open to users without Pro; agrees with `free` in the theme's JSON. Every other theme needs Pro. */
    val free: Boolean = false,
    /** Set where the shared ambient background stands in for a hand-drawn one. */
    val ambientBackgroundStyle: AmbientBackgroundStyle? = null,
    /** A [WORLD_CUP] swatch, left out of the picker. */
    val isCountry: Boolean = false,
) {
    DEFAULT("default", "Default", free = true),
    WORLD_CUP("worldcup", "World Cup"),
    FORCES_1984("1984", "1984"),
    CHAOS_RED("chaosred", "Chaos Red"),
    CHAOS_BLUE("chaosblue", "Chaos Blue"),
    CHAOS_GREEN("chaosgreen", "Chaos Green"),
    CHAOS_PURPLE("chaospurple", "Chaos Purple"),
    HORNED_RAT(
        "hornedrat", "Horned Rat",
        ambientBackgroundStyle = AmbientBackgroundStyle(
            colors = listOf(0xFF0F120A, 0xFF1E2A0C),
            particleColor = 0xFF76FF03,
            particle = AmbientBackgroundStyle.Particle.SPARKS,
            opacity = 0.25f,
        ),
    ),
    FATHER_OF_DARKNESS(
        "fatherofdarkness", "Father of Darkness",
        ambientBackgroundStyle = AmbientBackgroundStyle(
            colors = listOf(0xFF0A0A10, 0xFF241A38),
            particleColor = 0xFFB388FF,
            particle = AmbientBackgroundStyle.Particle.MOTES,
            speed = 0.5f,
            opacity = 0.35f,
        ),
    ),
    SNES("snes", "SNES"),
    VOXEL("voxel", "Voxel"),
    OLD_WORLD("oldworld", "Old World"),
    SOLARIZED("solarized", "Solarized"),
    GRUVBOX("gruvbox", "Gruvbox"),
    IDE("ide", "IDE"),
    DRACULA("dracula", "Dracula"),
    SPACE_DWARF("spacedwarf", "Space Dwarf"),
    CHRISTMAS("christmas", "Christmas"),
    GENESIS("genesis", "Genesis"),
    SPACE("space", "Space"),
    STARCRAFT("starcraft", "Starcraft"),
    KAWAII_GUMMY("kawaiigummy", "Kawaii Gummy"),
    FAIRY_FLOSS("fairyfloss", "Fairy Floss"),
    SOLARPUNK("solarpunk", "Solarpunk"),
    CANADA("canada", "Canada", isCountry = true),
    GHANA("ghana", "Ghana", isCountry = true),
    BRAZIL("brazil", "Brazil", isCountry = true),
    AUSTRALIA("australia", "Australia", isCountry = true),
    NEW_ZEALAND("newzealand", "New Zealand", isCountry = true),
    PANAMA("panama", "Panama", isCountry = true),
    CURACAO("curacao", "Curaçao", isCountry = true),
    CABO_VERDE("caboverde", "Cabo Verde", isCountry = true),
    BOSNIA("bosnia", "Bosnia and Herzegovina", isCountry = true),
    PARAGUAY("paraguay", "Paraguay", isCountry = true),
    JORDAN("jordan", "Jordan", isCountry = true),
    SCOTLAND("scotland", "Scotland", isCountry = true),
    NORWAY("norway", "Norway", isCountry = true),
    SWEDEN("sweden", "Sweden", isCountry = true),
    SENEGAL("senegal", "Senegal", isCountry = true),
    DR_CONGO("drcongo", "DR Congo", isCountry = true),
    USA("usa", "USA", isCountry = true),
    MOROCCO("morocco", "Morocco", isCountry = true),
    SWITZERLAND("switzerland", "Switzerland", isCountry = true),
    ENGLAND("england", "England", isCountry = true),
    JAPAN("japan", "Japan", isCountry = true),
    ARGENTINA("argentina", "Argentina", isCountry = true),
    URUGUAY("uruguay", "Uruguay", isCountry = true),
    ;

    companion object {
        /** The entry with this key (a theme or a World Cup swatch id), or null. */
        fun fromKey(key: String?): ThemeOption? = entries.firstOrNull { it.key == key }
    }
}
