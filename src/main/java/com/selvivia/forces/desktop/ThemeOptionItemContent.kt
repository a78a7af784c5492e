/*
 * Draws one theme card for a lazy grid from the item at the given index. It compares the theme's
 * key with the current theme state and asks isThemeUnlocked whether the card is open, using the
 * free theme set and the isPro state. Those two answers pick the colours, border, font weight and
 * opacity. A ThemeSelection built from the repository and theme becomes the click handler, but
 * only for unlocked cards.
 */
package com.selvivia.forces.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcesmodels.ThemeOption

// Content of a single theme card in the theme grid; locked themes are dimmed and not clickable.
internal class ThemeOptionItemContent(
    private val items: List<Any?>,
    private val settingsRepository: SettingsRepository,
    private val currentTheme: State<String>,
    private val freeThemes: Set<String>,
    private val isPro: State<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope, index: Int) {
        // The cast requires every item at this index to be a ThemeOption; any other value throws a
        // ClassCastException.
        val theme = items[index] as ThemeOption
        // Reading currentTheme.value here makes the card recompose when the stored theme changes,
        // so the highlight moves to the new theme.
        val isSelected = theme.key == currentTheme.value
        // The isPro State itself is passed on, so the unlock check sees its current value.
        val unlocked = isThemeUnlocked(freeThemes, isPro, theme.key)
        // Order matters here: clip runs before background so the fill keeps the rounded corners,
        // alpha dims the whole card, and padding comes last so it insets only the text.
        Box(
            Modifier
                .clip(RoundedCornerShape(6.dp))
                .background(
                    if (isSelected) MaterialTheme.colorScheme.primaryContainer
                    else MaterialTheme.colorScheme.surface
                )
                .border(
                    width = if (isSelected) 1.5.dp else 0.5.dp,
                    color = if (isSelected) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.outline.copy(alpha = 0.3f),
                    shape = RoundedCornerShape(6.dp),
                )
                .then(
                    if (unlocked) Modifier.clickable(
                        onClick = remember(settingsRepository, theme) {
                            // Keyed on the repository and theme, the same handler is kept across
                            // recompositions and rebuilt only when either of them changes.
                            ThemeSelection(settingsRepository, theme)
                        }
                    ) else Modifier
                )
                .alpha(if (unlocked) 1f else 0.4f)
                .padding(horizontal = 10.dp, vertical = 8.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // With maxLines set to 1, long display names stay on one line, so every card keeps the
            // same height.
            Text(
                theme.displayName,
                style = MaterialTheme.typography.bodySmall,
                color = if (isSelected) MaterialTheme.colorScheme.onPrimaryContainer
                else MaterialTheme.colorScheme.onSurface,
                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1,
            )
        }
    }
}
