package com.selvivia.forces.desktop

import androidx.compose.runtime.MutableState
import com.selvivia.forcescore.helpers.MinVersionChecker
import com.selvivia.forcescore.helpers.MinVersionChecker.MinVersionResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The fetch runs on the caller's dispatcher; only the state write moves to Main.
 */
internal suspend fun refreshUpdateState(state: MutableState<UpdateCheckState>) {
    val nextState = fetchUpdateState()
    withContext(Dispatchers.Main) {
        state.value = nextState
    }
}

/**
 * The backend publishes only the oldest version each platform may run, so the answer is UpToDate
 * or BelowMinimum; no answer is a CheckError.
 */
internal suspend fun fetchUpdateState(): UpdateCheckState =
    when (val result = MinVersionChecker.checkIfNeeded(DesktopPlatform.apiPlatformName())) {
        MinVersionResult.UpToDate -> UpdateCheckState.UpToDate
        MinVersionResult.Unknown -> UpdateCheckState.CheckError("Couldn't reach the update server. Please try again later.")
        is MinVersionResult.UpdateRequired ->
            UpdateCheckState.BelowMinimum(result.minVersion, result.message, result.downloadUrl, result.downloadUrl2)
    }
