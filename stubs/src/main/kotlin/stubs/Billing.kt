// Stands in for the billing server (Pro status, redeem, restore, link). It answers unpaid, always:
// no key, setting or request turns Pro on here.
package stubs

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class Billing(private val accounts: Accounts) {
    @Serializable
    class Status(val subscribed: Boolean, val message: String? = null)

    @Serializable
    class Restored(val restored: Boolean, val message: String)

    @Serializable
    class Linked(val linked: Boolean, @SerialName("pro_active") val proActive: Boolean)

    @Serializable
    class LinkRequest(@SerialName("rc_app_user_id") val appUserId: String, val platform: String)

    fun routes(router: Router) {
        router.get("/api/pro/status/{}") { ok(Status(subscribed = false)) }
        router.post("/api/pro/redeem") { ok(Status(subscribed = false, message = "This redemption link holds no purchase")) }
        router.post("/api/pro/restore") { ok(Restored(restored = false, message = "No Pro purchase found to restore")) }
        router.post("/api/pro/link") { call ->
            accounts.requireSignedIn(call)
            call.body<LinkRequest>()
            ok(Linked(linked = true, proActive = false))
        }
    }
}
