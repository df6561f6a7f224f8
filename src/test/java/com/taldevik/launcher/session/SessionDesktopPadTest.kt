/*
 * Starts a desktop session from the local release server's runtime and desktop pack, then taps the
 * on-screen gamepad's Start control and checks that the session drawer opens. The tap goes in as
 * real touchscreen events at the control's centre. That centre is computed from the control's
 * fractional position on the input surface plus the surface's place in the window.
 */
package com.taldevik.launcher.session

import android.app.Application
import android.content.Intent
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.SessionActivity
import com.taldevik.launcher.input.InputControl
import com.taldevik.launcher.runtime.DesktopCatalog
import com.taldevik.launcher.runtime.LinuxRuntimeInstaller
import org.junit.After
import org.junit.Assert.assertTrue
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
 * The on-screen gamepad in a desktop session, in a class of its own: a desktop
 * session leaves SessionState in desktop mode for the sessions a class starts after it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CompositorStandIn::class, GuestSignalsStandIn::class, SurfaceStandIn::class])
class SessionDesktopPadTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = ReleaseServerStandIn()
    private val session = SessionActivityHarness()

    @After
    fun end() {
        session.close()
        server.close()
    }

    @Test
    fun theOnScreenGamepadsMenuButtonOpensTheDrawer() {
        // The runtime is installed inside the test rather than in a @Before; the assertion stops
        // the test if the install fails.
        LinuxRuntimeInstaller.catalogUrl = server.runtimeCatalog
        GuestStandIns.installProot(app)
        assertTrue(LinuxRuntimeInstaller.install(app, LinuxRuntimeInstaller.fetchRelease()!!, null))
        // The desktop's stock input profile binds the pad's Start to the session menu.
        DesktopCatalog.desktopUrl = server.desktopPack
        // The mode extra picks the desktop session, whose stock input profile is the one described
        // above.
        val activity = session.launch(Intent(app, SessionActivity::class.java).putExtra("mode", "lxqt")).get()
        // A desktop start is given 30 s instead of the harness's default 10 s.
        session.await("the desktop", 30_000) { SessionState.phase == SessionPhase.READY && !activity.loading.visible }
        session.frames(60)
        val surface = activity.onScreenControls!!.inputSurface
        val start = surface.shownElements.first { it.control == InputControl.START }
        val at = IntArray(2).also(surface::getLocationInWindow)
        // Element x, y, width and height are fractions of the surface. For example, x 0.8 and
        // width 0.1 on a 1000 px surface at window x 0 give 0 + (0.8 + 0.05) * 1000 = 850.
        val x = at[0] + (start.x + start.width / 2) * surface.width
        val y = at[1] + (start.y + start.height / 2) * surface.height
        // Both events share downTime t, so they form one gesture; each has eventTime t + 40.
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, action, x, y, 0).apply { source = InputDevice.SOURCE_TOUCHSCREEN })
            // Five frames after each event let the surface handle the press before the release
            // arrives.
            session.frames(5)
        }
        assertTrue(activity.drawerOpen)
    }
}
