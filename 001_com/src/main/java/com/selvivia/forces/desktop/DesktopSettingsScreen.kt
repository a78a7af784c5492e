package com.selvivia.forces.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The fetch runs on the caller's dispatcher; only the state write moves to Main.
 */
private suspend fun refreshUpdateState(state: MutableState<UpdateCheckState>) {
    val nextState = fetchUpdateState()
    withContext(Dispatchers.Main) {
        state.value = nextState
    }
}
