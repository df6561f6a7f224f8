package com.taldevik.launcher.stores.amazon

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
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
import com.taldevik.launcher.stores.StoreLoginActivity
import com.taldevik.launcher.stores.StoresNative
import com.taldevik.launcher.stores.StoresState
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.stores.AmazonEngineStandIn
import java.io.File

/** Amazon Games from the front end's Stores page, without the store engine and with its stand-in. */
@RunWith(RobolectricTestRunner::class)
class AmazonStoreTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<App>()

    @Before
    fun start() {
        File(tmp.root, "account.json").writeText(JSONObject().put("code", "AMZ-CODE").put("access_token", "amz-at")
            .put("refresh_token", "amz-rt").put("device_serial", "SERIAL9").put("display_name", "Prime Player").toString())
        // The folder name is the productId. Under it, v7 and "Lantern Road" are what the test
        // later expects as the install version and the exe path.
        File(tmp.root, "games/amzn1.adg.product.lanterns").mkdirs()
        File(tmp.root, "games/amzn1.adg.product.lanterns/entitlement.json").writeText(JSONObject()
            .put("productId", "amzn1.adg.product.lanterns").put("entitlementId", "ent-42").put("title", "Lantern Road").toString())
        File(tmp.root, "games/amzn1.adg.product.lanterns/v7/Lantern Road/LanternRoad.exe").apply { parentFile!!.mkdirs() }.writeText("MZ-lantern")
        StoresState.accounts.clear()
        StoresState.library.clear()
    }

    @After
    fun stop() {
        StoresNative.engine = null
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Idles the main looper before each check, for up to 20 seconds, and names the awaited state
     * on timeout.
     */
    private fun await(what: String, condition: () -> Boolean) =
        runCatching { compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() } }
            .getOrElse { throw AssertionError("timed out waiting for $what") }

    private fun awaitShown(text: String) = await("\"$text\" on the page") { shows(text) }

    private fun click(text: String) = compose.onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun signInNeedsTheEngineAndWithItListsAndInstallsTheOwnedGames() {
        ActivityScenario.launch<FrontEndActivity>(Intent(app, FrontEndActivity::class.java).putExtra("taldevik.nav", "stores")).use {
            awaitShown(Store.AMAZON.label)
            click(Store.AMAZON.label)
            click(app.getString(R.string.stores_login_title, Store.AMAZON.label))
            awaitShown(AmazonNative.ENGINE_MISSING)
            shadowOf(Looper.getMainLooper()).idle()
            // Without the engine, the click must not open the login activity.
            assertNull(shadowOf(app).nextStartedActivity)

            StoresNative.engine = AmazonEngineStandIn(tmp.root)
            click(app.getString(R.string.stores_login_title, Store.AMAZON.label))
            shadowOf(Looper.getMainLooper()).idle()
            val login = shadowOf(app).nextStartedActivity
            assertEquals(StoreLoginActivity::class.java.name, login.component?.className)
            val activity = Robolectric.buildActivity(StoreLoginActivity::class.java, login).setup().get()
            val web = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
            // The code in this address matches the one stored in account.json, so the sign-in is
            // accepted.
            shadowOf(web).webViewClient.onPageFinished(web, "https://www.amazon.com/ap/maplanding?openid.oa2.authorization_code=AMZ-CODE")
            awaitShown("Prime Player")
            awaitShown("Lantern Road")

            click("Lantern Road")
            compose.onNodeWithTag("game-play").performSemanticsAction(SemanticsActions.OnClick)
            awaitShown(app.getString(R.string.stores_install_where))
            click(app.getString(R.string.stores_target_internal))
            // The safe calls keep the wait polling while no installed record exists yet.
            await("the install to finish") { StoresState.installedGame(Store.AMAZON, "amzn1.adg.product.lanterns")?.sidecar?.isInstalled == true }
        }
        // The installed record is still readable after the scenario has closed.
        val game = StoresState.installedGame(Store.AMAZON, "amzn1.adg.product.lanterns")!!
        assertEquals("v7", game.sidecar.installVersion)
        // The sidecar's exe path is relative to the game folder, and the file carries the v7
        // build's content.
        assertEquals("MZ-lantern", File(game.folder, game.sidecar.exe!!).readText())
    }
}
