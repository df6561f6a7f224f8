package com.taldevik.launcher.session

import android.app.Application
import android.os.Environment
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.core.BackgroundAppLimit
import com.taldevik.launcher.core.WirelessAdbFix
import com.taldevik.launcher.frontend.AddedGames
import com.taldevik.launcher.frontend.AutoComponents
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
import org.robolectric.shadows.ShadowLog
import stubs.runtime.AdbStandIn
import stubs.runtime.CompositorStandIn
import stubs.runtime.GuestSignalsStandIn
import stubs.runtime.GuestStandIns
import stubs.runtime.ReleaseServerStandIn
import stubs.runtime.SurfaceStandIn
import java.io.File

/**
 * Pausing a running game's session stops its guest, and the guest gets the session's settings and
 * workers and leaves nothing behind when it stops, and Setup's background app limit holds on the
 * device (through the wireless-debugging stand-in, stubs/guest/adb) only while it runs: a session
 * started from the library page on the stand-ins of the runtime pack and the guest session script
 * (ReleaseServerStandIn, stubs/guest), proot (stubs/guest/proot), the compositor and the window's
 * surface.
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
        WirelessAdbFix.connectPortLookup = null
    }

    private fun sessionFile(name: String) = File(LinuxRuntime.sessionRoot(app), name)

    private fun procState(pid: Int): Char =
        File("/proc/$pid/stat").readText().substringAfterLast(')').trim().first()

    @Test
    fun pausingStopsTheGuestAndItsWork() {
        val activity = session.launchFromFrontEnd("games", "Hollow", "game-play").get()
        session.await("the session") { SessionState.phase == SessionPhase.READY && !activity.loading.visible }
        session.await("the guest's pid") { sessionFile("guest.pid").isFile }
        // The service takes the started guest on the main thread, where it also sets the pid (0
        // here); the test's pid is given only after that, or it would be overwritten.
        session.await("the service to take the guest") {
            File(SessionState.logDirectory!!, "events.jsonl").readText().contains("\"guest.started\"")
        }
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

    private fun alive(pid: Int) = File("/proc/$pid/stat").isFile && procState(pid) != 'Z'

    private fun memoryLogRunning() = Thread.getAllStackTraces().keys.any { it.name == "memory-log" && it.isAlive }

    @Test
    fun theGuestGetsTheSessionsSettingsAndWorkersAndLeavesNothingRunningAfterTheStop() {
        SessionPrefs.setDetailedGraphicsLogs(app, true)
        File(LinuxRuntime.sessionRoot(app), "standin.env").apply { parentFile!!.mkdirs() }.writeText("TALDEVIK_STANDIN_CHILD=1\n")
        val activity = session.launchFromFrontEnd("games", "Hollow", "game-play").get()
        session.await("the session") { SessionState.phase == SessionPhase.READY && !activity.loading.visible }
        session.await("the guest's child") { sessionFile("child.pid").isFile }
        val folder = SessionState.logDirectory!!
        val child = sessionFile("child.pid").readText().trim().toInt()
        // The guest's environment: the Performance page's sysmem switch (on by default) and, with
        // direct audio on, DirectAudio's timing; its binds: the cpu caches the x86 CPUID reports.
        val env = File("/proc/${sessionFile("guest.pid").readText().trim()}/environ").readText().split('\u0000')
        assertTrue("TALDEVIK_GAME_TU_DEBUG=sysmem" in env && "AUDIO_DIRECT_MS=60" in env)
        assertTrue(env.any { it.startsWith("PROOT_STANDIN_BINDS=") && "/sys/devices/system/cpu/cpu0/cache\n" in it })
        // The session's workers run while it does.
        assertTrue(memoryLogRunning())
        assertTrue(ShadowLog.getLogsForTag("SessionService").any { it.msg.startsWith("game thread hints: ") })
        // A game Steam installs during the session is queued for its Windows components.
        File(SessionPrefs.steamRoot(app, "arm64"), "steamapps/common/Portal 2").mkdirs()
        File(SessionPrefs.steamRoot(app, "arm64"), "steamapps/appmanifest_620.acf").writeText(
            "\"AppState\"\n{\n\"appid\" \"620\"\n\"name\" \"Portal 2\"\n\"StateFlags\" \"4\"\n\"installdir\" \"Portal 2\"\n}\n",
        )
        session.await("Portal 2's components", 15_000) { AutoComponents.cachedFindings(app, "620") != null }

        SessionService.stop(app)
        session.await("the stop") { !SessionState.running }
        session.await("the guest's child to end") { !alive(child) }
        session.await("the memory log to end") { !memoryLogRunning() }
        val report = File(folder, "graphics-report.txt").readText()
        assertTrue(report.startsWith("== graphics report, session start"))
        assertTrue(report.contains("== session end"))
    }

    /** Wireless debugging paired as in WirelessAdbTest. */
    private fun pairedAdb(): AdbStandIn {
        WirelessAdbFix.connectPortLookup = { host -> if (host == "127.0.0.1") 5037 else null }
        val adb = AdbStandIn(app)
        adb.showPairing("127.0.0.1:4711", "135790")
        adb.listen("127.0.0.1:5037")
        assertEquals("", WirelessAdbFix.pair(app, "127.0.0.1", 4711, "135790"))
        WirelessAdbFix.saveConnectionAddress(app, "127.0.0.1", 5037)
        return adb
    }

    @Test
    fun setupsBackgroundAppLimitHoldsWhileTheSessionRunsAndTheDevicesOwnComesBackAfter() {
        // The device's own limit is 32.
        val adb = pairedAdb()
        File(adb.device, "settings").writeText("activity_manager max_cached_processes 32\n")
        SessionPrefs.setBackgroundAppLimit(app, 1)
        val limit = { adb.setting("activity_manager", "max_cached_processes") }

        session.launchFromFrontEnd("games", "Hollow", "game-play")
        session.await("the limit", 20_000) { limit() == "1" }
        assertTrue(SessionState.running)
        SessionService.stop(app)
        session.await("the stop") { !SessionState.running }
        session.await("the device's own limit", 20_000) { limit() == "32" }
    }

    @Test
    fun backgroundAppLimitIsDeletedAfterTheSessionWhenTheDeviceHadNoneOfItsOwn() {
        // The device has no limit of its own.
        val adb = pairedAdb()
        SessionPrefs.setBackgroundAppLimit(app, 1)
        val limit = { adb.setting("activity_manager", "max_cached_processes") }

        session.launchFromFrontEnd("games", "Hollow", "game-play")
        session.await("the limit", 20_000) { limit() == "1" }
        SessionService.stop(app)
        session.await("the stop") { !SessionState.running }
        session.await("the key deleted and the record cleared", 20_000) { limit() == null && !BackgroundAppLimit.applied(app) }
    }
}
