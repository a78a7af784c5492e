package com.selvivia.forcescore.helpers

import com.selvivia.forcescore.settings.ServerConfig
import com.selvivia.forcescore.utils.backendClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import java.util.prefs.Preferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable

/**
 * Whether the user has Forces Pro. It starts off and only backend answers turn it on: the verdict
 * is kept in memory, never stored, so no setting or edited file can grant it.
 */
abstract class ProSubscription {
    protected val verdict = MutableStateFlow(false)

    /** The live verdict, for screens that follow it. */
    val subscribedFlow: StateFlow<Boolean> = verdict.asStateFlow()

    /** Reading gives the verdict; assigning records the backend's answer for this install. */
    var subscribed: Boolean
        get() = verdict.value
        @JvmName("assignSubscribed")
        set(value) = setSubscribed(value)

    val isPro: Boolean get() = subscribed

    val notSubscribed: Boolean get() = !subscribed

    /** Records the backend's answer for this install (status check, redeemed or restored purchase). */
    abstract fun setSubscribed(value: Boolean)
}

/**
 * The desktop's subscription: an app user id kept in preferences (the purchase is bound to it),
 * and two verdicts, this install's and the signed-in account's; either one grants Pro.
 */
class DesktopProSubscription(
    private val prefs: Preferences = Preferences.userRoot().node("forces/pro"),
    private val baseUrl: () -> String = { ServerConfig.baseUrl },
) : ProSubscription() {
    val appUserId: String = prefs.get(APP_USER_ID, null) ?: UUID.randomUUID().toString().also {
        prefs.put(APP_USER_ID, it)
        prefs.flush()
    }

    private var install = false
    private var account: Boolean? = null

    /** When the backend last answered in this run; null until then, so each launch asks again. */
    @Volatile
    private var answeredAt: Long? = null

    @Synchronized
    override fun setSubscribed(value: Boolean) {
        install = value
        verdict.value = install || account == true
    }

    /** The signed-in account's Pro verdict (from `/api/auth/me` benefits). */
    @Synchronized
    fun applyAccountProVerdict(active: Boolean) {
        account = active
        verdict.value = install || active
    }

    /** The account's verdict the server echoed when this install was linked to it. */
    fun adoptAccountPro(proActive: Boolean) = applyAccountProVerdict(proActive)

    /** Signed out: only this install's verdict counts. */
    @Synchronized
    fun clearAccountPro() {
        account = null
        verdict.value = install
    }

    fun needsStatusCheck(): Boolean = answeredAt?.let { System.currentTimeMillis() - it > CHECK_INTERVAL_MS } ?: true

    fun recordStatusCheck() {
        val now = System.currentTimeMillis()
        answeredAt = now
        prefs.putLong(LAST_CHECK, now)
        prefs.flush()
    }

    /** When the backend last answered a status check, for diagnostics; null if never. */
    val lastStatusCheckDate: String?
        get() = prefs.getLong(LAST_CHECK, 0).takeIf { it > 0 }?.let { SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date(it)) }

    /**
     * Asks the backend for this install's status (`GET /api/pro/status/{appUserId}`). Returns
     * whether it answered; without an answer the verdict stays as it was.
     */
    suspend fun refresh(): Boolean = withContext(Dispatchers.IO) {
        try {
            val status = backendClient.get("${baseUrl()}/api/pro/status/$appUserId").body<ProStatus>()
            setSubscribed(status.subscribed)
            recordStatusCheck()
            true
        } catch (e: Exception) {
            ForcesLog.d("[Pro] Status check failed: ${e.message}")
            false
        }
    }

    @Serializable
    private class ProStatus(val subscribed: Boolean = false)

    private companion object {
        const val APP_USER_ID = "appUserId"
        const val LAST_CHECK = "lastStatusCheck"
        const val CHECK_INTERVAL_MS = 24 * 60 * 60 * 1000L
    }
}
