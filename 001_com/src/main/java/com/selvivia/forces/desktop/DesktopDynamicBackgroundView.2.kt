package com.selvivia.forces.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import com.selvivia.forcescore.compose.backgrounds.AmbientBackground
import com.selvivia.forcescore.compose.backgrounds.StarcraftBackground
import com.selvivia.forcescore.compose.backgrounds.ArgentinaBackground
import com.selvivia.forcescore.compose.backgrounds.AustraliaBackground
import com.selvivia.forcescore.compose.backgrounds.BosniaBackground
import com.selvivia.forcescore.compose.backgrounds.BrazilBackground
import com.selvivia.forcescore.compose.backgrounds.CaboVerdeBackground
import com.selvivia.forcescore.compose.backgrounds.CanadaBackground
import com.selvivia.forcescore.compose.backgrounds.CuracaoBackground
import com.selvivia.forcescore.compose.backgrounds.DRCongoBackground
import com.selvivia.forcescore.compose.backgrounds.EnglandBackground
import com.selvivia.forcescore.compose.backgrounds.GhanaBackground
import com.selvivia.forcescore.compose.backgrounds.JapanBackground
import com.selvivia.forcescore.compose.backgrounds.JordanBackground
import com.selvivia.forcescore.compose.backgrounds.MoroccoBackground
import com.selvivia.forcescore.compose.backgrounds.NewZealandBackground
import com.selvivia.forcescore.compose.backgrounds.NorwayBackground
import com.selvivia.forcescore.compose.backgrounds.PanamaBackground
import com.selvivia.forcescore.compose.backgrounds.ParaguayBackground
import com.selvivia.forcescore.compose.backgrounds.ScotlandBackground
import com.selvivia.forcescore.compose.backgrounds.SenegalBackground
import com.selvivia.forcescore.compose.backgrounds.SwedenBackground
import com.selvivia.forcescore.compose.backgrounds.SwitzerlandBackground
import com.selvivia.forcescore.compose.backgrounds.USABackground
import com.selvivia.forcescore.compose.backgrounds.UruguayBackground
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcesmodels.ThemeOption
import org.koin.compose.koinInject

/**
 * Draws the animated background for the current theme behind the desktop UI, faded by a per-theme
 * alpha. Draws nothing when dynamic backgrounds are disabled.
 */
@Composable
fun DesktopDynamicBackgroundView(
    modifier: Modifier = Modifier,
) {
    val settingsRepository = koinInject<SettingsRepository>()
    val disableDynamicBackgrounds by settingsRepository.disableDynamicBackgrounds.collectAsState()
    val themeKey by settingsRepository.theme.collectAsState()
    // An unknown or stale stored key falls back to ThemeOption.DEFAULT instead of failing, so a
    // removed theme still renders.
    val theme = ThemeOption.entries.firstOrNull { it.key == themeKey } ?: ThemeOption.DEFAULT
    val opacity = dynamicBackgroundOpacity(theme)

    // Both settings are collected before this return, so turning the setting off and on again
    // recomposes straight back into drawing a background.
    if (disableDynamicBackgrounds) return

    // World Cup mode overrides the theme-specific background
    if (theme == ThemeOption.WORLD_CUP) {
        val swatchId by settingsRepository.themeSwatch.collectAsState()
        val country = ThemeOption.fromKey(swatchId)
        // When the swatch key doesn't resolve to a ThemeOption, the opacity falls back to 0.45f.
        // Nothing is drawn in that case, because the when below also gets null.
        val countryOpacity = country?.let { dynamicBackgroundOpacity(it) } ?: 0.45f
        Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Alpha is applied on a graphics layer so the whole background fades as one image
            // rather than per draw call.
            val msMod = Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = countryOpacity }
            // A swatch with no entry here, or one that doesn't resolve, draws nothing, but the
            // full-size Box is still placed.
            when (country) {
                ThemeOption.CANADA -> CanadaBackground(msMod)
                ThemeOption.GHANA -> GhanaBackground(msMod)
                ThemeOption.BRAZIL -> BrazilBackground(msMod)
                ThemeOption.AUSTRALIA -> AustraliaBackground(msMod)
                ThemeOption.NEW_ZEALAND -> NewZealandBackground(msMod)
                ThemeOption.PANAMA -> PanamaBackground(msMod)
                ThemeOption.CURACAO -> CuracaoBackground(msMod)
                ThemeOption.CABO_VERDE -> CaboVerdeBackground(msMod)
                ThemeOption.BOSNIA -> BosniaBackground(msMod)
                ThemeOption.PARAGUAY -> ParaguayBackground(msMod)
                ThemeOption.JORDAN -> JordanBackground(msMod)
                ThemeOption.SCOTLAND -> ScotlandBackground(msMod)
                ThemeOption.NORWAY -> NorwayBackground(msMod)
                ThemeOption.SWEDEN -> SwedenBackground(msMod)
                ThemeOption.SENEGAL -> SenegalBackground(msMod)
                ThemeOption.DR_CONGO -> DRCongoBackground(msMod)
                ThemeOption.USA -> USABackground(msMod)
                ThemeOption.MOROCCO -> MoroccoBackground(msMod)
                ThemeOption.SWITZERLAND -> SwitzerlandBackground(msMod)
                ThemeOption.ENGLAND -> EnglandBackground(msMod)
                ThemeOption.JAPAN -> JapanBackground(msMod)
                ThemeOption.ARGENTINA -> ArgentinaBackground(msMod)
                ThemeOption.URUGUAY -> UruguayBackground(msMod)
                else -> {}
            }
        }
        // Without this return the regular theme background would also be drawn under the country
        // one.
        return
    }

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        val ambientStyle = theme.ambientBackgroundStyle
        // A theme with an ambient style always takes this path, even if it also has a case in the
        // when below. The style carries its own opacity, so dynamicBackgroundOpacity(theme) is not
        // used here.
        if (ambientStyle != null) {
            val ambientMod = Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = ambientStyle.opacity }
            AmbientBackground(ambientStyle, ambientMod)
        } else {
            when (theme) {
                ThemeOption.FORCES_1984 -> {
                    val synthMod = Modifier
                        .fillMaxSize()
                        .graphicsLayer { alpha = opacity }
                    SynthwaveGridView(synthMod)
                }
                ThemeOption.CHAOS_BLUE -> {
                    val chaosMod = Modifier
                        .fillMaxSize()
                        .graphicsLayer { alpha = opacity }
                    ChaosBlueBackground(chaosMod)
                }
                ThemeOption.CHAOS_GREEN -> {
                    val chaosMod = Modifier
                        .fillMaxSize()
                        .graphicsLayer { alpha = opacity }
                    ChaosGreenBackground(chaosMod)
                }
                ThemeOption.CHAOS_PURPLE -> {
                    val chaosMod = Modifier
                        .fillMaxSize()
                        .graphicsLayer { alpha = opacity }
                    ChaosPurpleBackground(chaosMod)
                }
                ThemeOption.CHAOS_RED -> {
                    val chaosMod = Modifier
                        .fillMaxSize()
                        .graphicsLayer { alpha = opacity }
                    ChaosRedBackground(chaosMod)
                }
                ThemeOption.HORNED_RAT -> {
                    val hornedRatMod = Modifier
                        .fillMaxSize()
                        .graphicsLayer { alpha = opacity }
                    HornedRatBackground(hornedRatMod)
                }
                ThemeOption.FATHER_OF_DARKNESS -> {
                    val fatherMod = Modifier
                        .fillMaxSize()
                        .graphicsLayer { alpha = opacity }
                    FatherOfDarknessBackground(fatherMod)
                }
                ThemeOption.SNES -> {
                    val snesMod = Modifier
                        .fillMaxSize()
                        .graphicsLayer { alpha = opacity }
                    SNESBackground(snesMod)
                }
                ThemeOption.VOXEL -> {
                    val voxelMod = Modifier
                        .fillMaxSize()
                        .graphicsLayer { alpha = opacity }
                    VoxelBackground(voxelMod)
                }
                ThemeOption.OLD_WORLD -> {
                    val oldWorldMod = Modifier
                        .fillMaxSize()
                        .graphicsLayer { alpha = opacity }
                    OldWorldBackground(oldWorldMod)
                }
                // These themes share one terminal-style background, and the theme is passed in so
                // it can vary by theme.
                ThemeOption.SOLARIZED, ThemeOption.GRUVBOX, ThemeOption.IDE,
                ThemeOption.DRACULA, ThemeOption.SPACE_DWARF -> {
                    val termMod = Modifier
                        .fillMaxSize()
                        .graphicsLayer { alpha = opacity }
                    TerminalBackground(theme, termMod)
                }
                ThemeOption.CHRISTMAS -> {
                    val xmasMod = Modifier
                        .fillMaxSize()
                        .graphicsLayer { alpha = opacity }
                    ChristmasBackground(xmasMod)
                }
                ThemeOption.GENESIS -> {
                    val genMod = Modifier
                        .fillMaxSize()
                        .graphicsLayer { alpha = opacity }
                    GenesisBackground(genMod)
                }
                ThemeOption.SPACE -> {
                    val spaceMod = Modifier
                        .fillMaxSize()
                        .graphicsLayer { alpha = opacity }
                    SpaceBackground(spaceMod)
                }
                ThemeOption.STARCRAFT -> {
                    val sc2Mod = Modifier
                        .fillMaxSize()
                        .graphicsLayer { alpha = opacity }
                    StarcraftBackground(sc2Mod)
                }
                ThemeOption.KAWAII_GUMMY -> {
                    val kgMod = Modifier
                        .fillMaxSize()
                        .graphicsLayer { alpha = opacity }
                    KawaiiGummyBackground(kgMod)
                }
                ThemeOption.FAIRY_FLOSS -> {
                    val ffMod = Modifier
                        .fillMaxSize()
                        .graphicsLayer { alpha = opacity }
                    FairyFlossBackground(ffMod)
                }
                ThemeOption.SOLARPUNK -> {
                    val spMod = Modifier
                        .fillMaxSize()
                        .graphicsLayer { alpha = opacity }
                    SolarpunkBackground(spMod)
                }
                else -> {}
            }
        }
    }
}
