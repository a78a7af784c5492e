import com.selvivia.forces.desktop.desktopModule
import com.selvivia.forcescore.appdatabase.AppDatabaseHolder
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcescore.thumbnails.cache.ThumbnailDatabaseHolder
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import stubs.StandIns

/**
 * The program's own wiring for tests, as main() joins it: both databases, then the desktop Koin
 * module, once per test run (user.home points under target/). [useStandIns] starts the stand-ins on
 * the address the "use local server" setting selects and turns that setting on.
 */
object DesktopTestEnv {
    @Synchronized
    fun start() {
        if (GlobalContext.getOrNull() != null) return
        ThumbnailDatabaseHolder.initialize()
        AppDatabaseHolder.initialize()
        startKoin { modules(desktopModule) }
    }

    inline fun <reified T : Any> get(): T = GlobalContext.get().get()

    private val standIns by lazy { StandIns() }

    fun useStandIns(): StandIns {
        start()
        get<SettingsRepository>().setUseLocalServer(true)
        return standIns
    }
}
