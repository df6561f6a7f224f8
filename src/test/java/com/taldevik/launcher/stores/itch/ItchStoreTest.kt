package com.taldevik.launcher.stores.itch

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.App
import com.taldevik.launcher.FrontEndActivity
import com.taldevik.launcher.R
import com.taldevik.launcher.ScreenReader
import com.taldevik.launcher.SessionActivity
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreGameSidecar
import com.taldevik.launcher.stores.StoreHosts
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.StoreLoginActivity
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.download.DownloadQueue
import com.taldevik.launcher.stores.formatBytes
import com.taldevik.launcher.stores.download.DownloadStage
import com.taldevik.launcher.stores.download.DownloadState
import com.taldevik.launcher.stores.download.StoreDownloadTier
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import stubs.stores.StoreServerStandIn
import java.io.File
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random

/** The itch.io jobs, run from the front end's Stores page against the stores' stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ItchStoreTest {
    /**
     * An empty rule starts no activity; each test launches its own through ActivityScenario, and
     * the rule finds whichever one is composing.
     */
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<App>()
    private lateinit var standIn: StoreServerStandIn

    /**
     * The same 40-character key is written into profile.json, so only this key is accepted at
     * sign-in and any other, such as forty Ws, is refused.
     */
    private val key = "K".repeat(40)
    /**
     * The key under which game 101 appears in DownloadQueue and StoresState.uninstalling.
     */
    private val pilot = "itch:101"
    /**
     * 16 shl 20 is 16,777,216 bytes, the size of data.pak; half of it, 8,388,608, is where
     * installHalfway holds the transfer.
     */
    private val zipSize = (16 shl 20).toLong()

    @Before
    fun start() {
        val itch = File(tmp.root, "itch").apply { mkdirs() }
        File(itch, "profile.json").writeText(JSONObject().put("api_key", key)
            .put("user", JSONObject().put("id", 7).put("username", "taldev").put("display_name", "Tal Devik")).toString())
        // A single tab-separated row naming game 101, so only Star Pilot appears in the owned
        // library; Moon Garden can only be reached through search.
        File(itch, "owned.tsv").writeText("9001\t101\n")
        game(itch, 101, "Star Pilot", 0)
        // Moon Garden has a min_price of 300 while Star Pilot's is 0.
        game(itch, 102, "Moon Garden", 300)
        // The Windows build: a zip holding the game's exe and 16 MB of data.
        val zip = File(itch, "games/101/uploads/5001/StarPilot.zip").apply { parentFile!!.mkdirs() }
        ZipOutputStream(zip.outputStream()).use { out ->
            for ((name, data) in listOf("Star Pilot/StarPilot.exe" to "MZ-star-pilot".toByteArray(), "Star Pilot/data.pak" to Random(1).nextBytes(16 shl 20))) {
                out.putNextEntry(ZipEntry(name).apply {
                    // A STORED entry must carry its size, compressed size and CRC before
                    // putNextEntry, or ZipOutputStream rejects it; storing keeps the zip close to
                    // zipSize, and the seeded Random(1) gives the same bytes on every run.
                    method = ZipEntry.STORED; size = data.size.toLong(); compressedSize = size
                    crc = CRC32().apply { update(data) }.value
                })
                out.write(data)
                out.closeEntry()
            }
        }
        standIn = StoreServerStandIn(tmp.root)
        StoreHosts.base = standIn.base
        // A fresh start: the state objects outlive a test, the app's files do not.
        StoresState.accounts.clear()
        StoresState.library.clear()
        StoresState.found.clear()
    }

    @After
    fun stop() {
        standIn.close()
        StoreHosts.base = null
    }

    private fun game(itch: File, id: Int, title: String, price: Int) {
        File(itch, "games/$id").mkdirs()
        File(itch, "games/$id/game.json").writeText(JSONObject().put("id", id).put("title", title).put("min_price", price)
            .put("url", "https://taldev.itch.io/$id").put("user", JSONObject().put("username", "taldev")).toString())
    }

    /**
     * Substring matching over the unmerged tree also finds text that sits inside a merged node or
     * inside a longer label.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** Waits for [condition], running what background threads posted to the main thread. */
    private fun await(what: String, condition: () -> Boolean) =
        runCatching { compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() } }
            .getOrElse { throw AssertionError("timed out waiting for $what") }

    private fun awaitShown(text: String) = await("\"$text\" on the page") { shows(text) }

    /**
     * Takes the first match when a text appears on several nodes, and invokes the node's click
     * action directly instead of simulating a touch.
     */
    private fun click(text: String) = compose.onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnClick)

    /** The Stores page with the itch.io chip picked. */
    private fun openItch(): ActivityScenario<FrontEndActivity> =
        ActivityScenario.launch<FrontEndActivity>(Intent(app, FrontEndActivity::class.java).putExtra("taldevik.nav", "stores"))
            .also { awaitShown(Store.ITCH.label); click(Store.ITCH.label) }

    /** Signs in as the sign-in page does once itch.io shows the account's API key [shown]. */
    private fun logIn(shown: String) {
        // Robolectric only records the started intent, so the sign-in activity is built by hand
        // from that intent.
        click(app.getString(R.string.stores_login_title, Store.ITCH.label))
        val login = shadowOf(app).nextStartedActivity
        assertEquals(StoreLoginActivity::class.java.name, login.component?.className)
        val activity = Robolectric.buildActivity(StoreLoginActivity::class.java, login).setup().get()
        // The sign-in page's WebView is the first child of the content view; the cast fails if it
        // is not.
        val web = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        // Signed in on itch.io: the flow goes on to the API keys page and reads the key there.
        val client = shadowOf(web).webViewClient
        client.onPageFinished(web, "https://itch.io/my-feed")
        // After the feed page, the flow has to load the API keys page next.
        assertEquals("https://itch.io/user/settings/api-keys", shadowOf(web).lastLoadedUrl)
        client.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        // evaluateJavascript passes back a JSON-quoted string, so the page text is quoted; the key
        // sits on its own line between the page's other text.
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote("API keys\n$shown\nGenerate new API key"))
    }

    /**
     * Installs Star Pilot from its card on the store page, the install dialog checked by [where],
     * and opens the downloads pane once the download is held halfway.
     */
    private fun installHalfway(where: () -> Unit) {
        standIn.holdAt = zipSize / 2
        awaitShown("Star Pilot")
        click("Star Pilot")
        compose.onNodeWithTag("game-play").performSemanticsAction(SemanticsActions.OnClick)
        awaitShown(app.getString(R.string.stores_install_where))
        where()
        click(app.getString(R.string.stores_target_internal))
        click(app.getString(R.string.stores_tab_downloads))
        // bytesDone in 1 until bytesTotal means the download has started but not finished.
        await("the download to be halfway") { DownloadQueue.entry(pilot)?.let { it.stage == DownloadStage.DOWNLOAD && it.bytesDone in 1 until it.bytesTotal } == true }
    }

    @Test
    fun signingInOnTheStorePageShowsTheAccountAndForgettingItSignsOut() {
        openItch().use {
            // A wrong key is tried first, so the refusal message is checked before the accepted
            // sign-in.
            logIn("W".repeat(40))
            awaitShown("itch.io did not accept the API key")
            logIn(key)
            awaitShown("Tal Devik")
            assertEquals(key, ItchAuth.key(app))

            click(app.getString(R.string.common_forget))
            awaitShown(app.getString(R.string.stores_login_title, Store.ITCH.label))
            // Forgetting the account leaves an empty key, not null.
            assertEquals("", ItchAuth.key(app))
        }
    }

    @Test
    fun ownedGamesAreListedOnThePageAndKeptAfterARestart() {
        // signIn returns null when the key is accepted.
        assertNull(ItchAuth.signIn(app, key))
        openItch().use { awaitShown("Star Pilot") }
        // A restart with itch.io out of reach: the page shows the account and the kept list.
        StoresState.accounts.clear()
        StoresState.library.clear()
        StoreHosts.base = "http://127.0.0.1:9"
        openItch().use {
            awaitShown("Star Pilot")
            assertTrue(shows("Tal Devik"))
        }
    }

    @Test
    fun theStoreFrontSearchFindsTheStoresGames() {
        assertNull(ItchAuth.signIn(app, key))
        openItch().use { scenario ->
            awaitShown("Star Pilot")
            compose.onNodeWithContentDescription(app.getString(R.string.stores_search_catalog, Store.ITCH.label)).performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForIdle()
            // The search field is an Android EditText.
            fun field(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { field(g.getChildAt(it)) } }
            scenario.onActivity { field(it.window.decorView)!!.setText("moon") }
            awaitShown("Moon Garden")
            assertFalse(shows("Star Pilot"))
        }
    }

    /**
     * The target volume has 40 KB free, far less than the game: itch.io lists no size, so the
     * dialog does not mark the target as too small and the install goes ahead.
     */
    @Test
    fun installingFromTheStorePageRunsThroughTheQueueAndListsTheGame() {
        assertNull(ItchAuth.signIn(app, key))
        var volume: File = StoreInstallRoot.targets(app).first().root
        // The install root may not exist yet, so the stats are registered on its nearest existing
        // ancestor.
        while (!volume.exists()) volume = volume.parentFile!!
        // 100 blocks, 10 free and 10 available; with ShadowStatFs's 4,096-byte blocks that is
        // 40,960 bytes, the 40 KB the dialog shows.
        ShadowStatFs.registerStats(volume, 100, 10, 10)
        openItch().use {
            installHalfway { awaitShown(app.getString(R.string.stores_target_free, formatBytes(40_960L))) }
            click(app.getString(R.string.stores_dl_pause))
            standIn.release()
            await("the pause") { DownloadQueue.entry(pilot)?.state == DownloadState.PAUSED && shows(app.getString(R.string.bottom_downloads_paused)) }
            click(app.getString(R.string.stores_dl_resume))
            // The install is done only when the queue row is gone and the game is recorded as
            // installed.
            await("the install to finish") { DownloadQueue.entry(pilot) == null && StoresState.installedGame(Store.ITCH, "101") != null }
        }
        val game = StoresState.installedGame(Store.ITCH, "101")!!
        assertTrue(File(game.folder, game.sidecar.exe!!).isFile)
        assertEquals(game.sidecar, StoreGameSidecar.find(app, Store.ITCH, "101"))
        // In the library it plays like any other game: its program runs in a session.
        ActivityScenario.launch<FrontEndActivity>(Intent(app, FrontEndActivity::class.java).putExtra("taldevik.nav", "games")).use {
            awaitShown("Star Pilot")
            click("Star Pilot")
            compose.onNodeWithTag("game-play").performSemanticsAction(SemanticsActions.OnClick)
            shadowOf(Looper.getMainLooper()).idle()
            val run = shadowOf(app).nextStartedActivity
            assertEquals(SessionActivity::class.java.name, run.component?.className)
            assertEquals("run", run.getStringExtra("mode"))
            // The install folder is named after the game's title and also holds the zip's own top
            // folder "Star Pilot", so the exe sits two levels down.
            assertEquals("/root/Games/itch/Star Pilot/Star Pilot/StarPilot.exe", run.getStringExtra("program"))
            // Removing it from its settings sheet uninstalls it.
            compose.onNode(ScreenReader.sheetHandle(app)).performSemanticsAction(SemanticsActions.OnClick)
            compose.onNodeWithTag("game-remove").performSemanticsAction(SemanticsActions.OnClick)
            // It asks first.
            awaitShown(app.getString(R.string.library_remove))
            click(app.getString(R.string.library_remove))
            // Both must hold: the game is no longer recorded, and its key has left the
            // uninstalling set.
            await("the uninstall") { StoresState.installedGame(Store.ITCH, "101") == null && pilot !in StoresState.uninstalling }
            assertFalse(shows("Star Pilot"))
        }
        assertFalse(game.folder.exists())
    }

    @Test
    fun cancellingHalfwayOnTheDownloadsPaneDropsTheRowAndItsFiles() {
        assertNull(ItchAuth.signIn(app, key))
        openItch().use {
            installHalfway {}
            // Computes the same folder the install uses, on the first target, so the test can
            // check that it is deleted.
            val folder = StoreInstallRoot.folderFor(app, Store.ITCH, "101", "Star Pilot", StoreInstallRoot.targets(app).first().root)
            val scratch = StoreInstallRoot.scratchDir(app, Store.ITCH, "101")
            assertTrue(folder.isDirectory && scratch.isDirectory)

            click(app.getString(R.string.common_cancel))
            // Released after the cancel so the held transfer can end while the row and its files
            // are dropped.
            standIn.release()
            await("the row and the files to go") { DownloadQueue.entry(pilot) == null && !folder.exists() && !scratch.exists() }
            awaitShown(app.getString(R.string.bottom_downloads_none))
        }
        assertNull(StoresState.installedGame(Store.ITCH, "101"))
    }

    @Test
    fun theDownloadsGearsSpeedIsKeptForTheInstallers() {
        // Needs no account: it opens the downloads page directly and checks only that the picked
        // tier is persisted.
        ActivityScenario.launch<FrontEndActivity>(Intent(app, FrontEndActivity::class.java).putExtra("taldevik.nav", "downloads")).use {
            compose.waitForIdle()
            compose.onNodeWithContentDescription(app.getString(R.string.downloads_settings)).performSemanticsAction(SemanticsActions.OnClick)
            awaitShown(app.getString(R.string.downloads_tier_gentle))
            click(app.getString(R.string.downloads_tier_gentle))
            // StoreDownloadTier.current reads the kept pick, so this proves the choice outlives
            // the page.
            await("the pick to be kept") { StoreDownloadTier.current(app) == StoreDownloadTier.GENTLE }
        }
    }
}
