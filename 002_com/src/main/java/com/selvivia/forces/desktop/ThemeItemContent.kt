package com.selvivia.forces.desktop

// Decompiled form of ThemeOptionItemContent (it spells out the Composer parameters, so it cannot
// compile as source); ThemeOptionItemContent draws the theme cards. Kept as text, out of the build.
/*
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
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcesmodels.ThemeOption

/**
 * Serves as the item content lambda of a lazy grid, matching Function4: scope, index, composer and
 * changed flags.
 */
internal class ThemeItemContent(
    private val items: List<ThemeOption>,
    private val settingsRepository: SettingsRepository,
    private val currentTheme: State<String>,
    private val freeThemes: Set<String>,
    private val isPro: State<Boolean>
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    @Composable
    override fun invoke(scope: LazyGridItemScope, idx: Int, composer: Composer, unused: Int) {
        // idx must be within items; an index past the end throws.
        val theme = items[idx]
        // Reading currentTheme.value here ties recomposition to theme changes, so the highlight
        // follows the stored setting rather than the click.
        val isSelected = theme.key == currentTheme.value
        val isUnlocked = isThemeUnlocked(freeThemes, isPro, theme.key)

        // Clip comes before background so the fill gets the rounded corners; padding comes last so
        // it sits inside the border and the tap area.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(6.dp))
                .background(
                    if (isSelected) MaterialTheme.colorScheme.primaryContainer
                    else MaterialTheme.colorScheme.surface,
                )
                .border(
                    width = if (isSelected) 1.5.dp else 0.5.dp,
                    color = if (isSelected) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.outline.copy(alpha = 0.3f),
                    shape = RoundedCornerShape(6.dp),
                )
                .then(
                    if (isUnlocked) Modifier.clickable {
                        // Only writes the key; the highlight moves once currentTheme reflects it.
                        settingsRepository.setTheme(theme.key)
                    } else Modifier,
                )
                .alpha(if (isUnlocked) 1f else 0.4f)
                .padding(horizontal = 10.dp, vertical = 8.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            Text(
                text = theme.displayName,
                style = MaterialTheme.typography.bodySmall,
                color = if (isSelected) MaterialTheme.colorScheme.onPrimaryContainer
                else MaterialTheme.colorScheme.onSurface,
                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1,
            )
        }
    }
}
*/
