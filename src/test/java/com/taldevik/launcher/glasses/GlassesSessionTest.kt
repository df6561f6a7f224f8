package com.taldevik.launcher.glasses

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.R
import com.taldevik.launcher.ScreenReader
import com.taldevik.launcher.SessionActivity
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.runtime.LinuxRuntimeInstaller
import com.taldevik.launcher.session.SessionActivityHarness
import com.taldevik.launcher.session.SessionPhase
import com.taldevik.launcher.session.SessionState
import java.io.File
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor
import stubs.devices.GlassesStandIns
import stubs.devices.XrealGlassesStandIn
import stubs.runtime.CompositorStandIn
import stubs.runtime.GuestSignalsStandIn
import stubs.runtime.GuestStandIns
import stubs.runtime.ReleaseServerStandIn
import stubs.runtime.SurfaceStandIn

/** A session with AR glasses plugged in: the game on their display, their control link. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CompositorStandIn::class, GuestSignalsStandIn::class, SurfaceStandIn::class])
class GlassesSessionTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = ReleaseServerStandIn()
    private val session = SessionActivityHarness()
    private val modes = listOf(Triple(1920, 1080, 60f), Triple(3840, 1080, 60f), Triple(1920, 1080, 90f))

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

    private fun start(): SessionActivity {
        val intent = Intent(app, SessionActivity::class.java).putExtra("mode", "run").putExtra("program", "/usr/games/demo")
        val activity = session.launch(intent).get()
        // Waits for both the READY phase and a hidden loading screen, then pumps 60 frames so the
        // first screens are drawn.
        session.await("the session") { SessionState.phase == SessionPhase.READY && !activity.loading.visible }
        session.frames(60)
        return activity
    }

    /**
     * Walks the view tree depth first and collects every Compose root; a root's own children are
     * not searched further.
     */
    private fun roots(v: View): List<ViewRootForTest> = when (v) {
        is ViewRootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The first node of [activity]'s screen that [matches]. */
    private fun node(activity: Activity, matches: (SemanticsNode) -> Boolean): SemanticsNode? {
        // Runs pending main-thread work so the semantics read below reflect the latest state.
        ShadowLooper.idleMainLooper()
        // A depth-first search that returns the first node in pre-order that matches.
        fun find(n: SemanticsNode): SemanticsNode? = if (matches(n)) n else n.children.firstNotNullOfOrNull(::find)
        return roots(activity.window.decorView).firstNotNullOfOrNull {
            // Brings the root's layout up to date before its semantics are read.
            it.measureAndLayoutForTest()
            find(it.semanticsOwner.rootSemanticsNode)
        }
    }

    /** Clicks the clickable node shown with [label] (text, description or tag). */
    private fun click(activity: Activity, label: String) {
        val found = node(activity) { n ->
            val c = n.config
            // A node's names are its text pieces, its content descriptions and its test tag; it
            // matches only if the label is among them and the node is clickable.
            val names = c.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                c.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
                listOfNotNull(c.getOrNull(SemanticsProperties.TestTag))
            label in names && SemanticsActions.OnClick in c
        }
        // The click action is invoked directly, with no touch event; 30 frames then let the result
        // reach the screen.
        checkNotNull(found) { "nothing to click named $label" }.config[SemanticsActions.OnClick].action!!.invoke()
        session.frames(30)
    }

    @Test
    fun theGameShowsOnTheGlassesTheRestOnThePhoneAndGoesBackWhenTheyAreUnplugged() {
        val display = GlassesStandIns.plugDisplay("XREAL One", modes)
        val activity = start()
        session.await("the game on the glasses") { activity.glassesOutputActive }
        assertTrue(ScreenReader.texts(activity).contains("XREAL One"))
        // While the game is on the glasses, the phone's surface view is not shown.
        assertTrue(activity.surfaceView.visibility != View.VISIBLE)
        GlassesStandIns.unplugDisplay(display)
        session.await("the game back on the phone") { !activity.glassesOutputActive }
        // After the unplug, the compositor draws into the phone's surface view's surface again.
        session.await("the phone's surface") { CompositorStandIn.surface === activity.surfaceView.holder.surface }
        assertSame(View.VISIBLE, activity.surfaceView.visibility)
    }

    @Test
    fun allowingControlReachesTheGlassesLinkWithBrightnessAndTheDisplayMode() {
        XrealGlassesStandIn().use { glasses ->
            GlassesStandIns.plugUsb(XrealModel.PRODUCT_1S, "XREAL 1S", granted = true)
            GlassesStandIns.plugDisplay("XREAL 1S", modes)
            // The game stays on the phone, so this test covers only the control link.
            Glasses.setGameOnGlasses(false)
            val activity = start()
            click(activity, "glasses-button")
            click(activity, app.getString(R.string.glasses_allow))
            session.await("the link") { Glasses.state.value.canControl }
            // The brightness slider (0..9 on the 1S).
            val slider = node(activity) { n ->
                SemanticsActions.SetProgress in n.config &&
                    n.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.range?.endInclusive == 9f
            }
            // Sets the value 7 directly through the slider's progress action.
            checkNotNull(slider) { "no brightness slider" }.config[SemanticsActions.SetProgress].action!!.invoke(7f)
            session.await("the brightness on the glasses") { 0x271c to 7 in glasses.sets }
            click(activity, app.getString(R.string.glasses_3d))
            session.await("side-by-side on the glasses") { 0x2822 to 1 in glasses.sets && Glasses.state.value.sbs }
            // No set whose first element is 0x2727 may have been sent.
            assertFalse(glasses.sets.any { it.first == 0x2727 })
        }
    }

    @Test
    fun headTrackingWith3dHandsTheSensorsTurnToTheCompositorAsAPose() {
        val sensors = app.getSystemService(SensorManager::class.java)
        // Gives the phone a game rotation vector sensor, which the events below are sent to.
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR)
        shadowOf(sensors).addSensor(sensor)
        // Side-by-side 3D: the active mode is twice as wide.
        GlassesStandIns.plugDisplay("XREAL One", listOf(Triple(3840, 1080, 60f), Triple(1920, 1080, 60f)))
        Glasses.setPicture3d(1)
        Glasses.setHeadTracking(true)
        // Cleared so that the awaited pose can only come from this test's session.
        CompositorStandIn.cardboardPose = null
        val activity = start()
        session.await("the head tracker") { activity.headTracker != null }
        // A single event with timestamp 1; the test waits only for some pose to arrive, not a
        // particular one.
        val event = SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(1L)
            .setValues(floatArrayOf(0f, 0.38268343f, 0f, 0.9238795f)).build()
        shadowOf(sensors).sendSensorEventToListeners(event)
        session.await("the pose") { CompositorStandIn.cardboardPose != null }
    }

    @Test
    fun headTrackingOnControlledGlassesHandsTheirFusedImuPoseToTheCompositor() {
        XrealGlassesStandIn().use { glasses ->
            glasses.mode = 5
            GlassesStandIns.plugUsb(XrealModel.PRODUCT_1S, "XREAL 1S", granted = true)
            GlassesStandIns.plugDisplay("XREAL 1S", listOf(Triple(3840, 1080, 60f), Triple(1920, 1080, 60f)))
            // Control is requested before the session starts, rather than through the glasses
            // button and allow.
            Glasses.requestControl()
            Glasses.setPicture3d(1)
            Glasses.setHeadTracking(true)
            // Cleared so that the pose awaited below is one this session produced.
            CompositorStandIn.cardboardPose = null
            val activity = start()
            session.await("the head tracker") { activity.headTracker != null }
            // The phone has no rotation sensor here: the pose is the glasses' reports, fused.
            session.await("the glasses' pose") { CompositorStandIn.cardboardPose != null }
        }
    }
}
