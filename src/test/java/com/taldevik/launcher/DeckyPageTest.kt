/*
 * Drives the Decky page through its Compose semantics tree under Robolectric, against a
 * ReleaseServerStandIn that the prefix step makes the download source. Each test seeds the server
 * with loader releases and a store plugin, opens the page by intent, and waits on shown text or on
 * DeckyManager and DeckyStore state before checking files under the runtime root. The helpers
 * click, clickText and shown each let the tree settle, so the next query sees the recomposed page.
 * After every test, end resets the download source and closes the server, so neither the prefix
 * nor the server carries into the next test.
 */
package com.taldevik.launcher

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.core.DownloadSource
import com.taldevik.launcher.runtime.DeckyManager
import com.taldevik.launcher.runtime.DeckyStore
import com.taldevik.launcher.runtime.LinuxRuntime
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.runtime.ReleaseServerStandIn

/** The Decky page (rail "decky"): the loader from its release feed, a plugin from the store installed and removed. */
@RunWith(RobolectricTestRunner::class)
class DeckyPageTest {
    /**
     * The empty rule owns no activity; its queries attach to whichever FrontEndActivity the test
     * launches through ActivityScenario.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<App>()
    private val server = ReleaseServerStandIn()

    /** Downloads go through the user's prefix, which points at the release stand-in. */
    @Before
    fun prefix() {
        // commit writes synchronously, so the custom source and the server's prefix are stored
        // before any test opens the page.
        app.getSharedPreferences("download-source", 0).edit()
            .putString("source", "custom").putString("prefix", server.base + "/").commit()
    }

    /**
     * Runs after every test, pass or fail, so the source that prefix set is reset along with the
     * server it names.
     */
    @After
    fun end() {
        DownloadSource.reset(app)
        server.close()
    }

    private fun click(node: SemanticsNodeInteraction) {
        // Fires the node's click handler directly rather than a touch, then waits for
        // recomposition so the next query sees the result.
        node.performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    /**
     * The filter skips label-only nodes carrying the same text; onFirst fails the test if no
     * clickable node matches.
     */
    private fun clickText(text: String) = click(compose.onAllNodesWithText(text).filter(hasClickAction()).onFirst())
    /**
     * fetchSemanticsNodes does not assert, so shown returns false instead of failing, which lets
     * it serve as a waitUntil condition.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Opens the [key] page, which has no rail entry (it is shelved under MORE), by the intent that opens it. */
    private fun page(key: String) = ActivityScenario.launch<FrontEndActivity>(
        Intent(app, FrontEndActivity::class.java).putExtra("taldevik.nav", key)
    ).also { compose.waitForIdle() }

    /**
     * Builds the plugin archive in memory with three entries under one hue-sync folder:
     * plugin.json gives the name the store lists, and package.json gives the 1.2.0 that the first
     * test reads back from DeckyStore.installed.
     */
    private fun pluginZip(): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
            zip.putNextEntry(ZipEntry("hue-sync/plugin.json")); zip.write("{\"name\": \"Hue Sync\", \"author\": \"ann\"}".toByteArray())
            zip.putNextEntry(ZipEntry("hue-sync/package.json")); zip.write("{\"version\": \"1.2.0\"}".toByteArray())
            zip.putNextEntry(ZipEntry("hue-sync/main.py")); zip.write("print('hue')\n".toByteArray())
        }
    }.toByteArray()

    @Test
    fun theLoaderInstallsFromItsReleaseAndAStorePluginInstallsAndIsRemoved() {
        // Two loader releases; the second is added with true, and the check below is expected to
        // offer v3.0.0 rather than it.
        server.addDeckyRelease("v3.0.0", false, byteArrayOf(0x7f, 'E'.code.toByte(), 'L'.code.toByte(), 'F'.code.toByte(), 2, 1, 1))
        server.addDeckyRelease("v3.1.0-pre1", true, byteArrayOf(0x7f, 'E'.code.toByte(), 'L'.code.toByte(), 'F'.code.toByte(), 2, 1, 2))
        server.addDeckyPlugin("Hue Sync", "ann", "1.2.0", pluginZip())
        // use closes the scenario when the block ends, even on a failed assertion.
        page("decky").use {
            clickText(app.getString(R.string.common_check))
            // Polls for up to 10 s until the ready line naming v3.0.0 shows after the check.
            compose.waitUntil(10_000) { shown(app.getString(R.string.mode_decky_ready, "v3.0.0")) }
            clickText(app.getString(R.string.mode_decky_install_latest))
            compose.waitUntil(10_000) { shown(app.getString(R.string.mode_decky_current, "v3.0.0")) }
            assertEquals("v3.0.0", DeckyManager.installed(app))
            // The loader install must leave PluginLoader executable under root/homebrew/services
            // in the runtime root.
            assertTrue(File(LinuxRuntime.rootDir(app), "root/homebrew/services/PluginLoader").canExecute())

            clickText(app.getString(R.string.decky_tab_store))
            compose.waitUntil(10_000) { shown("Hue Sync") }
            clickText(app.getString(R.string.boot_movie_repo_install))
            // Waits on the store's own record before reading it, so single() below sees exactly
            // one plugin; it fails on zero or several.
            compose.waitUntil(10_000) { DeckyStore.installed(app).isNotEmpty() }
            assertEquals("1.2.0", DeckyStore.installed(app).single().version)
            // The tab counts the plugin once the install thread has handed it to the page.
            compose.waitUntil(10_000) { shown(app.getString(R.string.decky_tab_installed, 1)) }
            clickText(app.getString(R.string.decky_tab_installed, 1))
            // The remove control is found by the tag decky-remove- followed by the plugin's
            // display name, space included.
            click(compose.onNodeWithTag("decky-remove-Hue Sync"))
            // Removal asks for confirmation first; setup_yes confirms it.
            clickText(app.getString(R.string.setup_yes))
            compose.waitUntil(10_000) { DeckyStore.installed(app).isEmpty() }
            // The folder checked is hue-sync, the archive's top folder, not the display name Hue
            // Sync.
            assertTrue(!File(DeckyStore.pluginsDir(app), "hue-sync").exists())
        }
    }

    @Test
    fun theStoreStaysOpenAfterAPluginInstalls() {
        server.addDeckyRelease("v3.0.0", false, byteArrayOf(0x7f, 'E'.code.toByte(), 'L'.code.toByte(), 'F'.code.toByte(), 2, 1, 1))
        server.addDeckyPlugin("Hue Sync", "ann", "1.2.0", pluginZip())
        // Installs the loader without the UI so the test starts from an installed loader; null
        // from install is the expected outcome and the progress callback is ignored.
        assertNull(DeckyManager.install(app, DeckyManager.latestRelease(0)!!) { _, _ -> })
        page("decky").use {
            clickText(app.getString(R.string.decky_tab_store))
            compose.waitUntil(10_000) { shown("Hue Sync") }
            clickText(app.getString(R.string.boot_movie_repo_install))
            compose.waitUntil(10_000) { shown(app.getString(R.string.decky_tab_installed, 1)) }
            // After the install the Store tab, found by its content description, must still be the
            // selected one.
            compose.onNodeWithContentDescription(app.getString(R.string.decky_tab_store)).assertIsSelected()
        }
    }

    @Test
    fun aPluginFileNamedLikeItsFolderKeepsItsName() {
        // The archive's script shares its name with the folder it sits in: hue-sync/hue-sync.py.
        val archive = File(app.cacheDir, "hue-sync.zip")
        ZipOutputStream(archive.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("hue-sync/plugin.json")); zip.write("{\"name\": \"Hue Sync\"}".toByteArray())
            zip.putNextEntry(ZipEntry("hue-sync/hue-sync.py")); zip.write("print('hue')\n".toByteArray())
        }
        // Installs straight from the file on disk, with no store or server involved; null is the
        // expected result.
        assertNull(DeckyManager.installPluginZip(app, archive) { _, _ -> })
        // The script must land as hue-sync.py inside the hue-sync plugin folder, under its own
        // name.
        assertTrue(File(DeckyStore.pluginsDir(app), "hue-sync/hue-sync.py").isFile)
    }
}
