package com.taldevik.launcher.sync

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.taldevik.launcher.App
import com.taldevik.launcher.FrontEndActivity
import com.taldevik.launcher.R
import com.taldevik.launcher.runtime.LinuxRuntime
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.runtime.LocalSocketStandIn
import stubs.sync.SyncthingStandIn

/**
 * The Sync page (taldevik.nav "sync") with the Syncthing daemon stand-in as the app's native
 * program and its REST stand-in on the GUI socket.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LocalSocketStandIn::class])
class SyncPageTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<App>()
    private lateinit var daemon: SyncthingStandIn

    @Before
    fun install() {
        // A touch user: the front end seeds focus to the rail only in keyboard mode, and the sync
        // page has no rail entry of its own yet.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        // The runtime is installed, and the daemon ships in the native library folder.
        val root = LinuxRuntime.rootDir(app)
        File(root, "etc").mkdirs()
        File(root, "usr/bin").mkdirs()
        File(app.filesDir, "rootfs.version").writeText("1\n")
        val lib = File(app.filesDir.parentFile, "lib").apply { mkdirs() }
        File("stubs/servers/sync/syncthing").copyTo(File(lib, "libsyncthingnative.so"), true).setExecutable(true)
        app.applicationInfo.nativeLibraryDir = lib.path
        daemon = SyncthingStandIn(Syncthing.home(app))
    }

    @After
    fun off() {
        Syncthing.setEnabled(app, false)
        until(20_000) { Syncthing.phase == Syncthing.Phase.OFF }
        daemon.close()
    }

    private fun openSync() = ActivityScenario.launch<FrontEndActivity>(
        Intent(app, FrontEndActivity::class.java).putExtra("taldevik.nav", "sync")
    )

    // Work posted to the main thread from other threads runs while the test waits.
    private fun until(ms: Long, condition: () -> Boolean) =
        compose.waitUntil(ms) { ShadowLooper.idleMainLooper(); condition() }

    // Clicks go as the click action: a touch would leave focus on a control the page then replaces.
    private fun tap(matcher: SemanticsMatcher) = compose.onNode(matcher).performSemanticsAction(SemanticsActions.OnClick)

    private fun shows(text: String) = compose.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    private fun switchOn() {
        tap(hasContentDescription(app.getString(R.string.sync_running)))
        until(30_000) { Syncthing.phase == Syncthing.Phase.RUNNING && Syncthing.snapshot != null }
    }

    private fun pick(folder: String) {
        until(20_000) { shows(folder) }
        tap(hasText(folder) and hasClickAction())
        tap(hasText(app.getString(R.string.sync_use_folder)) and hasClickAction())
    }

    @Test
    fun switchShareUnshareOff() {
        File(Syncthing.folderRoot(app), "Docs").mkdirs()
        openSync().use { switchOn() }
        assertTrue(daemon.requests.contains("GET /rest/system/ping"))
        // Each step comes back to the page: without a rail entry of its own, the page loses the
        // front end when the control that held focus is replaced.
        openSync().use {
            until(20_000) { shows(daemon.myId.substringBefore('-')) }
            tap(hasText(app.getString(R.string.sync_share)) and hasClickAction())
            pick("Docs")
            until(10_000) { daemon.folderIds().isNotEmpty() }
        }
        val shared = daemon.folder(daemon.folderIds().single())!!
        assertEquals("Docs", shared.getString("label"))
        assertEquals(File(Syncthing.folderRoot(app), "Docs").path, shared.getString("path"))
        openSync().use {
            until(10_000) { shows(app.getString(R.string.sync_remove_folder)) }
            tap(hasText(app.getString(R.string.sync_remove_folder)) and hasClickAction())
            tap(hasText(app.getString(R.string.sync_remove_folder)) and hasClickAction() and hasAnyAncestor(isDialog()))
            until(10_000) { daemon.folderIds().isEmpty() }
        }
        openSync().use {
            tap(hasContentDescription(app.getString(R.string.sync_running)))
            tap(hasText(app.getString(R.string.sync_turn_off)) and hasClickAction())
            until(20_000) { Syncthing.phase == Syncthing.Phase.OFF }
        }
        assertTrue(daemon.requests.contains("POST /rest/system/shutdown"))
        assertFalse(File(Syncthing.home(app), "standin.pid").exists())
        assertFalse(SyncPrefs.enabled(app))
    }

    @Test
    fun offerReviewAccept() {
        val peer = "PEERPEE-RPEERPE-ERPEERP-EERPEER-PEERPEE-RPEERPE-ERPEERP-EERPEER"
        File(Syncthing.folderRoot(app), "Photos").mkdirs()
        daemon.offerFolder("abcde-fghij", "Holiday", peer)
        openSync().use { switchOn() }
        openSync().use {
            until(10_000) { shows("Holiday") }

            // Review opens Syncthing's web UI, which the proxy serves from the daemon's socket.
            tap(hasText(app.getString(R.string.sync_review)) and hasClickAction())
            assertEquals(SyncthingWebActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
            Syncthing.webUiProxy(app)!!.use { proxy ->
                val page = (URL(proxy.url).openConnection() as HttpURLConnection)
                    .apply { setRequestProperty("Cookie", proxy.cookie) }
                assertEquals(200, page.responseCode)
                assertTrue(page.inputStream.bufferedReader().readText().contains("id=\"folderPath\""))
            }

            tap(hasText(app.getString(R.string.sync_accept)) and hasClickAction())
            pick("Photos")
            until(10_000) { daemon.folder("abcde-fghij") != null }
            val accepted = daemon.folder("abcde-fghij")!!
            assertEquals("Holiday", accepted.getString("label"))
            assertEquals(File(Syncthing.folderRoot(app), "Photos").path, accepted.getString("path"))
            assertEquals(peer, accepted.getJSONArray("devices").getJSONObject(0).getString("deviceID"))
            until(10_000) { Syncthing.snapshot?.pendingFolders?.isEmpty() == true }
        }
    }
}
