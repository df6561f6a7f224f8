/*
 * Tests Xbox sign-in through the guest's backend and the resulting owned library. Setup installs
 * the Linux runtime from ReleaseServerStandIn's catalogue, then the guest Xbox backend. It writes
 * an account and two entitlements into a folder in the runtime root, and per-product catalogue
 * JSON for StoreServerStandIn. The test follows XboxLoginActivity to its device-code page and
 * confirms the code by writing it to a file. It then checks the saved account, the library's title
 * order and image URLs, and that Forget signs out. The @Config shadows replace LocalServerSocket
 * and LocalSocket for the test.
 */
package com.taldevik.launcher.stores.xbox

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.App
import com.taldevik.launcher.FrontEndActivity
import com.taldevik.launcher.R
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.runtime.LinuxRuntimeInstaller
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAccounts
import com.taldevik.launcher.stores.StoreHosts
import com.taldevik.launcher.stores.StoresState
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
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
import org.robolectric.annotation.Config
import stubs.runtime.GuestStandIns
import stubs.runtime.LocalServerSocketStandIn
import stubs.runtime.LocalSocketStandIn
import stubs.runtime.ReleaseServerStandIn
import stubs.stores.StoreServerStandIn
import java.io.File

/** Xbox from the Stores page: sign-in through the guest's Xbox backend, then the owned games in title order with the catalogue's art. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LocalServerSocketStandIn::class, LocalSocketStandIn::class])
class XboxSignInTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<App>()
    /**
     * Created with the test instance and closed in stop().
     */
    private val release = ReleaseServerStandIn()
    private lateinit var standIn: StoreServerStandIn
    /**
     * The folder where the test writes account, entitlements.json and, later, the confirmed code.
     */
    private lateinit var microsoft: File

    @Before
    fun start() {
        // The installer's catalogue URL must point at the release server before fetchRelease; the
        // !! fails if no release is found, and install must return true.
        LinuxRuntimeInstaller.catalogUrl = release.runtimeCatalog
        assertTrue(LinuxRuntimeInstaller.install(app, LinuxRuntimeInstaller.fetchRelease()!!, null))
        // Comes after the runtime install, since it writes into the installed runtime.
        GuestStandIns.installXbox(app)
        microsoft = File(LinuxRuntime.rootDir(app), "etc/xodus-standin").apply { mkdirs() }
        File(microsoft, "account").writeText("chef@outlook.test")
        // Two owned games, listed out of title order.
        val owned = listOf("9NCHEFKITCH1" to "Kitchen Frenzy", "9NZBAKERY001" to "Bakery Rush")
        // Each entitlement is Active, not a trial, not shared and ends in 9999, so both products
        // count as owned.
        File(microsoft, "entitlements.json").writeText(JSONArray(owned.map { (id, _) -> JSONObject().put("productId", id).put("status", "Active").put("isTrial", false).put("special", false)
            .put("sharingSource", "None").put("endDate", "9999-12-31T00:00:00Z").put("satisfiedByProductId", JSONObject.NULL) }).toString())
        // The products folder must exist before the per-product files below are written.
        File(tmp.root, "xbox/products").mkdirs()
        for ((id, title) in owned) {
            // The first word of the title, lowercased ("Kitchen Frenzy" gives "kitchen"), goes
            // into each image URI so the two games' art can be told apart.
            val art = title.substringBefore(' ').lowercase()
            File(tmp.root, "xbox/products/$id.json").writeText(JSONObject().put("ProductId", id).put("ProductType", "Game")
                .put("LocalizedProperties", JSONArray().put(JSONObject().put("ProductTitle", title).put("Images", JSONArray()
                    .put(JSONObject().put("ImagePurpose", "SuperHeroArt").put("Uri", "//store-images.s-microsoft.com/image/apps.$art.hero"))
                    .put(JSONObject().put("ImagePurpose", "Poster").put("Uri", "//store-images.s-microsoft.com/image/apps.$art.poster")))))
                .put("DisplaySkuAvailabilities", JSONArray().put(JSONObject().put("Sku", JSONObject().put("Properties", JSONObject()
                    .put("Packages", JSONArray().put(JSONObject().put("PackageFormat", "MSIXVC").put("MaxDownloadSizeInBytes", 4_000_000)
                        .put("PlatformDependencies", JSONArray().put(JSONObject().put("PlatformName", "Windows.Desktop")))))))))
                .toString())
        }
        standIn = StoreServerStandIn(tmp.root)
        StoreHosts.base = standIn.base
        // Only accounts and library are cleared here; StoresState.found is left as it is.
        StoresState.accounts.clear()
        StoresState.library.clear()
    }

    @After
    fun stop() {
        standIn.close()
        release.close()
        StoreHosts.base = null
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Same polling as the other store tests, with a 30-second limit.
     */
    private fun await(what: String, condition: () -> Boolean) =
        runCatching { compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); condition() } }
            .getOrElse { throw AssertionError("timed out waiting for $what") }

    private fun awaitShown(text: String) = await("\"$text\" on the page") { shows(text) }

    private fun click(text: String) = compose.onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun signInThroughTheGuestBackendThenTheOwnedGameShowsWithTheCataloguesArt() {
        ActivityScenario.launch<FrontEndActivity>(Intent(app, FrontEndActivity::class.java).putExtra("taldevik.nav", "stores")).use { scenario ->
            awaitShown(Store.XBOX.label)
            click(Store.XBOX.label)
            // The sign-in button appears only after the chip is selected, so it is awaited before
            // the click.
            awaitShown(app.getString(R.string.stores_login_title, Store.XBOX.label))
            click(app.getString(R.string.stores_login_title, Store.XBOX.label))
            shadowOf(Looper.getMainLooper()).idle()
            val login = shadowOf(app).nextStartedActivity
            assertEquals(XboxLoginActivity::class.java.name, login.component?.className)
            val activity = Robolectric.buildActivity(XboxLoginActivity::class.java, login).setup().get()
            val web = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
            // The backend's device code page opens with its code; the account enters that code there.
            await("the device code page") { shadowOf(web).lastLoadedUrl?.contains("otc=") == true }
            val page = shadowOf(web).lastLoadedUrl!!
            // The URL itself is the failure message, so a wrong page shows in the report.
            assertTrue(page, page.startsWith("https://www.microsoft.com/link?otc="))
            // Writes the code that follows "otc=" to the confirmed file in the account folder; the
            // activity is then expected to finish.
            File(microsoft, "confirmed").writeText(page.substringAfter("otc="))
            await("the sign-in to end") { activity.isFinishing }
            assertEquals("chef@outlook.test", StoreAccounts.signedInAs(app, Store.XBOX))
            // The :xboxlogin process saved the account; this process's state hears of it when the page comes back.
            StoresState.accounts.remove(Store.XBOX)
            // Dropping to STARTED pauses the front end and RESUMED resumes it, as when the sign-in
            // activity closes over it.
            scenario.moveToState(Lifecycle.State.STARTED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            awaitShown("chef@outlook.test")
            awaitShown("Bakery Rush")
            // The library in title order, as every store's.
            assertEquals(listOf("Bakery Rush", "Kitchen Frenzy"), StoresState.library[Store.XBOX]!!.map { it.title })
            // Index 1 is Kitchen Frenzy once the library is sorted, although the entitlements list
            // it first.
            val game = StoresState.library[Store.XBOX]!![1]
            assertTrue(game.owned)
            // The hero image becomes imageUrl and the poster becomes tallImageUrl, each with
            // "https:" added to the scheme-relative URI.
            assertEquals("https://store-images.s-microsoft.com/image/apps.kitchen.hero", game.imageUrl)
            assertEquals("https://store-images.s-microsoft.com/image/apps.kitchen.poster", game.tallImageUrl)

            // Forget signs out.
            click(app.getString(R.string.common_forget))
            awaitShown(app.getString(R.string.stores_login_title, Store.XBOX.label))
            // Forget also removes the stored account, not just the page's entry.
            assertNull(StoreAccounts.signedInAs(app, Store.XBOX))
        }
    }
}
