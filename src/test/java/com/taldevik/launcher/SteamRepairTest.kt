/*
 * Drives the Steam page through Robolectric and Compose. It installs a Linux runtime from
 * ReleaseServerStandIn's catalog and seeds its root with a package record, a file under usr/lib
 * and a file under Steam's home. It then taps the sheet handle, the Steam tab and Repair. The
 * intent the activity then starts is handed to SessionActivityHarness, whose await polls the
 * session log for "started steam". Afterwards the usr/lib file must be gone while the home file
 * keeps its text. The server and the harness are per-test fields, both closed in end.
 */
package com.taldevik.launcher

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.runtime.LinuxRuntimeInstaller
import com.taldevik.launcher.session.SessionActivityHarness
import com.taldevik.launcher.session.SessionState
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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

/** The Steam page's sheet, Steam tab: Repair restarts Steam on a runtime installed afresh, its home kept. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CompositorStandIn::class, GuestSignalsStandIn::class, SurfaceStandIn::class])
class SteamRepairTest {
    /**
     * An empty rule binds to whatever activity ActivityScenario launches, so each test builds its
     * own launch intent.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<App>()
    private val server = ReleaseServerStandIn()
    private val session = SessionActivityHarness()

    /**
     * Runs after every test, failed ones too, so neither the session nor the server started for
     * one test outlives it.
     */
    @After
    fun end() {
        session.close()
        server.close()
    }

    @Test
    fun repairStartsSteamOnAFreshRuntimeKeepingItsHome() {
        // The catalog URL must be set before fetchRelease, which reads it; asserting install's
        // result makes a failed install stop the test here, not later at the repair.
        LinuxRuntimeInstaller.catalogUrl = server.runtimeCatalog
        assertTrue(LinuxRuntimeInstaller.install(app, LinuxRuntimeInstaller.fetchRelease()!!, null))
        GuestStandIns.installProot(app)
        CompositorStandIn.clientDir = File(LinuxRuntime.sessionRoot(app), "xdg")
        val root = LinuxRuntime.rootDir(app)
        File(root, "var/lib/taldevik/packages/proton-arm64").apply { parentFile!!.mkdirs() }.writeText("r1")
        // A file inside the runtime's own tree: a fresh install must leave it gone, as the check
        // after the session asserts.
        val damaged = File(root, "usr/lib/damaged.so").apply { parentFile!!.mkdirs(); writeText("x") }
        // A file under the guest's Steam data: the repair must keep it, checked by its text still
        // reading "steam".
        val home = File(root, "root/.local/share/Steam/kept").apply { parentFile!!.mkdirs(); writeText("steam") }
        val repair = ActivityScenario.launch<FrontEndActivity>(
            Intent(app, FrontEndActivity::class.java).putExtra("taldevik.nav", "steam")
        ).use { scenario ->
            compose.waitForIdle()
            // The sheet is opened first, then its Steam tab, then Repair; each waitForIdle lets
            // the next node be composed before it is looked up.
            compose.onNode(ScreenReader.sheetHandle(app)).performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForIdle()
            compose.onNodeWithText(app.getString(R.string.mode_tab_steam)).performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForIdle()
            compose.onNodeWithText(app.getString(R.string.mode_steam_repair_button)).performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForIdle()
            // Idles the main looper so a start posted by the click runs before nextStartedActivity
            // is read; otherwise it would be null and started!! would throw.
            shadowOf(Looper.getMainLooper()).idle()
            var started: Intent? = null
            // The intent is returned from use, so the scenario is closed before the session is
            // launched.
            scenario.onActivity { started = shadowOf(it).nextStartedActivity }
            started!!
        }
        assertEquals("steam", repair.getStringExtra("mode"))
        session.launch(repair)
        // Waits up to 20 s. takeIf(isFile) keeps a log that is null or not yet written from
        // failing the check before the session has logged.
        session.await("Steam on the repaired runtime", 20_000) {
            SessionState.logFile?.takeIf { it.isFile }?.readText()?.contains("started steam") == true
        }
        assertFalse(damaged.exists())
        assertEquals("steam", home.readText())
    }
}
