package com.selvivia.forces.desktop

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.loadImageBitmap
import com.selvivia.forcescore.helpers.DesktopProSubscription
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.ProSubscription
import com.selvivia.forcescore.repository.createHttpClient
import com.selvivia.forcescore.rosters.SharedSyncedRosterRepository
import com.selvivia.forcescore.settings.SettingsRepository
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.awt.Desktop
import java.io.ByteArrayInputStream
import java.io.File
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.prefs.Preferences
import kotlin.text.Charsets
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.Serializable

// key under which the linked fingerprint is stored
private const val LINKED_FINGERPRINT_KEY = "linkedRcFingerprint"

// ---------------------------------------------------------------------------
//  Desktop sign-in
//
//  The loopback OAuth dance: generate a per-attempt nonce, start an HTTP
//  listener on a random loopback port, open the system browser to
//  /desktop/signin?port=&state=, catch the redirect (code, state) on
//  http://127.0.0.1:<port>/, verify the nonce, and POST the code to
//  /api/auth/desktop/exchange, then link the RC id
//  (via linkRevenueCatIdIfNeeded).
// ---------------------------------------------------------------------------

class DesktopGoogleSignIn(
    private val settingsRepository: SettingsRepository,
    private val proSubscription: ProSubscription,
    private val syncedRosterRepository: SharedSyncedRosterRepository
) {
    /**
     * The per-user preferences node holds the link fingerprint; linking compares against it and
     * signOut removes it.
     */
    private val prefs: Preferences =
        Preferences.userRoot().node("forces/account")

    /**
     * Starts signed in exactly when a token is already stored, so a restarted app shows the
     * account without a request; the other fields keep their defaults until exchangeCode or
     * refreshProfile replaces the state.
     */
    private val _state = MutableStateFlow(DesktopAccountState(DesktopAccountTokenStore.token != null))
    val state: StateFlow<DesktopAccountState> = _state.asStateFlow()

    /** The install's RevenueCat app user id, as purchase redemption sends it. */
    val appUserId: String
        get() = (proSubscription as? DesktopProSubscription)?.appUserId ?: "unknown"

    /** With [onManualUrl], a browser that can't be opened hands the link over and the listener keeps waiting. */
    suspend fun signIn(onManualUrl: ((String) -> Unit)? = null): DesktopSignInOutcome = withContext(Dispatchers.IO) {
        // The nonce is sent as the state parameter, and the handler accepts only a redirect that
        // echoes it back, so a request from another attempt gets the failure page and does not
        // complete the deferred.
        val nonce = newNonce()
        // Java HttpServer - zero extra dependency on the desktop JVM.
        val code = CompletableDeferred<Pair<String, String>>()
        val server = try {
            // Port 0 lets the system pick a free port, and binding to the loopback address keeps
            // the listener off other network interfaces; a backlog of 0 means the system default.
            HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        } catch (t: Throwable) {
            ForcesLog.d("[Account] Couldn't start loopback listener: $t")
            // This returns before any browser is opened, so nothing is left waiting.
            return@withContext DesktopSignInOutcome.Failed("Couldn't start the local sign-in listener. A firewall or security tool may be blocking it.")
        }
        // The root context matches every path, so the redirect is caught whatever path it carries;
        // the handler runs on the server's executor thread, not in this coroutine.
        server.createContext("/") { exchange ->
            try {
                val params = parseQuery(exchange.requestURI.rawQuery)
                val receivedCode = params["code"]
                val receivedState = params["state"]
                // Both checks must pass: a missing state parses to null, which never equals the
                // nonce, so it counts as a failure just like a wrong one.
                val ok = receivedCode != null && receivedState == nonce
                // The page is fully written and the stream closed before the deferred completes,
                // so the browser gets its reply before the waiting coroutine can resume and stop
                // the server.
                exchange.responseBody.respond(exchange, if (ok) SUCCESS_HTML else FAILURE_HTML)
                // complete has no effect once the deferred is done, so a second valid hit keeps
                // the first code.
                if (ok) code.complete(receivedCode!! to receivedState!!)
            } catch (e: Exception) {
                // Errors are only logged; the deferred stays pending, so such an attempt ends by
                // timeout.
                ForcesLog.d("[Account] Loopback handler error: ${e.message}")
            }
        }
        // One thread serves requests, so redirects are handled one at a time.
        server.executor = Executors.newSingleThreadExecutor()
        server.start()

        try {
            // Read after start because port 0 was requested; the chosen port goes into the URL.
            val port = server.address.port
            val signInUrl =
                "${baseUrl()}/desktop/signin?port=$port&state=$nonce"

            // openBrowser returns false both when browsing is unsupported and when it throws.
            if (!openBrowser(signInUrl)) {
                // With a callback the URL is handed over and the wait continues; without one,
                // ManualUrlRequired is returned at once and the finally block still stops the
                // listener.
                onManualUrl?.invoke(signInUrl) ?: return@withContext DesktopSignInOutcome.ManualUrlRequired(signInUrl)
            }
            // Waits up to SIGN_IN_TIMEOUT_MS (two minutes); null means no matching redirect
            // arrived in time.
            val received = withTimeoutOrNull(SIGN_IN_TIMEOUT_MS) { code.await() }
            if (received == null) {
                return@withContext DesktopSignInOutcome.Failed("Sign in timed out.")
            }
            // Only the code is passed on, since the state was already checked in the handler.
            return@withContext exchangeCode(received.first)
        } catch (e: Exception) {
            ForcesLog.d("[Account] Sign in failed: ${e.message}")
            // Any other exception is reduced to a generic failure message; details go to the log
            // only.
            return@withContext DesktopSignInOutcome.Failed("Sign in failed. Please try again.")
        } finally {
            // Runs on every exit path (success, timeout, manual-URL return or exception) and
            // closes the listener immediately.
            server.stop(0)
        }
    }

    // ---- Code exchange -------------------------------------------------------
    suspend fun exchangeCode(code: String): DesktopSignInOutcome = withContext(Dispatchers.IO) {
        // Each call builds its own client and closes it in finally.
        val client = createHttpClient()
        try {
            val response = client.post("${baseUrl()}/api/auth/desktop/exchange") {
                contentType(ContentType.Application.Json)
                // The device id may be null, which the request's nullable field allows.
                setBody(DesktopExchangeRequest(code, DesktopActiveUserReporter.storedDeviceId()))
            }
            if (!response.status.isSuccess()) {
                // A non-2xx status is reported with its code, e.g. 400 gives "Sign in failed
                // (400)." and no token is stored.
                return@withContext DesktopSignInOutcome.Failed("Sign in failed (${response.status.value}).")
            }
            val auth = response.body<MobileAuthResponseDTO>()
            // The token is stored before linking because linkRevenueCatIdIfNeeded reads it from
            // the store, not from this response.
            DesktopAccountTokenStore.token = auth.accessToken
            desktopLogEvent("sign_in_completed", mapOf("provider" to "google"))
            _state.value = DesktopAccountState(
                isSignedIn = true,
                email = auth.email,
                displayName = auth.displayName,
                avatarURL = auth.avatarURL,
                benefits = auth.benefits
            )
            // The link result is not used here; a null result stores no fingerprint, so a later
            // call tries again.
            linkRevenueCatIdIfNeeded()
            // isNewUser defaults to false when the server omits it.
            DesktopSignInOutcome.Success(auth.isNewUser)
        } catch (e: Exception) {
            ForcesLog.d("[Account] Code exchange failed: ${e.message}")
            DesktopSignInOutcome.Failed("Sign in failed. Please try again.")
        } finally {
            client.close()
        }
    }

    // ---- Sign-out ------------------------------------------------------------

    /** Clears the account token and synced rosters, then re-derives Pro from the install check alone. */
    fun signOut() {
        // Clearing the token first means a refreshProfile already in flight sees a different token
        // and drops its response instead of republishing a signed-in state.
        DesktopAccountTokenStore.clear()
        // Removing the fingerprint makes the next linkRevenueCatIdIfNeeded call send the link
        // request again.
        prefs.remove("linkedRcFingerprint")
        _state.value = DesktopAccountState(isSignedIn = false)
        // Roster clearing runs in a fire-and-forget scope, so signOut returns before it finishes
        // and a failure is only logged.
        CoroutineScope(Dispatchers.IO).launch {
            try { syncedRosterRepository.clearDownloads() }
            catch (e: Exception) { ForcesLog.d("[Account] Clearing synced rosters on sign-out failed: ${e.message}") }
        }
        (proSubscription as? DesktopProSubscription)?.let {
            // Account-granted Pro is dropped at once; the install-scoped status is then fetched
            // again in the background.
            it.clearAccountPro()
            CoroutineScope(Dispatchers.IO).launch { refreshAnonymousProStatus(it) }
        }
    }

    private suspend fun refreshAnonymousProStatus(desktopPro: DesktopProSubscription) {
        // The check time is recorded only when the install endpoint answered.
        if (refreshInstallProStatus(desktopPro)) desktopPro.recordStatusCheck()
    }

    suspend fun refreshProStatus() = withContext(Dispatchers.IO) {
        // Any subscription other than the desktop one makes this a no-op.
        val desktopPro = proSubscription as? DesktopProSubscription ?: return@withContext
        // Install-scoped check first, then the account-scoped one.
        val answeredInstall = refreshInstallProStatus(desktopPro)
        // Both checks run in sequence whatever the first returned; with no token the account check
        // returns false without a request. Offline, both return false, so no check time is
        // recorded.
        val answeredAccount = refreshAccountProStatus(desktopPro)
        if (answeredInstall || answeredAccount) {
            // Both endpoints failing (offline) is NOT an answered check,
            // so the check time is only recorded when one answered.
            desktopPro.recordStatusCheck()
        }
    }

    private suspend fun refreshInstallProStatus(desktopPro: DesktopProSubscription): Boolean {
        val client = createHttpClient()
        try {
            // The install check is keyed only by the app user id in the path and sends no
            // Authorization header.
            val response = client.get("${baseUrl()}/api/pro/status/${desktopPro.appUserId}")
            if (!response.status.isSuccess()) {
                ForcesLog.d("[Account] Install Pro check returned ${response.status.value}")
                return false
            }
            val status = response.body<ProStatusResponse>()
            // The server's answer is applied as-is, so false clears a previously set subscribed
            // flag.
            desktopPro.subscribed = status.subscribed
            ForcesLog.d("[Account] Install Pro check: subscribed=${status.subscribed}")
            return true
        } catch (e: Exception) {
            ForcesLog.d("[Account] Install Pro check failed: ${e.message}")
            return false
        } finally {
            client.close()
        }
    }

    private suspend fun refreshAccountProStatus(desktopPro: DesktopProSubscription): Boolean {
        // No token counts as an unanswered check.
        val token = DesktopAccountTokenStore.token ?: return false
        val client = createHttpClient()
        try {
            val response = client.get("${baseUrl()}/api/auth/me") {
                header("Authorization", "Bearer $token")
            }
            if (!response.status.isSuccess()) {
                ForcesLog.d("[Account] Account Pro check returned ${response.status.value}")
                return false
            }
            val profile = response.body<MobileProfileDTO>()
            // A missing benefits or pro block returns false, so a 2xx without a verdict neither
            // counts as answered nor changes the account verdict.
            val active = profile.benefits?.pro?.active ?: return false
            desktopPro.applyAccountProVerdict(active)
            ForcesLog.d("[Account] Account Pro check: active=$active")
            return true
        } catch (e: Exception) {
            ForcesLog.d("[Account] Account Pro check failed: ${e.message}")
            return false
        } finally {
            client.close()
        }
    }

    /**
     * Links the install's RevenueCat app user id to the signed-in desktop
     * account. Skipped when the same id/token pair was already linked,
     * unless [force] is set.
     * Returns the proActive verdict the server echoed, or null if the call
     * didn't complete (retried next launch).
     */
    suspend fun linkRevenueCatIdIfNeeded(force: Boolean = false): Boolean? =
        withContext(Dispatchers.IO) {
        // Returns null when signed out, so no link is attempted.
        val token = DesktopAccountTokenStore.token ?: return@withContext null
        val desktopPro = proSubscription as? DesktopProSubscription ?: return@withContext null
        // A new token (a new sign-in) or a different install id changes the fingerprint; the raw
        // token itself is never written to preferences.
        val fingerprint = linkFingerprint(desktopPro.appUserId, token)
        // A matching fingerprint skips the network entirely and returns the current subscribed
        // flag; force bypasses this check.
        if (!force && prefs.get("linkedRcFingerprint", null) == fingerprint) {
            return@withContext desktopPro.subscribed
        }
        val client = createHttpClient()
        try {
            val response = client.post("${baseUrl()}/api/pro/link") {
                contentType(ContentType.Application.Json)
                header("Authorization", "Bearer $token")
                setBody(ProLinkRequest(desktopPro.appUserId, "desktop"))
            }
            if (!response.status.isSuccess()) {
                if (response.status.value == 409) {
                    // Storing the fingerprint on 409 stops this id/token pair from being sent
                    // again.
                    prefs.put("linkedRcFingerprint", fingerprint) // id belongs to another account.
                    ForcesLog.d("[Account] RC id belongs to a different account (409) — not retrying")
                    // Returns true without changing the local Pro state.
                    return@withContext true
                }
                ForcesLog.d("[Account] RC link returned ${response.status.value} — will retry next launch")
                // Other failures store nothing, so the next call retries the link.
                return@withContext null
            }
            val link = response.body<ProLinkResponse>()
            // The fingerprint is saved only after the body decoded; a decode error goes to the
            // catch and stores nothing.
            prefs.put("linkedRcFingerprint", fingerprint)
            ForcesLog.d("[Account] RC id linked (accountPro=${link.proActive})")
            // The echoed verdict is handed to the subscription before being returned.
            desktopPro.adoptAccountPro(link.proActive)
            link.proActive
        } catch (e: Exception) {
            ForcesLog.d("[Account] RC link failed (will retry next launch): ${e.message}")
            null
        } finally {
            client.close()
        }
    }

    private fun linkFingerprint(rcAppUserId: String, token: String): String {
        // toByteArray encodes as UTF-8. SHA-256 yields 32 bytes, which format to 64 hex
        // characters, giving "<appUserId>:<64 hex>".
        val digest = MessageDigest.getInstance("SHA-256").digest(token.toByteArray())
        val hex = digest.joinToString("") { "%02x".format(it) }
        return "$rcAppUserId:$hex"
    }

    // ---- Profile refresh -----------------------------------------------------

    /**
     * Re-fetches `/api/auth/me` if signed in, updating the cached email /
     * displayName / avatarURL / benefits. Silent on success and on non-401
     * failure; signs out on 401.
     */
    suspend fun refreshProfile() = withContext(Dispatchers.IO) {
        // Not signed in means no request and no state change.
        val token = DesktopAccountTokenStore.token ?: return@withContext
        val client = createHttpClient()
        try {
            val response = client.get("${baseUrl()}/api/auth/me") {
                header("Authorization", "Bearer $token")
            }
            // The token is compared after the request so that a sign-out or new sign-in during it
            // does not get overwritten by a stale profile or a 401 meant for the old token.
            if (DesktopAccountTokenStore.token != token) {
                ForcesLog.d("[Account] Profile refresh: token changed during request, discarding response")
                return@withContext
            }
            // A 401 runs the full signOut: token, fingerprint, synced rosters and account Pro are
            // cleared.
            if (response.status == HttpStatusCode.Unauthorized) { signOut(); return@withContext }
            if (!response.status.isSuccess()) {
                ForcesLog.d("[Account] Profile refresh returned ${response.status.value}")
                return@withContext
            }
            val profile = response.body<MobileProfileDTO>()
            // The whole state is replaced, so a field the server omits becomes null rather than
            // keeping its old value.
            _state.value = DesktopAccountState(
                isSignedIn = true,
                email = profile.email,
                displayName = profile.displayName,
                avatarURL = profile.avatarURL,
                benefits = profile.benefits
            )
            // The account's own `pro` block, when present, decides the
            // account-scoped Pro verdict.
            (profile.benefits?.pro)?.let { pro ->
                (proSubscription as? DesktopProSubscription)?.applyAccountProVerdict(pro.active)
            }
        } catch (e: Exception) {
            // Network and decode failures leave the current state unchanged.
            ForcesLog.d("[Account] Profile refresh failed: ${e.message}")
        } finally {
            client.close()
        }
    }

    // ---- Avatar --------------------------------------------------------------

    /**
     * Loads (and disk-caches) the profile photo. Returns null on any
     * failure.
     */
    suspend fun loadAvatar(url: String): ImageBitmap? = withContext(Dispatchers.IO) {
        // Keying by the URL hash means a changed avatar URL fetches a new file, while the same URL
        // is served from disk with no expiry check.
        val cacheFile = avatarCacheFile(url)
        if (cacheFile.exists()) {
            try {
                // An unreadable or undecodable cache file falls through to the network fetch
                // below.
                return@withContext cacheFile.inputStream().use { loadImageBitmap(it) }
            } catch (e: Exception) {
                ForcesLog.d("[Account] Avatar cache read failed, refetching: ${e.message}")
            }
        }
        val client = createHttpClient()
        try {
            // Avatar URLs are absolute and may live on a different host than
            // the API base — fetch as-is.
            val response = client.get(url)
            // The body is read whole into memory so the same bytes can be both decoded and cached.
            val bytes = response.body<ByteArray>()
            // Decoding before writing means only bytes that decode as an image reach the cache.
            val bitmap = ByteArrayInputStream(bytes).use { loadImageBitmap(it) }
            try {
                // A failed cache write is only logged; the decoded bitmap is still returned.
                cacheFile.parentFile.mkdirs()
                cacheFile.writeBytes(bytes)
            } catch (e: Exception) {
                ForcesLog.d("[Account] Could not write avatar cache: ${e.message}")
            }
            bitmap
        } catch (e: Exception) {
            ForcesLog.d("[Account] Could not load avatar: ${e.message}")
            null
        } finally {
            client.close()
        }
    }

    private fun avatarCacheFile(url: String): File {
        // Cache files are keyed by the SHA-256 of the avatar URL.
        val digest = MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
        // Each of the 32 digest bytes becomes two hex digits, giving a 64-character file name.
        val hex = digest.joinToString("") { "%02x".format(it) }
        // Files live under the user's home, e.g. ~/.forces/avatar-cache/<64 hex>.
        val cacheDir = File(System.getProperty("user.home"), ".forces/avatar-cache")
        return File(cacheDir, hex)
    }

    // ---- Helpers -------------------------------------------------------------

    private fun openBrowser(url: String): Boolean = try {
        // Checking BROWSE support first avoids calling browse where the desktop lacks it; any
        // exception still maps to false.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(URI(url)); true
        } else false
    } catch (e: Exception) { ForcesLog.d("[Account] Could not open browser: ${e.message}"); false }

    /** `useLocalServer` points the desktop app at a locally-running server. */
    private fun baseUrl(): String =
        if (settingsRepository.useLocalServer.value) "http://localhost:8080"
        else "https://www.app-server.example"

    private fun newNonce(): String {
        // 24 bytes from SecureRandom become 48 hex characters, so the state cannot be guessed from
        // earlier attempts.
        val bytes = ByteArray(24)
        SecureRandom().nextBytes(bytes)
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private fun parseQuery(raw: String?): Map<String, String> {
        // A null or blank query (a request with no parameters) parses to an empty map, which the
        // handler treats as a failure.
        if (raw.isNullOrBlank()) return emptyMap()
        return raw.split("&").mapNotNull { pair ->
            val idx = pair.indexOf('=')
            // Pairs without '=' or with an empty name are dropped. Names and values are
            // URL-decoded, with '+' becoming a space, and a later duplicate overwrites an earlier
            // one. For example, "code=a%20b&state=x&flag" gives {code="a b", state="x"}.
            if (idx <= 0) null
            else URLDecoder.decode(pair.substring(0, idx), "UTF-8") to
                URLDecoder.decode(pair.substring(idx + 1), "UTF-8")
        }.toMap()
    }

    /**
     * Called on exchange.responseBody: the headers must be sent before the body is written, and
     * the declared length is the UTF-8 byte count, not the character count.
     */
    private fun OutputStream.respond(exchange: HttpExchange, html: String) {
        val bytes = html.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        // Closing the body stream through use finishes the exchange.
        use { it.write(bytes) }
    }

    companion object {
        /**
         * Two minutes, in milliseconds.
         */
        private const val SIGN_IN_TIMEOUT_MS = 120_000L

        /**
         * Returned to the browser tab when the redirect carried a code and the matching state.
         */
        private const val SUCCESS_HTML =
            """<html><body style="font-family:-apple-system,Segoe UI,sans-serif;text-align:center;padding-top:80px">
<h2>You're signed in</h2><p>You can close this tab and return to Forces.</p>
</body></html>"""

        /**
         * Returned for any redirect missing the code or carrying a wrong state.
         */
        private const val FAILURE_HTML =
            """<html><body style="font-family:-apple-system,Segoe UI,sans-serif;text-align:center;padding-top:80px">
<h2>Sign in failed</h2><p>Please return to Forces and try again.</p>
</body></html>"""
    }
}

/**
 * JSON body of the code exchange; deviceId is sent as null when no device id is stored.
 */
@Serializable
private data class DesktopExchangeRequest(
	val code: String,
	val deviceId: String?
)

/**
 * Only accessToken and userID lack defaults, so a response missing either fails to decode and
 * exchangeCode reports a generic failure.
 */
@Serializable
private data class MobileAuthResponseDTO(
    val accessToken: String,
    val userID: String,
    val email: String? = null,
    val displayName: String? = null,
    val avatarURL: String? = null,
    val isAdmin: Boolean = false,
    val benefits: MobileBenefitsDTO? = null,
    val isNewUser: Boolean = false,
)

/**
 * Decoded from /api/auth/me by both the profile refresh and the account Pro check; only userID is
 * required.
 */
@Serializable
private data class MobileProfileDTO(
    val userID: String,
    val email: String? = null,
    val displayName: String? = null,
    val avatarURL: String? = null,
    val isAdmin: Boolean = false,
    val benefits: MobileBenefitsDTO? = null
)
