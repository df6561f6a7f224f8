package com.taldevik.launcher.session

import android.app.Application
import android.view.KeyEvent
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.ScreenReader
import com.taldevik.launcher.agent.AgentGuest
import com.taldevik.launcher.runtime.LinuxRuntimeInstaller
import java.io.File
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.runtime.AgentStandIn
import stubs.runtime.CompositorStandIn
import stubs.runtime.GuestSignalsStandIn
import stubs.runtime.GuestStandIns
import stubs.runtime.ReleaseServerStandIn
import stubs.runtime.SurfaceStandIn

/**
 * The running session's guest agent answering the app's calls: the drawer's games page
 * of a Steam session follows the game selected in Steam's library, which the agent reports, and
 * the game coming to the front turns on automatic telemetry output for the other games found.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CompositorStandIn::class, GuestSignalsStandIn::class, SurfaceStandIn::class])
class SessionAgentGuestTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = ReleaseServerStandIn()
    private val session = SessionActivityHarness()

    @Before
    fun installRuntime() {
        LinuxRuntimeInstaller.catalogUrl = server.runtimeCatalog
        GuestStandIns.installProot(app)
        assertTrue(LinuxRuntimeInstaller.install(app, LinuxRuntimeInstaller.fetchRelease()!!, null))
    }

    @After
    fun end() {
        session.close()
        server.close()
    }

    @Test
    fun theGamesPageFollowsTheGameSelectedInSteamAndAGameInFrontAppliesTelemetry() {
        val steamapps = File(SessionPrefs.steamRoot(app, SessionPrefs.activeSteamClientArch(app)), "steamapps")
        for ((id, name) in listOf(440 to "Portal", 570 to "Dota")) {
            File(steamapps, "common/$name").mkdirs()
            File(steamapps, "appmanifest_$id.acf").writeText(
                "\"AppState\"\n{\n\"appid\" \"$id\"\n\"name\" \"$name\"\n\"StateFlags\" \"4\"\n\"installdir\" \"$name\"\n}\n",
            )
        }
        // Forza Horizon 5's prefix holds its telemetry output, off.
        val telemetry = File(SessionPrefs.steamRoot(app, "arm64"), "steamapps/compatdata/1551360/pfx/drive_c/users/steamuser/Documents/My Games/Forza Horizon 5/hardwaresettings/hardware_settings_config.xml")
        telemetry.apply { parentFile!!.mkdirs() }.writeText("<hardware_settings_config>\n<udp enabled=\"false\" ip=\"\" port=\"0\" />\n</hardware_settings_config>\n")
        AgentStandIn(AgentGuest.dir(app)).use { agent ->
            // Portal runs in front; Dota is the one selected in Steam's library.
            agent.focusedApp = 440
            agent.selectedApp = 570
            val activity = session.launchFromFrontEnd("steam", "steam-play").get()
            session.await("the session") { SessionState.phase == SessionPhase.READY && !activity.loading.visible }
            session.frames(60)
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            session.frames(60)
            session.click(activity, "drawer-tab-games")
            session.await("Steam's selection") { activity.drawerGameProfileId == 570L }
            // The page draws the selection a frame after the state holds it.
            session.await("Dota on the page") { "Dota" in ScreenReader.texts(activity) }
            // Portal in front: automatic telemetry (on by default) points Forza's output here.
            session.await("Forza's telemetry output on") { "<udp enabled=\"true\" ip=\"127.0.0.1\" port=\"20777\" />" in telemetry.readText() }
        }
    }
}
