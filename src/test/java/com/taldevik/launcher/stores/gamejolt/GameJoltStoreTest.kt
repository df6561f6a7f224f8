/*
 * Signs in to Game Jolt through StoreLoginActivity's WebView, then checks the owned list, the
 * browse results and an install of a free game, all against StoreServerStandIn over tmp.root.
 * start writes the account with its session cookie, marks game 501 as owned and paid, and gives
 * the unowned free game 502 one zipped build. The test captures the login intent that the Stores
 * page starts and builds that activity directly with Robolectric. It then sets the cookie and
 * fires onPageFinished by hand, which is how the WebView reports a finished sign-in.
 */
package com.taldevik.launcher.stores.gamejolt

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.App
import com.taldevik.launcher.FrontEndActivity
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreHosts
import com.taldevik.launcher.stores.StoreLoginActivity
import com.taldevik.launcher.stores.StoresState
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.stores.StoreServerStandIn
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Game Jolt from the front end's Stores page against the stores' stand-in server. */
@RunWith(RobolectricTestRunner::class)
class GameJoltStoreTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<App>()
    private lateinit var standIn: StoreServerStandIn

    @Before
    fun start() {
        val gj = File(tmp.root, "gamejolt").apply { mkdirs() }
        // The cookie value here is the one the test later sets in CookieManager.
        File(gj, "account.json").writeText(JSONObject().put("cookie", "gjsession=s3cr3t")
            .put("user", JSONObject().put("id", 77).put("username", "joltuser").put("display_name", "Jolt Runner")).toString())
        // Only 501 is owned. 502 reaches the page only through the browse results.
        File(gj, "owned.txt").writeText("501\n")
        // Only the paid game gets a sellable object. Its slug comes from the lowercased title with
        // spaces turned to hyphens, so "Pixel Falls" becomes "pixel-falls".
        for ((id, title, paid) in listOf(Triple(501, "Pixel Falls", true), Triple(502, "Comet Run", false))) {
            File(gj, "games/$id").mkdirs()
            File(gj, "games/$id/game.json").writeText(JSONObject().put("id", id).put("title", title).put("slug", title.lowercase().replace(' ', '-'))
                .apply { if (paid) put("sellable", JSONObject().put("type", "paid")) }.toString())
        }
        // Build 9001 of game 502. Its single exe entry holds "MZ-comet-run", which is checked
        // after the install.
        val zip = File(gj, "games/502/builds/9001/CometRun.zip").apply { parentFile!!.mkdirs() }
        ZipOutputStream(zip.outputStream()).use { out ->
            out.putNextEntry(ZipEntry("CometRun.exe"))
            out.write("MZ-comet-run".toByteArray())
            out.closeEntry()
        }
        standIn = StoreServerStandIn(tmp.root)
        StoreHosts.base = standIn.base
        // accounts and library are shared state and would otherwise carry over from earlier tests.
        StoresState.accounts.clear()
        StoresState.library.clear()
    }

    @After
    fun stop() {
        standIn.close()
        StoreHosts.base = null
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Idles the main looper on each poll. A 20,000 ms timeout is turned into an AssertionError
     * that names what.
     */
    private fun await(what: String, condition: () -> Boolean) =
        runCatching { compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() } }
            .getOrElse { throw AssertionError("timed out waiting for $what") }

    private fun awaitShown(text: String) = await("\"$text\" on the page") { shows(text) }

    private fun click(text: String) = compose.onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnClick)

    /** The store page's grid of cards, the one that holds Comet Run. */
    private fun grid() = compose.onAllNodes(SemanticsMatcher("the grid holding Comet Run") {
        (it.config.getOrElseNullable(SemanticsProperties.IndexForKey) { null }?.invoke("gamejolt:502") ?: -1) >= 0
    }).onFirst()

    @Test
    fun signedInThePageShowsOwnedGamesAndBrowseResultsAndInstallsABrowsedBuild() {
        ActivityScenario.launch<FrontEndActivity>(Intent(app, FrontEndActivity::class.java).putExtra("taldevik.nav", "stores")).use {
            awaitShown(Store.GAMEJOLT.label)
            click(Store.GAMEJOLT.label)
            click(app.getString(R.string.stores_login_title, Store.GAMEJOLT.label))
            // Idles the looper so the click's startActivity is recorded before it is read.
            shadowOf(Looper.getMainLooper()).idle()
            val login = shadowOf(app).nextStartedActivity
            assertEquals(StoreLoginActivity::class.java.name, login.component?.className)
            // The activity is built from the captured intent, so it gets the same extras the page
            // sent.
            val activity = Robolectric.buildActivity(StoreLoginActivity::class.java, login).setup().get()
            // The WebView is expected as the first child of the content view.
            val web = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
            // Signed in on gamejolt.com: the page set the session cookie and went on to the front page.
            CookieManager.getInstance().setCookie("https://gamejolt.com", "gjsession=s3cr3t")
            // Fired by hand with the cookie already set, as a real page load would end after
            // sign-in.
            shadowOf(web).webViewClient.onPageFinished(web, "https://gamejolt.com/")
            awaitShown("Jolt Runner")
            awaitShown("Pixel Falls")
            // The browse bar's results follow the owned games: the free game not owned.
            await("the browse results") { GameJoltBrowseState.items.any { it.id == "502" } }
            // Scrolls the grid to the card's key, since the card may lie outside the composed
            // items.
            grid().performScrollToKey("gamejolt:502")
            awaitShown("Comet Run")

            // The free game's build, from its browse result.
            click("Comet Run")
            compose.onNodeWithTag("game-play").performSemanticsAction(SemanticsActions.OnClick)
            awaitShown(app.getString(R.string.stores_install_where))
            click(app.getString(R.string.stores_target_internal))
            await("the install to finish") { StoresState.installedGame(Store.GAMEJOLT, "502")?.sidecar?.isInstalled == true }
        }
        val game = StoresState.installedGame(Store.GAMEJOLT, "502")!!
        // The exe path is relative to the game folder and must hold the zip entry's bytes.
        assertEquals("MZ-comet-run", File(game.folder, game.sidecar.exe!!).readText())
    }
}
