package com.taldevik.launcher.hud

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.BatteryManager
import android.os.Environment
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.R
import com.taldevik.launcher.SessionActivity
import com.taldevik.launcher.gpu.FrameGen
import com.taldevik.launcher.gpu.Sysfs
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.runtime.LinuxRuntimeInstaller
import com.taldevik.launcher.session.SessionActivityHarness
import com.taldevik.launcher.session.SessionPhase
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.wayland.WaylandCompositor
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stubs.runtime.CompositorStandIn
import stubs.runtime.GuestSignalsStandIn
import stubs.runtime.GuestStandIns
import stubs.runtime.ReleaseServerStandIn
import stubs.runtime.SurfaceStandIn

/**
 * The session's performance HUD and the GPU settings of its drawer: frame generation, screen
 * effects, and the GPU clock pin (on a stand-in sysfs folder).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CompositorStandIn::class, GuestSignalsStandIn::class, SurfaceStandIn::class])
class SessionHudTest {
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
        System.clearProperty(Sysfs.PROPERTY)
    }

    private fun start(): SessionActivity {
        val intent = Intent(app, SessionActivity::class.java).putExtra("mode", "run").putExtra("program", "/usr/games/demo")
        val activity = session.launch(intent).get()
        session.await("the session") { SessionState.phase == SessionPhase.READY && !activity.loading.visible }
        session.frames(60)
        return activity
    }

    /**
     * A key press is a down then an up, followed by 60 frames for the session to react; Back opens
     * the drawer.
     */
    private fun press(activity: SessionActivity, code: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        session.frames(60)
    }

    /**
     * The view followed by all its descendants, parent before children.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** Clicks the clickable node shown with [label] in any window (the drawer's menus are popups). */
    private fun click(label: String) {
        ShadowLooper.idleMainLooper()
        fun find(node: SemanticsNode): SemanticsNode? {
            val c = node.config
            val names = c.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                c.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
                listOfNotNull(c.getOrNull(SemanticsProperties.TestTag))
            return if (label in names && SemanticsActions.OnClick in c) node else node.children.firstNotNullOfOrNull(::find)
        }
        // Searches the views of every window, not only the activity's, since the drawer's menus
        // are popups in windows of their own.
        val node = WindowManagerGlobal.getInstance().windowViews.flatMap(::views).filterIsInstance<ViewRootForTest>()
            .firstNotNullOfOrNull {
                it.measureAndLayoutForTest()
                find(it.semanticsOwner.rootSemanticsNode)
            }
        checkNotNull(node) { "nothing to click named $label" }.config[SemanticsActions.OnClick].action!!.invoke()
        session.frames(30)
    }

    /**
     * The activity must hold exactly one HUD view; single() throws on none or several.
     */
    private fun hud(activity: Activity) = views(activity.window.decorView).filterIsInstance<TaldeVikHudView>().single()

    /** The texts the HUD draws. */
    private fun drawn(view: View): List<String> {
        val texts = mutableListOf<String>()
        // Only the drawText overload taking a String is recorded; the 800x800 bitmap just gives
        // draw() a surface.
        val canvas = object : Canvas(Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { texts += text }
        }
        view.draw(canvas)
        return texts
    }

    @Test
    fun aHudSwitchedOnBeforeTheSessionShowsWithTheGameAfterPictureInPictureAndFollowsTheDrawer() {
        SessionPrefs.setHudEnabled(app, true)
        TaldeVikHudConfig.set(app, "showBatteryTemp", "1")
        @Suppress("DEPRECATION")
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 350))
        val activity = start()
        val view = hud(activity)
        session.await("the HUD") { view.visibility == View.VISIBLE }
        // Entering picture-in-picture hides the HUD as GONE, and leaving it shows the HUD again.
        activity.onPictureInPictureModeChanged(true, activity.resources.configuration)
        session.frames(10)
        assertEquals(View.GONE, view.visibility)
        activity.onPictureInPictureModeChanged(false, activity.resources.configuration)
        session.frames(10)
        assertEquals(View.VISIBLE, view.visibility)
        session.await("the battery's temperature") { "35°C" in drawn(view) }
        press(activity, KeyEvent.KEYCODE_BACK)
        click("drawer-tab-hud")
        // The °C entry opens the unit choice, and °F picks the other unit.
        click("°C")
        click("°F")
        session.await("the temperature in °F") { "95°F" in drawn(view) }
        // Snapping on: a drag dropped past the middle lands in the nearest corner.
        click("hud-snap")
        press(activity, KeyEvent.KEYCODE_BACK)
        val parent = view.parent as View
        // dx is half the room the parent leaves beside the HUD, so with a parent 1000 wide and a
        // HUD 200 wide, dx is 400. The three touch events move the HUD right by dx and keep y. The
        // drop must land the HUD at x = parent.width − view.width, here 800, and y = 0.
        val dx = parent.width / 2f - view.width / 2f
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to dx, MotionEvent.ACTION_UP to dx).forEach { (action, x) ->
            view.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, action, 10f + x, 10f, 0))
        }
        session.frames(10)
        assertEquals((parent.width - view.width).toFloat() to 0f, view.x to view.y)
    }

    @Test
    fun theHudExportWritesTheDiagnosticsFile() {
        // Runs the HUD page's export and waits for the diagnostics file in the public Downloads
        // folder to hold its HUD heading.
        val activity = start()
        press(activity, KeyEvent.KEYCODE_BACK)
        click("drawer-tab-hud")
        click(app.getString(R.string.drawer_hud))
        click(app.getString(R.string.hud_export_button))
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "TaldeVik/HUD-diagnostics-.txt")
        session.await("the diagnostics file") { file.isFile && "== As the HUD shows them" in file.readText() }
    }

    @Test
    fun frameGenerationAndScreenEffectsPickedInTheDrawerReachTheCompositor() {
        CompositorStandIn.frameGenArmed = null
        CompositorStandIn.screenEffects = null
        val activity = start()
        press(activity, KeyEvent.KEYCODE_BACK)
        click("drawer-tab-framegen")
        click("setting-frame-generation-engine")
        click("framegen-engine:ddfg")
        // The compositor must be both armed and set to the DDFG engine, and the choice is also
        // kept in FrameGen's saved mode as "ddfg".
        session.await("frame generation armed") {
            CompositorStandIn.frameGenArmed?.first == true && CompositorStandIn.frameGenEngine == WaylandCompositor.FG_ENGINE_DDFG
        }
        assertEquals("ddfg", FrameGen.mode(app).engine)
        click("drawer-tab-effects")
        click(app.getString(R.string.drawer_crt))
        // The CRT switch shows up in the compositor's screen-effect flags at index 1.
        session.await("the CRT effect") { CompositorStandIn.screenEffects?.get(1) == true }
    }

    @Test
    fun aGpuClockPinSetInSetupHoldsForTheSessionAndIsReleasedAfter() {
        val root = File(app.cacheDir, "sysfs")
        val minLevel = File(root, "sys/class/kgsl/kgsl-3d0/min_pwrlevel").apply { parentFile!!.mkdirs(); writeText("5\n") }
        File(root, "sys/class/kgsl/kgsl-3d0/num_pwrlevels").writeText("7\n")
        System.setProperty(Sysfs.PROPERTY, root.path)
        SessionPrefs.setGpuClockPin(app, true)
        start()
        // Pinning writes 0 to min_pwrlevel while the session runs; stopping the session writes
        // back the 5 it found.
        session.await("the pin") { minLevel.readText().trim() == "0" }
        session.service!!.get().stopSession(0)
        session.await("the release") { minLevel.readText().trim() == "5" }
    }
}
