import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forces.desktop.DesktopRosterLoader
import com.selvivia.forces.desktop.ProRedeemState
import com.selvivia.forces.desktop.SyncedRostersLoadState
import com.selvivia.forces.desktop.handleDeepLink
import com.selvivia.forces.desktop.markDownloaded
import com.selvivia.forces.desktop.proRedeemState
import com.selvivia.forces.desktop.saveNewRoster
import com.selvivia.forces.desktop.updateShareToken
import com.selvivia.forcescore.helpers.DesktopProSubscription
import com.selvivia.forcescore.rosters.SyncedRoster
import com.selvivia.forcescore.rosters.SyncedRosterSummary
import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.util.prefs.Preferences
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlinx.coroutines.runBlocking

class ShellTest {
    @Test
    fun `synced list records downloads and share tokens of one roster only`() {
        val a = SyncedRoster(SyncedRosterSummary("a", "A", "40k", updatedAt = 5))
        val b = SyncedRoster(SyncedRosterSummary("b", "B", "40k"))
        val file = File("a.json")
        val downloaded = SyncedRostersLoadState.Loaded(listOf(a, b)).markDownloaded("a", file) as SyncedRostersLoadState.Loaded
        assertEquals(file, downloaded.rosters[0].localFile)
        assertFalse(downloaded.rosters[0].isStale())
        assertNull(downloaded.rosters[1].localFile)
        val shared = downloaded.updateShareToken("b", "t1") as SyncedRostersLoadState.Loaded
        assertEquals(listOf(null, "t1"), shared.rosters.map { it.summary.token })
        assertNull((shared.updateShareToken("b", null) as SyncedRostersLoadState.Loaded).rosters[1].summary.token)
        assertSame(SyncedRostersLoadState.Error, SyncedRostersLoadState.Error.markDownloaded("a", file))
    }

    @Test
    fun `a new roster takes the next free name and reads back`() {
        val roster = RosterVO().apply { name = "Army: ${System.nanoTime()}" }
        val first = saveNewRoster(roster, asJson = false)
        val second = saveNewRoster(roster, asJson = false)
        assertEquals("${first.nameWithoutExtension} 1.ros", second.name)
        assertEquals(roster.name, DesktopRosterLoader.loadAny(saveNewRoster(roster, asJson = true).path).roster.name)
    }

    @Test
    fun `a redemption link hands its token on, also inside a web link`() = runBlocking {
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
