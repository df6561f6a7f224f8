/*
 * Covers the desktop page: the desktop pack installed and its session opened, a pack that cannot
 * be fetched, a user app's card starting its program, and the settings sheet's display rows.
 * @Config swaps in the CompositorStandIn, GuestSignalsStandIn and SurfaceStandIn shadows. Before
 * each test, runtime installs the Linux runtime and proot and sets the compositor's client
 * directory under the session root. installAndOpen returns the intent the page starts, which
 * SessionActivityHarness then launches and polls until the session reaches a phase. end closes the
 * harness before the server.
 */
package com.taldevik.launcher

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.click
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.runtime.DesktopCatalog
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.runtime.LinuxRuntimeInstaller
import com.taldevik.launcher.session.SessionActivityHarness
import com.taldevik.launcher.session.SessionPhase
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.SessionState
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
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
    /**
     * Launches and awaits the session activity; closed in end before the server.
     */
    private val session = SessionActivityHarness()

    @Before
    fun runtime() {
        LinuxRuntimeInstaller.catalogUrl = server.runtimeCatalog
        assertTrue(LinuxRuntimeInstaller.install(app, LinuxRuntimeInstaller.fetchRelease()!!, null))
        GuestStandIns.installProot(app)
        // Set before any session starts, so the compositor shadow looks for clients in xdg under
        // the session root.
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
        // The page's install-and-open button; clicking it ends in an activity start, not in a
        // visible change the test can wait on.
        compose.onNodeWithText(app.getString(R.string.content_install_open_desktop)).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
        // Runs pending main-looper tasks so the posted start is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        var started: Intent? = null
        // onActivity runs the block on the main thread; the intent is carried out through the var,
        // and started!! fails if the click started nothing.
        scenario.onActivity { started = shadowOf(it).nextStartedActivity }
        started!!
    }

    @Test
    fun theDesktopIsInstalledFromTheReleaseServerAndItsSessionOpens() {
        // desktopUrl is a global, set before the page opens so the install fetches the server's
        // pack.
        DesktopCatalog.desktopUrl = server.desktopPack
        val intent = installAndOpen()
        // The intent asks for an lxqt session rather than running a program.
        assertEquals("lxqt", intent.getStringExtra("mode"))
        session.launch(intent)
        // The desktop is installed during session start, so desktopInstalled is checked only after
        // READY, within 20 s.
        session.await("the desktop session", 20_000) { SessionState.phase == SessionPhase.READY }
        assertTrue(DesktopCatalog.desktopInstalled(app))
        assertTrue(File(LinuxRuntime.rootDir(app), "usr/bin/startlxqt").isFile)
        // Waits for the guest's log to mention started before matching the full line, since the
        // log may still be empty when READY is reached.
        session.await("the guest's first line") { SessionState.logFile?.readText()?.contains("started") == true }
        assertTrue(SessionState.logFile!!.readText().contains("taldevik-session: started lxqt"))
    }

    @Test
    fun anUnreachableDesktopPackEndsOnTheInstallError() {
        // A pack path the test expects the server not to have, so the desktop install fails.
        DesktopCatalog.desktopUrl = server.base + "/desktop/none.tar.gz"
        val activity = session.launch(installAndOpen()).get()
        session.await("the failed start", 20_000) { SessionState.phase == SessionPhase.FAILED }
        // The session root's first child is taken to be a SurfaceView; surfaceCreated is called
        // with its holder, and frames(30) then renders so the error text can be read.
        activity.surfaceCreated((activity.sessionRoot.getChildAt(0) as android.view.SurfaceView).holder)
        session.frames(30)
        // Formatting with an empty detail leaves only the message's fixed part, so startsWith
        // matches whatever detail the failure appends.
        val failed = app.getString(R.string.session_desktop_install_failed, "")
        assertTrue(ScreenReader.texts(activity).any { it.startsWith(failed) })
        // A failed fetch must not leave the desktop marked installed.
        assertFalse(DesktopCatalog.desktopInstalled(app))
    }

    @Test
    fun aUserAppsCardOpensItsPageWhoseOpenStartsItsProgram() {
        // An app as UserAppsState.add leaves it in the guest.
        val dir = File(LinuxRuntime.rootDir(app), "opt/taldevik-apps/hello").apply { mkdirs() }
        File(dir, "Hello.AppImage").writeText("#!/bin/sh\n")
        File(dir, "app.json").writeText(
            JSONObject().put("name", "Hello App").put("kind", "APPIMAGE")
                .put("args", JSONArray(listOf("/opt/taldevik-apps/hello", "/opt/taldevik-apps/hello/Hello.AppImage"))).toString(),
        )
        ActivityScenario.launch<FrontEndActivity>(
            Intent(app, FrontEndActivity::class.java).putExtra("taldevik.nav", "desktop")
        ).use { scenario ->
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Hello App").fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodesWithText("Hello App").filter(hasClickAction()).onFirst().performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForIdle()
            compose.onNodeWithText(app.getString(R.string.content_open_named, "Hello App")).performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForIdle()
            shadowOf(Looper.getMainLooper()).idle()
            scenario.onActivity {
                val started = shadowOf(it).nextStartedActivity
                assertEquals("run", started.getStringExtra("mode"))
                // The program is the args' second entry, the AppImage's path inside the guest.
                assertEquals("/opt/taldevik-apps/hello/Hello.AppImage", started.getStringExtra("program"))
            }
        }
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    fun onTheSheetsDisplayTabEachRowsButtonPressedAtItsCentreChangesItsOwnSetting() {
        ActivityScenario.launch<FrontEndActivity>(
            Intent(app, FrontEndActivity::class.java).putExtra("taldevik.nav", "desktop")
        ).use {
            compose.waitForIdle()
            // ScreenReader.sheetHandle matches the handle that opens the settings sheet.
            compose.onNode(ScreenReader.sheetHandle(app)).performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForIdle()
            // A row's button, pressed at its centre as a finger would, opens that row's choices.
            fun pick(row: String, choice: String) {
                // Clicks at the centre through touch input rather than a semantics action, so the
                // press goes to whatever is drawn there; onNode fails unless exactly one clickable
                // node sits under the row's tag.
                compose.onNode(hasClickAction() and hasAnyAncestor(hasTestTag(row))).performTouchInput { click(center) }
                compose.waitForIdle()
                compose.onNodeWithText(choice).performSemanticsAction(SemanticsActions.OnClick)
                compose.waitForIdle()
            }
            pick("integer-scaling", app.getString(R.string.display_scaling_integer))
            assertTrue(SessionPrefs.integerScaling(app))
            // Setting integer scaling leaves the upscaler at 0.
            assertEquals(0, SessionPrefs.upscaler(app))
            // upscalerChoices pairs an id with its label; the pick uses the label of the entry
            // whose id is 2.
            pick("upscaler", SessionPrefs.upscalerChoices(app).first { it.first == 2 }.second)
            assertEquals(2, SessionPrefs.upscaler(app))
            // Changing the upscaler must not undo integer scaling, so each row changes only its
            // own setting.
            assertTrue(SessionPrefs.integerScaling(app))
        }
    }
}
