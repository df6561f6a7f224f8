/*
 * Covers the Android apps page under Robolectric. Activities registered with the shadow package
 * manager as launcher entries become tiles tagged by their flattened component. Clicking a tile
 * starts that component, the tile menu can hide an app, and the menu also lists shortcuts the app
 * has published. Each test opens FrontEndActivity on the "android-apps" nav key, then checks the
 * composed tree or the shadow application's queue of started activities. State that outlives a
 * test, the hidden set and the published shortcut list, is reset in finally blocks.
 */
package com.taldevik.launcher

import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ShortcutInfo
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.launcher.LauncherAppsStandIn

/** The Android apps page (rail "android-apps"): it lists what Android can launch, starts the picked app and hides one. */
@RunWith(RobolectricTestRunner::class)
class AppsPageTest {
    /**
     * Empty rule: the content comes from the activity that openAppsPage() starts.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<App>()

    private fun install(pkg: String, label: String) {
        val component = ComponentName(pkg, "$pkg.Main")
        val pm = shadowOf(app.packageManager)
        pm.addActivityIfNotPresent(component).nonLocalizedLabel = label
        // Only a MAIN/LAUNCHER filter makes the activity one that the page lists.
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /**
     * The nav extra selects the page at start; callers close the returned scenario with use.
     */
    private fun openAppsPage() = ActivityScenario.launch<FrontEndActivity>(
        Intent(app, FrontEndActivity::class.java).putExtra("taldevik.nav", "android-apps")
    )

    @Test
    fun listsTheLaunchableAppsAndStartsThePickedOne() {
        install("com.example.chess", "Chess Club")
        openAppsPage().use {
            // Clicking the tile should start the app at once. nextStartedActivity takes the oldest
            // intent started on the application and removes it from the queue.
            compose.onNodeWithTag("tile:com.example.chess/com.example.chess.Main", useUnmergedTree = true).performSemanticsAction(SemanticsActions.OnClick)
            val started = shadowOf(app).nextStartedActivity
            assertEquals(ComponentName("com.example.chess", "com.example.chess.Main"), started.component)
        }
    }

    @Test
    fun anAppHiddenFromItsTilesMenuLeavesTheList() {
        install("com.example.chess", "Chess Club")
        val tile = "tile:com.example.chess/com.example.chess.Main"
        // HomeHidden is persisted, so the finally unhides the app even when an assertion fails and
        // keeps other tests' lists intact.
        try {
            openAppsPage().use {
                compose.onNodeWithTag(tile, useUnmergedTree = true).performSemanticsAction(SemanticsActions.OnLongClick)
                compose.onNodeWithText(app.getString(R.string.apps_hide)).performSemanticsAction(SemanticsActions.OnClick)
                compose.waitForIdle()
                // The tile leaves the grid within the same scenario, without a restart.
                compose.onNodeWithTag(tile, useUnmergedTree = true).assertDoesNotExist()
            }
            // Kept for the next start.
            openAppsPage().use {
                // A fresh activity reads the hidden set again, which shows the choice was stored
                // and not only held by the first activity.
                compose.waitForIdle()
                compose.onNodeWithTag(tile, useUnmergedTree = true).assertDoesNotExist()
            }
        } finally {
            HomeHidden.set(app, "com.example.chess/com.example.chess.Main", false)
        }
    }

    @Test
    @Config(shadows = [LauncherAppsStandIn::class])
    fun anAppsOwnShortcutIsListedInItsTilesMenuAndStarted() {
        install("com.example.chess", "Chess Club")
        // ShortcutInfo.Builder takes the package name from the context it is given, so this
        // wrapper makes the shortcut belong to com.example.chess.
        val chess = object : ContextWrapper(app) { override fun getPackageName() = "com.example.chess" }
        val target = Intent(Intent.ACTION_VIEW, Uri.parse("chess://puzzle/daily"))
        // LauncherAppsStandIn.published holds the shortcuts the page sees for the app. The target
        // is a VIEW intent with its own URI, so the started activity can be matched by its data.
        LauncherAppsStandIn.published += ShortcutInfo.Builder(chess, "daily").setShortLabel("Daily puzzle").setIntent(target)
            .setIcon(Icon.createWithBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))).build()
        try {
            openAppsPage().use {
                compose.onNodeWithTag("tile:com.example.chess/com.example.chess.Main", useUnmergedTree = true).performSemanticsAction(SemanticsActions.OnLongClick)
                // Shortcuts are fetched after the menu opens, so the label is waited for instead
                // of expected at once.
                compose.waitUntil(20_000) { compose.onAllNodesWithText("Daily puzzle").fetchSemanticsNodes().isNotEmpty() }
                compose.onNodeWithText("Daily puzzle").performSemanticsAction(SemanticsActions.OnClick)
                assertEquals(target.data, shadowOf(app).nextStartedActivity.data)
            }
        } finally {
            // published is shared across tests, so it is emptied even when an assertion fails.
            LauncherAppsStandIn.published.clear()
        }
    }
}
