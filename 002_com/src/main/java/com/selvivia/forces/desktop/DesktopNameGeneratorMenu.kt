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
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.helpers.NameGeneratorHelper
import forces.desktopapp.generated.resources.Res
import forces.desktopapp.generated.resources.symbol_wand_shine_24
import org.jetbrains.compose.resources.painterResource

fun generateUnitNameForCategory(
    category: NameGeneratorHelper.NameCategory,
    gender: NameGeneratorHelper.Gender,
    gameSystem: GameSystem,
): String? {
    val name = NameGeneratorHelper.shared.generate(category, gender, gameSystem)
    // Blank output becomes null, so callers only have to handle one "no name" case.
    return name.takeIf(String::isNotBlank)
}

fun buildCategorySubmenuItem(
    category: NameGeneratorHelper.NameCategory,
    onPick: (NameGeneratorHelper.Gender) -> Unit,
): UnitMenuItem =
    if (category.isGendered) {
        // A gendered category opens a Male/Female submenu instead of acting on click, so the
        // parent item has no onClick of its own.
        UnitMenuItem(
            label = category.displayName,
            submenuItems =
                listOf(
                    UnitMenuItem(
                        label = "Male",
                        onClick = { onPick(NameGeneratorHelper.Gender.male) },
                    ),
                    UnitMenuItem(
                        label = "Female",
                        onClick = { onPick(NameGeneratorHelper.Gender.female) },
                    ),
                ),
        )
    } else {
        // No gender choice is offered here; male is passed only because onPick always takes a
        // Gender.
        UnitMenuItem(
            label = category.displayName,
            onClick = { onPick(NameGeneratorHelper.Gender.male) },
        )
    }

@Composable
fun GenerateNameLeadingIcon(enabled: Boolean = true) {
    Icon(
        painter = painterResource(Res.drawable.symbol_wand_shine_24),
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint =
            if (enabled) {
                MaterialTheme.colorScheme.onSurface
            } else {
                // The disabled look is onSurface at 40% alpha rather than a separate theme colour.
                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f)
            },
    )
}

@Composable
fun SubmenuChevron() {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
        contentDescription = null,
        modifier = Modifier.size(14.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
fun BackMenuItem(onClick: () -> Unit) {
    DropdownMenuItem(
        text = { Text("Back") },
        onClick = onClick,
        leadingIcon = {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
            )
        },
    )
}
