package com.selvivia.forcescore.settings

import java.util.prefs.Preferences

/**
 * The app's backend address for the core's own clients. The "use local server" setting selects the
 * server on this machine, as the desktop's sign-in does; it is read at each call so a change in
 * Settings applies to the next request.
 */
object ServerConfig {
    const val LOCAL_URL = "http://localhost:8080"
    const val PRODUCTION_URL = "https://www.app-server.example"

    fun baseUrl(useLocalServer: Boolean): String = if (useLocalServer) LOCAL_URL else PRODUCTION_URL

    val baseUrl: String
        get() = baseUrl(Preferences.userRoot().node(PREFERENCES_NODE).getBoolean(USE_LOCAL_SERVER_KEY, false))

    const val PREFERENCES_NODE = "forces/settings"
    const val USE_LOCAL_SERVER_KEY = "useLocalServer"
}
