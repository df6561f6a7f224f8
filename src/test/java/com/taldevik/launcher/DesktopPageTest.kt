package com.taldevik.launcher

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.runtime.DesktopCatalog
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.runtime.LinuxRuntimeInstaller
import com.taldevik.launcher.session.SessionActivityHarness
import com.taldevik.launcher.session.SessionPhase
import com.taldevik.launcher.session.SessionState
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.runtime.CompositorStandIn
import stubs.runtime.GuestSignalsStandIn
import stubs.runtime.GuestStandIns
import stubs.runtime.ReleaseServerStandIn
import stubs.runtime.SurfaceStandIn

/** The desktop page (rail "desktop"): the desktop pack installed from the release server and its session opened. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CompositorStandIn::class, GuestSignalsStandIn::class, SurfaceStandIn::class])
class DesktopPageTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<App>()
    private val server = ReleaseServerStandIn()
    private val session = SessionActivityHarness()

    @Before
    fun runtime() {
        LinuxRuntimeInstaller.catalogUrl = server.runtimeCatalog
        assertTrue(LinuxRuntimeInstaller.install(app, LinuxRuntimeInstaller.fetchRelease()!!, null))
        GuestStandIns.installProot(app)
        CompositorStandIn.clientDir = File(LinuxRuntime.sessionRoot(app), "xdg")
    }

    @After
    fun end() {
        session.close()
        server.close()
    }

    /** "Install & open desktop" on the desktop page: the session intent it hands on. */
    private fun installAndOpen(): Intent = ActivityScenario.launch<FrontEndActivity>(
        Intent(app, FrontEndActivity::class.java).putExtra("taldevik.nav", "desktop")
    ).use { scenario ->
        compose.waitForIdle()
        compose.onNodeWithText(app.getString(R.string.content_install_open_desktop)).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
        shadowOf(Looper.getMainLooper()).idle()
        var started: Intent? = null
        scenario.onActivity { started = shadowOf(it).nextStartedActivity }
        started!!
    }

    @Test
    fun theDesktopIsInstalledFromTheReleaseServerAndItsSessionOpens() {
        DesktopCatalog.desktopUrl = server.desktopPack
        val intent = installAndOpen()
        assertEquals("lxqt", intent.getStringExtra("mode"))
        session.launch(intent)
        session.await("the desktop session", 20_000) { SessionState.phase == SessionPhase.READY }
        assertTrue(DesktopCatalog.desktopInstalled(app))
        assertTrue(File(LinuxRuntime.rootDir(app), "usr/bin/startlxqt").isFile)
        session.await("the guest's first line") { SessionState.logFile?.readText()?.contains("started") == true }
        assertTrue(SessionState.logFile!!.readText().contains("taldevik-session: started lxqt"))
    }

    @Test
    fun anUnreachableDesktopPackEndsOnTheInstallError() {
        DesktopCatalog.desktopUrl = server.base + "/desktop/none.tar.gz"
        val activity = session.launch(installAndOpen()).get()
        session.await("the failed start", 20_000) { SessionState.phase == SessionPhase.FAILED }
        activity.surfaceCreated((activity.sessionRoot.getChildAt(0) as android.view.SurfaceView).holder)
        session.frames(30)
        val failed = app.getString(R.string.session_desktop_install_failed, "")
        assertTrue(ScreenReader.texts(activity).any { it.startsWith(failed) })
        assertFalse(DesktopCatalog.desktopInstalled(app))
    }
}
