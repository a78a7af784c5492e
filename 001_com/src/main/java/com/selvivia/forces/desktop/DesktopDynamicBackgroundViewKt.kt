package com.selvivia.forces.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.selvivia.forcesmodels.ThemeOption
import kotlinx.coroutines.delay

// Terminal-style animated background: a blinking cursor, a typing loop that
// reveals scripted commands line by line, and auto-scrolling of the output list.
// Declared elsewhere in this file:
//   fun terminalGraphicsLayer(scope: GraphicsLayerScope)
//   fun terminalLazyContent(displayedLines: MutableState<List<TerminalLine>>, config: TerminalThemeConfig, cursorBlink: MutableState<Boolean>, currentCharIndex: MutableIntState, scope: LazyListScope)
//   fun getTerminalThemeConfig(theme: ThemeOption): TerminalThemeConfig
//   fun ideTerminalThemeConfig(scheme: ColorScheme): TerminalThemeConfig
@Composable
private fun TerminalBackground(
  theme: ThemeOption,
  modifier: Modifier = Modifier,
) {
  val displayedLines = remember { mutableStateOf(emptyList<TerminalLine>()) }
  val currentCharIndex = remember { mutableIntStateOf(0) }
  val cursorBlink = remember { mutableStateOf(true) }
  val scheme = MaterialTheme.colorScheme
  val config = when (theme) {
    ThemeOption.IDE -> ideTerminalThemeConfig(scheme)
    else -> getTerminalThemeConfig(theme)
  }
  val listState = rememberLazyListState()

  // Blinking cursor
  LaunchedEffect(Unit) {
    while (true) {
      // Toggling every 500ms gives a one-second blink cycle.
      delay(500)
      cursorBlink.value = !cursorBlink.value
    }
  }

  // Terminal line generator
  LaunchedEffect(Unit) {
    // The effect is keyed on Unit, so this command list stays as first read even if theme changes
    // later.
    val commands = config.terminalCommands

    while (true) {
      for (command in commands) {
        // Type out the command prompt
        displayedLines.value = displayedLines.value + TerminalLine("", command.type, command.prefix)
        // Only this coroutine writes displayedLines, and trimming runs after typing ends, so this
        // index stays valid for the whole command.
        val lineIndex = displayedLines.value.size - 1

        for (charIndex in command.text.indices) {
          // This is a count of typed characters, not an index, so it reaches text.length on the
          // last one.
          currentCharIndex.intValue = charIndex + 1
          // A new list is assigned on every keystroke because changing the old list in place would
          // keep the same reference and not trigger recomposition.
          displayedLines.value = displayedLines.value.toMutableList().also { list ->
            list[lineIndex] = list[lineIndex].copy(command.text.substring(0, charIndex + 1))
          }
          // At 40ms per character, a 25-character command takes one second to type.
          delay(40)
        }

        // Wait a bit after typing completes
        delay(800)

        // Show output lines
        for (outputLine in command.output) {
          displayedLines.value = displayedLines.value + TerminalLine(outputLine, TerminalLineType.OUTPUT, "")
          delay(50)
        }

        // Keep last 8 lines visible
        if (displayedLines.value.size > 8) {
          // Keeps the newest eight lines. For example, 11 lines drop 3, leaving items 3 to 10.
          displayedLines.value = displayedLines.value.drop(displayedLines.value.size - 8)
        }

        delay(1500)
      }

      // Clear and restart with fresh terminal look
      delay(3000)
      displayedLines.value = emptyList()
    }
  }

  // Keep the newest line in view
  LaunchedEffect(displayedLines.value.size) {
    // This effect is keyed on size, so typed characters do not scroll. The guard skips scrolling
    // to index -1 after the list is cleared.
    if (displayedLines.value.isNotEmpty()) {
      listState.animateScrollToItem(displayedLines.value.size - 1)
    }
  }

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
      // Each line takes 1dp plus 3dp spacing, so 300 lines cover about 1200dp of height.
      repeat(300) {
        Box(
          modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(Color.Black.copy(alpha = 0.03f))
        )
      }
    }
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
        terminalLazyContent(displayedLines, config, cursorBlink, currentCharIndex, this)
      }
    }
  }
}
