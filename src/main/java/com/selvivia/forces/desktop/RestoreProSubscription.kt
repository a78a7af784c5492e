/*
 * Sends a restore request that pairs an email or old user id with the current user id, then judges
 * the reply by matching text rather than parsing JSON. The network call runs on the caller's
 * dispatcher, and only the state writes move to Main. In every outcome this code only ever sets
 * restoring to false, and it does so after publishing restoreResult.
 */
package com.selvivia.forces.desktop

import androidx.compose.runtime.MutableState
import com.selvivia.forcescore.helpers.DesktopProSubscription
import com.selvivia.forcescore.settings.ServerConfig
import com.selvivia.forcescore.utils.FeatureFlags
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Escapes a value so it can be placed inside a JSON string literal.
private fun jsonEscape(value: String): String =
    value.replace("\\", "\\\\").replace("\"", "\\\"")

// Asks the backend to move a Pro subscription to the current user and applies the outcome on the main thread.
internal suspend fun restoreProSubscription(
    currentUserId: String,
    restoring: MutableState<Boolean>,
    restoreResult: MutableState<Pair<Boolean, String>?>,
    showRestoreForm: MutableState<Boolean>,
    restoreByEmail: MutableState<Boolean>,
    restoreInput: String,
    desktopPro: DesktopProSubscription?,
) {
    // Any exception, such as a connection failure, a timeout or a bad URI, becomes a false result
    // with a fixed message, so the state updates below always run.
    val result = try {
        val url = URI("${ServerConfig.baseUrl}/api/pro/restore").toURL()
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("x-platform", "desktop")
        conn.setRequestProperty("x-app-version", "1.0")
        conn.connectTimeout = 15000
        conn.readTimeout = 15000

        // restoreByEmail chooses the key the backend matches on, and restoreInput is sent under
        // that key either way.
        val identifierField = if (restoreByEmail.value) {
            "\"email\":\"${jsonEscape(restoreInput)}\""
        } else {
            "\"old_app_user_id\":\"${jsonEscape(restoreInput)}\""
        }
        // Builds environment as sandbox for prerelease builds and production otherwise; escaping
        // keeps a quote or backslash in the input from ending a string early.
        val body = """{${identifierField},"new_app_user_id":"${jsonEscape(currentUserId)}","environment":"${if (FeatureFlags.prerelease) "sandbox" else "production"}"}"""

        conn.outputStream.use { os -> os.write(body.toByteArray()) }

        val code = conn.responseCode
        // Non-2xx replies come from errorStream, which may be null and then yields empty text.
        val responseText = if (code in 200..299) conn.inputStream.bufferedReader().readText()
            else (conn.errorStream?.bufferedReader()?.readText() ?: "")

        // Success needs a 2xx code and the literal "restored":true, so a 200 reply containing
        // "restored":false counts as failure.
        val restored = code in 200..299 && responseText.contains("\"restored\":true")
        val successMsg = Regex("\"message\":\"([^\"]+)\"").find(responseText)
            ?.groupValues?.get(1) ?: if (restored) "Forces Pro restored!" else "Restore failed."
        restored to successMsg
    } catch (e: Exception) {
        false to "Could not connect. Please try again."
    }

    withContext(Dispatchers.Main) {
        // On failure the form stays open so the user can retry.
        if (result.first) {
            desktopPro?.refresh()
            desktopPro?.setSubscribed(true)
            showRestoreForm.value = false
        }
        restoreResult.value = result
        restoring.value = false
    }
}
