/*
 * Models the stages of an update check as a closed set of states, so a when over UpdateCheckState
 * can cover every case without an else branch.
 */
package com.selvivia.forces.desktop

sealed class UpdateCheckState {
    object Idle : UpdateCheckState()
    object Loading : UpdateCheckState()
    object UpToDate : UpdateCheckState()
    /**
     * Either download link may be null, independently of the other.
     */
    data class UpdateAvailable(val version: String, val downloadUrl: String?, val downloadUrl2: String?) : UpdateCheckState()
    data class BelowMinimum(val minVersion: String, val message: String?, val downloadUrl: String? = null, val downloadUrl2: String? = null) : UpdateCheckState()
    /**
     * Holds only failure text, not the exception itself.
     */
    data class CheckError(val message: String) : UpdateCheckState()
}
