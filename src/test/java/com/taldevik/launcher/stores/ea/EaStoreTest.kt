/*
 * Tests EA sign-in, the owned library, installs and cloud saves against StoreServerStandIn over
 * tmp.root. start sets the client properties and writes the EA data: an account whose
 * code_challenge is the SHA-256 of verifier, two purchased products (one marked as a trial), their
 * entitlements and their offers. Each test signs in by calling EaAuth.exchange with "EA-CODE" and
 * verifier, then drives FrontEndActivity's Stores page or calls EaCloud directly. Tests that need
 * the engine set StoresNative.engine to an EaEngineStandIn and reset it in finally, so a failed
 * assertion does not leave it set for later tests.
 */
package com.taldevik.launcher.stores.ea

import android.content.Intent
import android.os.Looper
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
import com.taldevik.launcher.stores.StoreHosts
import com.taldevik.launcher.stores.StoresNative
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.download.DownloadStage
import com.taldevik.launcher.stores.download.DownloadState
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.stores.EaEngineStandIn
import stubs.stores.StoreServerStandIn
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import com.taldevik.launcher.stores.CloudFile
import org.junit.Assert.assertThrows
import java.io.IOException

/**
 * EA from the front end's Stores page against the stores' stand-in server. The sign-in page itself
 * stops at its blanked redirect check (EaLogin.isRedirect), so the account comes from the code
 * exchange the page would make.
 */
@RunWith(RobolectricTestRunner::class)
class EaStoreTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<App>()
    private lateinit var standIn: StoreServerStandIn
    /**
     * 43 characters is the shortest PKCE code verifier allowed.
     */
    private val verifier = "V".repeat(43)

    @Before
    fun start() {
        // These three properties carry the same client id, secret and redirect that account.json
        // records.
        System.setProperty("taldevik.ea.clientId", "ea-client")
        System.setProperty("taldevik.ea.clientSecret", "ea-secret")
        System.setProperty("taldevik.ea.redirect", "https://login.ea.test/done")
        val ea = File(tmp.root, "ea").apply { mkdirs() }
        // The S256 form: SHA-256 of the verifier, base64url-encoded without padding. The server
        // can then check the verifier that exchange sends.
        val challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
        File(ea, "account.json").writeText(JSONObject().put("client_id", "ea-client").put("client_secret", "ea-secret")
            .put("redirect", "https://login.ea.test/done").put("code", "EA-CODE").put("code_challenge", challenge)
            .put("access_token", "ea-at").put("refresh_token", "ea-rt")
            .put("player", JSONObject().put("pd", "1001").put("player", JSONObject().put("psd", "2002").put("displayName", "Ember Knight"))).toString())
        // Builds one purchased, downloadable base-game product. A trial gets a trialDetails object
        // of type TRIAL, which is what keeps OFR.2 out of the library.
        fun product(offer: String, name: String, trial: Boolean) = JSONObject().put("originOfferId", offer).put("product", JSONObject()
            .put("id", "p-$offer").put("name", name).put("gameSlug", "ember-forge").put("downloadable", true)
            .put("baseItem", JSONObject().put("title", name).put("gameType", "BASE_GAME"))
            .put("gameProductUser", JSONObject().put("ownershipMethods", JSONArray().put("PURCHASE")))
            .apply { if (trial) put("trialDetails", JSONObject().put("trialType", "TRIAL")) })
        File(ea, "owned.json").writeText(JSONArray().put(product("OFR.1", "Ember Forge", false)).put(product("OFR.2", "Ember Forge Trial", true)).toString())
        // Both entitlements are ACTIVE, so the trial is excluded by its trialDetails and not by
        // its entitlement.
        File(ea, "entitlements.json").writeText(JSONArray()
            .put(JSONObject().put("productId", "OFR.1").put("entitlementType", "ORIGIN_DOWNLOAD").put("status", "ACTIVE"))
            .put(JSONObject().put("productId", "OFR.2").put("entitlementType", "ORIGIN_DOWNLOAD").put("status", "ACTIVE")).toString())
        // Only OFR.1 carries a downloads list (one LIVE build at version 1.2). OFR.2 has none.
        File(ea, "offers.json").writeText(JSONArray()
            .put(JSONObject().put("offerId", "OFR.1").put("contentId", "c1").put("displayName", "Ember Forge").put("displayType", "FullGame")
                .put("isDownloadable", true).put("downloads", JSONArray().put(JSONObject().put("downloadType", "LIVE").put("gameVersion", "1.2"))))
            .put(JSONObject().put("offerId", "OFR.2").put("contentId", "c2").put("displayName", "Ember Forge Trial").put("displayType", "FullGame")
                .put("isDownloadable", true)).toString())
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

    /**
     * Matches substrings in the unmerged tree, so text inside merged nodes still counts.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Idles the main looper on each poll of waitUntil. A 20,000 ms timeout is turned into an
     * AssertionError that names what.
     */
    private fun await(what: String, condition: () -> Boolean) =
        runCatching { compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() } }
            .getOrElse { throw AssertionError("timed out waiting for $what") }

    private fun awaitShown(text: String) = await("\"$text\" on the page") { shows(text) }

    @Test
    fun theCodeExchangeNamesThePlayerAndTheOwnedGamesListThroughTheGraphQLQueries() {
        // The exchange runs before launch, so the account already exists when the page first
        // loads.
        EaAuth.exchange(app, "EA-CODE", verifier)
        ActivityScenario.launch<FrontEndActivity>(Intent(app, FrontEndActivity::class.java).putExtra("taldevik.nav", "stores")).use {
            awaitShown(Store.EA.label)
            // onFirst, because more than one node may carry the store's label.
            compose.onAllNodesWithText(Store.EA.label).onFirst().performSemanticsAction(SemanticsActions.OnClick)
            awaitShown("Ember Knight")
            // Requires both the library entry and its card on screen.
            await("the owned game") { StoresState.library[Store.EA].orEmpty().any { it.title == "Ember Forge" } && shows("Ember Forge") }
            // The trial is left out.
            assertFalse(StoresState.library[Store.EA].orEmpty().any { it.title == "Ember Forge Trial" })
        }
    }

    @Test
    fun anInstallFetchesTheBuildThroughTheEngineAndStopsAtRegisteringIt() {
        val ea = File(tmp.root, "ea")
        // Maps OFR.1 to build b12. The build's files sit under builds/ at a path made of the URL's
        // host and path.
        File(ea, "downloads.json").writeText(JSONObject().put("OFR.1", JSONArray()
            .put(JSONObject().put("buildId", "b12").put("url", "https://cdn.ea.test/ember/b12"))).toString())
        val build = File(ea, "builds/cdn.ea.test/ember/b12")
        File(build, "EmberForge.exe").apply { parentFile!!.mkdirs() }.writeText("MZ-ember")
        // The launcher filePath is a bracketed registry value followed by the exe name, and trial
        // is 0.
        File(build, "__Installer/installerdata.xml").apply { parentFile!!.mkdirs() }.writeText(
            "<DiPManifest><runtime><launcher><filePath>[HKEY_LOCAL_MACHINE\\SOFTWARE\\Ember\\Forge\\Install Dir]EmberForge.exe</filePath>" +
                "<trial>0</trial></launcher></runtime></DiPManifest>")
        // Set before the sign-in and the UI, so the install's fetch goes through this engine.
        StoresNative.engine = EaEngineStandIn(ea)
        EaAuth.exchange(app, "EA-CODE", verifier)
        try {
            ActivityScenario.launch<FrontEndActivity>(Intent(app, FrontEndActivity::class.java).putExtra("taldevik.nav", "stores")).use {
                awaitShown(Store.EA.label)
                compose.onAllNodesWithText(Store.EA.label).onFirst().performSemanticsAction(SemanticsActions.OnClick)
                await("the owned game") { StoresState.library[Store.EA].orEmpty().any { it.title == "Ember Forge" } && shows("Ember Forge") }
                compose.onAllNodesWithText("Ember Forge").onFirst().performSemanticsAction(SemanticsActions.OnClick)
                compose.onNodeWithTag("game-play").performSemanticsAction(SemanticsActions.OnClick)
                awaitShown(app.getString(R.string.stores_install_where))
                compose.onAllNodesWithText(app.getString(R.string.stores_target_internal)).onFirst().performSemanticsAction(SemanticsActions.OnClick)
                // Waits for the OFR.1 row to reach FAILED.
                await("the install to fail") { StoresState.downloads.any { it.appId == "OFR.1" && it.state == DownloadState.FAILED } }
            }
        } finally {
            StoresNative.engine = null
        }
        // The engine wrote the build; registering it reads the launcher's registry path through the
        // blanked EaPaths.KEY, and there it stops: the game is not installed.
        val row = StoresState.downloads.single { it.appId == "OFR.1" }
        assertEquals(DownloadStage.INSTALL, row.stage)
        assertEquals("No group 1", row.error)
        // bytesDone equals the full build: 8 bytes of "MZ-ember" plus the manifest's length. The
        // whole download completed before the INSTALL stage failed.
        assertEquals(File(build, "EmberForge.exe").length() + File(build, "__Installer/installerdata.xml").length(), row.bytesDone)
        // Passes both when no record exists and when the record is not marked installed.
        assertNull(StoresState.installedGame(Store.EA, "OFR.1")?.takeIf { it.sidecar.isInstalled })
    }

    @Test
    fun aCloudSaveTheEngineCannotReadFailsInsteadOfReadingEmpty() {
        StoresNative.engine = EaEngineStandIn(File(tmp.root, "ea"))
        try {
            // The link names no stored save: the engine answers an error, which must not read as an empty save.
            val gone = CloudFile("slot1.sav", 1_000L, "0123", readLink = "cloud/c1/slot1.sav")
            assertThrows(IOException::class.java) { EaCloud("ea-at", "c1", null).get(gone) }
        } finally {
            StoresNative.engine = null
        }
    }

    @Test
    fun aCloudSaveWithWildcardRulesListsTheSaveFilesTheyName() {
        val cloud = File(tmp.root, "ea/cloud/c1")
        // Five files, of which only three should match the rules below.
        for (name in listOf("Saves/slot1.sav", "Saves/slot1.bak", "Saves/slot10.bak", "Saves/notes.txt", "Config/options.ini")) {
            File(cloud, name).apply { parentFile!!.mkdirs() }.writeText("save")
        }
        StoresNative.engine = EaEngineStandIn(File(tmp.root, "ea"))
        try {
            // "*.sav" matches slot1.sav. "slot?.bak" matches slot1.bak but not slot10.bak, since ?
            // takes one character. notes.txt matches no rule. options.ini is named exactly.
            val rules = EaSaveRules(listOf(true to "Saves/*.sav", true to "Saves/slot?.bak", true to "Config/options.ini"))
            assertEquals(setOf("Saves/slot1.sav", "Saves/slot1.bak", "Config/options.ini"),
                EaCloud("ea-at", "c1", rules).list().map { it.name }.toSet())
        } finally {
            StoresNative.engine = null
        }
    }
}
