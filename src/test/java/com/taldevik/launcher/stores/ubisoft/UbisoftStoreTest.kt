/*
 * Tests Ubisoft sign-in and catalogue search from the front end's Stores page. It writes an
 * account, an owned list and a catalogue as JSON under a temporary folder, then points StoreHosts
 * at a StoreServerStandIn built over that folder. The test starts StoreLoginActivity under
 * Robolectric, reports the Connect page as finished, and answers its JavaScript read with the
 * stored login data. It then waits for the account and owned game, and types a search into the
 * page's first text field. StoresState is shared static state, so it is cleared before the test,
 * and StoreHosts.base is reset after it.
 */
package com.taldevik.launcher.stores.ubisoft

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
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
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

/** Ubisoft Connect from the front end's Stores page against the stores' stand-in server. */
@RunWith(RobolectricTestRunner::class)
class UbisoftStoreTest {
    /**
     * An empty compose rule starts no activity; it finds the Compose content of the
     * FrontEndActivity that the test launches through ActivityScenario.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * The folder's root is handed to StoreServerStandIn, so the JSON files written below are what
     * it serves.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<App>()
    private lateinit var standIn: StoreServerStandIn

    @Before
    fun start() {
        val ubi = File(tmp.root, "ubisoft").apply { mkdirs() }
        File(ubi, "account.json").writeText(JSONObject().put("ticket", "web-ticket-1").put("session_ticket", "st-9").put("session_id", "sess-9")
            .put("profile_id", "p-1").put("user_id", "u-1").put("name", "Uplay Pilot").toString())
        // One owned game, which shares its spaceId with catalogue entry c-1.
        File(ubi, "owned.json").writeText(JSONArray().put(JSONObject().put("id", "g-1").put("spaceId", "space-1").put("name", "Harbor Siege")).toString())
        // Two catalogue products: the owned game and Storm Riders, which is unowned and priced;
        // the search for "storm" must match only the latter.
        File(ubi, "catalog.json").writeText(JSONArray()
            .put(JSONObject().put("id", "c-1").put("name", "Harbor Siege").put("spaceId", "space-1"))
            .put(JSONObject().put("id", "c-2").put("name", "Storm Riders").put("price", JSONObject().put("sale", "19.99").put("list", "19.99")))
            .toString())
        standIn = StoreServerStandIn(tmp.root)
        // Sends the app's store requests to the server; stop() sets it back to null.
        StoreHosts.base = standIn.base
        // StoresState outlives a single test, so results from an earlier test would otherwise show
        // on the page.
        StoresState.accounts.clear()
        StoresState.library.clear()
        StoresState.found.clear()
    }

    @After
    fun stop() {
        standIn.close()
        StoreHosts.base = null
    }

    /**
     * Substring matching on the unmerged tree also finds text inside longer labels or merged rows;
     * an empty match gives false instead of failing.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Each poll idles the main looper so work posted from other threads runs; waitUntil's timeout
     * exception becomes an AssertionError that names what was awaited.
     */
    private fun await(what: String, condition: () -> Boolean) =
        runCatching { compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() } }
            .getOrElse { throw AssertionError("timed out waiting for $what") }

    private fun awaitShown(text: String) = await("\"$text\" on the page") { shows(text) }

    /**
     * The first match gets the click as a semantics action, so a label shown twice does not fail
     * the lookup.
     */
    private fun click(text: String) = compose.onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun signedInTheStoreSearchFindsTheStoresProducts() {
        // The "stores" extra opens the front end on the Stores page; use() closes the scenario at
        // the end.
        ActivityScenario.launch<FrontEndActivity>(Intent(app, FrontEndActivity::class.java).putExtra("taldevik.nav", "stores")).use { scenario ->
            awaitShown(Store.UBISOFT.shortLabel)
            click(Store.UBISOFT.shortLabel)
            click(app.getString(R.string.stores_login_title, Store.UBISOFT.label))
            // Runs the click's startActivity so that the shadow application records the intent.
            shadowOf(Looper.getMainLooper()).idle()
            val login = shadowOf(app).nextStartedActivity
            assertEquals(StoreLoginActivity::class.java.name, login.component?.className)
            // Building the activity from the recorded intent gives it the same extras the front
            // end sent.
            val activity = Robolectric.buildActivity(StoreLoginActivity::class.java, login).setup().get()
            // The WebView is expected as the content view's first child; the cast throws if the
            // layout differs.
            val web = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
            // Signed in on Connect: the logged-in page holds the sign-in's ticket in its local storage.
            shadowOf(web).webViewClient.onPageFinished(web, "https://connect.ubisoft.com/logged-in.html?lang=en-US")
            // The page is read through evaluateJavascript, so its callback exists only once the
            // page-finished handling has run.
            await("the page to be read") { shadowOf(web).lastEvaluatedJavascriptCallback != null }
            // evaluateJavascript reports its value as a JSON-encoded string, hence the quote;
            // PRODloginData's value is itself a JSON string that holds the ticket.
            shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(
                JSONObject().put("PRODloginData", JSONObject().put("ticket", "web-ticket-1").toString()).toString()))
            awaitShown("Uplay Pilot")
            awaitShown("Harbor Siege")

            compose.onNodeWithContentDescription(app.getString(R.string.stores_search_catalog, Store.UBISOFT.label)).performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForIdle()
            // Depth-first search for the first EditText in the view tree; it gives null when there
            // is none, and the !! below then fails.
            fun field(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { field(g.getChildAt(it)) } }
            scenario.onActivity { field(it.window.decorView)!!.setText("storm") }
            // Both the state and the page must show the hit, so the result has to reach the UI,
            // not just StoresState.found.
            await("the store search's hit") { StoresState.found[Store.UBISOFT].orEmpty().any { it.title == "Storm Riders" } && shows("Storm Riders") }
            // With the search active, the owned game, which does not contain "storm", is no longer
            // listed.
            assertFalse(shows("Harbor Siege"))
        }
    }
}
