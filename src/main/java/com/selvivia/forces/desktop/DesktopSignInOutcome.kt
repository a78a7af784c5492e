package com.selvivia.forces.desktop

/** Outcome of a desktop account sign-in attempt. */
sealed class DesktopSignInOutcome {
    /** Sign-in succeeded; [isNewUser] tells whether the account is new. */
    data class Success(val isNewUser: Boolean) : DesktopSignInOutcome()

    /** The user has to open [url] manually to continue signing in. */
    data class ManualUrlRequired(val url: String) : DesktopSignInOutcome()

    /**
     * Sign-in did not complete; [message] carries the reason as text.
     */
    data class Failed(val message: String) : DesktopSignInOutcome()
}
