/*
 * Supplies shared pieces for desktop unit context menus: a wrapper around the name generator, a
 * builder that turns a name category into a menu item that calls back with a gender, a labelled
 * list of web search destinations with a function that opens the chosen search in the system
 * browser, and small composable icons plus a Back row. No state is shared between them;
 * webSearchDestinations supplies the WebSearchType values that openUnitWebSearch consumes.
 */
package com.selvivia.forces.desktop

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.compose.unitdetail.UnitMenuItem
import com.selvivia.forcescore.helpers.WebSearchType
import com.selvivia.forcescore.helpers.WebSearchUrlBuilder
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.helpers.NameGeneratorHelper
import forces.desktopapp.generated.resources.Res
import forces.desktopapp.generated.resources.symbol_wand_shine_24
import java.awt.Desktop
import java.net.URI
import org.jetbrains.compose.resources.painterResource

// ---- Name generator helpers ----

internal fun generateUnitNameForCategory(
    category: NameGeneratorHelper.NameCategory,
    gender: NameGeneratorHelper.Gender,
    gameSystem: GameSystem
): String? {
    val name = NameGeneratorHelper.shared.generate(category, gender, gameSystem)
    // A blank result, whether empty or whitespace-only, becomes null so callers can treat it as no
    // name generated.
    return name.ifBlank { null }
}

/**
 * Build a name-generator submenu item for the given category, invoking [onPick] when a gender
 * (or just the category, for non-gendered ones) is selected.
 */
internal fun buildCategorySubmenuItem(
    category: NameGeneratorHelper.NameCategory,
    onPick: (NameGeneratorHelper.Gender) -> Unit
): UnitMenuItem {
    // Gendered categories become a parent item with a Male and a Female child, and each child
    // passes its own gender to onPick.
    return if (category.isGendered()) {
        UnitMenuItem(
            label = category.displayName,
            submenu = listOf(
                UnitMenuItem("Male", { onPick(NameGeneratorHelper.Gender.male) }),
                UnitMenuItem("Female", { onPick(NameGeneratorHelper.Gender.female) })
            )
        )
    } else {
        // Non-gendered categories are a single leaf item that still passes Gender.male, because
        // onPick always takes a gender value.
        UnitMenuItem(category.displayName, { onPick(NameGeneratorHelper.Gender.male) })
    }
}

// ---- Web search menu items ----

internal val webSearchDestinations: List<Pair<String, WebSearchType>> = listOf(
    "X Planet Games" to WebSearchType.X_PLANET_GAMES,
    "Wahapedia" to WebSearchType.WAHAPEDIA,
    "Google Search" to WebSearchType.DEFAULT,
    "Google Image Search" to WebSearchType.IMAGE_SEARCH,
    "games-workshop.com" to WebSearchType.GAMES_WORKSHOP
)

internal fun openUnitWebSearch(
    type: WebSearchType,
    unitName: String,
    gameSystem: GameSystem
) {
    // The visit is logged before the URL is built, so it is recorded even when the builder returns
    // null and nothing opens.
    if (type == WebSearchType.X_PLANET_GAMES) {
        desktopLogEvent("xplanet_games_visit")
    }
    val url = WebSearchUrlBuilder.buildUrl(type, unitName, gameSystem) ?: return
    // Failures from URI parsing, from an unsupported Desktop or from the browse call are
    // swallowed, so a failed open does nothing.
    try {
        Desktop.getDesktop().browse(URI(url))
    } catch (_: Exception) {
    }
}

// ---- Shared menu icons ----

@Composable
internal fun GenerateNameLeadingIcon(enabled: Boolean = true) {
    // The icon is decorative and has no content description; when disabled, the tint drops to 40%
    // alpha of onSurface.
    Icon(
        painter = painterResource(Res.drawable.symbol_wand_shine_24),
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = if (enabled) MaterialTheme.colorScheme.onSurface
        else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f)
    )
}

/**
 * Trailing chevron used on submenu rows.
 */
@Composable
internal fun SubmenuChevron() {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
        contentDescription = null,
        modifier = Modifier.size(14.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

@Composable
internal fun BackMenuItem(onClick: () -> Unit) {
    // The auto-mirrored left arrow flips in right-to-left layouts.
    DropdownMenuItem(
        text = { Text("Back") },
        onClick = onClick,
        leadingIcon = {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.onSurface
            )
        }
    )
}
