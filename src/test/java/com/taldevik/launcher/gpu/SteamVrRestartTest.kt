/*
 * Starts a Steam-mode SteamVR session, appends a device-lost line to SteamVR's server log in the
 * guest's root, and waits for the session to open the restart screen. The restart screen then runs
 * with the session's process listed under a pid no process has, and with the agent provider
 * registered. It must kill that pid and launch a new SessionActivity that again carries steam mode
 * and the steamVr flag.
 */
package com.taldevik.launcher.gpu

import android.app.ActivityManager
import android.app.Application
import android.content.Intent
import android.os.Process
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.SessionActivity
import com.taldevik.launcher.agent.AgentProvider
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.runtime.LinuxRuntimeInstaller
import com.taldevik.launcher.session.SessionActivityHarness
import com.taldevik.launcher.session.SessionPhase
import com.taldevik.launcher.session.SessionState
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowProcess
import stubs.runtime.CompositorStandIn
import stubs.runtime.GuestSignalsStandIn
import stubs.runtime.GuestStandIns
import stubs.runtime.ReleaseServerStandIn
import stubs.runtime.SurfaceStandIn

/** A SteamVR session whose server log reports a lost GPU device is restarted with SteamVR. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CompositorStandIn::class, GuestSignalsStandIn::class, SurfaceStandIn::class])
class SteamVrRestartTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = ReleaseServerStandIn()
    private val session = SessionActivityHarness()

    @Before
    fun installRuntime() {
        LinuxRuntimeInstaller.catalogUrl = server.runtimeCatalog
        GuestStandIns.installProot(app)
        CompositorStandIn.clientDir = File(LinuxRuntime.sessionRoot(app), "xdg")
        assertTrue(LinuxRuntimeInstaller.install(app, LinuxRuntimeInstaller.fetchRelease()!!, null))
    }

    @After
    fun end() {
        session.close()
        server.close()
    }

    @Test
    fun aLostGpuDeviceInSteamVrsLogRestartsTheSessionWithSteamVr() {
        val activity = session.launch(Intent(app, SessionActivity::class.java).putExtra("mode", "steam").putExtra("steamVr", true)).get()
        session.await("the session") { SessionState.phase == SessionPhase.READY && !activity.loading.visible }
        // The log is written inside the runtime's root folder, under the guest root's Steam path;
        // appending keeps any lines already there.
        File(LinuxRuntime.rootDir(app), "root/.local/share/Steam/logs/vrserver.txt")
            .apply { parentFile!!.mkdirs(); appendText("vrserver: vkQueueSubmit failed: VK_ERROR_DEVICE_LOST\n") }
        // SteamVR's health is checked every 2 s of the session's clock.
        session.await("the restart screen", 30_000) {
            // Peeking leaves the intent queued, so it can be taken once the wait is over.
            shadowOf(app).peekNextStartedActivity()?.component?.className == SteamVrRestartActivity::class.java.name
        }
        val restart = shadowOf(app).nextStartedActivity
        // The session's process, as the restart screen's own process sees it (a pid no process has).
        val pid = 4_999_999
        // One running process with the app's package name and the test's own uid, so the restart
        // screen finds it under that pid.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(
            ActivityManager.RunningAppProcessInfo(app.packageName, pid, null).apply { uid = Process.myUid() },
        ))
        // Registers AgentProvider at the "<package>.agent" authority before the restart screen is
        // created.
        Robolectric.setupContentProvider(AgentProvider::class.java, "${app.packageName}.agent")
        val screen = Robolectric.buildActivity(SteamVrRestartActivity::class.java, restart).setup().get()
        session.await("the new session") { shadowOf(screen).peekNextStartedActivity() != null }
        val next = shadowOf(screen).nextStartedActivity
        // The pid listed above is the one that was killed.
        assertTrue(ShadowProcess.wasKilled(pid))
        assertEquals(SessionActivity::class.java.name, next.component?.className)
        // The new intent repeats the original request: the steamVr flag and steam mode.
        assertTrue(next.getBooleanExtra("steamVr", false))
        assertEquals("steam", next.getStringExtra("mode"))
    }
}
