package com.selvivia.forces.desktop

import androidx.compose.runtime.MutableState

/** Runs the sign-in flow, reflecting progress, the manual-URL fallback, and the result. */
internal suspend fun runAccountSignIn(
    signIn: DesktopGoogleSignIn,
    isWorking: MutableState<Boolean>,
    message: MutableState<String?>,
    manualUrl: MutableState<String?>,
    showWelcome: MutableState<Boolean>,
) {
    // Clears the previous message and fallback link so a new attempt never shows stale results.
    isWorking.value = true
    message.value = null
    manualUrl.value = null
    fun show(outcome: DesktopSignInOutcome) { when (outcome) {
        is DesktopSignInOutcome.Success -> showWelcome.value = outcome.isNewUser
        is DesktopSignInOutcome.ManualUrlRequired -> {
            manualUrl.value = outcome.url
            // The link is both stored in manualUrl and copied, so the user can paste it.
            copyToClipboard(outcome.url)
            message.value =
                "Couldn't open your browser automatically. The sign-in link has been " +
                    "copied to your clipboard — paste it into your browser to continue."
        }
        is DesktopSignInOutcome.Failed -> message.value = outcome.message
    } }
    // The link shows while the listener waits for the pasted link's redirect; signing in clears it.
    val outcome = signIn.signIn { show(DesktopSignInOutcome.ManualUrlRequired(it)) }
    if (outcome is DesktopSignInOutcome.Success) manualUrl.value = null.also { message.value = null }
    show(outcome)
    // Reached after all three outcomes, so isWorking clears whichever branch ran.
    isWorking.value = false
}
