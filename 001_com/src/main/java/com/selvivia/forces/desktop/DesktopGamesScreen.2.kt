package com.selvivia.forces.desktop

import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import com.selvivia.forcescore.appdatabase.RosterMetaVO
import com.selvivia.forcescore.appdatabase.games.GameVO
import com.selvivia.forcescore.utils.RosterPaths
import java.io.File

@Composable
private fun GamesTooltip(text: String, content: @Composable () -> Unit) {
    TooltipBox(
        positionProvider = TooltipDefaults.rememberTooltipPositionProvider(),
        tooltip = { PlainTooltip { Text(text) } },
        state = rememberTooltipState(),
        content = content
    )
}

/**
 * Returns the game's [GameVO.gameSystem] stamp, or "unknown" when it is
 * null or blank.
 */
internal fun gameSystemParam(game: GameVO): String = game.gameSystem?.takeIf { it.isNotBlank() } ?: "unknown"

/**
 * Resolve the concrete on-disk path for a game's roster. Prefers
 * [GameVO.rosterFilePath] when present and the file still exists; otherwise
 * matches [GameVO.rosterFileName] against the leaf names in the meta list.
 * Returns null when neither yields a path.
 */
private fun resolveRosterPath(game: GameVO, rosterMetas: List<RosterMetaVO>): String? {
    // A stored path whose file no longer exists is skipped, falling through to the name match.
    game.rosterFilePath?.takeIf { File(it).exists() }?.let { return it }
    // Without a file name there is nothing to match against the metas.
    val fileName = game.rosterFileName ?: return null
    // Only leaf names are compared, so when several metas share a file name the first in list
    // order wins.
    return rosterMetas.firstOrNull { RosterPaths.leafName(it.filePath) == fileName }?.filePath
}
