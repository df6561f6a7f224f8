package com.taldevik.launcher.stores.itch

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.stores.StoreServerStandIn
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** An itch.io game's update, from its detail on the Stores page against the stores' stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ItchUpdateStoreTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<App>()
    private lateinit var standIn: StoreServerStandIn
    /**
     * Matches the api_key in profile.json, so signIn accepts it.
     */
    private val key = "U".repeat(40)
    private lateinit var upload: File

    @Before
    fun start() {
        val itch = File(tmp.root, "itch").apply { mkdirs() }
        File(itch, "profile.json").writeText(JSONObject().put("api_key", key)
            .put("user", JSONObject().put("id", 8).put("username", "patcher").put("display_name", "Patch Tester")).toString())
        // A single row naming game 201, the only owned game.
        File(itch, "owned.tsv").writeText("9101\t201\n")
        File(itch, "games/201").mkdirs()
        File(itch, "games/201/game.json").writeText(JSONObject().put("id", 201).put("title", "Reef Diver").put("min_price", 0)
            .put("url", "https://patcher.itch.io/reef").put("user", JSONObject().put("username", "patcher")).toString())
        // Kept as a field so build can overwrite the same upload in the middle of the test.
        upload = File(itch, "games/201/uploads/6001/ReefDiver.zip").apply { parentFile!!.mkdirs() }
        build("MZ-reef-1")
        standIn = StoreServerStandIn(tmp.root)
        StoreHosts.base = standIn.base
        StoresState.accounts.clear()
        StoresState.library.clear()
    }

    @After
    fun stop() {
        standIn.close()
        StoreHosts.base = null
    }

    /** The upload's zip holding the game's exe, written as [exe]. */
    private fun build(exe: String) {
        // Unlike the stored entries in ItchStoreTest, a default deflated entry needs no size or
        // CRC up front.
        ZipOutputStream(upload.outputStream()).use { out ->
            out.putNextEntry(ZipEntry("ReefDiver.exe"))
            out.write(exe.toByteArray())
            out.closeEntry()
        }
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    private fun await(what: String, condition: () -> Boolean) =
        runCatching { compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() } }
            .getOrElse { throw AssertionError("timed out waiting for $what") }

    private fun awaitShown(text: String) = await("\"$text\" on the page") { shows(text) }

    private fun click(text: String) = compose.onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Null until game 201 is installed; otherwise it returns the installed exe's text, which shows
     * which build is in place.
     */
    private fun exe() = StoresState.installedGame(Store.ITCH, "201")?.let { File(it.folder, it.sidecar.exe!!).readText() }

    /** Opens the detail's sheet on the tab labelled [tab]. */
    private fun openTab(tab: Int) {
        val settings = app.getString(R.string.drawer_page_settings)
        compose.onNode(SemanticsMatcher("the sheet's handle") {
            // Matches the node whose click action is labelled with the settings text; nodes
            // without a click action yield null and do not match.
            it.config.getOrElseNullable(SemanticsActions.OnClick) { null }?.label == settings
        }).performSemanticsAction(SemanticsActions.OnClick)
        awaitShown(app.getString(tab))
        click(app.getString(tab))
    }

    @Test
    fun aChangedUploadShowsUpdateInTheDetailAndUpdatingInstallsTheNewBuild() {
        assertNull(ItchAuth.signIn(app, key))
        ActivityScenario.launch<FrontEndActivity>(Intent(app, FrontEndActivity::class.java).putExtra("taldevik.nav", "stores")).use {
            awaitShown(Store.ITCH.label)
            click(Store.ITCH.label)
            awaitShown("Reef Diver")
            click("Reef Diver")
            compose.onNodeWithTag("game-play").performSemanticsAction(SemanticsActions.OnClick)
            awaitShown(app.getString(R.string.stores_install_where))
            click(app.getString(R.string.stores_target_internal))
            await("the install") { exe() == "MZ-reef-1" }

            // The developer replaces the build in the same upload.
            build("MZ-reef-2")
            // Moves the time 60 seconds past the first build, so the change registers even when
            // both writes fall within the same second.
            upload.setLastModified(upload.lastModified() + 60_000)
            openTab(R.string.game_tab_install)
            // The update check runs only on request, so the Update button appears only after this
            // click.
            click(app.getString(R.string.store_check_updates))
            val update = app.getString(R.string.common_update)
            await("the Update button") { compose.onAllNodesWithText(update).fetchSemanticsNodes().isNotEmpty() }
            click(update)
            await("the new build") { exe() == "MZ-reef-2" }
        }
        // The installed version is recorded as the upload's modification time, written as a
        // string.
        assertEquals((upload.lastModified()).toString(), StoresState.installedGame(Store.ITCH, "201")!!.sidecar.installVersion)
    }
}
