package com.taldevik.launcher.glasses

import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.App
import com.taldevik.launcher.FrontEndActivity
import com.taldevik.launcher.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.devices.GlassesStandIns

/** The front end's Setup → Glasses section with glasses plugged in. */
@RunWith(RobolectricTestRunner::class)
class GlassesSetupTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<App>()

    /**
     * True when at least one node shows exactly this text; unlike onNodeWithText it never fails on
     * zero or several matches, so it can be polled in waitUntil and asserted false.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun pluggedInGlassesShowWithTheirResolutionsAndGameOnGlassesIsKept() {
        ActivityScenario.launch<FrontEndActivity>(Intent(app, FrontEndActivity::class.java).putExtra("taldevik.nav", "setup"))
        compose.waitForIdle()
        // The tab's label is looked up among all nodes and the first of them is clicked.
        compose.onAllNodesWithText(app.getString(R.string.setup_tab_glasses))[0].performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
        compose.waitUntil(20_000) { shown(app.getString(R.string.setup_glasses_connect)) }
        GlassesStandIns.plugDisplay("XREAL One", listOf(Triple(1920, 1080, 60f), Triple(3840, 1080, 60f), Triple(1920, 1080, 90f)))
        // The section's title is the model, in capitals.
        compose.waitUntil(20_000) { shown("XREAL ONE") }
        assertFalse(shown(app.getString(R.string.setup_glasses_connect)))
        compose.onNodeWithText(app.getString(R.string.glasses_status, 1920, 1080, 60, app.getString(R.string.glasses_mode_2d)))
            .assertExists()
        // Three modes give two keys: the 60 Hz and 90 Hz modes share 1920x1080, so the resolutions
        // are keyed by size alone.
        assertEquals(listOf("1920x1080", "3840x1080"), Glasses.state.value.resolutions.map { it.key })
        compose.onNodeWithText(app.getString(R.string.glasses_game_on)).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
        assertFalse(Glasses.settings.value.gameOnGlasses)
        // The default of true means a missing key fails this check as well; only a stored false
        // passes.
        assertFalse(app.getSharedPreferences("glasses", Context.MODE_PRIVATE).getBoolean("gameOnGlasses", true))
    }
}
