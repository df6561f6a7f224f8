/*
 * Drives the front end's Setup page, and in two tests the Games and Android apps pages, through
 * Compose nodes found by text, test tag or click action. It then checks what the screen shows and
 * what the pref objects store. The activity opens through the "taldevik.nav" extra on a rail or
 * section such as "setup:launcher". A restart is played by closing the scenario and launching
 * again. Where the in-memory state would outlive that, a test clears it by reflection first. Some
 * tests fake a built-in second screen with its own touch panel. One renders the window natively to
 * count its pixels.
 */
package com.taldevik.launcher

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import android.hardware.display.DisplayManager
import android.hardware.input.InputManager
import android.view.Display
import android.view.InputDevice
import android.view.MotionEvent
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.toArgb
import com.taldevik.launcher.core.AppUiPrefs
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.ui.DevPreview
import com.taldevik.launcher.ui.DeveloperTools
import com.taldevik.launcher.ui.DualScreenPanel
import com.taldevik.launcher.ui.FrostChoice
import com.taldevik.launcher.ui.LibraryPreview
import com.taldevik.launcher.ui.Motion
import com.taldevik.launcher.ui.Themes
import com.taldevik.launcher.ui.frostLook
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowDisplayManager
import kotlin.math.abs

/** Setup's Launcher and Diagnostics sections keep what is picked and show it again. */
@RunWith(RobolectricTestRunner::class)
class SetupPageTest {
    /**
     * An empty rule: ActivityScenario starts each activity, and the rule queries whichever one is
     * showing.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<App>()

    /**
     * Waiting for idle lets the first composition settle before any node is looked up.
     */
    private fun launch(nav: String) = ActivityScenario.launch<FrontEndActivity>(
        Intent(app, FrontEndActivity::class.java).putExtra("taldevik.nav", nav)
    ).also { compose.waitForIdle() }

    /**
     * Waiting for idle after each click lets the recomposition it causes run before the next query
     * or assertion.
     */
    private fun click(node: SemanticsNodeInteraction) {
        node.performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    /** Opens the menu of the choice row [key] and picks [label]. */
    private fun choose(key: String, label: String) {
        // The row itself is the only clickable node under its tag, so this opens its menu.
        click(compose.onNode(hasClickAction() and hasAnyAncestor(hasTestTag(key))))
        // The row already shows the current pick with the same text. Excluding nodes under the row
        // picks the menu entry and not that label.
        click(compose.onNode(hasText(label) and !hasAnyAncestor(hasTestTag(key))))
    }

    /**
     * Passes only when the row tagged key shows label, the form in which a kept pick shows again.
     */
    private fun rowShows(key: String, label: String) =
        compose.onNode(hasText(label) and hasAnyAncestor(hasTestTag(key))).assertExists()

    @Test
    fun anAppScaleAndAThemePickedUnderLauncherAreKeptAfterARestart() {
        // The label of the 85 entry in the scale menu, as ctrl_percent formats it.
        val scale = app.getString(R.string.ctrl_percent, 85)
        val paper = app.getString(R.string.theme_paper)
        launch("setup:launcher").use {
            choose("app-scale", scale)
            // The theme takes two clicks: the entry labelled theme_icon_blue, then Paper.
            click(compose.onNodeWithText(app.getString(R.string.theme_icon_blue)))
            click(compose.onNodeWithText(paper))
        }
        // The second launch is the restart, and both picks must show again from storage.
        launch("setup:launcher").use {
            rowShows("app-scale", scale)
            compose.onNodeWithText(paper).assertExists()
        }
        assertEquals(85, AppUiPrefs.scale(app))
        // The theme is kept by its id "paper", not by its label.
        assertEquals("paper", SessionPrefs.theme(app))
    }

    @Test
    fun logsSwitchedOnUnderDiagnosticsStayOn() {
        // Starting with logs off makes the game-debug-logs row begin disabled, so enabling it
        // proves the switch took effect.
        SessionPrefs.setLogsEnabled(app, false)
        launch("setup").use {
            click(compose.onNodeWithText(app.getString(R.string.setup_tab_diagnostics)))
            compose.onNodeWithTag("game-debug-logs").assertIsNotEnabled()
            click(compose.onNodeWithTag("logs"))
            compose.onNodeWithTag("game-debug-logs").assertIsEnabled()
        }
        // After the relaunch the dependent row is still enabled, so the switch was stored.
        launch("setup").use {
            click(compose.onNodeWithText(app.getString(R.string.setup_tab_diagnostics)))
            compose.onNodeWithTag("game-debug-logs").assertIsEnabled()
        }
        assertTrue(SessionPrefs.logsEnabled(app))
    }

    @Test
    fun theLightLauncherIconSwitchesTheEnabledAlias() {
        // Reads the enabled state of the app's component of that class name, MainActivity or the
        // LauncherLight alias.
        fun state(alias: String) = app.packageManager.getComponentEnabledSetting(ComponentName(app, "com.taldevik.launcher.$alias"))
        launch("setup:launcher").use {
            choose("launcher-icon", app.getString(R.string.setup_launcher_icon_light))
            rowShows("launcher-icon", app.getString(R.string.setup_launcher_icon_light))
        }
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("LauncherLight"))
        // Picking the light icon enables LauncherLight and disables MainActivity.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("MainActivity"))
    }

    @Test
    fun aBuiltInSecondScreenShowsTheDualScreenRowsAndSessionsKeepSwapped() {
        // The second screen must exist before launch, since the dual-screen rows only appear when
        // one does.
        builtInSecondScreen()
        val swapped = app.getString(R.string.setup_dual_screen_swapped)
        launch("setup:launcher").use {
            compose.onNodeWithTag("dual-screen").assertExists()
            // The sessions choice sits in a section that has to be opened first, on each launch.
            click(compose.onNodeWithText(app.getString(R.string.setup_expand_open)))
            choose("dual-screen-sessions", swapped)
        }
        launch("setup:launcher").use {
            click(compose.onNodeWithText(app.getString(R.string.setup_expand_open)))
            rowShows("dual-screen-sessions", swapped)
        }
        // The pick is stored as "swapped".
        assertEquals("swapped", SessionPrefs.dualScreenSessionMode(app))
    }

    @Test
    fun aChangedUbwcChoiceOffersARestart() {
        val restart = app.getString(R.string.gpu_ubwc_restart)
        launch("setup:launcher").use {
            // No restart prompt shows until the UBWC choice differs from what it was.
            compose.onNodeWithText(restart).assertDoesNotExist()
            // "On" also labels another row's button: the menu's entry is the last one.
            click(compose.onNode(hasClickAction() and hasAnyAncestor(hasTestTag("tp-ubwc"))))
            click(compose.onAllNodesWithText(app.getString(R.string.widgets_on)).onLast())
            compose.onNodeWithText(restart).assertExists()
            // Restart now relaunches the app and ends this process, so the test stops short of it.
            compose.onNodeWithText(app.getString(R.string.gpu_restart_now)).assertIsEnabled()
        }
        // The choice is stored as "on" even though the test stops short of restarting.
        assertEquals("on", SessionPrefs.tpUbwcMode(app))
    }

    @Test
    fun resetSettingsUnderDiagnosticsAsksFirstThenPutsAChangedSettingBack() {
        // The theme is changed before the page opens, so the reset has something to put back.
        SessionPrefs.setTheme(app, "paper")
        launch("setup").use {
            click(compose.onNodeWithText(app.getString(R.string.setup_tab_diagnostics)))
            click(compose.onNodeWithText(app.getString(R.string.setup_reset_settings_button)))
            // One click on reset only asks: the theme is still "paper" until the confirm is
            // clicked.
            assertEquals("paper", SessionPrefs.theme(app))
            click(compose.onNodeWithText(app.getString(R.string.setup_reset_settings_confirm)))
        }
        assertNotEquals("paper", SessionPrefs.theme(app))
    }

    @Test
    fun developerToolsShowThePreviewRowsWhoseChoicesAreKept() {
        // The preview rows and the UI zoo only show with developer tools on.
        DeveloperTools.set(app, true)
        launch("setup").use {
            click(compose.onNodeWithText(app.getString(R.string.setup_tab_diagnostics)))
            click(compose.onNodeWithTag("preview-shortcuts"))
            click(compose.onNodeWithText(app.getString(R.string.dev_ui_zoo_open)))
            click(compose.onNode(hasClickAction() and hasAnyAncestor(hasTestTag("zoo-library-sample"))))
        }
        assertTrue(SessionPrefs.previewShortcuts(app))
        // The zoo's library sample pick lands in DevPreview.library.
        assertEquals(LibraryPreview.SAMPLE, DevPreview.library)
        // DevPreview.library is process-wide, so it is set back to OFF for the tests that follow.
        DevPreview.library = LibraryPreview.OFF
    }

    @Test
    fun backClosesTheDeveloperToolsUiZoo() {
        DeveloperTools.set(app, true)
        launch("setup").use { scenario ->
            click(compose.onNodeWithText(app.getString(R.string.setup_tab_diagnostics)))
            click(compose.onNodeWithText(app.getString(R.string.dev_ui_zoo_open)))
            compose.onNodeWithTag("ui-zoo-sheet").assertExists()
            // Back goes through the activity's dispatcher, as a system back would, and must close
            // the zoo sheet.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitForIdle()
            compose.onNodeWithTag("ui-zoo-sheet").assertDoesNotExist()
        }
    }

    @Test
    fun backClosesTheTabsEditor() {
        launch("setup").use { scenario ->
            click(compose.onNodeWithContentDescription(app.getString(R.string.settings_search)))
            // Types "reorder" into the first laid-out EditText, the settings search field, to
            // bring up the tabs entry.
            scenario.onActivity { ScreenReader.typeInto(it.window.decorView, "reorder") }
            compose.waitForIdle()
            // The first Open among the search results opens the tabs editor.
            click(compose.onAllNodesWithText(app.getString(R.string.store_open))[0])
            compose.onNodeWithTag("edit-tabs-sheet").assertExists()
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitForIdle()
            compose.onNodeWithTag("edit-tabs-sheet").assertDoesNotExist()
        }
    }

    /** A built-in second screen (Display.TYPE_INTERNAL) with its own touch panel, the size of the display. */
    private fun builtInSecondScreen() {
        // Adds a second display sized 400 by 300 dp, then marks it FLAG_PRESENTATION.
        val id = ShadowDisplayManager.addDisplay("w400dp-h300dp", 1)
        Shadow.extract<ShadowDisplay>(app.getSystemService(DisplayManager::class.java)!!.getDisplay(id)).setFlags(Display.FLAG_PRESENTATION)
        // A touch device, id 7, whose X range 0 to 399 and Y range 0 to 299 span the second
        // display's 400 by 300 size.
        shadowOf(app.getSystemService(InputManager::class.java)).addInputDevice(
            InputDevice.Builder().setId(7).setName("bottom-touch").setSources(InputDevice.SOURCE_TOUCHSCREEN)
                .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_TOUCHSCREEN, 0f, 399f, 0f, 0f, 0f)
                .addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_TOUCHSCREEN, 0f, 299f, 0f, 0f, 0f).build()
        )
    }

    @Test
    fun onABuiltInSecondScreenItsPanelGetsTheRailAndAnAppAsksForADisplay() {
        builtInSecondScreen()
        val chess = ComponentName("com.example.chess", "com.example.chess.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(chess).nonLocalizedLabel = "Chess Club"
        // A MAIN and LAUNCHER filter makes the fake Chess Club activity a launchable app, so it
        // gets a tile on the Android apps page.
        shadowOf(app.packageManager).addIntentFilterForActivity(chess, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        launch("android-apps").use {
            // The second screen's panel has a model with entries: the rail is handed to it.
            assertTrue(DualScreenPanel.model!!.entries.isNotEmpty())
            // The tile's tag is built from package and class. It is found in the unmerged tree,
            // where the tagged node is not folded into its parent.
            click(compose.onNodeWithTag("tile:com.example.chess/com.example.chess.Main", useUnmergedTree = true))
            // With a second screen present, the app's Second screen action is enabled.
            compose.onNodeWithText(app.getString(R.string.second_screen)).assertIsEnabled()
        }
    }

    @Test
    fun theHomePageRowShowsTheKeptPageAndDefaultHomeOpensAndroidsChoice() {
        // The home page is stored before launch, and the row must show the Games label for it.
        AppUiPrefs.setHomePage(app, "games")
        launch("setup:launcher").use { scenario ->
            rowShows("home-page", app.getString(R.string.rail_games))
            click(compose.onNodeWithText(app.getString(R.string.setup_choose)))
            // Choosing the default home starts Android's home settings screen.
            scenario.onActivity { assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(it).nextStartedActivity.action) }
        }
    }

    @Test
    fun defaultHomeShowsTheAppThatAnswersHome() {
        // Another app's HOME activity, ranked above the app's own so Android picks it.
        val other = ResolveInfo().apply {
            // Another app's HOME activity: being default with priority 1 ranks it above the app's
            // own.
            activityInfo = ActivityInfo().apply { packageName = "com.example.home"; name = "com.example.home.Main" }
            nonLocalizedLabel = "Other Home"; isDefault = true; priority = 1
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), other)
        // The row shows whichever app answers HOME, here the other app's label.
        launch("setup:launcher").use { compose.onNodeWithText("Other Home").assertExists() }
    }

    /**
     * Native graphics mode makes drawing the window produce real pixels to count.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theLauncherFrostShowsTheBackgroundThroughTheCards() {
        // The palette of the current theme, with which the expected card colour is built.
        val palette = Themes.byId(SessionPrefs.theme(app))
        // A card at the frost's card alpha over the background (the rows' defaults: cards on, 50 %).
        val card = palette.surface.copy(alpha = frostLook(palette, FrostChoice(cards = true)).cardAlpha)
            .compositeOver(palette.background).toArgb()
        launch("setup:launcher").use { scenario ->
            click(compose.onNodeWithTag("launcher-frost"))
            scenario.onActivity {
                val picture = ScreenReader.picture(it)
                val pixels = IntArray(picture.width * picture.height)
                picture.getPixels(pixels, 0, picture.width, 0, 0, picture.width, picture.height)
                // A pixel counts when its blue, green and red bytes (shifts 0, 8, 16) are each
                // within 1 of the card's, alpha ignored. For example, 0xFF214060 matches
                // 0xFF204060.
                val cards = pixels.count { p -> (0..16 step 8).all { b -> abs((p shr b and 255) - (card shr b and 255)) <= 1 } }
                // More than a tenth of the window must be card-coloured: the frosted cards
                // actually cover part of the screen.
                assertTrue(cards > pixels.size / 10)
            }
        }
    }

    @Test
    fun theLibraryPreviewShortcutShowsItsPillAndTheZoosDrawerPreviewShowsUntilBack() {
        DeveloperTools.set(app, true)
        // Shortcuts on puts the preview shortcut on the games page; the finally block resets all
        // three DevPreview globals whatever fails.
        DevPreview.setShortcuts(app, true)
        try {
            launch("games").use {
                click(compose.onNodeWithContentDescription(app.getString(R.string.dev_preview_shortcut)))
                click(compose.onNodeWithText(app.getString(R.string.dev_preview_library_sample)))
                // Ending the preview must put the library back to OFF.
                click(compose.onNodeWithTag("dev-preview-end"))
            }
            assertEquals(LibraryPreview.OFF, DevPreview.library)
            launch("setup").use { scenario ->
                click(compose.onNodeWithText(app.getString(R.string.setup_tab_diagnostics)))
                click(compose.onNodeWithText(app.getString(R.string.dev_ui_zoo_open)))
                // Picks the zoo's Steam drawer preview, which shows its drawer until Back.
                click(compose.onNode(hasClickAction() and hasAnyAncestor(hasTestTag("zoo-drawer-steam"))))
                compose.onNodeWithTag("dev-preview-drawer").assertExists()
                scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                compose.waitForIdle()
                compose.onNodeWithTag("dev-preview-drawer").assertDoesNotExist()
            }
        } finally {
            DevPreview.shortcuts = false
            DevPreview.library = LibraryPreview.OFF
            DevPreview.drawer = null
        }
    }

    @Test
    fun theDeveloperToolsSwitchIsKeptAfterARestart() {
        launch("setup").use {
            click(compose.onNodeWithText(app.getString(R.string.setup_tab_diagnostics)))
            // Switches developer tools on, and the setting is stored.
            click(compose.onNodeWithTag("developer-tools"))
        }
        // A new process starts with the switch off in memory (the object outlives the activity here).
        @Suppress("UNCHECKED_CAST")
        (DeveloperTools::class.java.getDeclaredField("on\$delegate").apply { isAccessible = true }
            .get(null) as androidx.compose.runtime.MutableState<Boolean>).value = false
        // The relaunch after clearing the in-memory switch. The preview row only shows if
        // developer tools are read back on from storage.
        launch("setup").use {
            click(compose.onNodeWithText(app.getString(R.string.setup_tab_diagnostics)))
            compose.onNodeWithTag("preview-shortcuts").assertExists()
        }
    }

    @Test
    fun theAnimationsSwitchOffStopsMotion() {
        // Switches the animations off and closes the page.
        launch("setup:launcher").use { click(compose.onNodeWithTag("launcher-animations")) }
        // After a relaunch Motion.scale must be exactly zero, so no motion plays.
        launch("setup:launcher").use { assertEquals(0f, Motion.scale, 0f) }
    }
}
