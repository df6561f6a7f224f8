package com.taldevik.launcher

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.core.AppUiPrefs
import com.taldevik.launcher.session.SessionPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Setup's Launcher and Diagnostics sections keep what is picked and show it again. */
@RunWith(RobolectricTestRunner::class)
class SetupPageTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<App>()

    private fun launch(nav: String) = ActivityScenario.launch<FrontEndActivity>(
        Intent(app, FrontEndActivity::class.java).putExtra("taldevik.nav", nav)
    ).also { compose.waitForIdle() }

    private fun click(node: SemanticsNodeInteraction) {
        node.performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    /** Opens the menu of the choice row [key] and picks [label]. */
    private fun choose(key: String, label: String) {
        click(compose.onNode(hasClickAction() and hasAnyAncestor(hasTestTag(key))))
        click(compose.onNode(hasText(label) and !hasAnyAncestor(hasTestTag(key))))
    }

    private fun rowShows(key: String, label: String) =
        compose.onNode(hasText(label) and hasAnyAncestor(hasTestTag(key))).assertExists()

    @Test
    fun anAppScaleAndAThemePickedUnderLauncherAreKeptAfterARestart() {
        val scale = app.getString(R.string.ctrl_percent, 85)
        val paper = app.getString(R.string.theme_paper)
        launch("setup:launcher").use {
            choose("app-scale", scale)
            click(compose.onNodeWithText(app.getString(R.string.theme_icon_blue)))
            click(compose.onNodeWithText(paper))
        }
        launch("setup:launcher").use {
            rowShows("app-scale", scale)
            compose.onNodeWithText(paper).assertExists()
        }
        assertEquals(85, AppUiPrefs.scale(app))
        assertEquals("paper", SessionPrefs.theme(app))
    }

    @Test
    fun logsSwitchedOnUnderDiagnosticsStayOn() {
        SessionPrefs.setLogsEnabled(app, false)
        launch("setup").use {
            click(compose.onNodeWithText(app.getString(R.string.setup_tab_diagnostics)))
            compose.onNodeWithTag("game-debug-logs").assertIsNotEnabled()
            click(compose.onNodeWithTag("logs"))
            compose.onNodeWithTag("game-debug-logs").assertIsEnabled()
        }
        launch("setup").use {
            click(compose.onNodeWithText(app.getString(R.string.setup_tab_diagnostics)))
            compose.onNodeWithTag("game-debug-logs").assertIsEnabled()
        }
        assertTrue(SessionPrefs.logsEnabled(app))
    }

    @Test
    fun theLightLauncherIconSwitchesTheEnabledAlias() {
        fun state(alias: String) = app.packageManager.getComponentEnabledSetting(ComponentName(app, "com.taldevik.launcher.$alias"))
        launch("setup:launcher").use {
            choose("launcher-icon", app.getString(R.string.setup_launcher_icon_light))
            rowShows("launcher-icon", app.getString(R.string.setup_launcher_icon_light))
        }
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("LauncherLight"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("MainActivity"))
    }
}
