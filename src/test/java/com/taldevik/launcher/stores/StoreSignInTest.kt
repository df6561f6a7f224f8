package com.taldevik.launcher.stores

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.App
import com.taldevik.launcher.FrontEndActivity
import com.taldevik.launcher.R
import com.taldevik.launcher.runtime.BattleNet
import com.taldevik.launcher.stores.steam.SteamClient
import org.json.JSONArray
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
import stubs.steam.GuestSteamFolder
import stubs.stores.StoreServerStandIn
import java.io.File

/** Sign in on the chips of the stores whose account is not a web sign-in of its own page: Rockstar, Battle.net and Steam. */
@RunWith(RobolectricTestRunner::class)
class StoreSignInTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<App>()
    private lateinit var standIn: StoreServerStandIn

    @Before
    fun start() {
        File(tmp.root, "rockstar").mkdirs()
        File(tmp.root, "rockstar/account.json").writeText(JSONObject().put("code", "SC-1").put("ticket", "TICKET-1")
            .put("rockstar_id", "90210").put("nickname", "vinewood_pilot").toString())
        val branch = JSONObject().put("id", "1").put("name", "live").put("build_id", "77").put("default", true).put("access_token", "AT-77")
        // One app, rdr2, has a default live branch. Two packages name rdr2 and gta4, and only gta4
        // is marked featured.
        File(tmp.root, "rockstar/owned.json").writeText(JSONObject()
            .put("apps", JSONArray().put(JSONObject().put("id", "5").put("name", "rdr2").put("title_id", "13").put("branches", JSONArray().put(branch))))
            .put("packages", JSONArray().put(JSONObject().put("title", "rdr2")).put(JSONObject().put("title", "gta4").put("isFeatured", true))).toString())
        standIn = StoreServerStandIn(tmp.root)
        StoreHosts.base = standIn.base
        StoresState.accounts.clear()
    }

    @After
    fun stop() {
        standIn.close()
        StoreHosts.base = null
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Same wait as in the other store tests: idle the main looper, then check the page, for up to
     * 20 seconds, and report the missing text on timeout.
     */
    private fun awaitShown(text: String) =
        runCatching { compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); shows(text) } }
            .getOrElse { throw AssertionError("timed out waiting for \"$text\" on the page") }

    private fun click(text: String) = compose.onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnClick)

    /** Opens the Stores page on [store]'s [chip] and presses Sign in on its card. */
    private fun signInOn(store: Store, chip: String = store.label): ActivityScenario<FrontEndActivity> =
        ActivityScenario.launch<FrontEndActivity>(Intent(app, FrontEndActivity::class.java).putExtra("taldevik.nav", "stores")).also {
            awaitShown(chip)
            click(chip)
            awaitShown(app.getString(R.string.stores_login_title, store.label))
            click(app.getString(R.string.stores_login_title, store.label))
            // This idle lets the click's posted work run, so the started login activity is already
            // recorded when the caller reads nextStartedActivity.
            shadowOf(Looper.getMainLooper()).idle()
        }

    /** Rockstar's sign-in page as it ends on the address carrying [code]. */
    private fun rockstarRedirect(login: Intent, code: String) {
        // Robolectric loads no page, so the activity is built from the captured intent and its
        // WebView, the content view's first child, is told directly that the completion address
        // finished loading.
        val activity = Robolectric.buildActivity(StoreLoginActivity::class.java, login).setup().get()
        val web = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        shadowOf(web).webViewClient.onPageFinished(web, "https://signin.rockstargames.com/connect/complete?code=$code")
    }

    @Test
    fun rockstarTradesThePagesCodeForATicketAndShowsTheNicknameAndTheOwnedGames() {
        signInOn(Store.ROCKSTAR, Store.ROCKSTAR.shortLabel).use {
            // nextStartedActivity takes the intent that the Sign in click started, and its store
            // extra must name Rockstar.
            val login = shadowOf(app).nextStartedActivity
            assertEquals(Store.ROCKSTAR.id, login.getStringExtra("store"))
            // A wrong code comes first. It must show the generic error and store no account. The
            // same intent is then reused with the right code.
            rockstarRedirect(login, "SC-WRONG")
            awaitShown(app.getString(R.string.stores_login_error_generic))
            assertNull(StoreAccounts.signedInAs(app, Store.ROCKSTAR))
            rockstarRedirect(login, "SC-1")
            awaitShown("vinewood_pilot")
            assertEquals("TICKET-1", StoreAccounts.read(app, Store.ROCKSTAR)!!.getString("ticket"))
            // The owned games come from the services with that ticket; the featured package is not owned.
            runCatching { compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); StoresState.library[Store.ROCKSTAR] != null } }
            assertEquals(listOf("Red Dead Redemption 2"), StoresState.library[Store.ROCKSTAR]?.map { it.title })
            assertTrue(StoresState.library[Store.ROCKSTAR]!!.single().owned)
            assertFalse(shows(app.getString(R.string.stores_sync_failed)))
        }
    }

    @Test
    fun battleNetSignsInOnceItsClientIsInTheGuestPrefixAndListsItsTitles() {
        // Only the launcher file's presence in the prefix matters, because sign-in waits for the
        // client to be there.
        File(BattleNet.prefix(app), "pfx/drive_c/Program Files (x86)/Battle.net/Battle.net Launcher.exe")
            .apply { parentFile!!.mkdirs(); writeText("MZ") }
        signInOn(Store.BATTLENET).use {
            awaitShown(app.getString(R.string.bnet_name))
            // The page must list the first of BattleNet's store titles.
            awaitShown(BattleNet.STORE.first().name)
        }
    }

    @Test
    fun steamTakesTheClientsSavedSignInAndSaysTheEngineIsMissing() {
        // Writes a saved login (id, account name, display name) into the Steam folder two levels
        // above the loginUsers file, where SteamClient looks for it.
        GuestSteamFolder(SteamClient.loginUsers(app).parentFile!!.parentFile!!).savedLogin("76561198000000001", "gabe", "Gabe N")
        signInOn(Store.STEAM, app.getString(R.string.source_steam)).use {
            awaitShown("Gabe N")
            // The account is taken even though the page reports that the store engine is missing,
            // and the stored record keeps the steam id.
            awaitShown("Steam: the store engine is not available")
            assertEquals("76561198000000001", StoreAccounts.read(app, Store.STEAM)!!.getString("steam_id"))
        }
    }
}
