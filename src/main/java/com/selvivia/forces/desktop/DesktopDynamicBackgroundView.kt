/*
 * Draws the animated backdrop behind the desktop window for whichever theme is chosen in settings.
 * DesktopDynamicBackgroundView reads the disable flag, the theme key and, for the World Cup theme,
 * the country swatch from SettingsRepository. It then composes one country background, one ambient
 * style or one per-theme composable, each under a graphicsLayer alpha. Each theme composable keeps
 * its phase values in remembered state, advances them from a LaunchedEffect loop and reads them
 * inside a Canvas draw block, so each tick redraws only that Canvas. The DrawScope helpers derive
 * every position from a seed taken from the item's index plus the current phases, so items keep
 * their places from frame to frame. Terminal themes instead type scripted commands into a
 * LazyColumn.
 */
package com.selvivia.forces.desktop

import androidx.compose.animation.core.EaseInOutSine
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvivia.forcescore.compose.backgrounds.AmbientBackground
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
import com.selvivia.forcescore.compose.backgrounds.StarcraftBackground
import com.selvivia.forcescore.compose.backgrounds.SwedenBackground
import com.selvivia.forcescore.compose.backgrounds.SwitzerlandBackground
import com.selvivia.forcescore.compose.backgrounds.USABackground
import com.selvivia.forcescore.compose.backgrounds.UruguayBackground
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcesmodels.AmbientBackgroundStyle
import com.selvivia.forcesmodels.ThemeOption
import com.selvivia.forcesmodels.helpers.TerminalThemeHelper
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * The ambient-style check runs before the enum list, so any theme whose ambientBackgroundStyle is
 * non-null reports true even when it is not listed below. Otherwise only the listed themes report
 * true. WORLD_CUP itself is listed even though its drawing comes from the country swatch rather
 * than from a branch of its own.
 */
fun ThemeOption.hasDesktopDynamicBackground(): Boolean {
    // The return inside let is a non-local return from the whole function, because let is inline,
    // so the when below is skipped for any theme with an ambient style.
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
 * Two alphas multiply here: the outer Box applies backgroundOpacity, and each child applies the
 * theme's table opacity. For example, CHAOS_RED with the default 0.3 ends at 0.3 × 0.25 = 0.075.
 * Children use matchParentSize, so they take the Box's size without adding to it; the Box's size
 * therefore comes only from the caller's modifier.
 */
@Composable
private fun DesktopDynamicBackground(
    theme: ThemeOption,
    modifier: Modifier = Modifier,
    backgroundOpacity: Float = 0.3f
) {
    // The style is read once but is consulted only in the else branch. Here, a theme with an
    // explicit branch below draws that branch even if it also has an ambient style.
    // DesktopDynamicBackgroundView checks the style first.
    val style = theme.ambientBackgroundStyle

    // The per-theme opacity is computed before the when and reused by every branch. Unlisted
    // themes get the table's 0.30 default.
    val opacity = dynamicBackgroundOpacity(theme)
    Box(modifier = modifier.alpha(backgroundOpacity)) {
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
            ThemeOption.FORCES_1984 -> SynthwaveGridView(
                modifier = Modifier.matchParentSize().alpha(opacity)
            )
            ThemeOption.HORNED_RAT -> HornedRatBackground(
                modifier = Modifier.matchParentSize().alpha(opacity)
            )
            ThemeOption.FATHER_OF_DARKNESS -> FatherOfDarknessBackground(
                modifier = Modifier.matchParentSize().alpha(opacity)
            )

            // Retro themes
            ThemeOption.SNES -> SNESBackground(
                modifier = Modifier.matchParentSize().alpha(opacity)
            )
            ThemeOption.VOXEL -> VoxelBackground(
                modifier = Modifier.matchParentSize().alpha(opacity)
            )

            // Minimal themes
            ThemeOption.SOLARIZED -> TerminalBackground(theme,
                modifier = Modifier.matchParentSize().alpha(opacity)
            )
            ThemeOption.GRUVBOX -> TerminalBackground(theme,
                modifier = Modifier.matchParentSize().alpha(opacity)
            )
            ThemeOption.DRACULA -> TerminalBackground(theme,
                modifier = Modifier.matchParentSize().alpha(opacity)
            )

            // Dark profile
            ThemeOption.IDE -> TerminalBackground(theme,
                modifier = Modifier.matchParentSize().alpha(opacity)
            )

            // Fantasy themes
            ThemeOption.OLD_WORLD -> OldWorldBackground(
                modifier = Modifier.matchParentSize().alpha(opacity)
            )
            ThemeOption.SPACE_DWARF -> TerminalBackground(theme,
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
                // For themes without an explicit branch, a non-null ambient style wins. Otherwise
                // the empty placeholder is laid out only for themes that
                // hasDesktopDynamicBackground accepts, such as the country themes and WORLD_CUP.
                // Any other theme leaves the outer Box empty.
                if (style != null) {
                    AmbientBackground(
                        style = style,
                        modifier = Modifier.matchParentSize().alpha(opacity)
                    )
                } else if (theme.hasDesktopDynamicBackground()) {
                    PlaceholderBackground(
                        theme = theme,
                        modifier = Modifier.matchParentSize().alpha(opacity)
                    )
                }
            }
        }
    }
}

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
    // Each value is an alpha in 0..1 applied by the caller's alpha or graphicsLayer modifier, and
    // no entry exceeds 0.50. WORLD_CUP has no entry and falls to the 0.30 default.
    // DesktopDynamicBackgroundView never uses that default for it, because it branches to the
    // country's own value first.
    ThemeOption.CHAOS_BLUE -> 0.25f
    ThemeOption.CHAOS_GREEN -> 0.25f
    ThemeOption.CHAOS_PURPLE -> 0.20f

    // Indie themes
    ThemeOption.FORCES_1984 -> 0.15f
    ThemeOption.HORNED_RAT -> 0.25f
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
    // USA is the only country above the shared 0.45, so its branch must stay separate from the
    // grouped list above.
    ThemeOption.USA -> 0.50f

    // Default for any remaining themes
    else -> 0.30f
}

/**
 * This is the public entry point: it returns without emitting anything when dynamic backgrounds
 * are disabled. Otherwise the World Cup country branch goes first, then an ambient style, then the
 * per-theme table. Every branch sizes itself with fillMaxSize and wraps the background in a
 * graphicsLayer alpha.
 */
@Composable
fun DesktopDynamicBackgroundView(
    modifier: Modifier = Modifier,
) {
    // SettingsRepository is resolved from the Koin container of the current composition rather
    // than passed in, so callers only supply a modifier.
    val settingsRepository = koinInject<SettingsRepository>()
    // The flag is collected before the early return, so the subscription stays active while
    // nothing is drawn, and switching the setting back recomposes this function and restores the
    // background.
    val disableDynamicBackgrounds by settingsRepository.disableDynamicBackgrounds.collectAsState()
    val themeKey by settingsRepository.theme.collectAsState()
    // A key that matches no entry falls back to ThemeOption.DEFAULT, so theme is never null. If
    // DEFAULT has neither a branch nor an ambient style, it ends in an empty full-size Box.
    val theme = ThemeOption.entries.firstOrNull { it.key == themeKey } ?: ThemeOption.DEFAULT
    // This table opacity is used only by the per-theme branches in the last Box. The ambient
    // branch uses ambientStyle.opacity, and the World Cup branch uses countryOpacity.
    val opacity = dynamicBackgroundOpacity(theme)

    // Returning here emits no layout node at all, so the caller's modifier (including any size) is
    // not applied either.
    if (disableDynamicBackgrounds) return

    // World Cup mode overrides the theme-specific background
    if (theme == ThemeOption.WORLD_CUP) {
        // The swatch is collected only while this branch composes. fromKey may yield null, or a
        // theme that is not one of the countries listed below.
        val swatchId by settingsRepository.themeSwatch.collectAsState()
        val country = ThemeOption.fromKey(swatchId)
        // Example: a swatch that resolves to USA gives 0.50, and one that resolves to GHANA gives
        // 0.45. A null country gets the 0.45 fallback, but it then also reaches the empty else
        // branch, so nothing is painted.
        val countryOpacity = country?.let { dynamicBackgroundOpacity(it) } ?: 0.45f
        // TopStart alignment only matters for children smaller than the Box. Every background here
        // fills it, so the alignment has no visible effect.
        Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The alpha is set inside the graphicsLayer block, which fades the whole country
            // drawing as one layer.
            val countryMod = Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = countryOpacity }
            // Only the 23 countries listed get a background. WORLD_CUP itself, null, or any other
            // resolved theme falls into the empty else branch.
            when (country) {
                ThemeOption.CANADA -> CanadaBackground(countryMod)
                ThemeOption.GHANA -> GhanaBackground(countryMod)
                ThemeOption.BRAZIL -> BrazilBackground(countryMod)
                ThemeOption.AUSTRALIA -> AustraliaBackground(countryMod)
                ThemeOption.NEW_ZEALAND -> NewZealandBackground(countryMod)
                ThemeOption.PANAMA -> PanamaBackground(countryMod)
                ThemeOption.CURACAO -> CuracaoBackground(countryMod)
                ThemeOption.CABO_VERDE -> CaboVerdeBackground(countryMod)
                ThemeOption.BOSNIA -> BosniaBackground(countryMod)
                ThemeOption.PARAGUAY -> ParaguayBackground(countryMod)
                ThemeOption.JORDAN -> JordanBackground(countryMod)
                ThemeOption.SCOTLAND -> ScotlandBackground(countryMod)
                ThemeOption.NORWAY -> NorwayBackground(countryMod)
                ThemeOption.SWEDEN -> SwedenBackground(countryMod)
                ThemeOption.SENEGAL -> SenegalBackground(countryMod)
                ThemeOption.DR_CONGO -> DRCongoBackground(countryMod)
                ThemeOption.USA -> USABackground(countryMod)
                ThemeOption.MOROCCO -> MoroccoBackground(countryMod)
                ThemeOption.SWITZERLAND -> SwitzerlandBackground(countryMod)
                ThemeOption.ENGLAND -> EnglandBackground(countryMod)
                ThemeOption.JAPAN -> JapanBackground(countryMod)
                ThemeOption.ARGENTINA -> ArgentinaBackground(countryMod)
                ThemeOption.URUGUAY -> UruguayBackground(countryMod)
                else -> {}
            }
        }
        // This return keeps the generic theme Box below from also composing while World Cup mode
        // is on.
        return
    }

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The ambient style is checked before the per-theme when. A theme that has one therefore
        // gets AmbientBackground at the style's own opacity, and its table opacity and dedicated
        // composable are skipped.
        val ambientStyle = theme.ambientBackgroundStyle
        if (ambientStyle != null) {
            val ambientMod = Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = ambientStyle.opacity }
            AmbientBackground(ambientStyle, ambientMod)
        } else {
            // A theme with no ambient style and no branch here, including any country theme chosen
            // directly, leaves only the empty full-size Box.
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
                // Five themes share one branch; TerminalBackground chooses colours and scripted
                // commands from the theme it is given.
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

/**
 * Three remembered offsets are driven by three frame-timed coroutines, and a gradient Canvas reads
 * them to draw the perspective grid and horizon glow. A second Canvas on top draws static
 * scanlines at 0.3 layer alpha. animationSpeed scales all three rates together: with the default
 * 8, the grid advances 24 px a second.
 */
@Composable
private fun SynthwaveGridView(
    modifier: Modifier = Modifier,
    gridColor: Color = Color(0xFFFF00FF).copy(alpha = 0.6f), // Magenta
    glowColor: Color = Color(0xFF00F2FF).copy(alpha = 0.8f), // Cyan glow
    animationSpeed: Float = 8f // Animation speed multiplier
) {
    // Animation state for infinite movement effect
    val gridOffset = remember { mutableStateOf(0f) }
    val verticalLineOffset = remember { mutableStateOf(0f) }
    val horizontalScrollOffset = remember { mutableStateOf(0f) }

    // Animate the grid offsets in three parallel coroutines
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so it starts once when this view enters composition and is
        // cancelled, together with its three children, when it leaves. A later change to
        // animationSpeed is not seen until the view is recreated.
        launch {
            animateGridOffset(animationSpeed, gridOffset)
        }
        launch {
            animateVerticalLineOffset(animationSpeed, verticalLineOffset)
        }
        launch {
            animateHorizontalScroll(animationSpeed, horizontalScrollOffset)
        }
    }

    // Children of the Box draw in order, so the scanline Canvas paints over the grid Canvas.
    Box(modifier = modifier.fillMaxSize()) {
        // Background grid layer
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color(0xFF0D0026), // Deep purple top
                            Color(0xFF260D4D), // Dark purple middle
                            Color(0xFF401A66)  // Lighter purple bottom
                        )
                    )
                )
                .blur(0.5.dp), // Slight blur
            onDraw = {
                drawSynthwaveGridContent(
                    gridColor = gridColor,
                    glowColor = glowColor,
                    gridOffset = gridOffset,
                    verticalLineOffset = verticalLineOffset,
                    horizontalScrollOffset = horizontalScrollOffset,
                )
            }
        )

        // Foreground glowing lines layer
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // The 0.3 layer alpha multiplies the scanlines' own 0.1, so each line shows at
                    // 0.03 effective opacity.
                    applyGridLayerAlpha()
                },
            onDraw = {
                drawScanlines()
            }
        )
    }
}

// Synthwave grid with scrolling perspective
private fun DrawScope.drawSynthwaveGrid(
    gridOffset: Float,
    verticalLineOffset: Float,
    horizontalScrollOffset: Float,
    gridColor: Color,
    glowColor: Color
) {
    // Everything is measured from the current canvas size, so the grid rescales when the window is
    // resized. glowColor is accepted but not drawn here; the horizon glow is drawn by
    // drawSynthwaveGridContent.
    val width = size.width
    val height = size.height
    
    // The vanishing point of our perspective grid
    val centerX = width / 2
    // With a 1000 px canvas, the horizon and vanishing row sit at y = 600. Vertical lines start
    // there, and horizontal lines are placed between it and the bottom.
    val horizonY = height * 0.6f
    
    // Vertical lines (the ones that seem to go to the horizon)
    val verticalLines = 20
    // Base spacing is a tenth of the width, so 1200 px gives 120 px between neighbouring vertical
    // lines before the perspective spread.
    val horizontalLineSpacing = width / 10
    
    // Indices run from -5 to 24, which is 30 candidate lines, so the scroll can move lines in from
    // either side. Each candidate is then culled to the visible band below.
    for (i in -5 until verticalLines + 5) {
        // The % in Kotlin keeps the sign of the left side. Example with w = 1200 and no scroll: i
        // = 3 gives 360 % 1800 - 300 = 60. i = -5 gives -600 - 300 = -900, which the bounds check
        // below drops.
        val baseX = (i * horizontalLineSpacing + horizontalScrollOffset) % (width * 1.5f) - width * 0.25f
        
        // Calculate perspective effect - lines get closer together as they approach horizon
        val horizontalDiff = baseX - centerX
        
        // Adjust angle of vertical lines with verticalLineOffset
        val angleScale = 1.0f + verticalLineOffset / 100.0f
        // verticalLineOffset swings between -10 and 10, so angleScale swings between 0.9 and 1.1
        // and the fan narrows or widens about centerX. Example: baseX 60 with centre 600 and scale
        // 1.1 gives 600 - 594 = 6, inside the -50..w+50 band that is drawn.
        val adjustedBaseX = centerX + horizontalDiff * angleScale
        
        // Draw vertical lines with perspective
        if (adjustedBaseX >= -50 && adjustedBaseX <= width + 50) {
            // The bottom end spreads the horizontal distance by 2.5. For the line at 6 px at the
            // horizon, that is 600 - 594 × 2.5 = -885, so lines leave the canvas sideways and
            // converge toward the horizon.
            val path = Path().apply {
                moveTo(adjustedBaseX, horizonY)
                val endX = centerX + horizontalDiff * angleScale * 2.5f
                lineTo(endX, height)
            }
            
            // The ratio is 0 at the centre and 1 at either edge of the horizon row, and opacity is
            // floored at 0.3. Example: a distance of 540 over a half-width of 600 gives 0.9, so 1
            // - 0.45 = 0.55.
            val distanceFromCenter = abs(horizontalDiff) / (width / 2)
            val opacityBase = max(0.3f, 1.0f - distanceFromCenter * 0.5f)
            
            // Constant fade based on the depth of the grid area
            val distanceFromHorizon = height - horizonY
            // Both terms depend only on the canvas height, because the horizon is fixed at 0.6h.
            // The fade is therefore 1 - 0.4 × 0.3 = 0.88 for every line.
            val opacityFade = 1.0f - distanceFromHorizon * 0.3f / height
            
            // For the example line: 0.55 × 0.88 ≈ 0.48. The stroke is then drawn at that alpha
            // over the 1.5 px width.
            val finalOpacity = opacityBase * opacityFade
            
            drawPath(
                path = path,
                color = gridColor.copy(alpha = finalOpacity),
                style = Stroke(width = 1.5f)
            )
        }
    }
    
    // Horizontal lines with perspective
    val horizontalLines = 20
    // This spacing equals the 30 px modulus in animateGridOffset. One full wrap therefore shifts
    // every baseIndex by exactly 1, and each line lands where its neighbour was.
    val verticalSpacing = 30.0f
    
    for (i in 0 until horizontalLines) {
        // gridOffset stays within [0, 30), so the subtraction removes between 0 and just under 1.
        // Row 0 therefore goes negative, and is skipped, except on the frame where the offset is
        // exactly 0.
        val baseIndex = i - gridOffset / verticalSpacing
        
        if (baseIndex < 0) continue
        
        // Non-linear spacing for perspective
        val progress = baseIndex / 10.0f
        // A power of 2.2 crowds rows near the horizon. Example with h = 1000: baseIndex 5 gives
        // 0.5^2.2 ≈ 0.218 × 200 ≈ 43.5, so y ≈ 643.5. A row passes the bottom once progress
        // exceeds about 1.37, so rows with i of 15 and above never pass the check that follows.
        val perspectiveY = horizonY + progress.pow(2.2f) * (height - horizonY) * 0.5f
        
        if (perspectiveY >= horizonY && perspectiveY <= height) {
            // Width of horizontal line depends on perspective position
            val distanceFromHorizon = perspectiveY - horizonY
            val maxDistance = height - horizonY
            // For the example row: 43.5 / 400 ≈ 0.109, raised to 1.5 ≈ 0.036. This ratio drives
            // both the row's width and its stroke.
            val perspectiveRatio = (distanceFromHorizon / maxDistance).pow(1.5f)
            
            // A line is 10% of the width at the horizon and grows with the ratio. It becomes wider
            // than the canvas once the ratio passes 0.3. For the example row: 1200 × (0.1 + 0.108)
            // ≈ 249 px, centred on centerX.
            val lineWidth = width * (0.1f + perspectiveRatio * 3.0f)
            val startX = centerX - lineWidth / 2
            
            val path = Path().apply {
                moveTo(startX, perspectiveY)
                lineTo(startX + lineWidth, perspectiveY)
            }
            
            // Fade lines as they approach horizon
            val opacityFade = min(1.0f, 0.05f + (distanceFromHorizon / maxDistance) * 0.95f)
            
            drawPath(
                path = path,
                color = gridColor.copy(alpha = opacityFade),
                style = Stroke(width = 0.5f + perspectiveRatio * 2)
            )
        }
    }
}

// Animated blue chaos background
@Composable
private fun ChaosBlueBackground(modifier: Modifier = Modifier) {
    // Track animation state for the flowing background
    val animationPhase = remember { mutableStateOf(0f) }
    
    // Start animation when composition begins
    LaunchedEffect(Unit) {
        // animate suspends for as long as the effect lives, writing each frame's angle into the
        // state. Because 360 and 0 degrees give the same orb positions, the restart every 10 s
        // cannot be seen.
        animate(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(
                animation = tween(
                    durationMillis = 10000, // 10 seconds
                    easing = LinearEasing  // Consistent pace
                ),
                repeatMode = RepeatMode.Restart
            )
        ) { value, _ -> 
            animationPhase.value = value
        }
    }
    
    // With no centre or radius given, the radial gradient uses the canvas centre and half its
    // smaller side, so the backdrop follows the window size.
    Canvas(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.radialGradient(
                    colors = listOf(
                        Color(0xFF0D0D33),
                        Color(0xFF1A1A4D),
                        Color(0xFF0D0D40)
                    ),
                )
            )
    ) {
        // The state object, not its value, is passed in and read inside the draw block. Each tick
        // therefore invalidates only this Canvas's drawing, not the composition.
        drawChaosBlueOrbs(animationPhase)
    }
}

// Animated green chaos background
@Composable
private fun ChaosGreenBackground(modifier: Modifier = Modifier) {
    // About 30 ticks a second at 0.009 gives roughly 0.27 phase per second. The blobs' 0.6× pulse
    // then repeats about every 39 s.
    val t = remember { mutableStateOf(0f) }
    LaunchedEffect(Unit) {
        while (true) {
            t.value += 0.009f
            delay(33L)
        }
    }
    Canvas(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        Color(0xFF0D1408),
                        Color(0xFF080D04)
                    )
                )
            )
    ) {
        drawChaosGreenContent(t)
    }
}

/**
 * Purple canvas background with a breathing glow and moving waves
 */
@Composable
private fun ChaosPurpleBackground(modifier: Modifier = Modifier) {
    // Breath advances 0.6 per second at 50 ms ticks, so one breath lasts about 10.5 s. Waves move
    // slightly slower, and the glow is recomputed from the breath on every tick.
    val breathPhase = remember { mutableStateOf(0f) }
    val wavePhase = remember { mutableStateOf(0f) }
    val glowIntensity = remember { mutableStateOf(0.4f) }

    // Animate breathing and wave effects
    LaunchedEffect(Unit) {
        while (true) {
            breathPhase.value = breathPhase.value + 0.03f
            wavePhase.value = wavePhase.value + 0.02f

            // Breathing pulse: a base sine wave plus a faster, weaker harmonic
            val breathCycle = breathPhase.value % (2 * PI.toFloat())
            // The modulo only keeps the argument small; sin(3x) has a period of 2π/3, so the
            // result is the same either way. At a cycle value of π/2: 0.3 + 0.3 - 0.1 = 0.5.
            glowIntensity.value = 0.3f + 0.3f * sin(breathCycle) + 0.1f * sin(breathCycle * 3f)

            delay(50)
        }
    }

    // An end offset of positive infinity is resolved by Compose to the drawing size, so the
    // gradient runs from the top-left to the bottom-right corner at any window size.
    Canvas(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.linearGradient(
                    colors = listOf(
                        Color(0xFF260D26), // Darker purple
                        Color(0xFF331433), // Medium purple
                        Color(0xFF2D0F2D)  // Purple accent
                    ),
                    start = Offset(0f, 0f),
                    end = Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY)
                )
            )
    ) {
        drawChaosPurpleBackground(glowIntensity, wavePhase, breathPhase)
    }
}

/**
 * Desktop animated backgrounds
 */

// Chaos Red: Blood & Ash heartbeat
@Composable
private fun ChaosRedBackground(modifier: Modifier = Modifier) {
    // The phase grows 0.0345 per 50 ms tick, about 0.69 a second, so one full sine beat takes
    // roughly 9 s. At a phase of π/2, the glow peaks at 0.3 + 0.4 = 0.7.
    var heartbeatPhase by remember { mutableStateOf(0f) }
    var glowIntensity by remember { mutableStateOf(0.3f) }
    
    LaunchedEffect(Unit) {
        while(true) {
            heartbeatPhase += 0.0345f
            glowIntensity = 0.3f + (0.4f * sin(heartbeatPhase))
            delay(50)
        }
    }
    
    // Layer 1: Dark gradient base
    val gradientBrush = Brush.linearGradient(
        colors = listOf(
            Color(0xFF1A0505),
            Color(0xFF260808),
            Color(0xFF1F0606)
        ),
        start = Offset(0f, 0f),
        end = Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY)
    )
    
    // Layer 2: Heartbeat glow
    Canvas(
        modifier = modifier
            .fillMaxSize()
            .background(gradientBrush)
    ) {
        val centerX = size.width / 2
        val centerY = size.height / 2
        
        // Heartbeat glow layers
        for (i in 0 until 3) {
            // The three circles have radii 0.6, 0.45 and 0.3 of the larger side and alpha factors
            // 1, 0.7 and 0.4. They are drawn largest first, so the centre collects all three.
            // Example: a glow of 0.7 gives 0.7, 0.49 and 0.28.
            val radius = size.maxDimension * (0.6f - i * 0.15f)
            val alpha = glowIntensity * (1f - i * 0.3f)
            
            drawCircle(
                color = Color(0xFFFF4500).copy(alpha = alpha),
                radius = radius,
                center = Offset(centerX, centerY)
            )
        }
    }
}

// Draws a wavy gradient stroke along a horizontal or vertical edge, one curve segment every 40px.
private fun DrawScope.drawIlluminatedBorder(startX: Float, startY: Float, endX: Float = startX, endY: Float = startY, isHorizontal: Boolean) {
    // The path gets one point every 40 px, so a 1200 px edge yields floor(1200 / 40) + 1 = 31
    // points, each offset ±10 px by sin(i × 0.5). A length under 40 produces only the moveTo, so
    // nothing visible is stroked. The defaulted end coordinate lets callers pass only the end that
    // varies.
    val path = Path()
    if (isHorizontal) {
        val length = endX - startX
        for (i in 0..(length / 40).toInt()) {
            val x = startX + i * 40f
            val y = startY + sin(i * 0.5f) * 10f
            if (i == 0) path.moveTo(x, y) else path.cubicTo(x - 20f, startY - sin(i * 0.5f) * 10f, x - 10f, startY + sin(i * 0.5f) * 10f, x, startY + sin(i * 0.5f) * 10f)
        }
    } else {
        val length = endY - startY
        for (i in 0..(length / 40).toInt()) {
            val y = startY + i * 40f
            val x = startX + sin(i * 0.5f) * 10f
            if (i == 0) path.moveTo(x, y) else path.cubicTo(startX - sin(i * 0.5f) * 10f, y - 20f, startX + sin(i * 0.5f) * 10f, y - 10f, startX + sin(i * 0.5f) * 10f, y)
        }
    }
    // linearGradient without start or end spans the whole drawing area, so the colours change
    // across the canvas diagonal rather than along the border path.
    drawPath(path, Brush.linearGradient(colors = listOf(Color(0xFF8C6E43).copy(alpha = 0.4f), Color.Cyan.copy(alpha = 0.2f), Color(0xFFC5A572).copy(alpha = 0.3f))), style = Stroke(width = 2f))
}

/**
 * The curl is built at (x, y) and rotated about that same point, so one shape serves all four
 * corners when called with 0, 90, 180 and 270 degrees.
 */
private fun DrawScope.drawCornerFlourish(x: Float, y: Float, rotation: Float) {
    // A rotated curl with an outline and small highlights.
    rotate(degrees = rotation, pivot = Offset(x, y)) {
        val curlWidth = 2f
        val curlLength = 30f

        val path = Path().apply {
            moveTo(x, y)
            // The first curve sweeps 30 px down and right. The second curls back to (x + 15, y +
            // 15), where the solid highlight below sits.
            cubicTo(x, y + 20f, x + 20f, y + curlLength, x + curlLength, y + curlLength)
            cubicTo(x + 25f, y + 20f, x + 20f, y + 15f, x + 15f, y + 15f)
        }

        // Outline
        drawPath(
            path = path,
            color = Color(0xFF8C6E43).copy(alpha = 0.5f),
            style = Stroke(width = curlWidth)
        )

        // Highlights along the curve
        drawCircle(
            color = Color(0xFFC5A572).copy(alpha = 0.4f),
            radius = 4f,
            center = Offset(x + 15f, y + 15f)
        )

        // The gradient's centre and radius equal the circle's, so the cyan-to-teal fade spans
        // exactly the 3 px dot.
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    Color.Cyan.copy(alpha = 0.6f),
                    Color(0xFF4DD9E6).copy(alpha = 0.3f)
                ),
                center = Offset(x + 20f, y + 10f),
                radius = 3f
            ),
            radius = 3f,
            center = Offset(x + 20f, y + 10f)
        )
    }
}

private fun DrawScope.drawSnowflake(
    index: Int,
    snowPhase: Float,
    windPhase: Float,
    size: Float,
    speed: Float,
    opacity: Float
) {
    // The seed is 7 × index + 13. For index 0 that is 13: xBase = frac(1.3) = 0.3 of the width,
    // and fallSpeed = speed × (0.8 + 3.9 % 0.4) = speed × 1.1. The size parameter shadows
    // DrawScope.size, which is why the canvas is reached through this.size.
    val seed = index * 7 + 13
    val xBase = ((seed * 0.1f) % 1f) * this.size.width
    val fallSpeed = speed * (0.8f + ((seed * 0.3f) % 0.4f))
    // The fall wraps modulo height + 100. The 50 px subtracted below lets a flake appear 50 px
    // above the top and vanish 50 px below the bottom, so the wrap happens off-screen.
    val yOffset = ((snowPhase * 200f * fallSpeed) + (seed * 50f)) % (this.size.height + 100f)

    // Wind drift
    val windOffset = sin(windPhase * 2f + seed * 0.5f) * 30f * (if (speed >= 1.0f) 1.5f else 1.0f)

    // Gentle sway as it falls
    val swayOffset = sin(snowPhase * 3f + seed) * 10f

    val x = xBase + windOffset + swayOffset
    val y = yOffset - 50f

    // Twinkle the opacity over time
    val alpha = opacity * (0.7f + sin(snowPhase * 5f + seed) * 0.3f)

    // The size parameter is a diameter, so the radius is half of it: a 10 dp flake is drawn with a
    // 5 dp radius.
    drawCircle(
        color = Color.White.copy(alpha = alpha),
        radius = size / 2,
        center = Offset(x, y)
    )
}

// Pixel-art backdrop: stars, speed lines, a drifting checkerboard and expanding rings
// drawn over a vertical gradient, all driven by four phase values.
@Composable
private fun GenesisBackground(modifier: Modifier = Modifier) {
    // Four independent phases feed separate layers: stars, beams, checkerboard and rings. All are
    // advanced together by one loop below, and only the Canvas draw block reads them.
    val speedLinePhase = remember { mutableStateOf(0f) }
    val checkerPhase = remember { mutableStateOf(0f) }
    val ringPhase = remember { mutableStateOf(0f) }
    val starPhase = remember { mutableStateOf(0f) }

    // The pixel constant sets the block size of stars, beam segments and ring strokes, giving the
    // drawing its chunky look.
    val pixel = 4f

    // Advance every phase once per 50 ms tick
    LaunchedEffect(Unit) {
        while (true) {
            speedLinePhase.value += 0.15f
            checkerPhase.value += 0.01f
            ringPhase.value += 0.015f
            starPhase.value += 0.02f
            delay(50)
        }
    }

    Canvas(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xFF0D1B2A),
                        Color(0xFF1B263B),
                        Color(0xFF415A77),
                        Color(0xFF778DA9)
                    )
                )
            )
    ) {
        val w = size.width
        val h = size.height

        val starCount = 180
        repeat(starCount) { i ->
            val x = ((hash01(i * 13) * 10000).toInt() % w.toInt()).toFloat()
            val yRaw = ((hash01(i * 77) * 10000).toInt() % h.toInt()).toFloat()
            // Stars drift down 12 px per phase unit. At 0.02 per 50 ms that is about 4.8 px a
            // second, wrapping at the bottom edge.
            val y = (yRaw + starPhase.value * 12f) % h

            // (starPhase × 10) grows by 0.2 a tick, so its integer part changes every 5 ticks
            // (about 250 ms). Each time, a different eighth of the stars shows at full alpha while
            // the rest stay at 0.6.
            val flicker = if (((starPhase.value * 10f).toInt() + i) % 8 == 0) 1f else 0.6f
            drawRect(Color(0xFFCCCCFF).copy(alpha = flicker), topLeft = Offset(x, y), size = Size(pixel, pixel))
        }

        val beamCount = 12
        repeat(beamCount) { i ->
            val baseX = (w / beamCount) * i
            // The phase grows 3 a second, so each beam slides right about 90 px a second and its
            // blocks fall about 270 px a second, both wrapping at the canvas edges.
            val offsetX = (baseX + speedLinePhase.value * 30f) % w

            repeat((h / pixel).toInt()) { row ->
                val yRaw = row * pixel
                val y = (yRaw + speedLinePhase.value * 90f) % h
                // The fade depends on the block's row index, not on its wrapped y. The brightest
                // block therefore moves with the wrap instead of staying at the top. With an 800
                // px canvas, each beam is 200 blocks, so 2400 rects are drawn each frame.
                val fade = 1f - (row / (h / pixel))
                drawRect(
                    Color.White.copy(alpha = 0.25f * fade),
                    topLeft = Offset(offsetX, y),
                    size = Size(6f, pixel)
                )
            }
        }

        val checkerSize = 32
        // The loops below run 0..cols and 0..rows inclusive, so a partial tile covers any
        // remainder at the right and bottom edges.
        val cols = (w / checkerSize).toInt()
        val rows = (h / checkerSize).toInt()

        for (x in 0..cols) {
            for (y in 0..rows) {
                // The shift grows 0.16 a tick, so its parity, and with it every tile's colour,
                // flips roughly every 300 ms. The pattern alternates in place rather than sliding.
                val shift = (checkerPhase.value * 16).toInt()
                val light = (x + y + shift) % 2 == 0
                drawRect(
                    color = if (light) Color.White.copy(alpha = 0.12f) else Color.Black.copy(alpha = 0.18f),
                    topLeft = Offset(x * checkerSize.toFloat(), y * checkerSize.toFloat()),
                    size = Size(checkerSize.toFloat(), checkerSize.toFloat())
                )
            }
        }

        // Neither glow reads a phase, so these two circles stay fixed while the layers around them
        // animate.
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(Color.White.copy(alpha = 0.12f), Color.White.copy(alpha = 0.03f))
            ),
            radius = 0.2f * h,
            center = Offset(w * 0.7f, h * 0.15f)
        )

        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(Color(0xFF60A5FA).copy(alpha = 0.18f), Color(0xFF60A5FA).copy(alpha = 0.04f))
            ),
            radius = 0.18f * w,
            center = Offset(w * 0.82f, h * 0.68f)
        )

        val centerX = w / 2f
        val ringCount = 3
        repeat(ringCount) { i ->
            val base = 80f + i * 55f
            // All three rings grow at the same 24 px a second (0.3 phase per second × 80) and
            // reset together when the growth passes 0.6h. On an 800 px canvas, that happens every
            // 20 s. Base radii are 80, 135 and 190, with alphas 0.22, 0.16 and 0.10.
            val radius = base + ((ringPhase.value * 80f) % (h * 0.6f))
            drawCircle(
                color = Color.White.copy(alpha = 0.22f - i * 0.06f),
                radius = radius,
                center = Offset(centerX, h * 0.82f),
                style = Stroke(width = pixel)
            )
        }
    }
}

@Composable
private fun SpaceBackground(modifier: Modifier = Modifier) {
    // Animation states
    val nebulaPhase = remember { mutableStateOf(0f) }
    val starTwinkle = remember { mutableStateOf(0f) }
    val shootingStarPhase = remember { mutableStateOf(0f) }
    val parallaxSlow = remember { mutableStateOf(0f) }
    val parallaxMedium = remember { mutableStateOf(0f) }
    val parallaxFast = remember { mutableStateOf(0f) }

    // Animation loop
    LaunchedEffect(Unit) {
        // Per second, the nebula phase grows 0.1, the twinkle 2 and the shooting star 0.5. The
        // three parallax layers grow 0.02, 0.05 and 0.1, so nearer stars wander faster.
        while (true) {
            nebulaPhase.value += 0.005f
            starTwinkle.value += 0.1f
            shootingStarPhase.value += 0.025f
            parallaxSlow.value += 0.001f
            parallaxMedium.value += 0.0025f
            parallaxFast.value += 0.005f
            delay(50)
        }
    }

    Canvas(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        Color(0xFF0A0A14),
                        Color(0xFF12121F),
                        Color(0xFF0D0D1A),
                        Color(0xFF0A0A14)
                    )
                )
            )
    ) {
        // Values are read inside the draw block, so each tick triggers a redraw of this Canvas
        // only. drawSpaceBackground receives the scope explicitly and draws through it.
        drawSpaceBackground(
            nebulaPhase.value,
            starTwinkle.value,
            parallaxSlow.value,
            parallaxMedium.value,
            parallaxFast.value,
            shootingStarPhase.value,
            this
        )
    }
}

// Desktop-specific dynamic background with parallax stars and moving nebula clouds

private fun DrawScope.drawNebulae(phase: Float) {
    // Create several nebula clouds with different colors and positions
    
    // Purple nebula - top left
    val nebula1X = size.width * 0.3f + sin(phase * 0.5f) * 20f
    val nebula1Y = size.height * 0.25f + cos(phase * 0.3f) * 15f
    
    // The brush's centre and radius equal the circle's, so the last stop, Transparent, falls
    // exactly on the rim and the cloud has no hard edge.
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(
                Color(0xFF612099).copy(alpha = 0.15f), // Deep purple
                Color(0xFF9C4DFF).copy(alpha = 0.08f), // Violet
                Color.Transparent
            ),
            center = Offset(nebula1X, nebula1Y),
            radius = 150f
        ),
        radius = 150f,
        center = Offset(nebula1X, nebula1Y)
    )
    
    // Cyan nebula - center right
    val nebula2X = size.width * 0.7f + cos(phase * 0.4f) * 25f
    val nebula2Y = size.height * 0.6f + sin(phase * 0.6f) * 20f
    
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(
                Color(0xFF00D4FF).copy(alpha = 0.12f), // Cyan
                Color(0xFF0099CC).copy(alpha = 0.06f), // Dark cyan
                Color.Transparent
            ),
            center = Offset(nebula2X, nebula2Y),
            radius = 120f
        ),
        radius = 120f,
        center = Offset(nebula2X, nebula2Y)
    )
    
    // Pink nebula - bottom left
    val nebula3X = size.width * 0.15f + sin(phase * 0.7f) * 15f
    val nebula3Y = size.height * 0.75f + cos(phase * 0.5f) * 18f
    
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(
                Color(0xFFFF6B9D).copy(alpha = 0.1f), // Pink
                Color(0xFFCC3380).copy(alpha = 0.05f), // Dark pink
                Color.Transparent
            ),
            center = Offset(nebula3X, nebula3Y),
            radius = 100f
        ),
        radius = 100f,
        center = Offset(nebula3X, nebula3Y)
    )
}

private fun DrawScope.drawDistantStars(twinkle: Float, parallax: Float) {
    // Very small, distant stars with slow movement (furthest layer)
    repeat(80) { index ->
        val seed = (index * 31 + 17).toFloat()
        // Positions are the fractional parts of seed × constant. For index 0 (seed 17): x =
        // frac(2.159) ≈ 0.16 of the width, and y = frac(1.513) ≈ 0.51 of the height.
        val baseX = (seed * 0.127f % 1.0f) * size.width
        val baseY = (seed * 0.089f % 1.0f) * size.height
        
        // Slow parallax movement for distant stars
        val parallaxX = baseX + sin(parallax + seed * 0.1f) * 2f
        // Distant stars wander at most ±2 px across and ±1.5 px down, the smallest of the three
        // layers, so they read as the farthest.
        val parallaxY = baseY + cos(parallax + seed * 0.15f) * 1.5f
        
        // seed is a whole number here, so seed % 0.5f is 0 and every distant star twinkles at rate
        // 0.5; stars differ only by their + seed phase. Alpha stays between 0.2 and 0.5.
        val starTwinkle = sin(twinkle * (0.5f + seed % 0.5f) + seed) * 0.5f + 0.5f
        val alpha = 0.2f + starTwinkle * 0.3f
        
        drawRect(
            color = Color.White.copy(alpha = alpha),
            topLeft = Offset(parallaxX, parallaxY),
            size = Size(1f, 1f)
        )
    }
}

private fun DrawScope.drawMediumStars(twinkle: Float, parallax: Float) {
    // Medium distance stars with moderate movement
    repeat(40) { index ->
        val seed = (index * 47 + 23).toFloat()
        val baseX = (seed * 0.173f % 1.0f) * size.width
        val baseY = (seed * 0.113f % 1.0f) * size.height
        
        // Moderate parallax movement
        val parallaxX = baseX + sin(parallax + seed * 0.08f) * 5f
        val parallaxY = baseY + cos(parallax + seed * 0.12f) * 4f
        
        val starTwinkle = sin(twinkle * (0.8f + seed % 0.4f) + seed) * 0.5f + 0.5f
        // Alpha for medium stars spans 0.4 to 0.8, between the distant and close layers.
        val alpha = 0.4f + starTwinkle * 0.4f
        
        // Slight color variation for realistic starfield
        val color = when (seed.toInt() % 4) {
            0 -> Color(0xFFE6F0FF) // Cool white
            1 -> Color(0xFFFFF0D9) // Warm white
            2 -> Color(0xFFB3D9FF) // Pale blue
            else -> Color.White
        }
        
        drawRect(
            color = color.copy(alpha = alpha),
            topLeft = Offset(parallaxX, parallaxY),
            size = Size(2f, 2f)
        )
    }
}

private fun DrawScope.drawCloseStars(twinkle: Float, parallax: Float) {
    // Closest stars with fastest movement and largest size
    repeat(15) { index ->
        val seed = (index * 67 + 41).toFloat()
        val baseX = (seed * 0.211f % 1.0f) * size.width
        val baseY = (seed * 0.157f % 1.0f) * size.height
        
        // Fast parallax movement for close stars
        val parallaxX = baseX + sin(parallax + seed * 0.06f) * 10f
        val parallaxY = baseY + cos(parallax + seed * 0.09f) * 8f
        
        val starTwinkle = sin(twinkle * (1.2f + seed % 0.3f) + seed) * 0.5f + 0.5f
        val alpha = 0.6f + starTwinkle * 0.4f
        
        // Draw close stars with a soft glow effect
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    Color(0xFFE066FF).copy(alpha = alpha * 0.3f), // Outer glow
                    Color.Transparent
                ),
                center = Offset(parallaxX, parallaxY),
                radius = 6f
            ),
            radius = 6f,
            center = Offset(parallaxX, parallaxY)
        )
        
        // The 1.5 px shift centres the 3 × 3 core on the same point as the halo drawn before it.
        drawRect(
            color = Color.White.copy(alpha = alpha),
            topLeft = Offset(parallaxX - 1.5f, parallaxY - 1.5f),
            size = Size(3f, 3f)
        )
    }
}

/**
 * Draws one floating shape. Its position, wobble, rotation, pulse and opacity
 * are derived from its index as a seed and the current animation phases.
 */
private fun DrawScope.drawFloatingShape(
    shapeType: FloatingShapeType,
    index: Int,
    floatPhase: Float,
    wobblePhase: Float,
    colors: List<Color>,
    shapeSize: Float,
    speedMultiplier: Float,
    baseOpacity: Float
) {
    // Example for index 0: seed 7 puts xBase at frac(0.91) of the width. floatSpeed is the
    // multiplier × (0.7 + 1.4 % 0.6) = 0.9 × multiplier. The y below rises from the bottom and
    // wraps after h + 150 px, so a shape leaves the top completely before reappearing.
    val seed = (index * 17 + 7).toFloat()
    val xBase = (seed * 0.13f) % 1f * size.width
    val floatSpeed = speedMultiplier * (0.7f + (seed * 0.2f) % 0.6f)

    // Vertical float, wrapping around below the bottom edge
    val yOffset = size.height - (floatPhase * 80f * floatSpeed + seed * 40f) % (size.height + 150f)

    // Horizontal wobble and drift
    val wobble = sin(wobblePhase + seed * 0.7f) * 25f * (if (speedMultiplier >= 1f) 1.2f else 0.8f)
    // Wobble swings ±30 px when the multiplier is at least 1, otherwise ±20. Drift adds ±15 px at
    // a different rate, so the sideways paths do not repeat in step.
    val drift = sin(floatPhase * 2f + seed * 0.5f) * 15f
    // Rotation stays within ±15 degrees, and scalePulse stays within 0.9 to 1.1 times the nominal
    // size.
    val rotation = sin(wobblePhase * 1.5f + seed) * 15f
    val scalePulse = 1f + sin(wobblePhase * 2f + seed * 0.3f) * 0.1f

    // Colours are assigned by index modulo the list size, so the list must not be empty: index % 0
    // throws ArithmeticException.
    val shapeColor = colors[index % colors.size]
    // Opacity varies between 0.2 and 1.0 times baseOpacity. Example: a base of 0.75 ranges from
    // 0.15 to 0.75.
    val opacity = baseOpacity * (0.6f + sin(floatPhase * 3f + seed) * 0.4f)

    val shapeX = xBase + wobble + drift
    val shapeY = yOffset
    val scaledSize = shapeSize * scalePulse

    // The pivot is the shape's own centre, so rotation tilts the shape in place rather than
    // swinging it around the canvas.
    rotate(rotation, pivot = Offset(shapeX, shapeY)) {
        when (shapeType) {
            FloatingShapeType.Heart ->
                drawHeartPath(shapeX, shapeY, scaledSize, shapeColor.copy(alpha = opacity))

            FloatingShapeType.Star ->
                drawStarPath(shapeX, shapeY, scaledSize, shapeColor.copy(alpha = opacity))

            FloatingShapeType.Leaf ->
                drawLeafPath(shapeX, shapeY, scaledSize, shapeColor.copy(alpha = opacity))
        }
    }
}

/**
 * Heart shape drawing
 */
private fun DrawScope.drawHeartPath(centerX: Float, centerY: Float, size: Float, color: Color) {
    // Every coordinate is a fraction of a size × size box centred on the given point. The top
    // notch sits at (0.5, 0.236) and the bottom tip at (0.5, 1.0), so the whole heart scales with
    // size.
    val path = Path()

    // Heart dimensions
    val width = size
    val height = size

    val left = centerX - width / 2
    val top = centerY - height / 2

    path.moveTo(left + width * 0.78469f, top + height * 0.00045f)
    path.cubicTo(
        left + width * 0.71700f, top + height * 0.00045f,
        left + width * 0.65660f, top + height * 0.03601f,
        left + width * 0.61713f, top + height * 0.09161f
    )
    path.lineTo(left + width * 0.50000f, top + height * 0.23605f)
    path.lineTo(left + width * 0.38287f, top + height * 0.09112f)
    path.cubicTo(
        left + width * 0.34340f, top + height * 0.03556f,
        left + width * 0.28300f, top + height * 0.00000f,
        left + width * 0.21531f, top + height * 0.00000f
    )
    path.cubicTo(
        left + width * 0.09640f, top + height * 0.00000f,
        left + width * 0.00000f, top + height * 0.10969f,
        left + width * 0.00000f, top + height * 0.24497f
    )
    path.cubicTo(
        left + width * 0.00000f, top + height * 0.36385f,
        left + width * 0.08867f, top + height * 0.45269f,
        left + width * 0.15287f, top + height * 0.53804f
    )
    path.cubicTo(
        left + width * 0.21684f, top + height * 0.62311f,
        left + width * 0.28080f, top + height * 0.70811f,
        left + width * 0.34476f, top + height * 0.79315f
    )
    path.lineTo(left + width * 0.48835f, top + height * 0.98406f)
    path.cubicTo(
        left + width * 0.49224f, top + height * 0.98920f,
        left + width * 0.49611f, top + height * 0.99437f,
        left + width * 0.50000f, top + height
    )
    path.cubicTo(
        left + width * 0.50389f, top + height * 0.99483f,
        left + width * 0.50776f, top + height * 0.98969f,
        left + width * 0.51165f, top + height * 0.98452f
    )
    path.cubicTo(
        left + width * 0.55951f, top + height * 0.92087f,
        left + width * 0.60737f, top + height * 0.85727f,
        left + width * 0.65524f, top + height * 0.79364f
    )
    path.cubicTo(
        left + width * 0.71920f, top + height * 0.70860f,
        left + width * 0.78317f, top + height * 0.62357f,
        left + width * 0.84713f, top + height * 0.53853f
    )
    path.cubicTo(
        left + width * 0.91133f, top + height * 0.45318f,
        left + width, top + height * 0.36434f,
        left + width, top + height * 0.24542f
    )
    path.cubicTo(
        left + width, top + height * 0.11014f,
        left + width * 0.90360f, top + height * 0.00045f,
        left + width * 0.78469f, top + height * 0.00045f
    )
    path.close()

    drawPath(path, color)
}

/**
 * Star shape drawing
 */
private fun DrawScope.drawStarPath(centerX: Float, centerY: Float, size: Float, color: Color) {
    // Ten vertices alternate between the outer radius and an inner radius at 0.4 of it, 36 degrees
    // apart, starting straight up at -π/2. Example: size 24 gives radii of 12 and 4.8.
    val path = Path()

    val outerRadius = size / 2
    val innerRadius = outerRadius * 0.4f
    val points = 5
    val startAngle = -PI.toFloat() / 2

    for (i in 0 until points * 2) {
        val radius = if (i % 2 == 0) outerRadius else innerRadius
        val currentAngle = startAngle + i * PI.toFloat() / points
        val x = centerX + radius * cos(currentAngle)
        val y = centerY + radius * sin(currentAngle)

        if (i == 0) {
            path.moveTo(x, y)
        } else {
            path.lineTo(x, y)
        }
    }
    path.close()

    drawPath(path, color)
}

/**
 * KAWAII GUMMY BACKGROUND
 * Floating hearts over a soft gradient
 */
@Composable
private fun KawaiiGummyBackground(modifier: Modifier = Modifier) {
    // Hearts use the floating-shape layers; the gradient stops are semi-transparent, so whatever
    // lies beneath shows through.
    FloatingShapesBackground(
        FloatingShapeType.Heart,
        shapeColors = listOf(
            Color(0xFFFF66A0),
            Color(0xFFE680CC),
            Color(0xFFB380E6),
            Color(0xFF99D9D9),
            Color(0xFFFFB3CC),
            Color(0xFFD999F2)
        ),
        gradientColors = listOf(
            Color(0xFF3F2659).copy(alpha = 0.3f),
            Color(0xFF593373).copy(alpha = 0.2f),
            Color(0xFF3F2659).copy(alpha = 0.3f)
        ),
        modifier = modifier
    )
}

/**
 * This is the only floating-shape theme with its own backdrop: a Canvas paints the sky and a sun,
 * and FloatingShapesBackground is stacked on top with its own translucent gradient and leaves.
 */
@Composable
private fun SolarpunkBackground(modifier: Modifier = Modifier) {
    // Animated gradient background + floating leaf shapes
    var sunPhase by remember { mutableStateOf(0f) }

    LaunchedEffect(Unit) {
        // Advance the sun phase roughly once per frame
        while (true) {
            // The phase grows 0.0035 per loop of at least 16 ms, so one full orbit (one phase
            // unit) takes about 4.6 s or longer.
            sunPhase = sunPhase + 0.0035f
            delay(16L)
        }
    }

    Box(modifier = modifier.fillMaxSize()) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Gradient + sun only (shapes rendered in a separate composable)
            val w = size.width
            val h = size.height

            // Gentle sky-to-earth gradient
            val topColor = Color(0xFFFFE7B2) // warm sunrise
            val midColor = Color(0xFFEAFFE0) // soft fresh green tint
            val bottomColor = Color(0xFFDFF7D5) // earthy green

            // The gradient runs from the top-left to the bottom-right corner, so the warm colour
            // starts top-left.
            val skyBrush = Brush.linearGradient(
                colors = listOf(topColor, midColor, bottomColor),
                start = Offset(0f, 0f),
                end = Offset(w, h)
            )
            drawRect(brush = skyBrush)

            // Draw a small monochrome sun that moves along an ellipse as sunPhase advances
            val sunRadius = (minOf(w, h) * 0.035f).coerceAtLeast(16f)
            val margin = 28f
            val travelLeft = margin
            val travelRight = w - margin
            // For 1200 × 800 with r = 28: the travel box spans x 28..1172 and y 56..383.2, so the
            // centre is (600, 219.6) with half-extents 572 and 163.6.
            val travelTop = margin + sunRadius
            val travelBottom = h * 0.5f - sunRadius * 0.6f
            val centerX = (travelLeft + travelRight) / 2f
            val centerY = (travelTop + travelBottom) / 2f
            val halfX = (travelRight - travelLeft) / 2f
            val halfY = (travelBottom - travelTop) / 2f

            val fade = 0.95f
            // Dividing by 0.95 stretches both half-axes by about 5%, to about 602 and 172 px in
            // the example, and one orbit is completed per phase unit.
            val px = centerX + halfX * cos(2f * Math.PI * sunPhase).toFloat() / fade
            val py = centerY + halfY * sin(2f * Math.PI * sunPhase).toFloat() / fade

            // Monochrome sun color (soft white/yellow)
            val sunColor = Color(0xFFFFF8E1).copy(alpha = 1f)
            drawCircle(color = sunColor, radius = sunRadius, center = Offset(px, py))
        }
        val shapeColors = listOf(
            Color(0xFF7FAE3A),
            Color(0xFF4F8E2C),
            Color(0xFFA6D47F),
            Color(0xFFC4A93A),
            Color(0xFFD9943A),
            Color(0xFFE8B85B)
        )
        val gradColors = listOf(
            Color(0xFFFDFAF0).copy(alpha = 0.5f),
            Color(0xFFF7E8B8).copy(alpha = 0.35f),
            Color(0xFFE8D9A8).copy(alpha = 0.45f)
        )
        // The Box has already taken the caller's modifier, so the shape layer only needs
        // fillMaxSize to match it.
        FloatingShapesBackground(shapeType = FloatingShapeType.Leaf, shapeColors = shapeColors, gradientColors = gradColors, modifier = Modifier.fillMaxSize())
    }
}

private fun DrawScope.drawLeafPath(cx: Float, cy: Float, size: Float, color: Color) {
    // Simple leaf shape (rounded petal)
    val r = size / 2f
    val w = size / 3f
    val path = Path().apply {
        moveTo(cx, cy - r)
        cubicTo(cx + w, cy - r * 0.6f, cx + w, cy + r * 0.6f, cx, cy + r)
        cubicTo(cx - w, cy + r * 0.6f, cx - w, cy - r * 0.6f, cx, cy - r)
        close()
    }
    drawPath(path, color)
    // simple leaf vein for a hint of detail
    val vein = color.copy(alpha = (color.alpha * 0.55f).coerceIn(0f, 1f))
    val veinStart = Offset(cx, cy - r * 0.95f)
    val veinEnd = Offset(cx, cy + r * 0.95f)
    drawLine(color = vein, start = veinStart, end = veinEnd, strokeWidth = (size * 0.04f).coerceAtLeast(1f))
}

@Composable
private fun FairyFlossBackground(modifier: Modifier = Modifier) {
    // Stars replace hearts or leaves here; otherwise the layers, sizes and speeds are the same as
    // in the other floating-shape backgrounds.
    val shapeColors = listOf(
        Color(0xFFFFB3D9),
        Color(0xFFB3D9FF),
        Color(0xFFF2CCFF),
        Color(0xFFFFE6B3),
        Color(0xFFD9FFE6),
        Color(0xFFFFCCE6)
    )
    val gradColors = listOf(
        Color(0xFFF2D9F2).copy(alpha = 0.3f),
        Color(0xFFD9E6FF).copy(alpha = 0.2f),
        Color(0xFFF2D9F2).copy(alpha = 0.3f)
    )
    FloatingShapesBackground(shapeType = FloatingShapeType.Star, shapeColors = shapeColors, gradientColors = gradColors, modifier = modifier)
}

/**
 * The when has no else, so it must list every shared line type. A new value in the shared enum
 * stops compilation here until it is mapped. Prefix, text and the output list are passed through
 * unchanged.
 */
private fun convertSharedCommand(shared: TerminalThemeHelper.TerminalCommand): TerminalCommand =
    TerminalCommand(
        prefix = shared.prefix,
        text = shared.text,
        type = when (shared.type) {
            TerminalThemeHelper.TerminalLineType.COMMAND -> TerminalLineType.COMMAND
            TerminalThemeHelper.TerminalLineType.OUTPUT -> TerminalLineType.OUTPUT
            TerminalThemeHelper.TerminalLineType.COMMENT -> TerminalLineType.COMMENT
        },
        output = shared.output
    )

/**
 * A line shows its prefix, skipped when empty, then its text, trimmed to currentCharIndex while
 * the line is being typed. The cursor block shows only while the line is still being typed.
 */
@Composable
private fun TerminalLineView(
    line: TerminalLine,
    config: TerminalThemeConfig,
    isCurrentLine: Boolean,
    cursorBlink: Boolean,
    currentCharIndex: Int
) {
    Row(
        verticalAlignment = Alignment.Top
    ) {
        // Prompt
        if (line.prefix.isNotEmpty()) {
            Text(
                text = line.prefix,
                color = config.promptColor,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace
            )
        }
        
        // Command text
        val displayText = if (isCurrentLine) {
            // take accepts any count up to and past the text's length, returning the whole text
            // when the count is larger.
            line.text.take(currentCharIndex)
        } else {
            line.text
        }
        
        Text(
            text = displayText,
            color = when (line.type) {
                TerminalLineType.COMMAND -> config.commandColor
                TerminalLineType.OUTPUT -> config.outputColor
                // copy sets alpha absolutely rather than multiplying it. The IDE config's comment
                // colour, already at 0.6, therefore shows at 0.7.
                TerminalLineType.COMMENT -> config.commentColor.copy(alpha = 0.7f)
            },
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace
        )
        
        // Cursor
        if (isCurrentLine && currentCharIndex < line.text.length) {
            // Once the last character is typed, currentCharIndex equals the text length and the
            // cursor disappears. While typing, blinking swaps its colour for Transparent but keeps
            // the 7 dp width, so the text does not shift.
            Box(
                modifier = Modifier
                    .width(7.dp)
                    .height(14.dp)
                    .background(
                        if (cursorBlink) config.cursorColor.copy(alpha = 0.8f)
                        else Color.Transparent
                    )
            )
        }
    }
}

/**
 * Colours come from the Material scheme passed in, so the IDE terminal follows the app's light or
 * dark scheme. Both background entries are the same colour, so the gradient is flat.
 */
private fun ideTerminalThemeConfig(scheme: ColorScheme): TerminalThemeConfig = TerminalThemeConfig(
    backgroundColors = listOf(
        scheme.background,
        scheme.background
    ),
    commandColor = scheme.primary,
    outputColor = scheme.onSurface,
    commentColor = scheme.onSurface.copy(alpha = 0.6f),
    promptColor = scheme.outline,
    cursorColor = scheme.primary,
    accentColor = scheme.tertiary,
    terminalCommands = TerminalThemeHelper.commandsForTheme("ide").map { convertSharedCommand(it) }
)

// Terminal colours and commands for each theme; any other theme falls back to Solarized.
private fun getTerminalThemeConfig(theme: ThemeOption): TerminalThemeConfig =
    when (theme) {
        // Arguments are positional, so they must follow the constructor order: backgrounds,
        // command, output, comment, prompt, cursor, accent, commands — the same order as the named
        // arguments in ideTerminalThemeConfig. The else branch recurses once into SOLARIZED, which
        // always matches, so it terminates.
        ThemeOption.SOLARIZED -> TerminalThemeConfig(
            listOf(Color(0xFF002B36), Color(0xFF002B36)),
            Color(0xFF859900),
            Color(0xFF839496),
            Color(0xFF586E75),
            Color(0xFF586E75),
            Color(0xFF859900),
            Color(0xFF2AA198),
            TerminalThemeHelper.commandsForTheme("solarized").map { convertSharedCommand(it) }
        )
        ThemeOption.GRUVBOX -> TerminalThemeConfig(
            listOf(Color(0xFF282828), Color(0xFF282828)),
            Color(0xFFB8BB26),
            Color(0xFFEBDBB2),
            Color(0xFF928374),
            Color(0xFF928374),
            Color(0xFFB8BB26),
            Color(0xFFFE8019),
            TerminalThemeHelper.commandsForTheme("gruvbox").map { convertSharedCommand(it) }
        )
        ThemeOption.DRACULA -> TerminalThemeConfig(
            listOf(Color(0xFF2E2E38), Color(0xFF2E2E38)),
            Color(0xFF50FA7B),
            Color(0xFFF8F8F2),
            Color(0xFF6272A4),
            Color(0xFF6272A4),
            Color(0xFF50FA7B),
            Color(0xFFBD93F9),
            TerminalThemeHelper.commandsForTheme("dracula").map { convertSharedCommand(it) }
        )
        ThemeOption.SPACE_DWARF -> TerminalThemeConfig(
            listOf(Color(0xFF1A1A29), Color(0xFF1A1A29)),
            Color(0xFF5AD5F8),
            Color(0xFFE6E6E6),
            Color(0xFFFFB826),
            Color(0xFF888888),
            Color(0xFF5AD5F8),
            Color(0xFFFFB826),
            TerminalThemeHelper.commandsForTheme("spacedwarf").map { convertSharedCommand(it) }
        )
        else -> getTerminalThemeConfig(ThemeOption.SOLARIZED)
    }

/**
 * All three states are read inside the draw scope, so each frame's update invalidates only the
 * grid Canvas.
 */
private fun DrawScope.drawSynthwaveGridContent(gridColor: Color, glowColor: Color, gridOffset: MutableState<Float>, verticalLineOffset: MutableState<Float>, horizontalScrollOffset: MutableState<Float>) {
    // Draw synthwave grid with animated offset
    val actualGridOffset = gridOffset.value
    val actualVerticalLineOffset = verticalLineOffset.value
    val actualHorizontalScrollOffset = horizontalScrollOffset.value

    drawSynthwaveGrid(
        actualGridOffset,
        actualVerticalLineOffset,
        actualHorizontalScrollOffset,
        gridColor,
        glowColor
    )

    // Add a glowing horizon line effect
    val horizonGlow = Brush.verticalGradient(
        0.0f to Color.Transparent,
        0.35f to glowColor.copy(alpha = 0.2f),
        0.45f to glowColor.copy(alpha = 0.1f),
        0.55f to Color.Transparent,
        1.0f to Color.Transparent
    )

    // The glow band lies between 35% and 55% of the height, peaking at 35%. Screen blending can
    // only lighten what the grid drew, and copy replaces glowColor's 0.8 alpha with 0.2 and 0.1.
    drawRect(
        brush = horizonGlow,
        blendMode = BlendMode.Screen
    )
}

private fun GraphicsLayerScope.applyGridLayerAlpha() {
    alpha = 0.3f
}

private fun DrawScope.drawScanlines() {
    val scanlineHeight = 4f
    // One 1 px line is drawn every 4 px, so an 800 px canvas gets 200 lines.
    val scanlineCount = (size.height / scanlineHeight).toInt()

    // Draw 1px horizontal scanlines with constant opacity
    for (i in 0 until scanlineCount) {
        val y = i * scanlineHeight
        val opacity = 0.1f
        drawRect(
            color = Color.Black.copy(alpha = opacity),
            topLeft = Offset(0f, y),
            size = Size(size.width, 1f)
        )
    }
}

/**
 * The three orbs sit 120 degrees apart on orbits of 0.2, 0.3 and 0.4 of the smaller side. Example
 * at phase 0 on an 800 px side: orb 1 is at 120 degrees on a 240 px orbit, so at (cx - 120, cy +
 * 207.8). It has a 240 px radius.
 */
private fun DrawScope.drawChaosBlueOrbs(animationPhase: MutableState<Float>) {
    val centerX = size.width / 2
    val centerY = size.height / 2

    // Blue orbs that move in a circular pattern
    repeat(3) { index ->
        val angle = animationPhase.value + (index * 120f)
        val radius = size.minDimension * (0.2f + index * 0.1f)
        // The phase is in degrees, matching the 0–360 animation, so it is converted to radians
        // before cos and sin.
        val x = centerX + cos(Math.toRadians(angle.toDouble())).toFloat() * radius
        val y = centerY + sin(Math.toRadians(angle.toDouble())).toFloat() * radius

        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    Color(0xFF3366FF).copy(alpha = 0.3f),
                    Color(0xFF9966FF).copy(alpha = 0.1f),
                    Color.Transparent
                ),
                center = Offset(x, y),
                radius = size.minDimension * 0.3f
            ),
            radius = size.minDimension * 0.3f,
            center = Offset(x, y)
        )
    }
}

private fun DrawScope.drawChaosGreenContent(animationPhase: MutableState<Float>) {
    // Toxic green mist blobs
    repeat(3) { index ->
        val offset = index.toFloat()
        // Pulse stays between 0.3 and 0.7. It scales both gradient stops, so blobs brighten and
        // fade as wholes.
        val pulse = 0.5f + sin(animationPhase.value * 0.6f + offset * 2f) * 0.2f
        val centerX = size.width * (0.2f + index * 0.3f + sin(animationPhase.value * 0.12f + offset) * 0.05f)
        val centerY = size.height * (0.35f + index * 0.18f + cos(animationPhase.value * 0.1f + offset) * 0.05f)
        // The radius follows only the width, so blobs on a tall, narrow window cover less of its
        // height.
        val radius = size.width * (0.3f + index * 0.03f)

        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    Color(0xFF66AA33).copy(alpha = pulse * 0.4f),
                    Color(0xFF376B1A).copy(alpha = pulse * 0.18f),
                    Color.Transparent
                ),
                center = Offset(centerX, centerY),
                radius = radius
            ),
            radius = radius,
            center = Offset(centerX, centerY)
        )
    }

    // Lower acid pool
    val oozeAlpha = 0.22f + sin(animationPhase.value * 0.35f) * 0.07f
    // The rect covers the whole canvas, but the gradient is Transparent above 0.62h, so only the
    // lower band is tinted. Its alpha swings between 0.15 and 0.29.
    drawRect(
        brush = Brush.verticalGradient(
            colors = listOf(
                Color.Transparent,
                Color(0xFF337319).copy(alpha = oozeAlpha)
            ),
            startY = size.height * 0.62f,
            endY = size.height
        ),
        size = size
    )
}

private fun DrawScope.drawHornedRatContent(animationPhase: MutableState<Float>) {
    // Sickly green mist blobs
    repeat(3) { index ->
        val offset = index.toFloat()
        // The structure matches the green chaos mist, but with faster rates, slightly smaller
        // radii and a fog that starts at 0.65h.
        val pulse = 0.5f + sin(animationPhase.value * 0.8f + offset * 2.1f) * 0.2f
        val centerX = size.width * (0.2f + index * 0.3f + sin(animationPhase.value * 0.15f + offset) * 0.05f)
        val centerY = size.height * (0.3f + index * 0.2f + cos(animationPhase.value * 0.12f + offset) * 0.05f)
        val radius = size.width * (0.28f + index * 0.04f)

        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    Color(0xFF3DCC14).copy(alpha = pulse * 0.45f),
                    Color(0xFF237A08).copy(alpha = pulse * 0.2f),
                    Color.Transparent
                ),
                center = Offset(centerX, centerY),
                radius = radius
            ),
            radius = radius,
            center = Offset(centerX, centerY)
        )
    }

    // Lower toxic fog
    val oozeAlpha = 0.25f + sin(animationPhase.value * 0.4f) * 0.08f
    drawRect(
        brush = Brush.verticalGradient(
            colors = listOf(
                Color.Transparent,
                Color(0xFF2EAA10).copy(alpha = oozeAlpha)
            ),
            startY = size.height * 0.65f,
            endY = size.height
        ),
        size = size
    )
}

// Canvas drawing for the Father of Darkness background: cracked ground layers, rune glow,
// rising embers, drifting smoke and a glow along the bottom edge.
private fun DrawScope.drawFatherOfDarknessScene(
    emberCount: Int,
    emberSeeds: List<Float>,
    emberFlow: MutableState<Float>,
    runeGlow: MutableState<Float>
) {
    // Four bands start at 0.80, 0.85, 0.90 and 0.95 of the height, with top alphas of 0.25, 0.20,
    // 0.15 and 0.10. Each ridge gets a point every 2 px, so a 1600 px width gives 801 points a
    // band. Relief stays within ±9 px.
    for (i in 0 until 4) {
        val yBase = size.height * (0.8f + 0.05f * i)
        val crackPath = Path().apply {
            moveTo(0f, yBase)
            for (x in 0..size.width.toInt() step 2) {
                val t = x / size.width
                val relief =
                    sin(t * Math.PI.toFloat() * 4 + emberFlow.value * 0.6f + i) * 6f +
                        sin(t * Math.PI.toFloat() * 9 + emberFlow.value * 0.9f) * 3f
                lineTo(x.toFloat(), yBase + relief)
            }
            lineTo(size.width, size.height)
            lineTo(0f, size.height)
            close()
        }
        drawPath(
            crackPath,
            Brush.verticalGradient(
                listOf(
                    Color(0xFFC87820).copy(alpha = (0.25f - 0.05f * i).coerceAtLeast(0f)),
                    Color(0xFF8C3A08).copy(alpha = 0.15f),
                    Color.Transparent
                )
            )
        )
    }
    // runeGlow stays between 0.2 and 1.0 and scales both coloured stops. At its low end, the
    // centre stop is 0.35 × 0.2 = 0.07.
    val runeBrush = Brush.radialGradient(
        listOf(
            Color(0xFFC87820).copy(alpha = 0.35f * runeGlow.value),
            Color(0xFF8C3A08).copy(alpha = 0.18f * runeGlow.value),
            Color.Transparent
        ),
        center = Offset(size.width * 0.5f, size.height * 0.35f),
        radius = size.width * 0.55f
    )
    drawCircle(
        brush = runeBrush,
        radius = size.width * 0.55f,
        center = Offset(size.width * 0.5f, size.height * 0.35f)
    )

    // emberCount must not exceed emberSeeds.size, or emberSeeds[i] throws. Embers fill seven fixed
    // columns (i % 7) from 0.075 to 0.925 of the width, three per column for 21 embers.
    for (i in 0 until emberCount) {
        val seed = emberSeeds[i]
        val x = size.width * (0.075f + (i % 7) / 6f * 0.85f)
        val speed = 0.06f + seed % 0.04f
        // The seed is in [0, 3), so speed is 0.06 plus up to 0.04. yFrac moves from 1.05 (below
        // the bottom) up to 0.05, then wraps. At 1.2 flow per second, a crossing takes 1 / (1.2 ×
        // speed): about 8.3 to 13.9 s.
        val yFrac = 1.05f - (emberFlow.value * speed + seed) % 1f
        val y = size.height * yFrac
        val drift = sin(emberFlow.value * 1.2f + seed * 3f) * 8f
        val emberRadius = 1.5f + (seed % 3f)
        // Flicker stays between 0.3 and 0.9. Above 0.3 of the height, edgeFade scales it down
        // linearly, so at yFrac 0.15 an ember is at half its alpha.
        val flicker = (0.6f + sin(emberFlow.value * 0.9f + seed) * 0.3f).coerceIn(0f, 1f)
        // Embers fade out as they approach the top edge
        val edgeFade = if (yFrac < 0.3f) yFrac / 0.3f else 1f
        // Every fifth ember (indices 0, 5, 10, 15 and 20) uses the second colour.
        val emberColor = if (i % 5 == 0) Color(0xFF3A9040) else Color(0xFFC87820)
        drawCircle(
            color = emberColor,
            radius = emberRadius,
            center = Offset(x + drift, y),
            alpha = flicker * edgeFade
        )
    }
    for (i in 0 until 3) {
        val smokeX = size.width * (0.2f + i * 0.3f + sin(emberFlow.value * 0.15f + i) * 0.08f)
        val smokeY = size.height * (0.55f + i * 0.12f + cos(emberFlow.value * 0.12f + i) * 0.06f)
        // Each smoke blob's alpha pulses between 0.25 and 0.75, slowly and out of step with the
        // others because of the + i term.
        val pulse = (0.5f + sin(emberFlow.value * 0.2f + i) * 0.25f).coerceIn(0f, 1f)
        drawCircle(
            brush = Brush.radialGradient(
                listOf(
                    Color(0xFF247830).copy(alpha = 0.18f),
                    Color(0xFF143D18).copy(alpha = 0.09f),
                    Color.Transparent
                ),
                center = Offset(smokeX, smokeY),
                radius = size.width * 0.35f
            ),
            radius = size.width * 0.35f,
            center = Offset(smokeX, smokeY),
            alpha = pulse
        )
    }
    // The vertical gradient starts at 0.72h, so only the bottom 28% is tinted, brightening toward
    // the bottom edge.
    drawRect(
        brush = Brush.verticalGradient(
            listOf(
                Color.Transparent,
                Color(0xFF8C3A08).copy(alpha = 0.18f),
                Color(0xFFC86614).copy(alpha = 0.28f)
            ),
            startY = size.height * 0.72f,
            endY = size.height
        )
    )
}

/**
 * Draws the chaos purple background: a radial glow, layered wavy bands and orbiting light orbs.
 */
private fun DrawScope.drawChaosPurpleBackground(
    glowIntensity: MutableState<Float>,
    wavePhase: MutableState<Float>,
    breathPhase: MutableState<Float>,
) {
    // The gradient's stops end at 0.4 of the width but the circle is drawn at 0.7, so the outer
    // ring of the circle paints Transparent.
    val width = size.width
    val height = size.height
    val centerX = width / 2
    val centerY = height / 2

    // Deep purple background with subtle gradient
    val backgroundGradient = Brush.radialGradient(
        colors = listOf(
            Color(0xFFCC33CC).copy(alpha = glowIntensity.value * 0.6f),
            Color(0xFFE64DB3).copy(alpha = glowIntensity.value * 0.4f),
            Color(0xFFFF66CC).copy(alpha = glowIntensity.value * 0.2f),
            Color.Transparent,
        ),
        center = Offset(centerX, centerY),
        radius = width * 0.4f,
    )

    drawCircle(
        brush = backgroundGradient,
        radius = width * 0.7f,
        center = Offset(centerX, centerY),
    )

    // Animated wave-like patterns representing chaos
    val waveCount = 5
    val wavePath = Path()

    // One Path is reset and reused for all five waves. 5 / 2 is integer 2, so the waves sit at
    // -80, -40, 0, 40 and 80 px from the centre. Each is filled down to the bottom, so the lower
    // bands overlap and stack.
    for (wave in 0 until waveCount) {
        wavePath.reset()
        val waveHeight = 30f
        val waveY = centerY + (wave - waveCount / 2) * 40f

        wavePath.moveTo(0f, centerY)

        // Generate wave points
        for (x in 0..width.toInt() step 2) {
            val normalizedX = x / width
            val sineY = sin(
                normalizedX * PI.toFloat() * 2 + wavePhase.value + wave * 0.5f,
            ) * waveHeight
            // The breath offset is the same for every x of every wave, so all bands rise and fall
            // together by up to ±10 px.
            val breathOffset = sin(breathPhase.value) * 10f
            val y = waveY + sineY + breathOffset

            wavePath.lineTo(x.toFloat(), y)
        }

        // Complete the path
        wavePath.lineTo(width, height)
        wavePath.lineTo(0f, height)
        wavePath.close()

        // Wave color varies by position
        val waveColors = listOf(
            Color(0xFF9933CC).copy(alpha = 0.1f * (1f - wave * 0.15f)),
            Color(0xFFFF66CC).copy(alpha = 0.05f * (1f - wave * 0.15f)),
        )

        drawPath(
            path = wavePath,
            brush = Brush.verticalGradient(
                colors = waveColors,
            ),
        )
    }

    // Floating orbs representing chaotic forces
    val orbCount = 4
    for (orb in 0 until orbCount) {
        // The four orbs start a quarter turn apart. Their radius breathes between 30 and 70 px,
        // and the small highlight sits up and left at 0.2 of the radius.
        val orbPhase = breathPhase.value * 0.5f + orb * PI.toFloat() / 2
        val orbX = centerX + cos(orbPhase * 0.7f + orb) * width * 0.3f
        val orbY = centerY + sin(orbPhase * 0.5f + orb) * height * 0.2f
        val orbRadius = 50f + sin(orbPhase) * 20f

        val orbGradient = Brush.radialGradient(
            colors = listOf(
                Color(0xFFFF99FF).copy(alpha = 0.4f),
                Color(0xFFCC4DE6).copy(alpha = 0.2f),
                Color(0xFF9933CC).copy(alpha = 0.1f),
                Color.Transparent,
            ),
            center = Offset(orbX, orbY),
            radius = orbRadius,
        )

        drawCircle(
            brush = orbGradient,
            radius = orbRadius,
            center = Offset(orbX, orbY),
        )

        // Inner glow
        drawCircle(
            color = Color(0xFFFFCCFF)
                .copy(alpha = glowIntensity.value * 0.3f),
            radius = orbRadius * 0.15f,
            center = Offset(orbX - orbRadius * 0.2f, orbY - orbRadius * 0.2f),
        )
    }
}

/**
 * The when covers a sealed interface with no else, so adding a BackgroundState object requires a
 * branch here.
 */
@Composable
fun getBackgroundContent(state: BackgroundState, modifier: Modifier = Modifier) {
    when (state) {
        is BackgroundState.DarkSpace -> {
            SpaceBackground(modifier)
        }
        is BackgroundState.OldWorld -> {
            OldWorldBackground(modifier)
        }
        is BackgroundState.Christmas -> {
            ChristmasBackground(modifier)
        }
    }
}

@Composable
private fun OldWorldBackground(modifier: Modifier = Modifier) {
    // Two independent 0–360 loops drive the shimmer (12 s, linear) and the glow (8 s, eased). Each
    // waits 100 ms before starting, so the first frame draws with both phases at 0.
    var shimmerPhase by remember { mutableStateOf(0f) }
    var glowPhase by remember { mutableStateOf(0f) }

    // Animate old world effects (deferred until after composition)
    LaunchedEffect(Unit) {
        delay(100)
        animate(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(
                animation = tween(12000, easing = LinearEasing),
                repeatMode = RepeatMode.Restart
            )
        ) { value, _ ->
            shimmerPhase = value
        }
    }

    LaunchedEffect(Unit) {
        delay(100)
        animate(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(
                animation = tween(8000, easing = EaseInOutSine),
                repeatMode = RepeatMode.Restart
            )
        ) { value, _ ->
            glowPhase = value
        }
    }

    // Four wavy borders sit 30 px inside each edge, with a flourish at each corner; the ornaments
    // and glows are then layered over the middle.
    Canvas(modifier = modifier.fillMaxSize()) {
        val canvasWidth = size.width
        val canvasHeight = size.height

        // Draw ornate border frame
        drawIlluminatedBorder(
            startX = 0f,
            startY = 30f,
            endX = canvasWidth,
            isHorizontal = true
        )
        drawIlluminatedBorder(
            startX = 0f,
            startY = canvasHeight - 30f,
            endX = canvasWidth,
            isHorizontal = true
        )
        drawIlluminatedBorder(
            startX = 30f,
            startY = 0f,
            endY = canvasHeight,
            isHorizontal = false
        )
        drawIlluminatedBorder(
            startX = canvasWidth - 30f,
            startY = 0f,
            endY = canvasHeight,
            isHorizontal = false
        )

        // Draw decorative corner flourishes
        drawCornerFlourish(30f, 30f, 0f)
        // The rotations of 90, 180 and 270 turn the same curl so each corner's curl points inward.
        drawCornerFlourish(canvasWidth - 30f, 30f, 90f)
        drawCornerFlourish(canvasWidth - 30f, canvasHeight - 30f, 180f)
        drawCornerFlourish(30f, canvasHeight - 30f, 270f)

        // Draw center ornamental elements
        for (i in 0 until 5) {
            // Five ornaments step across 0.2 to 0.8 of the width, alternating between 0.3 and 0.7
            // of the height.
            val x = canvasWidth * (0.2f + (i * 0.15f))
            val y = canvasHeight * (0.3f + ((i % 2) * 0.4f))
            val shimmerAlpha = 0.3f + shimmerPhase * 0.2f

            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(
                        Color(0xFFC5A572).copy(alpha = shimmerAlpha),
                        Color(0xFFD9BB7F).copy(alpha = 0.2f),
                        Color.Transparent
                    ),
                    center = Offset(x, y),
                    radius = 40f
                ),
                radius = 40f,
                center = Offset(x, y),
                alpha = 0.5f
            )
        }

        // Draw mystical glow effects
        for (i in 0 until 3) {
            // Three glows sit at 0.15, 0.5 and 0.85 of the width, at 0.2, 0.8 and 0.2 of the
            // height.
            val x = canvasWidth * (0.15f + (i * 0.35f))
            val y = canvasHeight * (0.2f + ((i % 2) * 0.6f))
            val glowAlpha = 0.2f + glowPhase * 0.1f

            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(
                        Color.Cyan.copy(alpha = glowAlpha),
                        Color(0xFF4DD9E6).copy(alpha = 0.1f),
                        Color.Transparent
                    ),
                    center = Offset(x, y),
                    radius = 60f
                ),
                radius = 60f,
                center = Offset(x, y),
                alpha = 0.8f
            )
        }
    }
}

/**
 * Christmas background with snow falling
 */
@Composable
private fun ChristmasBackground(modifier: Modifier = Modifier) {
    // Animate snow falling
    var snowPhase by remember { mutableStateOf(0f) }
    // The snow and wind phases come from separate infinite animations with different durations, so
    // drift and fall never line up into a repeating pattern.
    var windPhase by remember { mutableStateOf(0f) }

    // Animate christmas effects (deferred until after composition)
    LaunchedEffect(Unit) {
        delay(100)
        animate(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(
                animation = tween(8000, easing = LinearEasing),
                repeatMode = RepeatMode.Restart
            )
        ) { value, _ ->
            snowPhase = value
        }
    }

    LaunchedEffect(Unit) {
        delay(100)
        animate(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(
                animation = tween(6000, easing = EaseInOutSine),
                repeatMode = RepeatMode.Restart
            )
        ) { value, _ ->
            windPhase = value
        }
    }

    // Three layers use consecutive index ranges (0–14, 15–34, 35–44), so no two flakes share a
    // seed. Each later layer is larger, faster and brighter and is drawn over the earlier ones.
    Canvas(modifier = modifier.fillMaxSize()) {
        // Draw falling snowflakes in three layers: small and faint, medium, large and bright
        for (i in 0 until 15) {
            drawSnowflake(
                index = i,
                snowPhase = snowPhase,
                windPhase = windPhase,
                size = 4.dp.toPx(),
                speed = 0.3f,
                opacity = 0.3f
            )
        }

        for (i in 15 until 35) {
            drawSnowflake(
                index = i,
                snowPhase = snowPhase,
                windPhase = windPhase,
                size = 6.dp.toPx(),
                speed = 0.6f,
                opacity = 0.5f
            )
        }

        for (i in 35 until 45) {
            drawSnowflake(
                index = i,
                snowPhase = snowPhase,
                windPhase = windPhase,
                size = 10.dp.toPx(),
                speed = 1f,
                opacity = 0.8f
            )
        }

        // Draw snow drift at bottom of screen
        val snowDriftBrush = Brush.verticalGradient(
            colors = listOf(
                Color.Transparent,
                Color.White.copy(alpha = 0.4f),
                Color.White.copy(alpha = 0.8f)
            ),
            startY = size.height - 150.dp.toPx(),
            endY = size.height
        )

        // The rect's top matches the gradient's startY, so the drift fades in from Transparent
        // across exactly its own 150 dp height.
        drawRect(brush = snowDriftBrush, topLeft = Offset(0f, size.height - 150.dp.toPx()), size = Size(size.width, 150.dp.toPx()))
    }
}

// Draws the layered Genesis background onto the draw scope: stars, speed lines,
// a checkered floor, sparkling stars, a light bar and scanlines.
// Positions are snapped to the pixel grid with pixelSnap(value, pixelSize).
private fun DrawScope.drawGenesisBackgroundLayers(
    pixelSnapPx: Float,
    starPhase: MutableState<Float>,
    speedLinePhase: MutableState<Float>,
    checkerPhase: MutableState<Float>,
    ringPhase: MutableState<Float>
) {
    // ── Layer 1: Star field ──
    for (i in 0 until 30) {
        // The seed is 17i + 13. y uses % 0.5, so every star stays in the top half. Example: i = 0
        // gives seed 13, x = 0.3 of the width and y = 0.41 of the height, both snapped down to the
        // pixel grid.
        val seed = i * 17 + 13f
        val sx = pixelSnap((seed * 0.1f % 1f) * size.width, pixelSnapPx)
        val sy = pixelSnap((seed * 0.07f % 0.5f) * size.height, pixelSnapPx)
        // Twinkle is two-valued, 0.9 or 0.3, with no ramp between, giving a hard blink.
        // Odd-indexed stars are two pixels wide.
        val twinkle = if (sin(starPhase.value * 3 + seed * 0.5f) > 0) 0.9f else 0.3f
        val starSize = pixelSnapPx * (1 + i % 2)

        drawRect(
            color = Color.White.copy(alpha = twinkle * 0.8f),
            topLeft = Offset(sx, sy),
            size = Size(starSize, starSize)
        )
    }

    // ── Layer 2: Speed lines ──
    for (i in 0 until 12) {
        val speedLineY = pixelSnap(size.height * (0.15f + i * 0.05f), pixelSnapPx)
        // Lines wrap over width + 300 and start 150 px left, so they enter and leave off-screen.
        // pixelSnap truncates toward zero, so a negative offset such as -5 with a 4 px grid snaps
        // to -4, not -8.
        val speedLineOffset = pixelSnap((speedLinePhase.value * 200f + i * 60f) % (size.width + 300f) - 150f, pixelSnapPx)
        // Lengths cycle 80, 120, 160 and 200 px with i % 4, and alphas cycle with i % 3.
        val lineLength = pixelSnap(80f + (i % 4) * 40f, pixelSnapPx)
        val lineAlpha = 0.15f + (i % 3) * 0.08f

        val lineSegments = (lineLength / pixelSnapPx).toInt()
        for (seg in 0 until lineSegments) {
            val segX = speedLineOffset + seg * pixelSnapPx
            // Segments fade along the line to 30% of its alpha at the far end. Segments outside
            // 0..width are skipped rather than clipped.
            val segAlpha = lineAlpha * (1f - seg.toFloat() / lineSegments * 0.7f)
            if (segX >= 0 && segX < size.width) {
                drawRect(
                    color = Color(0xFF00D4FF).copy(alpha = segAlpha),
                    topLeft = Offset(segX, speedLineY),
                    size = Size(pixelSnapPx, pixelSnapPx)
                )
            }
        }
    }

    // ── Layer 3: Checkered floor (perspective) ──
    val floorHorizon = size.height * 0.55f
    val checkerRows = 10
    val baseCheckerSize = 32f
    for (row in 0 until checkerRows) {
        val rowDepth = row.toFloat()
        // The scale grows from 1.0 to 3.25 across ten rows, widening tiles and increasing the gap
        // between rows toward the viewer.
        val perspectiveScale = 1f + rowDepth * 0.25f
        val rowY = pixelSnap(floorHorizon + rowDepth * 12f * perspectiveScale, pixelSnapPx)
        val rowAlpha = 0.5f - rowDepth * 0.04f
        val tileSize = baseCheckerSize * perspectiveScale

        val effectiveWidth = size.width * perspectiveScale
        // Rows wider than the canvas start at a negative x so they stay centred; columns off the
        // left are dropped by the bounds test below.
        val startX = (size.width - effectiveWidth) / 2
        val checkerSize = pixelSnap(tileSize, pixelSnapPx).coerceAtLeast(pixelSnapPx)
        // Two extra columns, plus starting at -1, keep the row covered while scrollOffset slides
        // it left by up to two tiles.
        val cols = (effectiveWidth / checkerSize).toInt() + 2
        val rowHeight = pixelSnap(10f * perspectiveScale, pixelSnapPx).coerceAtLeast(pixelSnapPx)

        // The scroll wraps at two tiles, so the light/dark parity repeats exactly and the wrap is
        // invisible.
        val scrollOffset = pixelSnap((checkerPhase.value * 80f * perspectiveScale) % (checkerSize * 2), pixelSnapPx)

        for (col in -1 until cols) {
            val isLight = (col + row) % 2 == 0
            val cx = pixelSnap(startX + col * checkerSize - scrollOffset, pixelSnapPx)
            if (cx + checkerSize > 0 && cx < size.width) {
                val color = if (isLight) Color(0xFF2E5A8F).copy(alpha = rowAlpha) else Color(0xFF0A1628).copy(alpha = rowAlpha)
                // Clamping the left edge to 0 and trimming the width keeps every tile inside the
                // canvas horizontally.
                drawRect(
                    color = color,
                    topLeft = Offset(cx.coerceAtLeast(0f), rowY),
                    size = Size(checkerSize.coerceAtMost(size.width - cx.coerceAtLeast(0f)), rowHeight)
                )
            }
        }
    }

    // ── Layer 4: Floating sparkle stars ──
    for (i in 0 until 5) {
        // Five sparkles step across 0.18 to 0.86 of the width, alternating between two heights,
        // and hover ±12 px.
        val baseX = size.width * (0.18f + i * 0.17f)
        val baseY = size.height * (0.28f + (i % 2) * 0.12f)
        val hoverY = pixelSnap(sin(ringPhase.value + i * 0.8f) * 12f, pixelSnapPx)
        val starTwinkle = if (sin(ringPhase.value * 2 + i) > 0) 1f else 0.6f
        
        val px = pixelSnap(baseX + cos(ringPhase.value * 0.5f + i) * 16f, pixelSnapPx)
        val py = pixelSnap(baseY + hoverY, pixelSnapPx)
        
        val starArmSize = pixelSnapPx * 1.5f
        val coreColor = Color.White.copy(alpha = starTwinkle)
        val midColor = Color(0xFFCCE6FF).copy(alpha = starTwinkle * 0.7f)
        val haloColor = Color(0xFF99CCFF).copy(alpha = starTwinkle * 0.4f)

        val outerOffset = starArmSize * 2
        // Each sparkle is a cross of pixel blocks: a five-block core, a middle ring at two arm
        // lengths and a halo at three, fading 1.0, 0.7 and 0.4.
        drawRect(color = haloColor, topLeft = Offset(px, py - starArmSize * 3), size = Size(starArmSize, starArmSize))
        drawRect(color = haloColor, topLeft = Offset(px, py + outerOffset), size = Size(starArmSize, starArmSize))
        drawRect(color = haloColor, topLeft = Offset(px - starArmSize * 3, py), size = Size(starArmSize, starArmSize))
        drawRect(color = haloColor, topLeft = Offset(px + outerOffset, py), size = Size(starArmSize, starArmSize))

        val midOffset = starArmSize
        drawRect(color = midColor, topLeft = Offset(px, py - starArmSize * 2), size = Size(starArmSize, starArmSize))
        drawRect(color = midColor, topLeft = Offset(px, py + midOffset), size = Size(starArmSize, starArmSize))
        drawRect(color = midColor, topLeft = Offset(px - starArmSize * 2, py), size = Size(starArmSize, starArmSize))
        drawRect(color = midColor, topLeft = Offset(px + midOffset, py), size = Size(starArmSize, starArmSize))

        drawRect(color = coreColor, topLeft = Offset(px, py - starArmSize), size = Size(starArmSize, starArmSize))
        drawRect(color = coreColor, topLeft = Offset(px - starArmSize, py), size = Size(starArmSize, starArmSize))
        drawRect(color = coreColor, topLeft = Offset(px, py), size = Size(starArmSize, starArmSize))
        drawRect(color = coreColor, topLeft = Offset(px + starArmSize, py), size = Size(starArmSize, starArmSize))
        drawRect(color = coreColor, topLeft = Offset(px, py + starArmSize), size = Size(starArmSize, starArmSize))
    }

    // ── Layer 5: Light bar ──
    val lightBarY = pixelSnap(size.height * 0.02f, pixelSnapPx)
    val lightBarHeight = pixelSnapPx * 2
    val segmentCount = (size.width / pixelSnapPx).toInt()
    for (i in 0 until segmentCount) {
        val x = i * pixelSnapPx
        val distFromCenter = abs(x - size.width / 2) / (size.width / 2)
        val alpha = (0.4f - distFromCenter * 0.35f).coerceAtLeast(0f)
        if (alpha > 0.05f) {
            drawRect(
                color = Color(0xFF0099FF).copy(alpha = alpha),
                topLeft = Offset(x, lightBarY),
                size = Size(pixelSnapPx, lightBarHeight)
            )
        }
    }

    // ── Layer 6: Scanlines ──
    for (y in 0..(size.height / 2).toInt()) {
        // One 1 px dark line every 2 px covers the whole height at 0.12 alpha.
        drawRect(
            color = Color.Black.copy(alpha = 0.12f),
            topLeft = Offset(0f, y * 2f),
            size = Size(size.width, 1f)
        )
    }
}

// Terminal-style animated background: a blinking cursor, a typing loop that
// reveals scripted commands line by line, and auto-scrolling of the output list.
@Composable
private fun TerminalBackground(
  theme: ThemeOption,
  modifier: Modifier = Modifier,
) {
  // These three states drive the view: the visible lines, how many characters of the typed line to
  // show, and the cursor's blink. The coroutines below write them, and terminalLazyContent reads
  // them.
  val displayedLines = remember { mutableStateOf(emptyList<TerminalLine>()) }
  val currentCharIndex = remember { mutableIntStateOf(0) }
  val cursorBlink = remember { mutableStateOf(true) }
  // The Material scheme is read during composition, so IDE colours update when the scheme changes
  // and this function recomposes.
  val scheme = MaterialTheme.colorScheme
  val config = when (theme) {
    ThemeOption.IDE -> ideTerminalThemeConfig(scheme)
    else -> getTerminalThemeConfig(theme)
  }
  // The list state is remembered here so the scroll effect below can move the LazyColumn that uses
  // it.
  val listState = rememberLazyListState()

  // Blinking cursor
  LaunchedEffect(Unit) {
    while (true) {
      // The cursor toggles every 500 ms, a full blink each second, independently of typing.
      delay(500)
      cursorBlink.value = !cursorBlink.value
    }
  }

  // Terminal line generator
  LaunchedEffect(Unit) {
    // Commands are captured when the effect starts; with a Unit key, a later config is not picked
    // up until the view is recreated.
    val commands = config.terminalCommands

    while (true) {
      for (command in commands) {
        // Type out the command prompt
        displayedLines.value = displayedLines.value + TerminalLine("", command.type, command.prefix)
        // lineIndex stays valid while typing, because lines are only trimmed after a command's
        // output is added.
        val lineIndex = displayedLines.value.size - 1

        for (charIndex in command.text.indices) {
          // The index is set before the line text grows, so the row and cursor agree. At 40 ms per
          // character, a 25-character command takes about one second.
          currentCharIndex.intValue = charIndex + 1
          // A new list is stored rather than the old one mutated, because the state compares
          // values and a change made in place would not notify readers. copy's first positional
          // argument is text, matching TerminalLine(text, type, prefix).
          displayedLines.value = displayedLines.value.toMutableList().also { list ->
            list[lineIndex] = list[lineIndex].copy(command.text.substring(0, charIndex + 1))
          }
          delay(40)
        }

        // Wait a bit after typing completes
        delay(800)

        // Show output lines
        for (outputLine in command.output) {
          // Output lines arrive whole, 50 ms apart, typed as OUTPUT so they are never treated as
          // the line being typed.
          displayedLines.value = displayedLines.value + TerminalLine(outputLine, TerminalLineType.OUTPUT, "")
          delay(50)
        }

        // Keep last 8 lines visible
        if (displayedLines.value.size > 8) {
          // The list is trimmed to the newest 8 after each command. Example: 6 lines plus a
          // command and 3 outputs make 10, so 2 are dropped. Between trims, the list can briefly
          // exceed 8.
          displayedLines.value = displayedLines.value.drop(displayedLines.value.size - 8)
        }

        delay(1500)
      }

      // Clear and restart with fresh terminal look
      delay(3000)
      // After all commands and a 3 s pause, the screen clears and the script restarts. With an
      // empty command list, this loop only waits 3 s and clears.
      displayedLines.value = emptyList()
    }
  }

  // Keep the newest line in view
  LaunchedEffect(displayedLines.value.size) {
    // The key is the line count, so typing characters does not scroll but each new line does. The
    // empty check avoids scrolling to index -1 after a clear.
    if (displayedLines.value.isNotEmpty()) {
      listState.animateScrollToItem(displayedLines.value.size - 1)
    }
  }

  // Offset.Infinite as the end makes the gradient run corner to corner at any size.
  Box(
    modifier = modifier
      .fillMaxSize()
      .background(
        brush = Brush.linearGradient(
          colors = config.backgroundColors,
          start = Offset.Zero,
          end = Offset.Infinite,
        )
      ),
    contentAlignment = Alignment.TopStart
  ) {
    // Soft accent glow for Dracula theme
    if (theme == ThemeOption.DRACULA) {
      // The Dracula glow uses the radial gradient's default centre and a 30 dp blur, so it reads
      // as a soft wash under the text.
      Box(
        modifier = Modifier
          .fillMaxSize()
          .background(
            brush = Brush.radialGradient(
              colors = listOf(
                config.accentColor.copy(alpha = 0.08f),
                Color.Transparent
              ),
            )
          )
          .blur(30.dp)
      )
    }
    // Faint CRT scanline texture overlay
    Column(
      modifier = Modifier.fillMaxSize(),
      verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
      // Each 1 dp line is followed by 3 dp of spacing, so 300 lines cover 1200 dp; a taller window
      // has no lines past that.
      repeat(300) {
        Box(
          modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(Color.Black.copy(alpha = 0.03f))
        )
      }
    }
    // The 0.85 layer alpha softens the terminal text as a whole, so lines behind it remain faintly
    // visible.
    Column(
      modifier = Modifier
        .fillMaxSize()
        .graphicsLayer { terminalGraphicsLayer(this) },
      verticalArrangement = Arrangement.Top
    ) {
      LazyColumn(
        modifier = Modifier
          .fillMaxSize()
          .padding(horizontal = 12.dp, vertical = 8.dp),
        state = listState,
        verticalArrangement = Arrangement.spacedBy(2.dp),
      ) {
        // The LazyListScope receiver is passed explicitly so the row-building helper can add items
        // to this list.
        terminalLazyContent(displayedLines, config, cursorBlink, currentCharIndex, this)
      }
    }
  }
}

// State accessors, graphics-layer blocks and recompose blocks used by the animated backgrounds.

@Composable
private fun desktopDynamicBackgroundViewRecomposeAgain(modifier: Modifier?) =
    DesktopDynamicBackgroundView(modifier ?: Modifier)

// === Animation State Setters ===

// Terminal
private fun setTerminalDisplayedLines(displayedLines: MutableState<List<TerminalLine>>, v: List<TerminalLine>) { displayedLines.value = v }

/**
 * This uses themeOpacity, a different AmbientBackgroundStyle field from the opacity read in
 * DesktopDynamicBackgroundView.
 */
private fun ambientThemeAlpha(ambient: AmbientBackgroundStyle, graphicsLayer: GraphicsLayerScope) {
    graphicsLayer.alpha = ambient.themeOpacity
}

private fun spaceNebulaPhase(nebulaPhase: MutableState<Float>): Float = nebulaPhase.value

private fun ambientLayerAlpha2(opacity: Float, graphicsLayer: GraphicsLayerScope) {
    graphicsLayer.alpha = opacity
}

/**
 * A null modifier falls back to the empty Modifier before delegating, so the view always receives
 * a non-null chain.
 */
@Composable
private fun terminalLayerRecompose(modifier: Modifier?) { DesktopDynamicBackgroundView(modifier ?: Modifier) }

private fun ambientLayerAlpha1(opacity: Float, graphicsLayer: GraphicsLayerScope) {
    graphicsLayer.alpha = opacity
}

private fun christmasWindPhase(windPhase: MutableState<Float>): Float = windPhase.value

private fun spaceParallaxSlow(parallaxSlow: MutableState<Float>): Float = parallaxSlow.value

private fun solarpunkSunPhase(sunPhase: MutableState<Float>): Float = sunPhase.value

private fun ambientLayerAlpha10(opacity: Float, graphicsLayer: GraphicsLayerScope) {
    graphicsLayer.alpha = opacity
}

@Composable
private fun desktopDynamicBackgroundViewRecomposeLast(modifier: Modifier?) =
    DesktopDynamicBackgroundView(modifier ?: Modifier)

private fun countryLayerAlpha(countryOpacity: Float, graphicsLayer: GraphicsLayerScope) {
    graphicsLayer.alpha = countryOpacity
}

private fun ambientLayerAlpha3(opacity: Float, graphicsLayer: GraphicsLayerScope) {
    graphicsLayer.alpha = opacity
}

private fun ambientLayerAlpha4(opacity: Float, graphicsLayer: GraphicsLayerScope) {
    graphicsLayer.alpha = opacity
}

private fun ambientLayerAlpha5(opacity: Float, graphicsLayer: GraphicsLayerScope) {
    graphicsLayer.alpha = opacity
}

private fun ambientLayerAlpha6(opacity: Float, graphicsLayer: GraphicsLayerScope) {
    graphicsLayer.alpha = opacity
}

private fun ambientLayerAlpha7(opacity: Float, graphicsLayer: GraphicsLayerScope) {
    graphicsLayer.alpha = opacity
}

private fun ambientLayerAlpha8(opacity: Float, graphicsLayer: GraphicsLayerScope) {
    graphicsLayer.alpha = opacity
}

private fun ambientLayerAlpha9(opacity: Float, graphicsLayer: GraphicsLayerScope) {
    graphicsLayer.alpha = opacity
}

private fun ambientLayerAlpha11(opacity: Float, graphicsLayer: GraphicsLayerScope) {
    graphicsLayer.alpha = opacity
}

private fun ambientLayerAlpha12(opacity: Float, graphicsLayer: GraphicsLayerScope) {
    graphicsLayer.alpha = opacity
}

private fun ambientLayerAlpha13(opacity: Float, graphicsLayer: GraphicsLayerScope) {
    graphicsLayer.alpha = opacity
}

private fun ambientLayerAlpha14(opacity: Float, graphicsLayer: GraphicsLayerScope) {
    graphicsLayer.alpha = opacity
}

private fun ambientLayerAlpha15(opacity: Float, graphicsLayer: GraphicsLayerScope) {
    graphicsLayer.alpha = opacity
}

private fun ambientLayerAlpha16(opacity: Float, graphicsLayer: GraphicsLayerScope) {
    graphicsLayer.alpha = opacity
}

private fun ambientLayerAlpha17(opacity: Float, graphicsLayer: GraphicsLayerScope) {
    graphicsLayer.alpha = opacity
}

private fun ambientLayerAlpha18(opacity: Float, graphicsLayer: GraphicsLayerScope) {
    graphicsLayer.alpha = opacity
}

// Christmas
private fun setChristmasWindPhase(windPhase: MutableState<Float>, v: Float) { windPhase.value = v }

// Genesis
// Snaps a coordinate down to the pixel grid of the given size.
private fun pixelSnap(value: Float, pixelSize: Float): Float = (value / pixelSize).toInt() * pixelSize

private fun genesisSpeedLinePhase(speedLinePhase: MutableState<Float>): Float = speedLinePhase.value

private fun setGenesisSpeedLinePhase(speedLinePhase: MutableState<Float>, v: Float) { speedLinePhase.value = v }

private fun genesisCheckerPhase(checkerPhase: MutableState<Float>): Float = checkerPhase.value

private fun setGenesisCheckerPhase(checkerPhase: MutableState<Float>, v: Float) { checkerPhase.value = v }

private fun genesisRingPhase(ringPhase: MutableState<Float>): Float = ringPhase.value

private fun setGenesisRingPhase(ringPhase: MutableState<Float>, v: Float) { ringPhase.value = v }

private fun genesisStarPhase(starPhase: MutableState<Float>): Float = starPhase.value

private fun setGenesisStarPhase(starPhase: MutableState<Float>, v: Float) { starPhase.value = v }

// Space
private fun setSpaceNebulaPhase(nebulaPhase: MutableState<Float>, v: Float) { nebulaPhase.value = v }

private fun spaceStarTwinkle(starTwinkle: MutableState<Float>): Float = starTwinkle.value

private fun setSpaceStarTwinkle(starTwinkle: MutableState<Float>, v: Float) { starTwinkle.value = v }

private fun spaceShootingStarPhase(shootingStarPhase: MutableState<Float>): Float = shootingStarPhase.value

private fun setSpaceShootingStarPhase(shootingStarPhase: MutableState<Float>, v: Float) { shootingStarPhase.value = v }

private fun setSpaceParallaxSlow(parallaxSlow: MutableState<Float>, v: Float) { parallaxSlow.value = v }

private fun spaceParallaxMedium(parallaxMedium: MutableState<Float>): Float = parallaxMedium.value

private fun setSpaceParallaxMedium(parallaxMedium: MutableState<Float>, v: Float) { parallaxMedium.value = v }

private fun spaceParallaxFast(parallaxFast: MutableState<Float>): Float = parallaxFast.value

private fun setSpaceParallaxFast(parallaxFast: MutableState<Float>, v: Float) { parallaxFast.value = v }

// Floating shapes
private fun floatingShapesFloatPhase(floatPhase: MutableState<Float>): Float = floatPhase.value

private fun setFloatingShapesFloatPhase(floatPhase: MutableState<Float>, v: Float) { floatPhase.value = v }

private fun floatingShapesWobblePhase(wobblePhase: MutableState<Float>): Float = wobblePhase.value

private fun setFloatingShapesWobblePhase(wobblePhase: MutableState<Float>, v: Float) { wobblePhase.value = v }

// Solarpunk
private fun setSolarpunkSunPhase(sunPhase: MutableState<Float>, v: Float) { sunPhase.value = v }

// Terminal
internal fun terminalDisplayedLines(displayedLines: MutableState<List<TerminalLine>>): List<TerminalLine> = displayedLines.value

internal fun terminalCurrentCharIndex(currentCharIndex: MutableIntState): Int = currentCharIndex.intValue

private fun setTerminalCurrentCharIndex(currentCharIndex: MutableIntState, v: Int) { currentCharIndex.intValue = v }

internal fun terminalCursorBlink(cursorBlink: MutableState<Boolean>): Boolean = cursorBlink.value

private fun setTerminalCursorBlink(cursorBlink: MutableState<Boolean>, v: Boolean) { cursorBlink.value = v }

// Canvas content of the chaos-red background; the glow intensity is read from the animated state on every use.
private fun DrawScope.drawChaosRedBackground(glowIntensity: MutableState<Float>) {
    // The gradient ends at half the width but the circle reaches 0.6, so the outer band is
    // Transparent. Ring radii grow with the glow: at 0.7 they are 0.22, 0.32 and 0.42 of the
    // width.
    val centerX = size.width / 2
    val centerY = size.height / 2

    // Chaos red center with intense red
    val chaosRed = Brush.radialGradient(
        colors = listOf(
            Color(0xFFE61A1A).copy(alpha = glowIntensity.value * 0.8f),
            Color(0xFFCC0D0D).copy(alpha = glowIntensity.value * 0.5f),
            Color(0xFF990505).copy(alpha = glowIntensity.value * 0.3f),
            Color.Transparent
        ),
        center = Offset(centerX, centerY),
        radius = size.width * 0.5f
    )

    drawCircle(
        brush = chaosRed,
        radius = size.width * 0.6f,
        center = Offset(centerX, centerY)
    )

    // Pulsing red rings
    for (i in 0..2) {
        drawCircle(
            color = Color(0xFFFF1A1A).copy(alpha = glowIntensity.value * 0.3f * (1f - i * 0.3f)),
            radius = size.width * (0.15f + glowIntensity.value * 0.1f + i * 0.1f),
            center = Offset(centerX, centerY),
            style = Stroke(width = 2.dp.toPx())
        )
    }

    // Eight rays spreading from the center, one every 45 degrees
    for (i in 0..7) {
        // Each ray is laid out pointing right from the centre and rotated about the centre in
        // 45-degree steps. Its gradient runs in the unrotated coordinates, from the centre to the
        // right edge.
        rotate(degrees = i * 45f, pivot = Offset(centerX, centerY)) {
            drawRect(
                brush = Brush.horizontalGradient(
                    colors = listOf(
                        Color(0xFFCC0D0D).copy(alpha = glowIntensity.value * 0.4f),
                        Color(0xFF990505).copy(alpha = glowIntensity.value * 0.2f),
                        Color.Transparent
                    ),
                    startX = centerX,
                    endX = size.width
                ),
                topLeft = Offset(centerX, centerY - 1.dp.toPx()),
                size = Size(size.width * 0.4f, 2.dp.toPx())
            )
        }
    }
}

// SNES: Pixel art retro console
@Composable
private fun SNESBackground(modifier: Modifier = Modifier) {
    // The scroll offset spans 0 to 1024 over 30 s (about 34 a second), and the pulse swings 0.6 to
    // 1 and back every 3 s.
    var scrollOffset by remember { mutableStateOf(0f) }
    var pixelPulse by remember { mutableStateOf(0.6f) }

    LaunchedEffect(Unit) {
        // The first infinite animate is launched separately because animate suspends until
        // cancelled; called directly, it would block the pulse animation below from ever starting.
        launch {
            animate(
                initialValue = 0f,
                targetValue = 1024f,
                animationSpec = infiniteRepeatable(
                    animation = tween(30000, easing = LinearEasing),
                    repeatMode = RepeatMode.Restart
                )
            ) { value, _ -> scrollOffset = value }
        }
        animate(
            initialValue = 0.6f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(1500, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse
            )
        ) { value, _ -> pixelPulse = value }
    }

    Canvas(modifier = modifier.fillMaxSize()) {
        // Perspective floor: widening gradient lines with vertical grid ticks
        for (row in 0 until 20) {
            // Twenty floor lines step down 20 px from mid-height. Each is wider by 15%, reaching
            // 3.85 times the width, and fainter by 0.015 alpha.
            val perspective = 1f + row * 0.15f
            val y = size.height * 0.5f + row * 20f
            val opacity = 0.3f - row * 0.015f

            drawRect(
                brush = Brush.horizontalGradient(
                    colors = listOf(
                        Color(0xFF4F436B).copy(alpha = opacity),
                        Color(0xFF918A99).copy(alpha = opacity * 0.8f),
                        Color(0xFF4F436B).copy(alpha = opacity)
                    )
                ),
                topLeft = Offset((size.width - size.width * perspective) / 2, y - 1f),
                size = Size(size.width * perspective, 2f)
            )

            // Each floor line gets eight 100 px vertical ticks, spaced by an eighth of its widened
            // width and centred in each slot.
            for (col in 0 until 8) {
                val spacing = size.width * perspective / 8
                val x = (size.width - size.width * perspective) / 2 + spacing * col
                drawRect(
                    color = Color(0xFF4F436B).copy(alpha = opacity * 0.5f),
                    topLeft = Offset(x + spacing / 2 - 0.5f, y - 50f),
                    size = Size(1f, 100f)
                )
            }
        }

        // Floating 3x3 pixel clusters
        for (i in 0 until 6) {
            // Clusters sit in two rows of three, at 0.1, 0.5 and 0.9 of the width and 0.2 and 0.5
            // of the height (i / 3 is integer division).
            val baseX = size.width * (0.1f + i % 3 * 0.4f)
            val baseY = size.height * (0.2f + i / 3 * 0.3f)
            val blockSize = 16f

            for (row in 0 until 3) {
                for (col in 0 until 3) {
                    // The scroll offset grows about 34 a second, so the sine moves about 17
                    // radians a second and clusters sway roughly 2.7 times a second within ±20 by
                    // ±15 px.
                    val blockX = baseX + sin(scrollOffset * 0.5f + i) * 20f + col * blockSize - blockSize
                    val blockY = baseY + cos(scrollOffset * 0.3f + i) * 15f + row * blockSize - blockSize
                    drawRect(
                        color = Color(
                            red = 0.31f + row * 0.1f,
                            green = 0.26f + col * 0.1f,
                            blue = 0.68f - (row + col) * 0.05f
                        ).copy(alpha = 0.4f + sin(pixelPulse + i) * 0.2f),
                        topLeft = Offset(blockX, blockY),
                        size = Size(blockSize, blockSize)
                    )
                }
            }
        }

        // Horizontal colour bands
        for (i in 0 until 3) {
            // The bands sit at 0.1, 0.45 and 0.8 of the height, and their alpha swings between 0.2
            // and 0.8 with the scroll offset.
            val yOffset = size.height * (0.1f + i * 0.35f)
            drawRect(
                brush = Brush.horizontalGradient(
                    colors = listOf(
                        Color.Transparent,
                        Color(0xFF8B4A6B).copy(alpha = 0.3f),
                        Color(0xFF9B7A4B).copy(alpha = 0.3f),
                        Color(0xFF5B7A4B).copy(alpha = 0.3f),
                        Color(0xFF4B6A7A).copy(alpha = 0.3f),
                        Color(0xFF4F436B).copy(alpha = 0.3f),
                        Color(0xFF6B4A7B).copy(alpha = 0.3f),
                        Color.Transparent
                    )
                ),
                topLeft = Offset(0f, yOffset - 2f),
                size = Size(size.width, 4f),
                alpha = 0.5f + sin(scrollOffset + i) * 0.3f
            )
        }

        // Scanlines every 4px
        for (line in 0..(size.height / 4).toInt()) {
            // A 1 px line every 4 px at 0.05 alpha gives the faint scanline texture.
            drawRect(
                color = Color.Black.copy(alpha = 0.05f),
                topLeft = Offset(0f, line * 4f),
                size = Size(size.width, 1f)
            )
        }
    }
}

@Composable
private fun VoxelBackground(modifier: Modifier = Modifier) {
    // The phase runs exactly 0 to 2π, a full sine period, so the 5 s restart cannot be seen.
    var pixelGridPhase by remember { mutableStateOf(0f) }

    LaunchedEffect(Unit) {
        animate(
            initialValue = 0f,
            targetValue = 2 * Math.PI.toFloat(),
            animationSpec = infiniteRepeatable(
                animation = tween(5000, easing = LinearEasing),
                repeatMode = RepeatMode.Restart
            )
        ) { value, _ -> pixelGridPhase = value }
    }

    Canvas(modifier = modifier.fillMaxSize()) {
        val blockSize = 32.dp.toPx()
        // Two extra rows and columns, with inclusive ranges, make the grid overrun the edges so no
        // partial gap shows.
        val rows = (size.height / blockSize).toInt() + 2
        val cols = (size.width / blockSize).toInt() + 2

        for (row in 0..rows) {
            for (col in 0..cols) {
                // Alpha moves between 0.03 and 0.07. The row + col term sends the ripple
                // diagonally, and the 1 px gap left by blockSize - 1 forms the grid lines.
                val alpha = 0.05f + sin(pixelGridPhase + (row + col) * 0.2f) * 0.02f
                drawRect(
                    color = Color(0xFF737073).copy(alpha = alpha),
                    topLeft = Offset(col * blockSize, row * blockSize),
                    size = Size(blockSize - 1, blockSize - 1)
                )
            }
        }
    }
}

// Backgrounds and helpers the switch and the views above call.

/** The full-screen backgrounds [getBackgroundContent] can show. */
sealed interface BackgroundState {
    /**
     * Data objects give each state a readable toString and value equality with no fields.
     */
    data object DarkSpace : BackgroundState
    data object OldWorld : BackgroundState
    data object Christmas : BackgroundState
}

@Composable
private fun HornedRatBackground(modifier: Modifier = Modifier) {
    // The phase grows 0.02 per roughly 33 ms, and the draw block below reads the state object so
    // each tick only redraws.
    val animationPhase = remember { mutableStateOf(0f) }
    LaunchedEffect(Unit) {
        // About 0.6 per second, so the mist pulses once every 10 s or so.
        while (true) {
            animationPhase.value += 0.02f
            delay(33L)
        }
    }
    Canvas(
        modifier = modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF0F120A), Color(0xFF1E2A0C))))
    ) {
        drawHornedRatContent(animationPhase)
    }
}

@Composable
private fun FatherOfDarknessBackground(modifier: Modifier = Modifier) {
    // With 21 embers over seven columns, each column carries three.
    val emberCount = 21
    // Seeds in [0, 3) give each ember its own speed, size and start height (see the scene).
    val emberSeeds = remember { List(emberCount) { hash01(it * 31 + 7) * 3f } }
    val emberFlow = remember { mutableStateOf(0f) }
    val runeGlow = remember { mutableStateOf(0f) }
    LaunchedEffect(Unit) {
        // About 1.2 flow per second, so an ember takes 8 to 14 s to rise across the screen.
        while (true) {
            emberFlow.value += 0.04f
            // The rune glow swings between 0.2 and 1.0, at half the ember flow rate.
            runeGlow.value = 0.6f + 0.4f * sin(emberFlow.value * 0.5f)
            delay(33L)
        }
    }
    Canvas(
        modifier = modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF0A0A10), Color(0xFF241A38))))
    ) {
        drawFatherOfDarknessScene(emberCount, emberSeeds, emberFlow, runeGlow)
    }
}

/**
 * Shapes of one kind rising over a gradient, in three layers: small slow faint ones behind large
 * quick bright ones.
 */
@Composable
private fun FloatingShapesBackground(
    shapeType: FloatingShapeType,
    shapeColors: List<Color>,
    gradientColors: List<Color>,
    modifier: Modifier = Modifier,
) {
    val floatPhase = remember { mutableStateOf(0f) }
    val wobblePhase = remember { mutableStateOf(0f) }
    LaunchedEffect(Unit) {
        while (true) {
            // The float phase grows 0.01 a tick and the wobble 0.03, so sideways sway runs three
            // times faster than the rise.
            setFloatingShapesFloatPhase(floatPhase, floatingShapesFloatPhase(floatPhase) + 0.01f)
            setFloatingShapesWobblePhase(wobblePhase, floatingShapesWobblePhase(wobblePhase) + 0.03f)
            delay(33L)
        }
    }
    Canvas(modifier = modifier.fillMaxSize().background(Brush.verticalGradient(gradientColors))) {
        // Layer is index % 3, so the 24 shapes split 8 to a layer. Layers get sizes of 14, 24 and
        // 34 dp, speeds of 0.6, 1.0 and 1.4, and base opacities of 0.35, 0.55 and 0.75.
        repeat(24) { index ->
            val layer = index % 3
            drawFloatingShape(
                shapeType = shapeType,
                index = index,
                floatPhase = floatPhase.value,
                wobblePhase = wobblePhase.value,
                colors = shapeColors,
                shapeSize = (14 + layer * 10).dp.toPx(),
                speedMultiplier = 0.6f + layer * 0.4f,
                baseOpacity = 0.35f + layer * 0.2f,
            )
        }
    }
}

/** Calls [step] on every frame with the seconds since the previous one, until cancelled. */
private suspend fun onEachFrame(step: (Float) -> Unit) {
    // The first frame only records a timestamp, so the first step gets a small dt instead of the
    // time since the epoch.
    var last = withFrameNanos { it }
    while (true) {
        withFrameNanos { now ->
            step((now - last) / 1_000_000_000f)
            last = now
        }
    }
}

/**
 * Brings the horizontal grid lines toward the viewer. It wraps after one 30 px row, where every
 * line stands where its neighbour stood, so the jump can't be seen.
 */
private suspend fun animateGridOffset(animationSpeed: Float, state: MutableState<Float>) =
    onEachFrame { dt -> state.value = (state.value - dt * animationSpeed * 3f).mod(30f) }

/** Sways the fan of vertical lines a little wider and narrower. */
private suspend fun animateVerticalLineOffset(animationSpeed: Float, state: MutableState<Float>) {
    // With the default speed of 8, t grows 0.4 a second, so one sway lasts about 16 s and the
    // offset swings ±10.
    var t = 0f
    onEachFrame { dt ->
        t += dt * animationSpeed * 0.05f
        state.value = sin(t) * 10f
    }
}

/** Rocks the vertical lines from side to side; a steady scroll would jump when it wrapped. */
private suspend fun animateHorizontalScroll(animationSpeed: Float, state: MutableState<Float>) {
    // With speed 8, t grows 0.16 a second, so a full rock lasts about 39 s and spans ±60 px.
    var t = 0f
    onEachFrame { dt ->
        t += dt * animationSpeed * 0.02f
        state.value = sin(t) * 60f
    }
}

/** Nebulae, three parallax star layers and, for 2 s in every 10, a shooting star. */
private fun drawSpaceBackground(
    nebulaPhase: Float,
    starTwinkle: Float,
    parallaxSlow: Float,
    parallaxMedium: Float,
    parallaxFast: Float,
    shootingStarPhase: Float,
    drawScope: DrawScope,
) = with(drawScope) {
    // Layers are drawn far to near, so close stars paint over medium ones, which paint over
    // distant ones and the nebulae.
    drawNebulae(nebulaPhase)
    drawDistantStars(starTwinkle, parallaxSlow)
    drawMediumStars(starTwinkle, parallaxMedium)
    drawCloseStars(starTwinkle, parallaxFast)
    // The phase grows 0.5 a second: one cycle is 5 units, and the star flies during the first.
    val cycle = (shootingStarPhase / 5f).toInt()
    val t = shootingStarPhase % 5f
    if (t < 1f) {
        val head = Offset(
            size.width * (0.1f + 0.5f * hash01(cycle) + 0.3f * t),
            size.height * (0.05f + 0.3f * hash01(cycle + 1) + 0.2f * t),
        )
        // The tail trails 90 px left and 60 px above the head, matching the down-right motion of
        // the flight. The gradient fades in from the tail, and the head's alpha drops from 1 to 0
        // as t nears 1.
        val tail = head - Offset(90f, 60f)
        drawLine(
            brush = Brush.linearGradient(listOf(Color.Transparent, Color.White.copy(alpha = 1f - t)), tail, head),
            start = tail,
            end = head,
            strokeWidth = 2f,
        )
    }
}

/** A fixed pseudo-random value in [0, 1) for [n], so seeded positions stay put between frames. */
private fun hash01(n: Int): Float {
    // Int multiplication wraps on overflow, and ushr shifts in zeros. The result is the same for
    // the same n on every call.
    var h = n * -0x61c88647
    h = (h xor (h ushr 16)) * 0x45d9f3b
    h = h xor (h ushr 16)
    // Shifting right by 8 leaves a 24-bit non-negative value, so dividing by 2^24 lands in [0, 1).
    return (h ushr 8) / 16_777_216f
}

/** Keeps the terminal text a little behind the scanlines and the accent glow. */
private fun terminalGraphicsLayer(scope: GraphicsLayerScope) {
    scope.alpha = 0.85f
}

/**
 * One row per displayed line. Only a typed last line is current: output lines arrive whole, and
 * cutting them at the command's character count would clip them.
 */
private fun terminalLazyContent(
    displayedLines: MutableState<List<TerminalLine>>,
    config: TerminalThemeConfig,
    cursorBlink: MutableState<Boolean>,
    currentCharIndex: MutableIntState,
    scope: LazyListScope,
) {
    // The list is read once per composition of the LazyColumn content, so a new list recomposes
    // the rows. Its last index then marks the line being typed.
    val lines = terminalDisplayedLines(displayedLines)
    scope.itemsIndexed(lines) { index, line ->
        TerminalLineView(
            line = line,
            config = config,
            isCurrentLine = index == lines.lastIndex && line.type != TerminalLineType.OUTPUT,
            cursorBlink = terminalCursorBlink(cursorBlink),
            currentCharIndex = terminalCurrentCharIndex(currentCharIndex),
        )
    }
}
