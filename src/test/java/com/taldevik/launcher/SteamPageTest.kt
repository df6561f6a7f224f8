/*
 * Drives the Steam page of FrontEndActivity after preparing state on disk: a runtime installed
 * from the catalog served by `server`, and a guest Steam folder under SessionPrefs.activeSteamRoot
 * that holds cached covers and a saved login file. Tests then read results back from that same
 * state, such as the started activity's mode extra, the WantsOfflineMode values in the login file,
 * SteamIntegration.read and SessionPrefs.gameStorage. Where a runtime is needed,
 * LinuxRuntimeInstaller.catalogUrl is pointed at `server` before fetchRelease and install run.
 * `server` is created with each test instance and closed in @After.
 */
package com.taldevik.launcher

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import com.taldevik.launcher.core.SteamIntegration
import com.taldevik.launcher.runtime.LinuxRuntimeInstaller
import com.taldevik.launcher.session.SessionPrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import stubs.runtime.ReleaseServerStandIn
import stubs.steam.GuestSteamFolder

/** The Steam page (rail "steam"): Play, the wall of the guest library's art, the sheet's offline row and the suggestion beside Play. */
@RunWith(RobolectricTestRunner::class)
class SteamPageTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<App>()
    /**
     * Its runtimeCatalog URL is handed to the installer, and it is closed after each test.
     */
    private val server = ReleaseServerStandIn()

    @After
    fun end() = server.close()

    private fun click(node: SemanticsNodeInteraction) {
        node.performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    /**
     * Collects the test tags of every node whose tag starts with "capsule:"; getOrElseNullable
     * skips untagged nodes instead of throwing.
     */
    private fun capsules(): Set<String> = compose.onAllNodes(SemanticsMatcher("capsule") {
        it.config.getOrElseNullable(SemanticsProperties.TestTag) { null }?.startsWith("capsule:") == true
    }).fetchSemanticsNodes().map { it.config[SemanticsProperties.TestTag] }.toSet()

    @Test
    fun playStartsSteamTheWallShowsTheCachedCoversAndTheOfflineRowKeepsItsChoice() {
        LinuxRuntimeInstaller.catalogUrl = server.runtimeCatalog
        // fetchRelease must return a release (the !! fails otherwise), and install must report
        // success before the page opens.
        assertTrue(LinuxRuntimeInstaller.install(app, LinuxRuntimeInstaller.fetchRelease()!!, null))
        val steam = GuestSteamFolder(SessionPrefs.activeSteamRoot(app))
        // Two covers are cached under the keys 400 and 620, and the wall must show exactly the
        // capsules tagged with those keys.
        steam.cover(400, "portal".toByteArray())
        steam.cover(620, "portal 2".toByteArray())
        val login = steam.savedLogin("76561198000000001", "gabe", "Gabe")
        ActivityScenario.launch<FrontEndActivity>(
            Intent(app, FrontEndActivity::class.java).putExtra("taldevik.nav", "steam")
        ).use { scenario ->
            compose.waitUntil(10_000) { capsules().isNotEmpty() }
            assertEquals(setOf("capsule:400", "capsule:620"), capsules())

            click(compose.onNodeWithTag("steam-play"))
            // Idling the main looper runs any posted work before the started activity is read.
            shadowOf(Looper.getMainLooper()).idle()
            // Play must start an activity whose "mode" extra is "steam".
            scenario.onActivity { assertEquals("steam", shadowOf(it).nextStartedActivity.getStringExtra("mode")) }

            click(compose.onNode(ScreenReader.sheetHandle(app)))
            click(compose.onNodeWithText(app.getString(R.string.mode_tab_steam)))
            // With a saved login present, the offline row must be enabled and the sheet must name
            // the signed-in account.
            compose.onNodeWithTag("offline").assertIsEnabled()
            assertTrue(compose.onAllNodesWithText(app.getString(R.string.setup_signed_in, "Gabe")).fetchSemanticsNodes().isNotEmpty())
            click(compose.onNodeWithTag("offline"))
            // Pressing the row must write "1" for WantsOfflineMode into the login file; the regex
            // allows any whitespace between key and value.
            assertTrue(Regex("\"WantsOfflineMode\"\\s+\"1\"").containsMatchIn(login.readText()))
        }
    }

    @Test
    fun theIntegrationSuggestionBesidePlayOpensSetupAndLaterPutsItAway() {
        LinuxRuntimeInstaller.catalogUrl = server.runtimeCatalog
        assertTrue(LinuxRuntimeInstaller.install(app, LinuxRuntimeInstaller.fetchRelease()!!, null))
        GuestSteamFolder(SessionPrefs.activeSteamRoot(app)).savedLogin("76561198000000001", "gabe", "Gabe")
        // The process limit is lifted, so it does not hold Steam back.
        Settings.Global.putString(app.contentResolver, "settings_enable_monitor_phantom_procs", "false")
        val steam = Intent(app, FrontEndActivity::class.java).putExtra("taldevik.nav", "steam")
        // Matches only nodes inside the suggestion, so its title and close button are not confused
        // with nodes elsewhere that carry the same text.
        val beside = hasAnyAncestor(hasTestTag("integration-suggestion"))
        ActivityScenario.launch<FrontEndActivity>(steam).use {
            compose.waitForIdle()
            click(compose.onNode(hasText(app.getString(R.string.integration_title)) and beside))
            // The setup overview tab appearing shows that the suggestion opened setup.
            assertTrue(compose.onAllNodesWithText(app.getString(R.string.setup_tab_overview)).fetchSemanticsNodes().isNotEmpty())
        }
        // The second launch still finds the suggestion, because opening setup did not put it away;
        // only the close button does.
        ActivityScenario.launch<FrontEndActivity>(steam).use {
            compose.waitForIdle()
            click(compose.onNode(hasContentDescription(app.getString(R.string.common_close)) and beside))
            assertTrue(compose.onAllNodesWithTag("integration-suggestion").fetchSemanticsNodes().isEmpty())
        }
        // The dismissal is stored, so SteamIntegration no longer reports the suggestion.
        assertFalse(SteamIntegration.read(app).suggested)
    }

    /** Opens the Steam page and pulls up its settings sheet. */
    private fun openSteamSheet() = ActivityScenario.launch<FrontEndActivity>(
        Intent(app, FrontEndActivity::class.java).putExtra("taldevik.nav", "steam")
    ).also {
        compose.waitForIdle()
        // The returned scenario is still open once the sheet is up, and the caller closes it.
        click(compose.onNode(ScreenReader.sheetHandle(app)))
    }

    @Test
    fun theSheetOpensOnDisplayWithItsIntegerScalingRowAndOffersNoEmptyTabs() {
        openSteamSheet().use {
            compose.onNodeWithText(app.getString(R.string.display_integer_scaling)).assertExists()
            // The controller, audio and session tabs must not be offered here.
            for (tab in listOf(R.string.mode_controller, R.string.mode_audio, R.string.mode_session)) {
                compose.onNodeWithText(app.getString(tab)).assertDoesNotExist()
            }
        }
    }

    @Test
    fun theSecondLibraryRowListsInternalStorageAndARemovableRootAndKeepsThePick() {
        // A picked install folder off shared storage counts as a removable root.
        val card = File(app.cacheDir, "card").apply { mkdirs() }
        // The folder is stored as the install target before the page opens, so the library row
        // lists it.
        SessionPrefs.setStoresInstallTarget(app, card.absolutePath)
        // The tab asks whether the app manages all files, which reads the primary external storage.
        ShadowEnvironment.addExternalDir("sdcard")
        openSteamSheet().use {
            click(compose.onNodeWithText(app.getString(R.string.mode_tab_library)))
            click(compose.onNodeWithText(app.getString(R.string.mode_storage_internal)))
            // Internal storage is picked first and the folder second, so the later pick must be
            // the one that is kept.
            click(compose.onNodeWithText("card"))
        }
        // Read after the scenario closes, gameStorage must hold the folder's absolute path.
        assertEquals(card.absolutePath, SessionPrefs.gameStorage(app))
    }

    @Test
    fun offlineFlagsEverySavedAccountWhenOnlyOneHasTheFlag() {
        // The inserted account, with WantsOfflineMode "0" and AccountName "ada", goes right after
        // the file's first "{\n", ahead of the existing entry.
        val login = GuestSteamFolder(SessionPrefs.activeSteamRoot(app)).savedLogin("76561198000000001", "gabe", "Gabe")
        // A second saved account, already holding the flag, ahead of the first.
        login.writeText(login.readText().replaceFirst("{\n", "{\n\t\"76561198000000002\"\n\t{\n\t\t\"WantsOfflineMode\"\t\t\"0\"\n" +
            "\t\t\"AccountName\"\t\t\"ada\"\n\t}\n"))
        ActivityScenario.launch<FrontEndActivity>(Intent(app, FrontEndActivity::class.java).putExtra("taldevik.nav", "steam")).use {
            compose.waitForIdle()
            click(compose.onNode(ScreenReader.sheetHandle(app)))
            click(compose.onNodeWithText(app.getString(R.string.mode_tab_steam)))
            click(compose.onNodeWithTag("offline"))
        }
        // Exactly two "1" values must appear afterwards, one per saved account, so the single
        // press writes the flag into every entry.
        assertEquals(2, Regex("\"WantsOfflineMode\"\\s+\"1\"").findAll(login.readText()).count())
    }
}
