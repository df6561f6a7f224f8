/*
 * Checks the path from a HOME intent to the shown front end: pressHome() sets up HomeActivity and
 * returns the intent it started, which each test checks and most then launch. The first test also
 * writes the screen's texts and a PNG of it. The other two check that the chosen home page reaches
 * the nav extra and that rail entries switch between pages.
 */
package com.taldevik.launcher

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.core.AppUiPrefs
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The program's start on its host: Robolectric boots App, HOME starts HomeActivity as Android
 * does, and the activity it hands on to is started and shown. The first test writes the screen's
 * picture and text to target/start/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProgramStartTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<App>()

    /**
     * Robolectric's setup() takes HomeActivity through create, start and resume; whatever it
     * starts meanwhile is recorded on the application shadow and returned here.
     */
    private fun pressHome(): Intent {
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        Robolectric.buildActivity(HomeActivity::class.java, home).setup()
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun homeOpensTheFrontEndAndShowsIt() {
        val next = pressHome()
        assertEquals(FrontEndActivity::class.java.name, next.component?.className)
        // With no home page chosen, no nav extra is passed and the front end opens on its default
        // page.
        assertNull(next.getStringExtra("taldevik.nav"))
        val activity = Robolectric.buildActivity(FrontEndActivity::class.java, next).setup().get()
        val texts = ScreenReader.texts(activity)
        val out = File("target/start").apply { mkdirs() }
        // One text per line, with a closing newline.
        File(out, "screen.txt").writeText(texts.joinToString("\n") + "\n")
        File(out, "screen.png").outputStream().use {
            // PNG is lossless, so the quality argument has no effect; native graphics mode is what
            // gives the picture real pixels.
            ScreenReader.picture(activity).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
        }
        // The Steam home page, and the rail's pages.
        compose.onNodeWithTag("steam-home", useUnmergedTree = true).assertExists()
        for (page in listOf("steam", "desktop", "games", "setup")) {
            compose.onNodeWithTag("rail-$page", useUnmergedTree = true).assertExists()
        }
    }

    @Test
    fun homeOpensOnTheHomePageChosenInSettings() {
        // The saved home page becomes the nav extra, and the library's manage-stores button shows
        // the games page opened.
        AppUiPrefs.setHomePage(app, "games")
        val next = pressHome()
        assertEquals("games", next.getStringExtra("taldevik.nav"))
        ActivityScenario.launch<FrontEndActivity>(next).use {
            compose.onNodeWithTag("library-manage-stores", useUnmergedTree = true).assertExists()
        }
    }

    @Test
    fun railSwitchesBetweenPages() {
        ActivityScenario.launch<FrontEndActivity>(Intent(app, FrontEndActivity::class.java)).use {
            compose.onNodeWithTag("steam-home", useUnmergedTree = true).assertExists()
            compose.onNodeWithTag("rail-games", useUnmergedTree = true).performClick()
            compose.onNodeWithTag("library-manage-stores", useUnmergedTree = true).assertExists()
            // performScrollTo brings the rail entry into view first, so the click lands even if
            // the entry is scrolled out of the rail.
            compose.onNodeWithTag("rail-android-apps", useUnmergedTree = true).performScrollTo().performClick()
            compose.onNodeWithTag("apps-page", useUnmergedTree = true).assertExists()
            compose.onNodeWithTag("rail-steam", useUnmergedTree = true).performScrollTo().performClick()
            compose.onNodeWithTag("steam-home", useUnmergedTree = true).assertExists()
        }
    }
}
