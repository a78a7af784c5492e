/*
 * Checks handleDeepLink on redemption links: a redemption_token value is passed to the callback
 * both among other query parameters and nested inside a web link's url parameter, and the shared
 * proRedeemState becomes Loading. A link without a token calls nothing and sets proRedeemState to
 * Error.
 */
import com.selvivia.forces.desktop.ProRedeemState
import com.selvivia.forces.desktop.handleDeepLink
import com.selvivia.forces.desktop.proRedeemState
import com.selvivia.forcescore.helpers.DesktopProSubscription
import androidx.compose.runtime.mutableStateOf
import java.util.prefs.Preferences
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame
import kotlinx.coroutines.runBlocking

class ShellTest {
    @Test
    fun `a redemption link hands its token on, also inside a web link`() = runBlocking {
        // A fresh preferences node per run keeps earlier Pro state out.
        val pro = DesktopProSubscription(Preferences.userRoot().node("test/shell${System.nanoTime()}"))
        val tokens = mutableListOf<String>()
        handleDeepLink(pro, mutableStateOf("rc-placeholder://redeem?x=1&redemption_token=abc"), tokens::add)
        handleDeepLink(pro, mutableStateOf("https://site.example/open?url=rc-placeholder://redeem?redemption_token=def"), tokens::add)
        assertEquals(listOf("abc", "def"), tokens)
        assertSame(ProRedeemState.Loading, proRedeemState.value)
        handleDeepLink(pro, mutableStateOf("rc-placeholder://redeem"), tokens::add)
        assertEquals(2, tokens.size)
        assert(proRedeemState.value is ProRedeemState.Error)
    }
}
