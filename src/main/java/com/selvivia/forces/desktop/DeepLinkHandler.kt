package com.selvivia.forces.desktop

import androidx.compose.runtime.MutableState
import com.selvivia.forcescore.helpers.DesktopProSubscription
import com.selvivia.forcescore.helpers.ProSubscription

/**
 * Processes a pending deep link URI by extracting a `redemption_token` and
 * handing it to [onRedeemToken] to redeem.
 *
 * A web-wrapped deep link carries the inner link after `?url=`.
 */
internal suspend fun handleDeepLink(
    proSubscription: ProSubscription,
    pendingUri: MutableState<String?>,
    onRedeemToken: (redemptionToken: String) -> Unit,
) {
    val uri = pendingUri.value ?: return
    pendingOpenUri.value = null

    // Only the part before "?" is logged, so the redemption token never reaches the log.
    println("Deep link received: ${uri.substringBefore("?")}")

    // If the URI is a web-wrapped deep link (?url=...), extract the inner URL.
    val deepLinkUrl = if (uri.startsWith("https://") && uri.contains("?url=")) {
        // Everything after the first "?url=" is kept as-is, including its own query. It is not
        // URL-decoded.
        uri.substringAfter("?url=").also { println("Extracted inner URL: ${it.substringBefore("?")}") }
    } else {
        uri
    }

    // With no "?", queryPart is empty and the token ends up null.
    val queryPart = deepLinkUrl.substringAfter("?", "")
    val redemptionToken = queryPart
        .split("&")
        .mapNotNull { param ->
            val idx = param.indexOf('=')
            // Keys must match exactly and values are not decoded. The first redemption_token wins,
            // and "redemption_token=" yields an empty token, not null.
            if (idx >= 0 && param.substring(0, idx) == "redemption_token") {
                param.substring(idx + 1)
            } else {
                null
            }
        }
        .firstOrNull()

    if (redemptionToken == null) {
        System.err.println("Deep link missing redemption_token: $deepLinkUrl")
        proRedeemState.value =
            ProRedeemState.Error("Could not extract redemption token from link. Please try again.")
        return
    }

    println("redemption_token received (${redemptionToken.length} chars)")

    // Resolve the appUserId from the desktop subscription.
    val desktopPro = proSubscription as? DesktopProSubscription
    val appUserId = desktopPro?.appUserId
    // Non-desktop subscriptions stop here and leave proRedeemState unchanged.
    if (appUserId == null) {
        System.err.println("Could not resolve DesktopProSubscription for appUserId")
        return
    }

    proRedeemState.value = ProRedeemState.Loading

    // The caller redeems in the background and sets the final state.
    onRedeemToken(redemptionToken)
}
