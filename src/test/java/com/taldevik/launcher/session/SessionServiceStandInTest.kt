package com.taldevik.launcher.session

import android.app.Application
import android.content.Intent
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.Surface
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.runtime.LinuxRuntimeInstaller
import com.taldevik.launcher.wayland.CompositorHost
import com.taldevik.launcher.wayland.WaylandCompositor
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import stubs.runtime.CompositorStandIn
import stubs.runtime.GuestSignalsStandIn
import stubs.runtime.GuestStandIns
import stubs.runtime.ReleaseServerStandIn
import java.io.File

/**
 * A game session on the stand-ins: the runtime pack and the guest session script
 * (ReleaseServerStandIn, stubs/guest), proot (stubs/guest/proot) and the compositor
 * (CompositorStandIn). The test plays SessionActivity's part: it begins the record, starts the
 * compositor, then the service, as the activity's surfaceCreated does. The start through the
 * activity itself is SessionActivityStartTest.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CompositorStandIn::class, GuestSignalsStandIn::class])
class SessionServiceStandInTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var server: ReleaseServerStandIn
    private var service: ServiceController<SessionService>? = null

    @Before
    fun installRuntime() {
        server = ReleaseServerStandIn()
        LinuxRuntimeInstaller.catalogUrl = server.runtimeCatalog
        assertTrue(LinuxRuntimeInstaller.install(app, LinuxRuntimeInstaller.fetchRelease()!!, null))
        GuestStandIns.installProot(app)
        CompositorStandIn.clientDir = File(LinuxRuntime.sessionRoot(app), "xdg")
    }

    @After
    fun end() {
        if (SessionState.running) service?.get()?.stopSession(0)
        service?.destroy()
        server.close()
    }

    /** Runs the main looper until [done], for up to [ms]. */
    private fun await(what: String, ms: Long = 10_000, done: () -> Boolean) {
        val until = System.currentTimeMillis() + ms
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < until) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** Delivers the intent the last companion call sent to the service. */
    private fun deliver() {
        val intent: Intent = shadowOf(app).nextStartedService
        val controller = service
        if (controller == null) {
            service = Robolectric.buildService(SessionService::class.java, intent).create().startCommand(0, 1)
        } else {
            controller.withIntent(intent).startCommand(0, 2)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun sessionFile(name: String) = File(LinuxRuntime.sessionRoot(app), name)

    private fun events(): List<JSONObject> =
        File(SessionPaths.current() ?: SessionPaths.lastEnded()!!, "events.jsonl").readLines().map(::JSONObject)

    /** SessionActivity's steps from a fresh start to the running guest. */
    private fun startSession() {
        SessionEvents.begin(app, "run", SessionPaths.label("run", "/usr/games/demo"))
        WaylandCompositor.setFirstFrameListener {
            SessionState.firstFrameSeen = true
            SessionEvents.markReadyIfPossible()
        }
        SessionEvents.transition(SessionPhase.STARTING_COMPOSITOR, "compositor.starting")
        CompositorHost.startOrAttach(
            app, Surface(SurfaceTexture(0)), File(app.filesDir, ".wayland-rt").path,
            null, null, app.applicationInfo.nativeLibraryDir, 1280, 720, 60f,
        )
        SessionEvents.record("compositor.started")
        SessionEvents.transition(SessionPhase.STARTING_GUEST, "guest.starting")
        SessionService.start(app, "run", "/usr/games/demo", null, null, arrayOf("-windowed"), "demo", 0, false)
        deliver()
        await("the session to be ready") { SessionState.phase == SessionPhase.READY }
        await("the guest's start to be recorded") { events().any { it.getString("event") == "guest.started" } }
    }

    private fun procState(pid: Int): Char =
        File("/proc/$pid/stat").readText().substringAfterLast(')').trim().first()

    @Test
    fun pausingResumingAndStopping() {
        startSession()
        val pid = sessionFile("guest.pid").readText().trim().toInt()
        // Android's process class hands the service the guest's pid; the JVM keeps that field
        // closed, so the test gives it the pid the guest stand-in reports.
        if (SessionState.guestPid == 0) SessionState.guestPid = pid
        assertEquals(pid, SessionState.guestPid)

        SessionService.pause(app)
        deliver()
        assertTrue(SessionState.suspended)
        assertEquals(SessionPhase.SUSPENDED, SessionState.phase)
        await("the guest to stop") { procState(pid) == 'T' }
        val ticks = sessionFile("ticks").readText()
        Thread.sleep(400)
        assertEquals(ticks, sessionFile("ticks").readText())

        SessionService.resume(app)
        deliver()
        assertFalse(SessionState.suspended)
        assertEquals(SessionPhase.READY, SessionState.phase)
        await("the guest to tick again") { sessionFile("ticks").readText() != ticks }

        SessionService.stop(app)
        deliver()
        assertFalse(SessionState.running)
        assertEquals(SessionPhase.IDLE, SessionState.phase)
        await("the guest to exit") { !File("/proc/$pid").exists() || procState(pid) == 'Z' }
        await("the guest's last line") { SessionState.logFile!!.readText().contains("taldevik-session: stopped") }
        val ended = events().map { it.getString("event") }
        assertTrue(ended.containsAll(listOf("session.suspended", "session.resumed", "session.stopping", "session.ended")))
    }
}
