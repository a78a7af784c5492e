package com.selvivia.forces.desktop

import java.util.prefs.Preferences

/**
 * Preferences node holding the synergy settings.
 */
private val synergiesPrefs = Preferences.userRoot().node("forces/synergies")
