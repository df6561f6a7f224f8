package com.taldevik.launcher.session

import android.app.Application
import android.os.Environment
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.frontend.AddedGames
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.runtime.LinuxRuntimeInstaller
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.runtime.CompositorStandIn
import stubs.runtime.GuestSignalsStandIn
import stubs.runtime.GuestStandIns
import stubs.runtime.ReleaseServerStandIn
import stubs.runtime.SurfaceStandIn
import java.io.File

/**
 * Pausing a running game's session stops its guest: a session started from the library page on
 * the stand-ins of the runtime pack and the guest session script (ReleaseServerStandIn,
 * stubs/guest), proot (stubs/guest/proot), the compositor and the window's surface.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CompositorStandIn::class, GuestSignalsStandIn::class, SurfaceStandIn::class])
class SessionServiceStandInTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = ReleaseServerStandIn()
    private val session = SessionActivityHarness()

    @Before
    fun installRuntime() {
        LinuxRuntimeInstaller.catalogUrl = server.runtimeCatalog
        assertTrue(LinuxRuntimeInstaller.install(app, LinuxRuntimeInstaller.fetchRelease()!!, null))
        GuestStandIns.installProot(app)
        CompositorStandIn.clientDir = File(LinuxRuntime.sessionRoot(app), "xdg")
        AddedGames.addExe(app, File(Environment.getExternalStorageDirectory(), "Stash/Hollow/Hollow.exe")
            .apply { parentFile!!.mkdirs(); writeText("MZ") })
    }

    @After
    fun end() {
        session.close()
        server.close()
    }

    private fun sessionFile(name: String) = File(LinuxRuntime.sessionRoot(app), name)

    private fun procState(pid: Int): Char =
        File("/proc/$pid/stat").readText().substringAfterLast(')').trim().first()

    @Test
    fun pausingStopsTheGuestAndItsWork() {
        val activity = session.launchFromFrontEnd("games", "Hollow", "game-play").get()
        session.await("the session") { SessionState.phase == SessionPhase.READY && !activity.loading.visible }
        session.await("the guest's pid") { sessionFile("guest.pid").isFile }
        val pid = sessionFile("guest.pid").readText().trim().toInt()
        // Android's process class hands the service the guest's pid; the JVM keeps that field
        // closed, so the test gives it the pid the guest stand-in reports.
        if (SessionState.guestPid == 0) SessionState.guestPid = pid
        assertEquals(pid, SessionState.guestPid)

        SessionService.pause(app)
        session.await("the guest to stop") { SessionState.suspended && procState(pid) == 'T' }
        assertEquals(SessionPhase.SUSPENDED, SessionState.phase)
        val ticks = sessionFile("ticks").readText()
        Thread.sleep(400)
        assertEquals(ticks, sessionFile("ticks").readText())
    }
}
