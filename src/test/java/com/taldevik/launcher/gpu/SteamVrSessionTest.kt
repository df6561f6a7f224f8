package com.taldevik.launcher.gpu

import android.app.Application
import android.content.Intent
import android.view.KeyEvent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import android.view.View
import android.view.ViewGroup
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.R
import com.taldevik.launcher.SessionActivity
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.runtime.LinuxRuntimeInstaller
import com.taldevik.launcher.session.SessionActivityHarness
import com.taldevik.launcher.session.SessionPhase
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.SessionState
import java.io.File
import org.junit.After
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
import stubs.runtime.SteamVrAgentStandIn
import stubs.runtime.SurfaceStandIn

/** The session drawer's VR page: Cardboard and SteamVR, SteamVR through the guest agent's stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CompositorStandIn::class, GuestSignalsStandIn::class, SurfaceStandIn::class])
class SteamVrSessionTest {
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

    /**
     * Launches a run-mode session of the demo program and returns once it is ready, the loading
     * overlay is hidden and 60 frames have passed.
     */
    private fun start(): SessionActivity {
        val intent = Intent(app, SessionActivity::class.java).putExtra("mode", "run").putExtra("program", "/usr/games/demo")
        val activity = session.launch(intent).get()
        session.await("the session") { SessionState.phase == SessionPhase.READY && !activity.loading.visible }
        session.frames(60)
        return activity
    }

    /**
     * Collects every ViewRootForTest in the view tree, depth-first; the children of a root are not
     * searched further.
     */
    private fun roots(v: View): List<ViewRootForTest> = when (v) {
        is ViewRootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Clicks the clickable node shown with [label] (text, description or tag). */
    private fun click(activity: SessionActivity, label: String) {
        // Runs pending main-thread work first so the tree reflects the last click.
        ShadowLooper.idleMainLooper()
        fun find(node: SemanticsNode): SemanticsNode? {
            val c = node.config
            // A node's names are its text fragments, its content descriptions and its test tag, if
            // it has one.
            val names = c.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                c.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
                listOfNotNull(c.getOrNull(SemanticsProperties.TestTag))
            // A node counts only if it carries the label and has a click action; otherwise the
            // first match among its children, depth-first, is returned.
            return if (label in names && SemanticsActions.OnClick in c) node else node.children.firstNotNullOfOrNull(::find)
        }
        val node = roots(activity.window.decorView).firstNotNullOfOrNull {
            // Measuring and laying out first keeps the semantics tree current for the search.
            it.measureAndLayoutForTest()
            find(it.semanticsOwner.rootSemanticsNode)
        }
        // Invokes the click action directly; with no match, the check fails with the label in its
        // message.
        checkNotNull(node) { "nothing to click named $label" }.config[SemanticsActions.OnClick].action!!.invoke()
        session.frames(30)
    }

    @Test
    fun cardboardOnTheVrPageReachesTheCompositorAndStartSteamVrAsksTheAgent() {
        CompositorStandIn.cardboard = null
        val activity = start()
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        session.frames(60)
        click(activity, "drawer-tab-more")
        click(activity, "drawer-more-vr")
        click(activity, app.getString(R.string.cardboard_mode))
        session.await("Cardboard on") { SessionPrefs.cardboard(app).enabled && CompositorStandIn.cardboard == true }
        click(activity, app.getString(R.string.cardboard_steamvr_start))
        session.await("SteamVR started by the agent") { "start" in agent.actions }
    }
}
