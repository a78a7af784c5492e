package com.selvivia.forces.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import com.selvivia.forcesmodels.AmbientBackgroundStyle

// State accessors, graphics-layer blocks and recompose blocks used by the animated backgrounds.

@Composable
private fun desktopDynamicBackgroundViewRecomposeAgain(modifier: Modifier?) =
    DesktopDynamicBackgroundView(modifier)

// === Animation State Setters ===

// Terminal
private fun setTerminalDisplayedLines(displayedLines: MutableState<List<TerminalLine>>, v: List<TerminalLine>) { displayedLines.value = v }

/**
 * The opacity comes from the style itself, not from a parameter, so every layer using this block
 * fades with ambient.themeOpacity. Setting alpha on the layer scope fades the whole layer,
 * children included, without changing what they draw.
 */
private fun ambientThemeAlpha(ambient: AmbientBackgroundStyle, graphicsLayer: GraphicsLayerScope) {
    graphicsLayer.alpha = ambient.themeOpacity
}

/**
 * Reading value registers the caller as a reader of this state, so a later write re-runs whichever
 * composition, layout or draw scope made the read.
 */
private fun spaceNebulaPhase(nebulaPhase: MutableState<Float>): Float = nebulaPhase.value

/**
 * The opacity is written as given and nothing here clamps it, so the caller keeps it within 0 to
 * 1.
 */
private fun ambientLayerAlpha2(opacity: Float, graphicsLayer: GraphicsLayerScope) {
    graphicsLayer.alpha = opacity
}

/**
 * Calls the full background view again with the same modifier, which may be null; it does not draw
 * the terminal layer on its own.
 */
@Composable
private fun terminalLayerRecompose(modifier: Modifier?) { DesktopDynamicBackgroundView(modifier) }

private fun ambientLayerAlpha1(opacity: Float, graphicsLayer: GraphicsLayerScope) {
    graphicsLayer.alpha = opacity
}

private fun christmasWindPhase(windPhase: MutableState<Float>): Float = windPhase.value

private fun spaceParallaxSlow(parallaxSlow: MutableState<Float>): Float = parallaxSlow.value

private fun solarpunkSunPhase(sunPhase: MutableState<Float>): Float = sunPhase.value

private fun ambientLayerAlpha10(opacity: Float, graphicsLayer: GraphicsLayerScope) {
    graphicsLayer.alpha = opacity
}

/**
 * Same re-entry as the other recompose blocks: the whole view, with the caller's modifier passed
 * through unchanged.
 */
@Composable
private fun desktopDynamicBackgroundViewRecomposeLast(modifier: Modifier?) =
    DesktopDynamicBackgroundView(modifier)

/**
 * Country layers take their own opacity rather than ambient.themeOpacity, so they can fade
 * independently of the theme.
 */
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
private fun Float.pixelSnap(pixelSize: Float): Float = (this / pixelSize).toInt() * pixelSize

private fun genesisSpeedLinePhase(speedLinePhase: MutableState<Float>): Float = speedLinePhase.value

/**
 * A write here invalidates every scope that read speedLinePhase, which is how advancing the phase
 * drives the redraw.
 */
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

/**
 * intValue reads the primitive Int, avoiding the boxing that reading value would incur.
 */
internal fun terminalCurrentCharIndex(currentCharIndex: MutableIntState): Int = currentCharIndex.intValue

/**
 * Writes the primitive int directly, matching the unboxed read in terminalCurrentCharIndex.
 */
private fun setTerminalCurrentCharIndex(currentCharIndex: MutableIntState, v: Int) { currentCharIndex.intValue = v }

internal fun terminalCursorBlink(cursorBlink: MutableState<Boolean>): Boolean = cursorBlink.value

/**
 * Only scopes that read this state through terminalCursorBlink are invalidated when it is toggled.
 */
private fun setTerminalCursorBlink(cursorBlink: MutableState<Boolean>, v: Boolean) { cursorBlink.value = v }
