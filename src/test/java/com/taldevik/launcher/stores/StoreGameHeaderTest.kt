package com.taldevik.launcher.stores

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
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
import com.taldevik.launcher.stores.download.DownloadQueue
import com.taldevik.launcher.stores.download.DownloadState
import com.taldevik.launcher.stores.itch.ItchAuth
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.stores.StoreServerStandIn
import java.io.File

/** A store game's detail header, from the front end's Stores page, against the stores' stand-in server. */
@RunWith(RobolectricTestRunner::class)
class StoreGameHeaderTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<App>()
    private lateinit var standIn: StoreServerStandIn
    private val key = "K".repeat(40)

    @Before
    fun start() {
        val itch = File(tmp.root, "itch").apply { mkdirs() }
        File(itch, "profile.json").writeText(JSONObject().put("api_key", key)
            .put("user", JSONObject().put("id", 7).put("username", "taldev").put("display_name", "Tal Devik")).toString())
        // This tab-separated line names game 101 in its second column, which ties the owned list
        // to the games/101 folder below.
        File(itch, "owned.tsv").writeText("9001\t101\n")
        // An owned game with no upload to install.
        File(itch, "games/101").mkdirs()
        File(itch, "games/101/game.json").writeText(JSONObject().put("id", 101).put("title", "Star Pilot").put("min_price", 300)
            .put("url", "https://taldev.itch.io/101").put("user", JSONObject().put("username", "taldev")).toString())
        standIn = StoreServerStandIn(tmp.root)
        StoreHosts.base = standIn.base
        StoresState.accounts.clear()
        StoresState.library.clear()
        StoresState.found.clear()
        // The test expects null from signIn before any page is opened, so the Stores page already
        // has the account when it shows.
        assertNull(ItchAuth.signIn(app, key))
    }

    @After
    fun stop() {
        standIn.close()
        StoreHosts.base = null
    }

    /**
     * Polls the condition for up to 20 seconds and idles the main looper before each check so
     * queued main-thread work runs. A timeout is rethrown as an AssertionError that names what was
     * awaited.
     */
    private fun await(what: String, condition: () -> Boolean) =
        runCatching { compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() } }
            .getOrElse { throw AssertionError("timed out waiting for $what") }

    /**
     * Matching substrings in the unmerged tree still finds text that sits in longer labels or
     * inside merged nodes.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Clicks the first exact match through its semantics action rather than a simulated touch.
     */
    private fun click(text: String) = compose.onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun aFailedInstallShowsItsErrorInTheGamesHeader() {
        // The nav extra opens the front end on the Stores page.
        ActivityScenario.launch<FrontEndActivity>(Intent(app, FrontEndActivity::class.java).putExtra("taldevik.nav", "stores")).use {
            await("the itch.io chip") { shows(Store.ITCH.label) }
            click(Store.ITCH.label)
            await("the game") { shows("Star Pilot") }
            click("Star Pilot")
            compose.onNodeWithTag("game-play").performSemanticsAction(SemanticsActions.OnClick)
            await("the install dialog") { shows(app.getString(R.string.stores_install_where)) }
            click(app.getString(R.string.stores_target_internal))
            // With no upload to install, the entry keyed by store and game id ends in FAILED, and
            // the entry carries the error text.
            await("the failed install") { DownloadQueue.entry("itch:101")?.state == DownloadState.FAILED }
            val error = DownloadQueue.entry("itch:101")!!.error!!
            await("the error in the detail's header") {
                // Only text under the node tagged game-detail counts, so the same error shown
                // elsewhere does not satisfy the wait.
                compose.onAllNodes(hasText(error) and hasAnyAncestor(hasTestTag("game-detail")), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
            }
        }
    }
}
