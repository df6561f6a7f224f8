/*
 * Drives the Updates page against ReleaseServerStandIn's app manifest. Before each test,
 * pipelineBuild makes the package report version code 10 with the "taldevik.ci" metadata flag,
 * then sets up AppUpdates and points it at the server before any activity starts. checkNow opens
 * the page, taps Check now and waits for the checked line. The tests compare a stable release
 * numbered 11 (newer) and 10 (equal) against that code. A third test puts a saved Lab build on
 * disk and checks that its rebuild button starts the agent page.
 */
package com.taldevik.launcher

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.agent.AgentAccess
import com.taldevik.launcher.lab.LabOverlay
import com.taldevik.launcher.update.AppUpdates
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.runtime.ReleaseServerStandIn

/** The Updates page (rail "updates"): the catalog checked, a newer stable build installed. */
@RunWith(RobolectricTestRunner::class)
class UpdatesPageTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<App>()
    private val server = ReleaseServerStandIn()

    /** This build as the release pipeline makes it: version code 10, marked as able to update itself. */
    @Before
    fun pipelineBuild() {
        // Robolectric's mutable package info is edited in place, so later package manager queries
        // by the app see these values.
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        // Both the deprecated int field and longVersionCode are set, so either way of reading the
        // version gives 10.
        @Suppress("DEPRECATION")
        info.versionCode = 10
        info.longVersionCode = 10
        info.applicationInfo!!.metaData = Bundle().apply { putBoolean("taldevik.ci", true) }
        // AppUpdates is set up only once the package info already holds version 10 and the flag.
        AppUpdates.init(app)
        AppUpdates.manifestUrl = server.appManifest
        // Lets canRequestPackageInstalls report true, so the install path is not stopped by the
        // missing permission.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    }

    @After
    fun end() = server.close()

    private fun click(node: SemanticsNodeInteraction) {
        node.performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    /**
     * The same text can also appear in plain labels, so only clickable nodes count, and the first
     * of them is used; shown only checks that the text is on screen at all.
     */
    private fun button(id: Int) = compose.onAllNodesWithText(app.getString(id)).filter(hasClickAction()).onFirst()
    private fun shown(id: Int) = compose.onAllNodesWithText(app.getString(id)).fetchSemanticsNodes().isNotEmpty()

    private fun checkNow(): ActivityScenario<FrontEndActivity> = ActivityScenario.launch<FrontEndActivity>(
        Intent(app, FrontEndActivity::class.java).putExtra("taldevik.nav", "updates")
    ).also {
        compose.waitForIdle()
        // The check goes out to the server, so the test waits up to 10 s for the checked line
        // rather than relying on one idle.
        click(button(R.string.upd_check_now))
        compose.waitUntil(10_000) { shown(R.string.upd_checked) }
    }

    @Test
    fun aNewerStableBuildIsOfferedAndHandedToThePackageInstaller() {
        val apk = "newer build".toByteArray()
        // Build 11 on the stable channel is newer than this build's 10, so the page should offer
        // it.
        server.addAppRelease("stable", 11, "1.1", apk)
        checkNow().use {
            assertTrue(shown(R.string.upd_available))
            click(button(R.string.upd_install_button))
            val installer = app.packageManager.packageInstaller
            // The installer session can appear after the click returns; single() then also asserts
            // that exactly one was opened.
            compose.waitUntil(10_000) { installer.allSessions.isNotEmpty() }
            assertEquals(app.packageName, installer.allSessions.single().appPackageName)
            // hits counts requests per path: the APK must be downloaded exactly once.
            assertEquals(1, server.hits["/app/11.apk"])
        }
    }

    @Test
    fun theSameVersionShowsUpToDate() {
        // Same code as this build (10), so the page shows up to date and offers no install.
        server.addAppRelease("stable", 10, "1.0", "this build".toByteArray())
        checkNow().use {
            assertTrue(shown(R.string.upd_current_headline))
            assertTrue(!shown(R.string.upd_install_button))
        }
    }

    /** With the agent ready, a saved Lab build's button asks the agent for a rebuild and opens the Agent tab. */
    @Test
    fun aSavedLabBuildOffersARebuildThatOpensTheAgent() {
        // Turning on agent commands is what makes the agent count as ready here.
        AgentAccess.setCommandsEnabled(app, true)
        // A saved Lab build is the folder builds/1 holding overlay.apk and an overlay.json with
        // label, baseCommit and baseApk.
        val build = File(LabOverlay.root(app), "builds/1").apply { mkdirs() }
        File(build, "overlay.apk").writeText("lab build")
        File(build, "overlay.json").writeText("""{"label":"my change","baseCommit":"abc","baseApk":"def"}""")
        ActivityScenario.launch<FrontEndActivity>(
            Intent(app, FrontEndActivity::class.java).putExtra("taldevik.nav", "updates")
        ).use { scenario ->
            compose.waitForIdle()
            assertTrue(!shown(R.string.lab_turn_off))
            click(button(R.string.lab_rebuild))
            // Runs any start the click posted to the main looper before the started activity is
            // read.
            shadowOf(Looper.getMainLooper()).idle()
            var started: Intent? = null
            scenario.onActivity { started = shadowOf(it).nextStartedActivity }
            // The rebuild is expected to open the launcher again on the "agent" nav target.
            assertEquals("agent", started!!.getStringExtra("taldevik.nav"))
        }
    }
}
