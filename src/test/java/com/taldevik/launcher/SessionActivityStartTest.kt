package com.taldevik.launcher

import android.app.Application
import android.os.Environment
import android.view.SurfaceView
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.frontend.AddedGames
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.runtime.LinuxRuntimeInstaller
import com.taldevik.launcher.session.SessionActivityHarness
import com.taldevik.launcher.session.SessionPaths
import com.taldevik.launcher.session.SessionPhase
import com.taldevik.launcher.session.SessionState
import java.io.File
import kotlinx.coroutines.isActive
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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

/**
 * A game's session started as the front end starts it: SessionActivity with the intent
 * FrontEndActivity.play gives it when the game's Play is pressed on the library page, on the stand-ins of the runtime server, proot, the guest session script,
 * the compositor and the window's surface.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CompositorStandIn::class, GuestSignalsStandIn::class, SurfaceStandIn::class])
class SessionActivityStartTest {
    /**
     * The harness launches and drives the session activity, and close() in end() tears it down.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = ReleaseServerStandIn()
    private val session = SessionActivityHarness()

    /** A game added to the library, which runs its own program. */
    private lateinit var game: AddedGames.Game

    @Before
    fun pointAtStandIns() {
        // The exe only has to exist with some content, so its folders are made first. addExe's
        // null result fails the setup through !!.
        game = AddedGames.addExe(app, File(Environment.getExternalStorageDirectory(), "Stash/Hollow/Hollow.exe")
            .apply { parentFile!!.mkdirs(); writeText("MZ") })!!
        LinuxRuntimeInstaller.catalogUrl = server.runtimeCatalog
        GuestStandIns.installProot(app)
        CompositorStandIn.clientDir = File(LinuxRuntime.sessionRoot(app), "xdg")
    }

    @After
    fun end() {
        // The session is closed before the server, so nothing is still talking to the server when
        // it stops.
        session.close()
        server.close()
    }

    /** Plays the game from the library page, as the user does. */
    private fun play(): SessionActivity = session.launchFromFrontEnd("games", "Hollow", "game-play").get()

    /** The phases the session record went through, repeats folded. */
    private fun phases(): List<String> =
        File(SessionPaths.current()!!, "events.jsonl").readLines().map { JSONObject(it).getString("phase") }
            .fold(listOf()) { acc, p -> if (acc.lastOrNull() == p) acc else acc + p }

    @Test
    fun aGameStartsBehindTheLoadingScreenThenShowsTheSession() {
        // Installing first means the start finds the runtime present, so the phases below have no
        // INSTALLING_RUNTIME step.
        assertTrue(LinuxRuntimeInstaller.install(app, LinuxRuntimeInstaller.fetchRelease()!!, null))
        val activity = play()
        // Right after play() returns, the loading screen is up and shows the "starting Hollow"
        // title.
        assertTrue(activity.loading.visible)
        val title = app.getString(R.string.session_starting_named, "Hollow")
        assertTrue(ScreenReader.texts(activity).contains(title))

        session.await("the first frame") { SessionState.phase == SessionPhase.READY && !activity.loading.visible }
        // Repeats are folded, so this is the order of distinct phases, for example IDLE, IDLE,
        // STARTING_GUEST, READY becomes IDLE, STARTING_GUEST, READY.
        assertEquals(listOf("IDLE", "STARTING_COMPOSITOR", "STARTING_GUEST", "READY"), phases())
        assertTrue(SessionState.running)
        assertEquals("run", SessionState.mode)
        // Sixty frames let the loading screen fade, after which its title is no longer among the
        // screen's texts.
        session.frames(60) // the loading screen fades out
        assertFalse(ScreenReader.texts(activity).contains(title))
        val surfaceView = activity.sessionRoot.getChildAt(0) as SurfaceView
        assertEquals(surfaceView.holder.surface, CompositorStandIn.surface)
        session.await("the guest's first line") { SessionState.logFile?.readText()?.contains("started") == true }
        // The guest's first log line names the mode "run" and the game's guest-side exe path.
        assertTrue(SessionState.logFile!!.readText().contains("taldevik-session: started run ${game.guestExe}"))
    }

    @Test
    fun theLoadingScreenCountsTheSecondsWhileTheGuestIsStillToStart() {
        assertTrue(LinuxRuntimeInstaller.install(app, LinuxRuntimeInstaller.fetchRelease()!!, null))
        val activity = play()
        // The session service is not handed its start here, so the guest has not come up a second on.
        session.frames(70)
        assertTrue(activity.loading.visible)
        // Seventy frames carry the loading clock past one second but not two, so it reads "0:01"
        // while the guest is still to start.
        assertEquals("0:01", activity.loading.elapsed)
        session.await("the first frame") { SessionState.phase == SessionPhase.READY }
    }

    @Test
    fun aClosedSessionScreenEndsItsPolling() {
        assertTrue(LinuxRuntimeInstaller.install(app, LinuxRuntimeInstaller.fetchRelease()!!, null))
        val activity = play()
        session.await("the first frame") { SessionState.phase == SessionPhase.READY }
        session.activity!!.pause().stop().destroy()
        // Destroying the activity must cancel its glassesScope; a scope still active would keep
        // polling after the screen is gone.
        assertFalse(activity.glassesScope.isActive)
    }

    @Test
    fun aMissingRuntimeIsInstalledBeforeTheStart() {
        // The runtime is not installed here, so play() has to install it before the start.
        assertFalse(LinuxRuntime.isInstalled(app))
        val activity = play()
        // The longer 20 s limit leaves room for the download and unpacking ahead of the start.
        session.await("the session after the install", 20_000) { SessionState.phase == SessionPhase.READY && !activity.loading.visible }
        assertEquals(listOf("IDLE", "INSTALLING_RUNTIME", "STARTING_COMPOSITOR", "STARTING_GUEST", "READY"), phases())
        assertTrue(LinuxRuntime.isInstalled(app))
        // Exactly one fetch of the archive: the install ran once on the way to READY.
        assertEquals(1, server.hits["/runtime/rootfs-${server.runtimeVersion}.tar.gz"])
    }

    @Test
    fun anUnreachableRuntimeCatalogEndsTheStartOnTheLoadingScreen() {
        LinuxRuntimeInstaller.catalogUrl = server.base + "/runtime/none.json"
        val activity = play()
        session.await("the failed start") { SessionState.phase == SessionPhase.FAILED }
        // The window's surface may come after the failure, or come back when the user returns to it.
        activity.surfaceCreated((activity.sessionRoot.getChildAt(0) as SurfaceView).holder)
        session.frames(30)
        // A surface arriving after the failure must not restart the session: the phase stays
        // FAILED and the loading screen stays ended with the catalog error text.
        assertEquals(SessionPhase.FAILED, SessionState.phase)
        assertTrue(activity.loading.ended)
        assertTrue(ScreenReader.texts(activity).contains(app.getString(R.string.session_runtime_catalog_unreachable)))
        assertFalse(LinuxRuntime.isInstalled(app))
        // No session service is bound: the start stopped before handing over to it.
        assertNull(session.service)
    }

    @Test
    fun aGameThatExitsWithAnErrorEndsOnTheEndedScreen() {
        assertTrue(LinuxRuntimeInstaller.install(app, LinuxRuntimeInstaller.fetchRelease()!!, null))
        File(LinuxRuntime.sessionRoot(app), "standin.env").apply { parentFile!!.mkdirs() }.writeText("TALDEVIK_STANDIN_EXIT=3\n")
        val activity = play()
        session.await("the ended screen") { activity.loading.ended }
        // One more round of frames lets the ended screen compose before its texts are read.
        session.frames()
        val texts = ScreenReader.texts(activity)
        assertTrue(texts.contains(app.getString(R.string.session_ended_named, "Hollow")))
        assertTrue(texts.contains(app.getString(R.string.session_ended_detail, 3, SessionState.logFile!!.path)))
        assertFalse(SessionState.running)
    }
}
