/*
 * Drives the front end under Robolectric through setup rows whose state lives in Android or in the
 * launcher's session stores, then checks that state from outside the UI. Each test opens
 * FrontEndActivity on a page named by the nav extra, presses nodes through the semantics OnClick
 * action and waits for Compose after every press, so each assertion sees the recomposed tree. Some
 * results are read through Robolectric shadows, such as requested permissions, started activities
 * and the clipboard. Others are read from SessionPrefs, EnhancedDiagnostics and
 * PhantomProcessLimit after the scenario has closed.
 */
package com.taldevik.launcher

import android.Manifest
import android.content.ClipboardManager
import android.content.Intent
import android.location.LocationManager
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.core.PhantomProcessLimit
import com.taldevik.launcher.session.EnhancedDiagnostics
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.ui.DeveloperTools
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Setup rows whose setting is kept outside the launcher's own switches. */
@RunWith(RobolectricTestRunner::class)
class SetupRowsTest {
    /**
     * The rule starts no activity itself, so the ActivityScenario each test launches supplies the
     * composition that the rule finds and drives.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<App>()

    /**
     * Opens FrontEndActivity on the page named by [nav], passed in the "taldevik.nav" extra, and
     * waits for the first composition so nodes can be looked up at once; callers close the
     * scenario with use.
     */
    private fun launch(nav: String) = ActivityScenario.launch<FrontEndActivity>(
        Intent(app, FrontEndActivity::class.java).putExtra("taldevik.nav", nav)
    ).also { compose.waitForIdle() }

    /**
     * Clicks through the semantics action rather than injected touch, so the node's on-screen
     * position does not matter; the wait lets the recomposition and state writes finish before the
     * next lookup.
     */
    private fun click(node: SemanticsNodeInteraction) {
        node.performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    @Test
    fun theWifiDiscoverySwitchAsksForItsPermissionAndReadsOnOnceGranted() {
        // Location is switched off first, so the wifi row later shows the location shortcut that
        // is checked below.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        launch("setup:integration").use { scenario ->
            click(compose.onNodeWithText(app.getString(R.string.setup_manage)))
            val wifi = compose.onNodeWithTag("integration-action-wifi")
            wifi.assertIsOff()
            // The permission is not yet held, so this press must request it, and the switch must
            // still read off.
            click(wifi)
            scenario.onActivity {
                // The request must name NEARBY_WIFI_DEVICES and nothing else.
                assertEquals(listOf(Manifest.permission.NEARBY_WIFI_DEVICES), shadowOf(it).lastRequestedPermission.requestedPermissions.toList())
            }
            // Android's permission dialog pauses the front end; it resumes once the answer is given.
            shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES)
            // Stepping back through STARTED to RESUMED replays the resume, which is when the
            // switch is expected to pick up the granted permission.
            scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
            compose.waitForIdle()
            wifi.assertIsOn()
            // With location off the row offers Android's location switch.
            click(compose.onNodeWithText(app.getString(R.string.integration_location)))
            // The location link only hands off to the system location settings screen.
            assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).nextStartedActivity.action)
            click(wifi)
            wifi.assertIsOff()
        }
    }

    @Test
    fun enhancedDiagnosticsSwitchedOnUnderDiagnosticsArmTheNextSession() {
        DeveloperTools.set(app, true)
        launch("setup").use {
            click(compose.onNodeWithText(app.getString(R.string.setup_tab_diagnostics)))
            click(compose.onNodeWithTag("enhanced-diagnostics"))
        }
        // Checked after the scenario closes, so arming must have been stored, not just held by the
        // activity.
        assertTrue(EnhancedDiagnostics.isArmed(app))
    }

    @Test
    fun theGpuChecksVenusButtonSwitchesVenusForTheSession() {
        launch("setup").use {
            // The button's label flips from the off text to the on text, and the choice must also
            // reach SessionPrefs.
            click(compose.onNodeWithText(app.getString(R.string.setup_gpu_venus_off)))
            compose.onNodeWithText(app.getString(R.string.setup_gpu_venus_on)).assertExists()
        }
        assertTrue(SessionPrefs.venus(app))
    }

    @Test
    fun fixItOnABlockingProcessLimitOpensTheGateAndBackClosesIt() {
        // With no monitor value in the global settings the limit reads unset, which blocks Steam.
        val gate = app.getString(R.string.gate_title)
        launch("setup").use { scenario ->
            click(compose.onNodeWithText(app.getString(R.string.setup_fix_it)))
            compose.onNodeWithText(gate).assertExists()
            // Back goes through the activity's dispatcher, the same path a system back press
            // takes, and must dismiss the gate.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitForIdle()
            compose.onNodeWithText(gate).assertDoesNotExist()
        }
    }

    @Test
    fun theGatesCopyCommandPutsTheAdbCommandOnTheClipboard() {
        launch("setup").use {
            click(compose.onNodeWithText(app.getString(R.string.setup_fix_it)))
            click(compose.onNodeWithText(app.getString(R.string.gate_copy_command)))
        }
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip
        // The copied text is compared with what PhantomProcessLimit.command(false) builds, so it
        // follows whatever that builder produces.
        assertEquals(PhantomProcessLimit.command(false), clip?.getItemAt(0)?.text?.toString())
    }
}
