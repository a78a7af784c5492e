/*
 * Runs a debug screen that pulls a redemption_token out of a pasted link and POSTs it, with the
 * current user id, to the server's pro redeem endpoint, logging each step as text. The UI sets the
 * link through setInputUrl and observes three state flows: the input, the accumulated log and a
 * running flag. testDeepLink launches a background coroutine that clears the log, parses the link,
 * sends the request on the IO dispatcher and reports the outcome.
 */
package com.selvivia.forces.desktop

import com.selvivia.forcescore.helpers.DesktopProSubscription
import com.selvivia.forcescore.helpers.ProSubscription
import com.selvivia.forcescore.settings.ServerConfig
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class DeepLinkDebugViewModel(
    private val proSubscription: ProSubscription
) {
    companion object {
        /**
         * A getter, not a stored value, so each use rereads ServerConfig.baseUrl and picks up a
         * changed base URL on the next request.
         */
        private val REDEEM_API_URL get() = "${ServerConfig.baseUrl}/api/pro/redeem"
    }

    /**
     * Every testDeepLink call launches here; the SupervisorJob keeps one failed run from
     * cancelling the scope for later runs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val _inputUrl = MutableStateFlow("")
    val inputUrl: StateFlow<String> = _inputUrl.asStateFlow()

    private val _output = MutableStateFlow("")
    val output: StateFlow<String> = _output.asStateFlow()

    /**
     * True from the start of a run until it ends by a missing token, a reported response or a
     * caught exception.
     */
    private val _running = MutableStateFlow(false)
    val running: StateFlow<Boolean> = _running.asStateFlow()

    fun setInputUrl(value: String) { _inputUrl.value = value }

    fun testDeepLink() {
        scope.launch {
            _running.value = true
            _output.value = ""

            // Only DesktopProSubscription supplies an id; any other implementation sends the
            // literal "unknown".
            val appUserId = (proSubscription as? DesktopProSubscription)?.appUserId ?: "unknown"
            appendOutput("App User ID: $appUserId")
            appendOutput("Input URL: ${_inputUrl.value}\n")

            // Accept either a URL carrying the redemption_token query directly, or an
            // https:// link wrapping an inner URL in its ?url= parameter. Extract the token.
            val rawInput = _inputUrl.value.trim()
            val forcesUrl = when {
                rawInput.startsWith("https://") && rawInput.contains("?url=") -> {
                    val extracted = rawInput.substringAfter("?url=")
                    appendOutput("Extracted inner URL: $extracted\n")
                    extracted
                }
                else -> rawInput
            }

            // With no "?" the query is empty, so no pairs are found and token stays null.
            val query = forcesUrl.substringAfter("?", "")
            val token = query.split("&")
                .mapNotNull { param ->
                    val eq = param.indexOf('=')
                    if (eq < 0) null else param.substring(0, eq) to param.substring(eq + 1)
                }
                .firstOrNull { (key, _) -> key == "redemption_token" }
                ?.second

            // An empty value such as "redemption_token=" gives "", not null, and still goes on to
            // the request.
            if (token == null) {
                appendOutput("ERROR: Could not extract redemption_token from URL.\nMake sure the URL contains ?redemption_token=...")
                _running.value = false
                return@launch
            }

            // Logs at most 40 characters; the "..." is added even when the token is shorter.
            appendOutput("redemption_token: ${token.take(40)}...")
            appendOutput("\nPOSTing to $REDEEM_API_URL...")

            try {
                val snippetBody = buildString {
                    append("{")
                    append("\"redemption_token\":\"${escapeJson(token)}\",")
                    append("\"app_user_id\":\"${escapeJson(appUserId)}\",")
                    append("\"environment\":\"sandbox\"")
                    append("}")
                }

                val conn = withContext(Dispatchers.IO) {
                    val url = URI(REDEEM_API_URL).toURL()
                    (url.openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"
                        setRequestProperty("Content-Type", "application/json")
                        setRequestProperty("Accept", "application/json")
                        setRequestProperty("x-platform", "desktop")
                        setRequestProperty("x-app-version", "debug")
                        doOutput = true
                        connectTimeout = 15_000
                        readTimeout = 15_000
                        // Writing the body and closing the stream sends the request before the
                        // response code is read.
                        outputStream.use { it.write(snippetBody.toByteArray(Charsets.UTF_8)) }
                    }
                }

                val responseCode = withContext(Dispatchers.IO) { conn.responseCode }
                val responseBody = withContext(Dispatchers.IO) {
                    // Non-2xx bodies come from errorStream, which can be null, hence the
                    // placeholder text.
                    if (responseCode in 200..299) {
                        conn.inputStream.bufferedReader().readText()
                    } else {
                        conn.errorStream?.bufferedReader()?.readText() ?: "(empty error body)"
                    }
                }

                appendOutput("Response code: $responseCode")
                appendOutput("Response body: $responseBody")

                // Success needs a 2xx code and the exact text "subscribed":true with no space
                // after the colon, so a body with different spacing reports FAILED.
                if (responseCode in 200..299 && responseBody.contains("\"subscribed\":true")) {
                    appendOutput("\nSUCCESS — subscription activated.")
                } else {
                    appendOutput("\nFAILED — see response above.")
                }
            } catch (e: Exception) {
                appendOutput("EXCEPTION: ${e.javaClass.simpleName}: ${e.message}")
            }

            // Reached after both a reported response and a caught exception, so the running flag
            // is cleared on both paths.
            _running.value = false
        }
    }

    // Escapes backslashes and quotes so values can't break out of a JSON string.
    private fun escapeJson(value: String): String =
        value.replace("\\", "\\\\").replace("\"", "\\\"")

    /**
     * Each line gets its own trailing newline, so the log grows one line per call.
     */
    private fun appendOutput(line: String) {
        _output.value = _output.value + line + "\n"
    }
}
