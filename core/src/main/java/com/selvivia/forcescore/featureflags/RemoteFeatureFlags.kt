package com.selvivia.forcescore.featureflags

import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.settings.ServerConfig
import com.selvivia.forcescore.utils.backendClient
import com.selvivia.forcescore.utils.backgroundScope
import com.selvivia.forcescore.utils.bearer
import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable

/**
 * Feature switches the backend sets per caller (`GET /api/feature-flags`, with the account's token
 * when signed in). A flag the backend did not name is off.
 */
object RemoteFeatureFlags {
    private const val TTL_MS = 15 * 60 * 1000L

    private val state = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    val flags: StateFlow<Map<String, Boolean>> = state.asStateFlow()

    /** The token and time of the last answer. */
    @Volatile
    private var fetched: Pair<String?, Long>? = null

    /** Fetches the flags unless this caller's were fetched within the last 15 minutes. */
    suspend fun refreshIfNeeded(token: String?) {
        val last = fetched
        if (last != null && last.first == token && System.currentTimeMillis() - last.second < TTL_MS) return
        refresh(token)
    }

    /** Fetches the flags now; without an answer the current ones stay. */
    suspend fun refresh(token: String?) {
        try {
            state.value = backendClient.get("${ServerConfig.baseUrl}/api/feature-flags") { bearer(token) }.body<Flags>().flags
            fetched = token to System.currentTimeMillis()
        } catch (e: Exception) {
            ForcesLog.d("[Flags] Refresh failed: ${e.message}")
        }
    }

    /** Sign-in or sign-out: the previous caller's flags no longer apply. */
    fun refreshAfterAuthChange(token: String?) {
        fetched = null
        state.value = emptyMap()
        backgroundScope.launch { refresh(token) }
    }

    fun isEnabled(key: String): Boolean = state.value[key] == true

    @Serializable
    private class Flags(val flags: Map<String, Boolean> = emptyMap())
}
