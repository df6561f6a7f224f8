package com.taldevik.launcher.gpu

import android.app.Application
import android.content.Intent
import android.view.KeyEvent
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.QuestXrActivity
import com.taldevik.launcher.R
import com.taldevik.launcher.SessionActivity
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.runtime.LinuxRuntimeInstaller
import com.taldevik.launcher.session.SessionActivityHarness
import com.taldevik.launcher.session.SessionPhase
import com.taldevik.launcher.session.SessionService
import com.taldevik.launcher.session.SessionState
import java.io.File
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import stubs.runtime.CompositorStandIn
import stubs.runtime.GuestSignalsStandIn
import stubs.runtime.GuestStandIns
import stubs.runtime.NativeActivityStandIn
import stubs.runtime.ReleaseServerStandIn
import stubs.runtime.SteamVrAgentStandIn
import stubs.runtime.SurfaceStandIn

/**
 * SteamVR on a Quest: its start opens the XR activity, whose frame loop starts SteamVR through the
 * agent and keeps it across a pause of the session.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CompositorStandIn::class, GuestSignalsStandIn::class, SurfaceStandIn::class, NativeActivityStandIn::class])
class QuestXrTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = ReleaseServerStandIn()
    private val session = SessionActivityHarness()
    private val agent = SteamVrAgentStandIn(app)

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
        agent.close()
        server.close()
    }

    @Test
    fun startSteamVrOnAQuestOpensTheXrActivityWhoseLoopStartsSteamVrAndKeepsItAcrossAPause() {
        // The Quest model is set before launch so the session starts as it would on a Quest.
        ShadowBuild.setModel("Quest 3")
        val intent = Intent(app, SessionActivity::class.java).putExtra("mode", "run").putExtra("program", "/usr/games/demo")
        val activity = session.launch(intent).get()
        session.await("the session") { SessionState.phase == SessionPhase.READY && !activity.loading.visible }
        session.frames(60)
        // Back, pressed down then up, opens the session drawer whose tabs are clicked below.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        session.frames(60)
        session.click(activity, "drawer-tab-more")
        session.click(activity, "drawer-more-vr")
        session.click(activity, app.getString(R.string.cardboard_steamvr_start))
        // nextStartedActivity takes the intent the session launched, which must name
        // QuestXrActivity.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(QuestXrActivity::class.java.name, started?.component?.className)
        // The XR activity leaves SteamVR to its frame loop.
        assertTrue("start" !in agent.actions)
        // The XR activity is built from that same intent, since Robolectric does not start a
        // launched activity by itself.
        val xr = Robolectric.buildActivity(QuestXrActivity::class.java, started).setup().get()
        xr.onXrActive(true)
        session.await("SteamVR started by the agent") { "start" in agent.actions }
        // A status poll after the start shows the loop kept checking once SteamVR was asked to
        // start.
        session.await("SteamVR seen running") { agent.actions.lastIndexOf("status") > agent.actions.indexOf("start") }

        // The headset comes off: the session pauses, and SteamVR in the stopped guest is not seen running.
        val pid = File(LinuxRuntime.sessionRoot(app), "guest.pid").readText().trim().toInt()
        // The pid read from guest.pid is filled in only if the session has not set one, so
        // SessionState holds the guest's pid before the pause.
        if (SessionState.guestPid == 0) SessionState.guestPid = pid
        SessionService.pause(app)
        session.await("the pause") { SessionState.suspended }
        agent.running = false
        // Some 25 s of the session's clock pass over the loop's one-second polls.
        repeat(15) { session.frames(100); Thread.sleep(200) }
        // Fifteen rounds of 100 frames and a 200 ms sleep cover the loop's polls; SteamVR not
        // running during a pause must neither close the XR activity nor send a stop.
        assertFalse(xr.isFinishing)
        assertTrue("stop" !in agent.actions)
    }
}
