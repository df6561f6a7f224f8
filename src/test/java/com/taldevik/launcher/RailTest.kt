/*
 * Checks that tab settings shape the rail and that settings search opens a tab, by launching
 * FrontEndActivity on a page given through the "taldevik.nav" extra. The first test changes
 * settings in one launch and checks the rail in a second, so the choices must have been saved in
 * between. The others open a page directly and check what it shows, some after letting the test
 * clock run on.
 */
package com.taldevik.launcher

import android.content.Intent
import android.widget.EditText
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rail follows the tabs settings (NavTabs), and the settings search opens a tab. */
@RunWith(RobolectricTestRunner::class)
class RailTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<App>()

    /**
     * [nav] is left out of the intent when null, so the front end opens on its default page.
     */
    private fun launch(nav: String? = null) = ActivityScenario.launch<FrontEndActivity>(
        Intent(app, FrontEndActivity::class.java).apply { nav?.let { putExtra("taldevik.nav", it) } }
    ).also { compose.waitForIdle() }

    private fun click(node: SemanticsNodeInteraction) {
        node.performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    /**
     * True if any node in the unmerged tree carries [tag].
     */
    private fun tagged(tag: String) = compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun aHiddenTabLeavesTheRailAndAShelvedOneIsListedUnderMoreAfterARestart() {
        launch("setup:launcher").use {
            // Toggles whether the updates tab is shown; the test then expects it hidden.
            click(compose.onNodeWithTag("tab-shown-updates", useUnmergedTree = true))
            // Downloads is dragged by its handle below the MORE line.
            val handle = compose.onNodeWithTag("tab-handle-downloads", useUnmergedTree = true)
            handle.performScrollTo()
            handle.performTouchInput {
                down(center)
                // Twelve moves of 0.4 of the handle's height drag it about 4.8 handle heights
                // down, which the assertions below take as far enough to pass the MORE line.
                repeat(12) { moveBy(Offset(0f, height * 0.4f)) }
                up()
            }
            compose.waitForIdle()
        }
        // A fresh launch reads the saved tab settings, as after a restart.
        launch().use {
            assertTrue(tagged("rail-steam"))
            assertFalse("the hidden tab is on the rail", tagged("rail-updates"))
            assertFalse("the shelved tab is on the rail", tagged("rail-downloads"))
            click(compose.onNodeWithTag("rail-more", useUnmergedTree = true))
            // Downloads now appears among the entries listed under MORE, while the hidden updates
            // tab is neither there nor on the rail.
            compose.onNodeWithTag("more-stores").assertTextContains("Stores")
            compose.onNodeWithTag("more-downloads").assertTextContains("Downloads")
            assertFalse(tagged("more-updates"))
        }
    }

    @Test
    fun aSettingsSearchHitOnATabOpensThatTab() {
        launch("setup").use { scenario ->
            click(compose.onNodeWithContentDescription(app.getString(R.string.settings_search)))
            // The search field is an Android EditText.
            scenario.onActivity { ScreenReader.typeInto(it.window.decorView, "sd card") }
            // Lets the typed query reach the Compose results before a hit is picked.
            compose.waitForIdle()
            // Opens the first hit's store_open button; the storage page's clear-shaders action
            // shows it reached that tab, and no open buttons remain once the search has closed.
            compose.onAllNodesWithText(app.getString(R.string.store_open))[0].performClick()
            compose.waitForIdle()
            compose.onNodeWithText(app.getString(R.string.storage_clear_shaders)).assertExists()
            assertTrue(compose.onAllNodesWithText(app.getString(R.string.store_open)).fetchSemanticsNodes().isEmpty())
        }
    }

    @Test
    fun aShelvedPageAskedForOnceStaysInKeyboardMode() {
        launch("storage").use {
            // Runs the test clock on for two seconds so anything timed after the first frames has
            // happened before checking the page is still storage, not the Steam home.
            compose.mainClock.advanceTimeBy(2_000)
            compose.waitForIdle()
            compose.onNodeWithText(app.getString(R.string.storage_clear_shaders)).assertExists()
            assertFalse(tagged("steam-home"))
        }
    }

    @Test
    @Config(qualifiers = "land")
    fun theLauncherSectionOpensInLandscapeWithoutTheSteamPage() {
        // Landscape comes from the qualifier; the launcher section must show its tab list and no
        // Steam page.
        launch("setup:launcher").use {
            compose.mainClock.advanceTimeBy(2_000)
            compose.waitForIdle()
            assertTrue(tagged("tab-shown-updates"))
            assertFalse(tagged("steam-home"))
        }
    }
}
