package com.selvivia.forces.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import com.selvivia.forcesmodels.ThemeOption

/**
 * Any theme with its own ambient style counts, listed or not; the explicit list covers themes that
 * get a hand-written background or a placeholder.
 */
fun ThemeOption.hasDesktopDynamicBackground(): Boolean {
    ambientBackgroundStyle?.let { return true }
    return when (this) {
        ThemeOption.FORCES_1984,
        ThemeOption.CHAOS_RED, ThemeOption.CHAOS_BLUE,
        ThemeOption.CHAOS_GREEN, ThemeOption.CHAOS_PURPLE,
        ThemeOption.HORNED_RAT, ThemeOption.FATHER_OF_DARKNESS,
        ThemeOption.SNES, ThemeOption.VOXEL,
        ThemeOption.OLD_WORLD, ThemeOption.SOLARIZED, ThemeOption.GRUVBOX,
        ThemeOption.IDE, ThemeOption.DRACULA, ThemeOption.SPACE_DWARF,
        ThemeOption.CHRISTMAS,
        ThemeOption.GENESIS, ThemeOption.SPACE, ThemeOption.STARCRAFT,
        ThemeOption.KAWAII_GUMMY, ThemeOption.FAIRY_FLOSS, ThemeOption.SOLARPUNK,
        // World Cup themes
        ThemeOption.CANADA, ThemeOption.GHANA, ThemeOption.BRAZIL, ThemeOption.AUSTRALIA,
        ThemeOption.NEW_ZEALAND, ThemeOption.PANAMA, ThemeOption.CURACAO, ThemeOption.CABO_VERDE,
        ThemeOption.BOSNIA, ThemeOption.PARAGUAY, ThemeOption.JORDAN, ThemeOption.SCOTLAND,
        ThemeOption.NORWAY, ThemeOption.SWEDEN, ThemeOption.SENEGAL, ThemeOption.DR_CONGO,
        ThemeOption.USA, ThemeOption.MOROCCO, ThemeOption.SWITZERLAND, ThemeOption.ENGLAND,
        ThemeOption.JAPAN, ThemeOption.ARGENTINA, ThemeOption.URUGUAY,
        ThemeOption.WORLD_CUP -> true
        else -> false
    }
}

/**
 * Draws the per-theme background under two alpha layers: the caller's backgroundOpacity on the
 * outer Box and the per-theme value on the inner layer.
 */
@Composable
private fun DesktopDynamicBackground(
    theme: ThemeOption,
    modifier: Modifier = Modifier,
    backgroundOpacity: Float = 0.3f
) {
    // The theme's own style wins over the registry config. Only the else branch below reads it, so
    // an explicit branch ignores any ambient style.
    val style = theme.ambientBackgroundStyle ?: ThemeRegistry.getConfig(theme).ambientBackgroundStyle

    // Both alphas apply, so they multiply. With the default 0.3f, CHAOS_RED shows at 0.3 × 0.25 =
    // 0.075 and OLD_WORLD at 0.3 × 0.50 = 0.15.
    val opacity = dynamicBackgroundOpacity(theme)
    Box(modifier = modifier.alpha(backgroundOpacity)) {
        // Explicit branches are checked before the ambient style. Adding a theme here replaces its
        // ambient background even when one is configured.
        when (theme) {
            // Chaos themes
            ThemeOption.CHAOS_RED -> ChaosRedBackground(
                modifier = Modifier.matchParentSize().alpha(opacity)
            )
            ThemeOption.CHAOS_BLUE -> ChaosBlueBackground(
                modifier = Modifier.matchParentSize().alpha(opacity)
            )
            ThemeOption.CHAOS_GREEN -> ChaosGreenBackground(
                modifier = Modifier.matchParentSize().alpha(opacity)
            )
            ThemeOption.CHAOS_PURPLE -> ChaosPurpleBackground(
                modifier = Modifier.matchParentSize().alpha(opacity)
            )

            // Indie themes
            ThemeOption.FORCES_1984 -> Forces1984Background(
                modifier = Modifier.matchParentSize().alpha(opacity)
            )
            ThemeOption.HORNED_RAT -> HornedRatBackground(
                modifier = Modifier.matchParentSize().alpha(opacity)
            )
            ThemeOption.FATHER_OF_DARKNESS -> FatherOfDarknessBackground(
                modifier = Modifier.matchParentSize().alpha(opacity)
            )

            // Retro themes
            ThemeOption.SNES -> SnesBackground(
                modifier = Modifier.matchParentSize().alpha(opacity)
            )
            ThemeOption.VOXEL -> VoxelBackground(
                modifier = Modifier.matchParentSize().alpha(opacity)
            )

            // Minimal themes
            ThemeOption.SOLARIZED -> SolarizedBackground(
                modifier = Modifier.matchParentSize().alpha(opacity)
            )
            ThemeOption.GRUVBOX -> GruvboxBackground(
                modifier = Modifier.matchParentSize().alpha(opacity)
            )
            ThemeOption.DRACULA -> DraculaBackground(
                modifier = Modifier.matchParentSize().alpha(opacity)
            )

            // Dark profile
            ThemeOption.IDE -> IdeBackground(
                modifier = Modifier.matchParentSize().alpha(opacity)
            )

            // Fantasy themes
            ThemeOption.OLD_WORLD -> OldWorldBackground(
                modifier = Modifier.matchParentSize().alpha(opacity)
            )
            ThemeOption.SPACE_DWARF -> SpaceDwarfBackground(
                modifier = Modifier.matchParentSize().alpha(opacity)
            )

            // Christmas
            ThemeOption.CHRISTMAS -> ChristmasBackground(
                modifier = Modifier.matchParentSize().alpha(opacity)
            )

            // Kawaii themes
            ThemeOption.KAWAII_GUMMY -> KawaiiGummyBackground(
                modifier = Modifier.matchParentSize().alpha(opacity)
            )
            ThemeOption.FAIRY_FLOSS -> FairyFlossBackground(
                modifier = Modifier.matchParentSize().alpha(opacity)
            )
            ThemeOption.SOLARPUNK -> SolarpunkBackground(
                modifier = Modifier.matchParentSize().alpha(opacity)
            )

            // Amiga themes
            ThemeOption.GENESIS -> GenesisBackground(
                modifier = Modifier.matchParentSize().alpha(opacity)
            )
            ThemeOption.SPACE -> SpaceBackground(
                modifier = Modifier.matchParentSize().alpha(opacity)
            )
            ThemeOption.STARCRAFT -> StarcraftBackground(
                modifier = Modifier.matchParentSize().alpha(opacity)
            )

            // Remaining themes: ambient style if present, otherwise the placeholder
            else -> {
                // If the style is null and the theme is not listed in hasDesktopDynamicBackground,
                // nothing is drawn and the Box stays empty.
                if (style != null) {
                    AmbientBackground(
                        style = style,
                        modifier = Modifier.matchParentSize().alpha(opacity)
                    )
                } else if (theme.hasDesktopDynamicBackground()) {
                    // This branch is reached only when no ambient style exists for a listed theme
                    // without its own branch, such as the World Cup themes.
                    PlaceholderBackground(
                        theme = theme,
                        modifier = Modifier.matchParentSize().alpha(opacity)
                    )
                }
            }
        }
    }
}

/**
 * The theme parameter is unused, and the empty Box only takes the size given by the modifier.
 */
@Composable
private fun PlaceholderBackground(theme: ThemeOption, modifier: Modifier = Modifier) {
    // Placeholder for themes without an animated background; draws nothing
    Box(modifier = modifier)
}

/**
 * Get the opacity level for a given theme's dynamic background.
 */
private fun dynamicBackgroundOpacity(theme: ThemeOption): Float = when (theme) {
    // Chaos themes
    ThemeOption.CHAOS_RED -> 0.25f
    ThemeOption.CHAOS_BLUE -> 0.25f
    ThemeOption.CHAOS_GREEN -> 0.25f
    ThemeOption.CHAOS_PURPLE -> 0.20f

    // Indie themes
    ThemeOption.FORCES_1984 -> 0.15f
    ThemeOption.HORNED_RAT -> 0.25f
    // FATHER_OF_DARKNESS is set higher than the other Indie themes. At the default outer alpha it
    // shows at 0.3 × 0.35 = 0.105.
    ThemeOption.FATHER_OF_DARKNESS -> 0.35f

    // Retro themes
    ThemeOption.SNES -> 0.20f
    ThemeOption.VOXEL -> 0.20f

    // Minimal themes
    ThemeOption.SOLARIZED -> 0.33f
    ThemeOption.GRUVBOX -> 0.25f
    ThemeOption.DRACULA -> 0.25f

    // Fantasy themes
    ThemeOption.OLD_WORLD -> 0.50f
    ThemeOption.SPACE_DWARF -> 0.20f

    // Christmas
    ThemeOption.CHRISTMAS -> 0.25f

    // Kawaii themes
    ThemeOption.KAWAII_GUMMY -> 0.40f
    ThemeOption.FAIRY_FLOSS -> 0.40f
    ThemeOption.SOLARPUNK -> 0.45f

    // Amiga themes
    ThemeOption.GENESIS -> 0.20f
    ThemeOption.SPACE -> 0.50f
    ThemeOption.STARCRAFT -> 0.45f

    // Dark profile
    ThemeOption.IDE -> 0.25f

    // World Cup themes
    ThemeOption.CANADA, ThemeOption.GHANA, ThemeOption.BRAZIL, ThemeOption.AUSTRALIA,
    ThemeOption.NEW_ZEALAND, ThemeOption.PANAMA, ThemeOption.CURACAO, ThemeOption.CABO_VERDE,
    ThemeOption.BOSNIA, ThemeOption.PARAGUAY, ThemeOption.NORWAY, ThemeOption.SWEDEN,
    ThemeOption.SENEGAL, ThemeOption.MOROCCO, ThemeOption.SWITZERLAND, ThemeOption.ENGLAND,
    ThemeOption.JAPAN, ThemeOption.ARGENTINA, ThemeOption.URUGUAY, ThemeOption.JORDAN,
    ThemeOption.SCOTLAND, ThemeOption.DR_CONGO -> 0.45f
    // USA sits apart from the other World Cup themes at 0.50f, which is 0.15 effective with the
    // default outer alpha of 0.3f. A theme with no case, such as WORLD_CUP, gets 0.30f, which is
    // 0.09 effective.
    ThemeOption.USA -> 0.50f

    // Default for any remaining themes
    else -> 0.30f
}
