/*
 * Opens an Epic game's detail on the Stores page, with StoresNative.engine set to an
 * EpicEngineStandIn over tmp.root, and checks the achievements tab. start writes the account, the
 * game record, two achievements and one unlocked id. The test saves a token before launch so the
 * page opens signed in, opens the detail sheet by its handle, and expects the tab label to show
 * the unlocked count.
 */
package com.taldevik.launcher.stores.epic

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.App
import com.taldevik.launcher.FrontEndActivity
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoresNative
import com.taldevik.launcher.stores.StoresState
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.stores.EpicEngineStandIn
import java.io.File

/** An Epic game's achievements, from its detail on the Stores page, through the store engine's stand-in. */
@RunWith(RobolectricTestRunner::class)
class EpicStoreTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<App>()

    @Before
    fun start() {
        File(tmp.root, "account.json").writeText(JSONObject().put("access_token", "ep-at").put("account_id", "acc-5").toString())
        val game = File(tmp.root, "games/LumenTide").apply { mkdirs() }
        File(game, "record.json").writeText(JSONObject().put("appName", "LumenTide").put("namespace", "ns-lumen").put("catalogItemId", "cat-1").toString())
        File(game, "details.json").writeText(JSONObject().put("title", "Lumen Tide").toString())
        // Two achievements, a1 and a2. unlocked.txt lists only a1, so the tab should read 1 of 2.
        File(game, "achievements.json").writeText(JSONArray()
            .put(JSONObject().put("id", "a1").put("name", "First Light").put("description", "Reach the shore"))
            .put(JSONObject().put("id", "a2").put("name", "Deep Dive").put("description", "Touch the sea floor")).toString())
        File(game, "unlocked.txt").writeText("a1\n")
        StoresNative.engine = EpicEngineStandIn(tmp.root)
        StoresState.accounts.clear()
        StoresState.library.clear()
    }

    @After
    fun stop() {
        // Reset so the engine does not leak into later tests.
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

    private fun click(text: String) = compose.onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun theAchievementsTabListsTheGamesAchievementsWithTheUnlockedCount() {
        EpicCredentialStore.save(app, EpicCredentialStore.TokenResult("ep-at", null, "acc-5", "Epic Player", System.currentTimeMillis() + 3_600_000), false)
        ActivityScenario.launch<FrontEndActivity>(Intent(app, FrontEndActivity::class.java).putExtra("taldevik.nav", "stores")).use {
            awaitShown(Store.EPIC.label)
            click(Store.EPIC.label)
            awaitShown("Lumen Tide")
            click("Lumen Tide")
            val settings = app.getString(R.string.drawer_page_settings)
            // The sheet's handle is found by its OnClick label, which equals the settings page's
            // string.
            compose.onNode(SemanticsMatcher("the sheet's handle") {
                it.config.getOrElseNullable(SemanticsActions.OnClick) { null }?.label == settings
            }).performSemanticsAction(SemanticsActions.OnClick)
            // The tab counts the unlocked ones: 1 of 2.
            val tab = app.getString(R.string.game_tab_achievements_count, app.getString(R.string.achievements_title), 1, 2)
            // Waits for the formatted label exactly as the resource builds it from the title, 1
            // and 2.
            awaitShown(tab)
            click(tab)
            awaitShown("First Light")
            awaitShown("Deep Dive")
        }
    }
}
