// Stands in for the account server: the desktop's browser sign-in (page, loopback redirect, code
// exchange) and the profile `/api/auth/me`, for one local account. Benefits never include Pro.
package stubs

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.Serializable

class Accounts {
    @Serializable
    class Pro(val active: Boolean)

    @Serializable
    class Benefits(val planName: String, val rosterStorageUsed: Int, val rosterStorageLimit: Int, val pro: Pro)

    @Serializable
    class Exchange(val code: String, val deviceId: String? = null)

    @Serializable
    class Profile(
        val userID: String,
        val email: String,
        val displayName: String,
        val benefits: Benefits,
        val accessToken: String? = null,
        val isNewUser: Boolean = false,
    )

    private val codes = ConcurrentHashMap.newKeySet<String>()
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val user = System.getProperty("user.name").ifBlank { "player" }

    /** Throws 401 unless [call] carries a token this server handed out. */
    fun requireSignedIn(call: Call) {
        if (call.token == null || call.token !in tokens) throw HttpError(401, "Not signed in")
    }

    fun routes(router: Router, rosterCount: () -> Int) {
        fun profile(token: String? = null, isNew: Boolean = false) = Profile(
            userID = "local-$user",
            email = "$user@localhost",
            displayName = user,
            benefits = Benefits("Free", rosterCount(), SyncedRosters.LIMIT, Pro(active = false)),
            accessToken = token,
            isNewUser = isNew,
        )

        // The browser page: one link hands a fresh one-time code to the app's loopback listener.
        router.get("/desktop/signin") { call ->
            val port = call.query("port").toIntOrNull()?.takeIf { it in 1..65535 } ?: throw HttpError(400, "Bad port")
            val state = call.query("state").takeIf { s -> s.all { it.isLetterOrDigit() } } ?: throw HttpError(400, "Bad state")
            val code = UUID.randomUUID().toString().also { codes += it }
            val link = "http://127.0.0.1:$port/?code=$code&state=$state"
            val html = "<html><body><h2>Local account</h2><p><a href=\"$link\">Sign in as $user</a></p></body></html>"
            Reply(200, html.toByteArray(), "text/html; charset=utf-8")
        }
        router.post("/api/auth/desktop/exchange") { call ->
            if (!codes.remove(call.body<Exchange>().code)) throw HttpError(401, "Unknown or used sign-in code")
            val isNew = tokens.isEmpty()
            ok(profile(UUID.randomUUID().toString().also { tokens += it }, isNew))
        }
        router.get("/api/auth/me") { call ->
            requireSignedIn(call)
            ok(profile())
        }
    }
}
