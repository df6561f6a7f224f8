/*
 * Checks, in Robolectric with a LauncherApps shadow swapped in, that pin requests from other apps
 * end up on the apps page. Each test first fakes the requesting side, either an installed package
 * owning a shortcut or a widget provider the AppWidgetManager shadow knows, then hands the request
 * to PinRequestActivity through accept(). It then opens FrontEndActivity on the "android-apps"
 * page to find the tile or widget cell, use it, and remove it through its long-press menu.
 * LauncherAppsStandIn keeps static state, pinned and host, which fresh() resets before each test.
 */
package com.taldevik.launcher

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.LauncherApps
import android.content.pm.ShortcutInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.launcher.LauncherAppsStandIn

/** Shortcuts and widgets apps ask to pin (PinRequestActivity), shown on the apps page. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LauncherAppsStandIn::class])
class PinnedItemsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<App>()

    @Before
    fun fresh() {
        LauncherAppsStandIn.pinned.clear()
        LauncherAppsStandIn.host = true
    }

    /**
     * Registers [pkg] with the package manager shadow as an app with a launcher activity, a label
     * and an icon, so it can pose as the shortcut's owner.
     */
    private fun install(pkg: String, label: String) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        val component = ComponentName(pkg, "$pkg.Main")
        // addActivityIfNotPresent returns the activity's info, whose label is set to the app's as
        // well.
        pm.addActivityIfNotPresent(component).nonLocalizedLabel = label
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        pm.setApplicationIcon(pkg, ColorDrawable(Color.BLUE))
    }

    private fun openAppsPage() = ActivityScenario.launch<FrontEndActivity>(
        Intent(app, FrontEndActivity::class.java).putExtra("taldevik.nav", "android-apps")
    )

    /**
     * Uses the unmerged tree so tags on children merged into a clickable parent are still found.
     */
    private fun shown(tag: String) = compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** Android hands the launcher an app's pin [request]; the user presses Add. */
    private fun accept(action: String, request: LauncherApps.PinItemRequest) {
        // [action] is the confirm-pin action Android would send; the request travels as the
        // standard EXTRA_PIN_ITEM_REQUEST parcelable.
        val intent = Intent(action).setClass(app, PinRequestActivity::class.java)
            .putExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST, request)
        ActivityScenario.launch<PinRequestActivity>(intent).use {
            compose.onNodeWithTag("pin-add").performSemanticsAction(SemanticsActions.OnClick)
            // Polls for up to 20 seconds, idling Compose each time, until the request is no longer
            // valid, so the test goes on only after the accept has consumed it.
            compose.waitUntil(20_000) { compose.waitForIdle(); !request.isValid }
        }
    }

    /** Long-presses [tag] and picks [item] in its menu. */
    private fun menu(tag: String, item: Int) {
        // The menu is reached through the long-click semantics action, with no touch gesture.
        compose.onNodeWithTag(tag, useUnmergedTree = true).performSemanticsAction(SemanticsActions.OnLongClick)
        compose.waitForIdle()
        compose.onNodeWithText(app.getString(item)).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    @Test
    fun anAcceptedShortcutShowsAsATileThatStartsItAndCanBeRemoved() {
        install("com.example.chess", "Chess Club")
        // ShortcutInfo.Builder takes its package from the context, so this wrapper makes the
        // shortcut belong to com.example.chess.
        val chess = object : ContextWrapper(app) { override fun getPackageName() = "com.example.chess" }
        val target = Intent(Intent.ACTION_VIEW, Uri.parse("chess://puzzle/daily"))
        val shortcut = ShortcutInfo.Builder(chess, "daily").setShortLabel("Daily puzzle").setIntent(target).build()
        accept(LauncherApps.ACTION_CONFIRM_PIN_SHORTCUT, LauncherAppsStandIn.request(shortcut = shortcut))
        // The tile tag joins the shortcut's package and its id "daily".
        val tile = "tile:pin:com.example.chess/daily"
        openAppsPage().use {
            compose.waitUntil(20_000) { shown(tile) }
            compose.onNodeWithTag(tile, useUnmergedTree = true).performSemanticsAction(SemanticsActions.OnClick)
            // Tapping the tile starts the shortcut's own intent; the application shadow records
            // it, so its data URI must match the target.
            assertEquals(target.data, shadowOf(app).nextStartedActivity.data)
            menu(tile, R.string.apps_shortcut_remove)
            compose.waitUntil(20_000) { !shown(tile) }
            assertTrue(LauncherAppsStandIn.pinned.isEmpty())
        }
    }

    @Test
    fun anAcceptedWidgetShowsOnTheAppsPageAfterARestartAndCanBeRemoved() {
        val provider = ComponentName("com.example.clock", "com.example.clock.Widget")
        val info = AppWidgetProviderInfo().apply {
            this.provider = provider
            // providerInfo is set by reflection to an ActivityInfo carrying the widget's package,
            // class and label.
            AppWidgetProviderInfo::class.java.getField("providerInfo").set(this, ActivityInfo().apply {
                packageName = provider.packageName
                name = provider.className
                nonLocalizedLabel = "World clock"
                applicationInfo = ApplicationInfo().apply { packageName = provider.packageName }
            })
        }
        shadowOf(AppWidgetManager.getInstance(app)).apply {
            addInstalledProvider(info)
            // Lets widget binding succeed without a permission prompt.
            setAllowedToBindAppWidgets(true)
        }
        accept(LauncherApps.ACTION_CONFIRM_PIN_APPWIDGET, LauncherAppsStandIn.request(widget = info))
        // After one accept, the stored "widgets" string holds just the new widget id; toInt()
        // would throw if it held anything else.
        val id = app.getSharedPreferences("home_launcher", Context.MODE_PRIVATE).getString("widgets", "")!!.toInt()
        val cell = "widget:$id"
        openAppsPage().use {
            compose.waitUntil(20_000) { shown(cell) }
            assertEquals(provider, AppWidgetManager.getInstance(app).getAppWidgetInfo(id).provider)
            menu(cell, R.string.apps_widget_remove)
            compose.waitUntil(20_000) { !shown(cell) }
        }
        // Removing the cell empties the stored list, read again after the activity has closed.
        assertEquals("", app.getSharedPreferences("home_launcher", Context.MODE_PRIVATE).getString("widgets", ""))
    }
}
