package com.taldevik.launcher

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.runtime.LinuxRuntimeInstaller
import com.taldevik.launcher.session.SessionState
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.runtime.ReleaseServerStandIn

/** The runtime row of the settings overview (rail "setup"): installing the runtime from its pack. */
@RunWith(RobolectricTestRunner::class)
class RuntimePageTest {
    /**
     * An empty rule: ActivityScenario starts the activity, and the rule only finds and drives its
     * Compose nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<App>()

    @Test
    fun theRuntimeButtonInstallsTheReleaseShowingItsProgress() {
        ReleaseServerStandIn().use { server ->
            LinuxRuntimeInstaller.catalogUrl = server.runtimeCatalog
            ActivityScenario.launch<FrontEndActivity>(
                Intent(app, FrontEndActivity::class.java).putExtra("taldevik.nav", "setup")
            ).use {
                // Both matchers are needed: the runtime label text alone could match a node that
                // cannot be clicked.
                val button = compose.onNode(hasText(app.getString(R.string.setup_runtime)) and hasClickAction())
                // Holding the installer's lock keeps the install at its start while the row is read.
                synchronized(LinuxRuntimeInstaller) {
                    button.performSemanticsAction(SemanticsActions.OnClick)
                    // Still inside the lock, the click has already switched the row to the loading
                    // text, disabled the button and set SessionState.installing to "runtime".
                    compose.onNodeWithText(app.getString(R.string.load_runtime)).assertExists()
                    button.assertIsNotEnabled()
                    assertEquals("runtime", SessionState.installing)
                }
                val current = app.getString(R.string.setup_runtime_current, server.runtimeVersion)
                // After the lock is released the install runs on. This polls for up to 10 s,
                // counting matching nodes so that no node yet does not fail the wait.
                compose.waitUntil(10_000) { compose.onAllNodesWithText(current).fetchSemanticsNodes().isNotEmpty() }
            }
            assertTrue(LinuxRuntime.isInstalled(app))
            assertTrue(File(LinuxRuntime.rootDir(app), "usr/local/bin/taldevik-session").isFile)
            // Exactly one request for the versioned rootfs archive: the single click fetched it
            // once.
            assertEquals(1, server.hits["/runtime/rootfs-${server.runtimeVersion}.tar.gz"])
            assertFalse(LinuxRuntimeInstaller.isBusy())
            assertNull(SessionState.installing)
        }
    }
}
