package com.taldevik.launcher

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.frontend.AddedGames
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The library page (rail "games") shows the games the library finds. */
@RunWith(RobolectricTestRunner::class)
class LibraryPageTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<App>()

    @Test
    fun anAddedGameShowsOnTheLibraryPage() {
        val exe = File(app.cacheDir, "games/Hollow/Hollow.exe").apply { parentFile!!.mkdirs(); writeText("MZ") }
        AddedGames.addExe(app, exe)
        ActivityScenario.launch<FrontEndActivity>(
            Intent(app, FrontEndActivity::class.java).putExtra("taldevik.nav", "games")
        ).use {
            compose.waitForIdle()
            assertTrue(compose.onAllNodesWithText("Hollow", substring = true).fetchSemanticsNodes().isNotEmpty())
        }
    }
}
