/*
 * Installs an Epic game from the Stores page with StoresNative.engine set to an EpicEngineStandIn
 * over tmp.root. The test then uploads a save from the game folder and downloads it back after the
 * folder is deleted. start writes the account, the game's record, its title, a CloudSaveFolder
 * template and one build. The test stores a token through EpicCredentialStore before launching
 * FrontEndActivity, so the page opens signed in. Results are checked both on screen and in files
 * under tmp.root.
 */
package com.taldevik.launcher.stores.epic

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
import com.taldevik.launcher.stores.StoresNative
import com.taldevik.launcher.stores.StoresState
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.stores.EpicEngineStandIn
import java.io.File

/** An Epic game installed through the store engine's stand-in: its saves go up to the cloud and come back into an empty folder. */
@RunWith(RobolectricTestRunner::class)
class EpicCloudSavesTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<App>()

    @Before
    fun start() {
        // The token and account id here match the TokenResult that the test saves.
        File(tmp.root, "account.json").writeText(JSONObject().put("access_token", "ep-at").put("account_id", "acc-5").toString())
        val game = File(tmp.root, "games/LumenTide").apply { mkdirs() }
        File(game, "record.json").writeText(JSONObject().put("appName", "LumenTide").put("namespace", "ns-lumen").put("catalogItemId", "cat-1").toString())
        File(game, "details.json").writeText(JSONObject().put("title", "Lumen Tide").toString())
        // {InstallDir} and {EpicId} are filled from the game's folder and the account id acc-5.
        // The test writes its save at that resolved path.
        File(game, "attributes.json").writeText(JSONObject().put("CloudSaveFolder", "{InstallDir}/Saved/{EpicId}").toString())
        // The only build is 1.4. Its exe content "MZ-lumen" is read back after the install.
        File(game, "builds/1.4/LumenTide.exe").apply { parentFile!!.mkdirs() }.writeText("MZ-lumen")
        StoresNative.engine = EpicEngineStandIn(tmp.root)
        StoresState.accounts.clear()
        StoresState.library.clear()
    }

    @After
    fun stop() {
        // Reset so the engine does not leak into later tests in the same process.
        StoresNative.engine = null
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

    /**
     * Clicks the first node whose text equals text.
     */
    private fun click(text: String) = compose.onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun savesUploadAndComeBackIntoAnEmptyFolder() {
        // The expiry is now plus 3,600,000 ms, one hour ahead.
        EpicCredentialStore.save(app, EpicCredentialStore.TokenResult("ep-at", null, "acc-5", "Epic Player", System.currentTimeMillis() + 3_600_000), false)
        ActivityScenario.launch<FrontEndActivity>(Intent(app, FrontEndActivity::class.java).putExtra("taldevik.nav", "stores")).use {
            awaitShown(Store.EPIC.label)
            click(Store.EPIC.label)
            awaitShown("Lumen Tide")
            click("Lumen Tide")
            compose.onNodeWithTag("game-play").performSemanticsAction(SemanticsActions.OnClick)
            awaitShown(app.getString(R.string.stores_install_where))
            click(app.getString(R.string.stores_target_internal))
            await("the install to finish") { StoresState.installedGame(Store.EPIC, "LumenTide")?.sidecar?.isInstalled == true }
            val game = StoresState.installedGame(Store.EPIC, "LumenTide")!!
            // The sidecar's exe path is relative to the game folder.
            assertEquals("MZ-lumen", File(game.folder, game.sidecar.exe!!).readText())

            // The catalogue's save folder, {InstallDir}/Saved/{EpicId}, in the game's folder.
            val save = File(game.folder, "Saved/acc-5/slot1.sav").apply { parentFile!!.mkdirs(); writeText("tide 3") }
            val settings = app.getString(R.string.drawer_page_settings)
            // The sheet's handle has no text to match, so it is found by its OnClick label, which
            // equals the settings page's string.
            compose.onNode(SemanticsMatcher("the sheet's handle") {
                it.config.getOrElseNullable(SemanticsActions.OnClick) { null }?.label == settings
            }).performSemanticsAction(SemanticsActions.OnClick)
            awaitShown(app.getString(R.string.game_tab_saves_cloud))
            click(app.getString(R.string.game_tab_saves_cloud))
            click(app.getString(R.string.cloud_upload))
            awaitShown(app.getString(R.string.cloud_done))
            // The upload is stored under cloud/acc-5/LumenTide in tmp.root.
            assertEquals("tide 3", File(tmp.root, "cloud/acc-5/LumenTide/slot1.sav").readText())

            // The whole Saved tree is removed, so the download must recreate the directories as
            // well as the file.
            File(game.folder, "Saved").deleteRecursively()
            click(app.getString(R.string.cloud_download))
            await("the save to come back") { save.isFile }
            assertEquals("tide 3", save.readText())
        }
    }
}
