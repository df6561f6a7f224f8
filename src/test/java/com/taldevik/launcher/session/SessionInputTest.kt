package com.taldevik.launcher.session

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.FrontEndActivity
import com.taldevik.launcher.R
import com.taldevik.launcher.SessionActivity
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.runtime.LinuxRuntimeInstaller
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stubs.runtime.CompositorStandIn
import stubs.runtime.GuestSignalsStandIn
import stubs.runtime.GuestStandIns
import stubs.runtime.PadRingReader
import stubs.runtime.ReleaseServerStandIn
import stubs.runtime.SurfaceStandIn

/**
 * Input in a running session (issue 18): controllers, touch, keyboards and what they reach in the
 * guest (the virtual pads' ring files, read as the guest's input shim reads them, and the calls
 * the compositor stand-in records).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CompositorStandIn::class, GuestSignalsStandIn::class, SurfaceStandIn::class])
class SessionInputTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = ReleaseServerStandIn()
    private val session = SessionActivityHarness()
    private val devInput get() = File(LinuxRuntime.sessionRoot(app), "dev/input")

    @Before
    fun installRuntime() {
        LinuxRuntimeInstaller.catalogUrl = server.runtimeCatalog
        GuestStandIns.installProot(app)
        CompositorStandIn.input.clear()
        assertTrue(LinuxRuntimeInstaller.install(app, LinuxRuntimeInstaller.fetchRelease()!!, null))
    }

    @After
    fun end() {
        session.close()
        server.close()
    }

    /** Starts a session in [mode] as the front end does and waits until the game shows. */
    private fun start(mode: String = "run"): SessionActivity {
        val intent = Intent(app, SessionActivity::class.java).putExtra("mode", mode)
        if (mode == "run") intent.putExtra("program", "/usr/games/demo")
        val activity = session.launch(intent).get()
        shown += activity
        session.await("the session") { SessionState.phase == SessionPhase.READY && !activity.loading.visible }
        session.frames(60)
        return activity
    }

    private fun pad(device: Int, code: Int, action: Int) = KeyEvent(
        0, 0, action, code, 0, 0, device, 0, 0, InputDevice.SOURCE_GAMEPAD,
    )

    @Test
    fun aGamepadsPressReachesItsPlayersVirtualPad() {
        val activity = start()
        // The guest's /dev/input is the session's folder, bound before the guest started.
        assertTrue("${devInput.path}:/dev/input" in LinuxRuntime.lastBinds(app))
        assertTrue("${File(app.filesDir, ".wayland-rt").path}:/run/user/0" in LinuxRuntime.lastBinds(app))
        for (device in listOf(7, 8)) {
            activity.dispatchKeyEvent(pad(device, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.ACTION_DOWN))
            activity.dispatchKeyEvent(pad(device, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.ACTION_UP))
        }
        assertEquals(listOf(1, 0), PadRingReader(devInput, 0).key(PadRingReader.BTN_SOUTH).takeLast(2))
        assertEquals(listOf(1, 0), PadRingReader(devInput, 1).key(PadRingReader.BTN_SOUTH).takeLast(2))
    }

    /** Every Compose root on screen, popups and dialogs included. */
    private fun roots(): List<ViewRootForTest> {
        fun under(v: View): List<ViewRootForTest> = when (v) {
            is ViewRootForTest -> listOf(v)
            is ViewGroup -> (0 until v.childCount).flatMap { under(v.getChildAt(it)) }
            else -> emptyList()
        }
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }
            .get(global.getMethod("getInstance").invoke(null)) as List<*>
        return (shown.filter { !it.isDestroyed }.map { it.window.decorView } + views.filterIsInstance<View>()).distinct().flatMap(::under).distinct()
    }

    /** Activities whose screens [click] searches besides the windows Android lists. */
    private val shown = mutableListOf<Activity>()

    /** Clicks the clickable node shown with [label] (text, description or tag), or the first clickable under it. */
    private fun click(label: String) {
        ShadowLooper.idleMainLooper()
        fun clickable(node: SemanticsNode): SemanticsNode? =
            if (SemanticsActions.OnClick in node.config) node else node.children.firstNotNullOfOrNull(::clickable)
        fun find(node: SemanticsNode): SemanticsNode? {
            val c = node.config
            val names = c.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                c.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
                listOfNotNull(c.getOrNull(SemanticsProperties.TestTag))
            return if (label in names) clickable(node) else node.children.firstNotNullOfOrNull(::find)
        }
        val node = roots().reversed().firstNotNullOfOrNull {
            it.measureAndLayoutForTest()
            find(it.semanticsOwner.unmergedRootSemanticsNode)
        }
        checkNotNull(node) {
            "nothing to click named $label in " + roots().map { r ->
                fun texts(n: SemanticsNode): List<String> =
                    n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::texts)
                texts(r.semanticsOwner.unmergedRootSemanticsNode)
            }
        }.config[SemanticsActions.OnClick].action!!.invoke()
        session.frames(30)
    }
}
