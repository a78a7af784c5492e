package com.selvivia.forces.desktop

import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TooltipScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// This file holds part of the desktop games screen: a cancel button for the
// delete prompt and the tooltip with its text.
@Composable
private fun TooltipScope.GamesTooltipPopup(text: String) {
    // Callable only inside a TooltipScope.
    PlainTooltip { GamesTooltipText(text) }
}

@Composable
private fun GamesTooltipText(text: String) {
    Text(text)
}

@Composable
private fun CancelDeleteButton(
    deletingGame: MutableState<GameVO?>,
) {
    // Clearing the shared state drops the pending game without deleting anything; the caller sees
    // null.
    TextButton(onClick = { deletingGame.value = null }) {
        Text("No")
    }
}
