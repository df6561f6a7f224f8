/*
 * Checks every store's sign-in chip, then GOG's full cycle: a code exchange, the kept library, an
 * install through innoextract, a launch, forgetting the account, repair, and cloud saves. start
 * sets the GOG client properties and writes, under tmp.root, an account for code CODE-1, one owned
 * game out of two, and a 1.0 installer. It then points StoreHosts.base at StoreServerStandIn.
 * Installs copy env and taldevik-innoextract into the guest root from GuestStandIns, then drive
 * the game card's install flow. The helpers depend on being called inside an open
 * ActivityScenario, because they click and wait on compose.
 */
package com.taldevik.launcher.stores.gog

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.App
import com.taldevik.launcher.FrontEndActivity
import com.taldevik.launcher.R
import com.taldevik.launcher.SessionActivity
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAccounts
import com.taldevik.launcher.stores.StoreHosts
import com.taldevik.launcher.stores.StoreLoginActivity
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.xbox.XboxLoginActivity
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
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
import stubs.runtime.GuestStandIns
import stubs.runtime.ReleaseServerStandIn
import stubs.stores.StoreServerStandIn
import java.io.File

/** The GOG jobs and every store's sign-in chip, run from the front end's Stores page against the stores' stand-ins. */
@RunWith(RobolectricTestRunner::class)
class GogStoreTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<App>()
    private lateinit var standIn: StoreServerStandIn
    private lateinit var gog: File

    @Before
    fun start() {
        System.setProperty("taldevik.gog.clientId", "client-7")
        System.setProperty("taldevik.gog.clientSecret", "secret-7")
        gog = File(tmp.root, "gog").apply { mkdirs() }
        // The code CODE-1 here is the only one the exchange accepts. The user id 48 later appears
        // in the cloud path.
        File(gog, "account.json").writeText(JSONObject().put("client_id", "client-7").put("client_secret", "secret-7").put("code", "CODE-1")
            .put("access_token", "AT-1").put("refresh_token", "RT-1").put("user_id", "48").put("username", "harbor_pilot").toString())
        // Only 1207 is owned. 1300 has a product page but must not show up in the library.
        File(gog, "owned.txt").writeText("1207\n")
        for ((id, title) in listOf("1207" to "Sky Harbor", "1300" to "Salt Mines")) {
            File(gog, "games/$id").mkdirs()
            File(gog, "games/$id/product.json").writeText(JSONObject().put("id", id.toLong()).put("title", title).put("game_type", "game").toString())
        }
        // Written in start, so every test has installer 1.0 available.
        installer("1.0", "MZ-sky-harbor-1.0")
        standIn = StoreServerStandIn(tmp.root)
        StoreHosts.base = standIn.base
        StoresState.accounts.clear()
        StoresState.library.clear()
        StoresState.found.clear()
    }

    @After
    fun stop() {
        standIn.close()
        StoreHosts.base = null
    }

    /** Sky Harbor's installer of [version]: a tar of what the setup writes, as the innoextract stand-in reads it. */
    private fun installer(version: String, exe: String) {
        // The setup file is really a tar, which the guest's taldevik-innoextract reads.
        val setup = File(gog, "games/1207/windows/$version/setup_sky_harbor.exe").apply { parentFile!!.mkdirs() }
        TarArchiveOutputStream(setup.outputStream()).use { tar ->
            val info = JSONObject().put("gameId", "1207").put("clientId", "5010").put("playTasks", org.json.JSONArray().put(
                JSONObject().put("type", "FileTask").put("isPrimary", true).put("path", "SkyHarbor.exe"))).toString()
            for ((name, data) in listOf("app/SkyHarbor.exe" to exe.toByteArray(), "app/goggame-1207.info" to info.toByteArray())) {
                // The entry size must be set before writing, and it must equal the bytes written,
                // or the tar stream rejects the entry.
                tar.putArchiveEntry(TarArchiveEntry(name).apply { size = data.size.toLong() })
                tar.write(data)
                tar.closeArchiveEntry()
            }
        }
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

    /**
     * Returns only once the GOG chip is shown. Callers close the scenario with use.
     */
    private fun openStores(): ActivityScenario<FrontEndActivity> =
        ActivityScenario.launch<FrontEndActivity>(Intent(app, FrontEndActivity::class.java).putExtra("taldevik.nav", "stores"))
            .also { awaitShown(Store.GOG.label) }

    /** Picks [store]'s chip and presses Sign in on its card; the activity it started. */
    private fun signInOn(store: Store): Intent {
        // The Ubisoft and Rockstar chips are matched by shortLabel, every other store by label.
        click(if (store == Store.UBISOFT || store == Store.ROCKSTAR) store.shortLabel else store.label)
        awaitShown(app.getString(R.string.stores_login_title, store.label))
        click(app.getString(R.string.stores_login_title, store.label))
        // Idles the looper so the sign-in's startActivity is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app).nextStartedActivity
    }

    /** GOG's sign-in page as it ends on the redirect carrying [code]. */
    private fun gogRedirect(login: Intent, code: String) {
        // Builds a new StoreLoginActivity on each call, so the same intent can be fed a second
        // redirect.
        val activity = Robolectric.buildActivity(StoreLoginActivity::class.java, login).setup().get()
        val web = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        shadowOf(web).webViewClient.onPageFinished(web, "https://embed.gog.com/on_login_success?origin=client&code=$code")
    }

    /** Installs Sky Harbor from its card on the GOG page, through the guest's innoextract. */
    private fun installSkyHarbor() {
        // The guest root needs proot plus the env and innoextract programs before the install can
        // run the setup.
        GuestStandIns.installProot(app)
        val guest = LinuxRuntime.rootDir(app)
        for ((from, to) in listOf("env" to "usr/bin/env", "taldevik-innoextract" to "usr/local/bin/taldevik-innoextract")) {
            // overwrite lets a test call this more than once against the same guest root.
            File(ReleaseServerStandIn.GUEST_STANDINS, from).copyTo(File(guest, to), overwrite = true)
        }
        click(Store.GOG.label)
        awaitShown("Sky Harbor")
        click("Sky Harbor")
        compose.onNodeWithTag("game-play").performSemanticsAction(SemanticsActions.OnClick)
        awaitShown(app.getString(R.string.stores_install_where))
        click(app.getString(R.string.stores_target_internal))
        await("the install to finish") { StoresState.installedGame(Store.GOG, "1207")?.sidecar?.isInstalled == true }
    }

    /** Opens the detail's sheet on the tab labelled [tab]. */
    private fun openTab(tab: Int) {
        val settings = app.getString(R.string.drawer_page_settings)
        compose.onNode(SemanticsMatcher("the sheet's handle") {
            it.config.getOrElseNullable(SemanticsActions.OnClick) { null }?.label == settings
        }).performSemanticsAction(SemanticsActions.OnClick)
        awaitShown(app.getString(tab))
        click(app.getString(tab))
    }

    @Test
    fun eachStoresSignInOpensItsFlowAndGogEndsSignedInUntilForgotten() {
        openStores().use {
            // These four stores all open StoreLoginActivity, told apart by the store extra.
            for (store in listOf(Store.EA, Store.UBISOFT, Store.ROCKSTAR, Store.GAMEJOLT)) {
                val login = signInOn(store)
                assertEquals(store.label, StoreLoginActivity::class.java.name, login.component?.className)
                assertEquals(store.id, login.getStringExtra("store"))
            }
            // Xbox signs in through its own activity (the guest's Xbox backend); Battle.net through its client in the guest.
            assertEquals(XboxLoginActivity::class.java.name, signInOn(Store.XBOX).component?.className)
            // Battle.net starts no activity. It shows a message on the page instead.
            click(Store.BATTLENET.label)
            click(app.getString(R.string.stores_login_title, Store.BATTLENET.label))
            awaitShown("Battle.net: set up the Battle.net client first")
            val login = signInOn(Store.GOG)
            // A wrong code must leave GOG signed out.
            gogRedirect(login, "WRONG")
            awaitShown("GOG did not accept the sign-in")
            assertNull(StoreAccounts.signedInAs(app, Store.GOG))
            // The second redirect reuses the same intent, now with the accepted code.
            gogRedirect(login, "CODE-1")
            awaitShown("harbor_pilot")
            awaitShown("Sky Harbor")

            click(app.getString(R.string.common_forget))
            awaitShown(app.getString(R.string.stores_login_title, Store.GOG.label))
            // Forgetting removes the stored account, not just the signed-in state.
            assertNull(StoreAccounts.read(app, Store.GOG))
        }
    }

    @Test
    fun ownedGamesStayAfterARestartAndInstallThroughInnoextractToPlay() {
        // The test treats a null result as a successful exchange.
        assertNull(GogAuth.exchange(app, "CODE-1"))
        openStores().use { click(Store.GOG.label); awaitShown("Sky Harbor"); assertTrue(!shows("Salt Mines")) }
        // A restart with GOG out of reach: the page shows the account and the kept list.
        StoresState.accounts.clear()
        StoresState.library.clear()
        StoreHosts.base = "http://127.0.0.1:9"
        openStores().use { click(Store.GOG.label); awaitShown("Sky Harbor"); assertTrue(shows("harbor_pilot")) }

        // Hosts are restored before the install, which needs the server.
        StoreHosts.base = standIn.base
        openStores().use { installSkyHarbor() }
        val game = StoresState.installedGame(Store.GOG, "1207")!!
        // installVersion is 1.0, the folder name of the only installer.
        assertEquals("1.0", game.sidecar.installVersion)
        assertEquals("MZ-sky-harbor-1.0", File(game.folder, game.sidecar.exe!!).readText())
        // The games page, not the Stores page, starts the launch.
        ActivityScenario.launch<FrontEndActivity>(Intent(app, FrontEndActivity::class.java).putExtra("taldevik.nav", "games")).use {
            awaitShown("Sky Harbor")
            click("Sky Harbor")
            compose.onNodeWithTag("game-play").performSemanticsAction(SemanticsActions.OnClick)
            shadowOf(Looper.getMainLooper()).idle()
            val run = shadowOf(app).nextStartedActivity
            assertEquals(SessionActivity::class.java.name, run.component?.className)
            // The program path ends with the game's title folder under GOG, then the primary
            // task's exe.
            assertTrue(run.getStringExtra("program")!!.endsWith("/GOG/Sky Harbor/SkyHarbor.exe"))
        }
        // Forgetting the account keeps the installed game.
        openStores().use {
            click(Store.GOG.label)
            click(app.getString(R.string.common_forget))
            awaitShown(app.getString(R.string.stores_login_title, Store.GOG.label))
        }
        StoresState.refresh(app)
        // After the refresh the account is gone but the installed game is still listed.
        await("the refresh") { Store.GOG !in StoresState.accounts && StoresState.installedGame(Store.GOG, "1207") != null }
        assertTrue(File(game.folder, game.sidecar.exe!!).isFile)
    }

    @Test
    fun repairFromTheDetailReinstallsADamagedGame() {
        assertNull(GogAuth.exchange(app, "CODE-1"))
        openStores().use {
            installSkyHarbor()
            val game = StoresState.installedGame(Store.GOG, "1207")!!
            val exe = File(game.folder, game.sidecar.exe!!)
            // Deleting the exe damages the install. Repair must write it back from installer 1.0.
            exe.delete()
            openTab(R.string.game_tab_install)
            // Waits for the check to settle on UP_TO_DATE before opening the maintenance control.
            await("the update check") { GogMaintenance.checks["1207"]?.state == GogMaintenance.State.UP_TO_DATE }
            compose.onNodeWithTag("gog-maintenance").performSemanticsAction(SemanticsActions.OnClick)
            click(app.getString(R.string.gog_repair))
            await("the repair's proposal") { compose.onAllNodesWithTag("gog-apply").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag("gog-apply").performSemanticsAction(SemanticsActions.OnClick)
            await("the repair") { exe.isFile && StoresState.installedGame(Store.GOG, "1207")?.sidecar?.isInstalled == true }
            assertEquals("MZ-sky-harbor-1.0", exe.readText())
        }
    }

    @Test
    fun cloudSavesUploadAndComeBackIntoAnEmptyFolder() {
        assertNull(GogAuth.exchange(app, "CODE-1"))
        // The game's client keeps its saves in the game's folder.
        File(gog, "clients/5010.json").apply { parentFile!!.mkdirs() }.writeText(JSONObject().put("content", JSONObject().put("Windows",
            JSONObject().put("cloudStorage", JSONObject().put("enabled", true).put("locations",
                JSONArray().put(JSONObject().put("name", "__default").put("location", "<?INSTALL?>/saves")))))).toString())
        openStores().use {
            installSkyHarbor()
            val game = StoresState.installedGame(Store.GOG, "1207")!!
            val save = File(game.folder, "saves/slot1.sav").apply { parentFile!!.mkdirs(); writeText("harbor level 7") }
            openTab(R.string.game_tab_saves_cloud)
            click(app.getString(R.string.cloud_upload))
            awaitShown(app.getString(R.string.cloud_done))
            // The uploaded copy sits at cloud/48/5010/__default: the user id, the client id from
            // the .info file, then the location's name.
            assertEquals("harbor level 7", File(gog, "cloud/48/5010/__default/slot1.sav").readText())

            // The whole saves folder is removed, so the download must recreate it.
            File(game.folder, "saves").deleteRecursively()
            click(app.getString(R.string.cloud_download))
            await("the save to come back") { save.isFile }
            assertEquals("harbor level 7", save.readText())
        }
    }
}
