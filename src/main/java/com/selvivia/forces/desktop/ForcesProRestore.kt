/*
 * Restores Forces Pro for the desktop account, signing in first when signInState shows no session
 * and returning early on any sign-in outcome but Success. Results go into restoreResult as a
 * (success, message) pair, and every exit sets restoring back to false; the function never sets it
 * true itself.
 */
package com.selvivia.forces.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.selvivia.forcescore.helpers.DesktopProSubscription

/** Restores a Forces Pro purchase, signing in first if needed. */
internal suspend fun runForcesProRestore(
    signIn: DesktopGoogleSignIn,
    desktopPro: DesktopProSubscription?,
    signInState: State<DesktopAccountState>,
    restoreResult: MutableState<Pair<Boolean, String>?>,
    restoring: MutableState<Boolean>,
) {
    val current = signInState.value

    if (!current.isSignedIn) {
        // Without a browser the link is copied, and the restore goes on once it signs in.
        val copied = "The sign-in link has been copied to your clipboard — paste it into your browser to continue."
        // The callback's message stands while the flow waits; on Success it is overwritten by the
        // restore result below.
        when (val outcome = signIn.signIn { copyToClipboard(it); restoreResult.value = false to copied }) {
            is DesktopSignInOutcome.Success -> { /* continue with the restore */ }
            is DesktopSignInOutcome.ManualUrlRequired -> {
                copyToClipboard(outcome.url)
                restoreResult.value =
                    false to "Couldn't open your browser automatically. The sign-in " +
                        "link has been copied to your clipboard — paste it into your " +
                        "browser, then try Restore Purchase again."
                // Cleared here because this return skips the reset at the end.
                restoring.value = false
                return
            }
            is DesktopSignInOutcome.Failed -> {
                restoreResult.value = false to outcome.message
                restoring.value = false
                return
            }
        }
    }

    // A null result means the check could not complete, distinct from false for no active
    // subscription.
    val isPro = signIn.linkRevenueCatIdIfNeeded(true)
    desktopPro?.refresh()
    restoreResult.value = when (isPro) {
        true -> true to "Forces Pro restored!"
        false -> false to "No active Pro subscription found on this account."
        null -> false to "Could not connect. Please try again."
    }
    restoring.value = false
}
