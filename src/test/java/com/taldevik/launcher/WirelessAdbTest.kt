package com.taldevik.launcher

import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.net.nsd.NsdManager
import android.os.Bundle
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.core.WirelessAdbFix
import com.taldevik.launcher.core.WirelessAdbPairingService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.runtime.AdbStandIn

/** Setup's process-limit row and the pairing with wireless debugging, through the guest's adb. */
@RunWith(RobolectricTestRunner::class)
class WirelessAdbTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<App>()
    /**
     * Name of the global setting the row writes over adb; after the limit is lifted the test
     * expects it to read "false".
     */
    private val monitorOff = "settings_enable_monitor_phantom_procs"

    @Before
    fun noDiscovery() {
        // Robolectric has no network service discovery: wireless debugging's services are found here.
        WirelessAdbFix.connectPortLookup = { host -> if (host == "127.0.0.1") 5037 else null }
        WirelessAdbPairingService.pairingLookup = { "127.0.0.1" to 4711 }
    }

    @After
    fun discoveryBack() {
        WirelessAdbFix.connectPortLookup = null
        WirelessAdbPairingService.pairingLookup = null
        // Cancels any pairing a test left running, so its stage does not carry over into the next
        // test.
        WirelessAdbPairingService.cancel(app)
    }

    private fun click(node: SemanticsNodeInteraction) {
        node.performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    /**
     * substring = true lets short markers such as "not paired" or "exited" match inside longer
     * status lines.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Opens Setup's overview with the process-limit row's details and presses its "safe" button. */
    private fun liftLimit() {
        // "▼" expands the row, and the safe button is looked up only after that click and its
        // idle.
        click(compose.onNodeWithText("▼"))
        click(compose.onNodeWithText(app.getString(R.string.setup_limit_safe)))
    }

    private fun overview() = ActivityScenario.launch<FrontEndActivity>(
        Intent(app, FrontEndActivity::class.java).putExtra("taldevik.nav", "setup:integration")
    ).also { compose.waitForIdle() }

    @Test
    fun theProcessLimitRowReportsAMissingLinkAndAppliesTheLimitOverAPairedOne() {
        // Nothing is paired or listening yet, so the first pass over the row must report "not
        // paired".
        val adb = AdbStandIn(app)
        overview().use {
            liftLimit()
            compose.waitUntil(10_000) { shown("not paired") }
        }
        // The pairing endpoint and the connect port match the lookups set in noDiscovery, so both
        // pairing and connecting reach this AdbStandIn.
        adb.showPairing("127.0.0.1:4711", "135790")
        adb.listen("127.0.0.1:5037")
        // An empty string from pair is what this test takes as success.
        assertEquals("", WirelessAdbFix.pair(app, "127.0.0.1", 4711, "135790"))
        // Saving the address gives the row's second pass a paired connection on 5037 to write the
        // setting through.
        WirelessAdbFix.saveConnectionAddress(app, "127.0.0.1", 5037)
        overview().use {
            liftLimit()
            // Waits up to 20 s for the setting to get any value, then idles so the row's status is
            // redrawn before checking that no failure text shows.
            compose.waitUntil(20_000) { adb.setting("global", monitorOff) != null }
            compose.waitForIdle()
            assertEquals(false, shown("not paired") || shown("exited"))
        }
        assertEquals("false", adb.setting("global", monitorOff))
    }

    @Test
    fun theLimitRowStartsPairingAndACodeGivenToItSavesTheAddress() {
        val adb = AdbStandIn(app)
        adb.showPairing("127.0.0.1:4711", "246801")
        val started = overview().use {
            liftLimit()
            // With no saved address, lifting the limit starts the pairing service; its intent is
            // read before the scenario closes.
            shadowOf(app).nextStartedService
        }
        assertEquals(WirelessAdbPairingService::class.java.name, started.component?.className)
        // The service is built from the very intent the row started, then created and started with
        // startId 1.
        val service = Robolectric.buildService(WirelessAdbPairingService::class.java, started).create().startCommand(0, 1)
        await { WirelessAdbPairingService.stage.value == WirelessAdbPairingService.Stage.WAITING_FOR_CODE }
        // Nothing is saved while the service still waits for the code.
        assertNull(WirelessAdbFix.savedConnectionAddress(app))
        // The code reaches the service the way a notification's reply action delivers it: as a
        // RemoteInput result under the key "code" on an intent with the pairing-code action.
        val reply = Intent(app, WirelessAdbPairingService::class.java).setAction("com.taldevik.launcher.ADB_PAIRING_CODE")
        RemoteInput.addResultsToIntent(
            arrayOf(RemoteInput.Builder("code").build()), reply, Bundle().apply { putCharSequence("code", "246801") },
        )
        // The same service instance receives the reply, as startId 2.
        service.withIntent(reply).startCommand(0, 2)
        await { WirelessAdbPairingService.stage.value == WirelessAdbPairingService.Stage.CONNECTED }
        assertEquals("127.0.0.1:5037", WirelessAdbFix.savedConnectionAddress(app))
    }

    /**
     * Polls every 50 ms for up to 20 s, idling the main looper each round; the final assert
     * re-evaluates done, so a timeout shows up as a failure.
     */
    private fun await(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < until) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
        assertEquals(true, done())
    }

    @Test
    fun pairingWithNotificationsOffAsksForThemAndOpensTheirSettings() {
        // With notifications off, the pairing has nowhere to post its prompt, so the dialog is
        // expected to send the user to notification settings instead.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        overview().use { scenario ->
            click(compose.onNodeWithText(app.getString(R.string.setup_fix_it)))
            // The gate's other way on Android 14+: pairing with wireless debugging.
            click(compose.onAllNodesWithText(app.getString(R.string.gate_fix_for_me)).onFirst())
            // The matcher is limited to the dialog's button so that a same-labelled node elsewhere
            // on the page is not pressed.
            click(compose.onNode(hasText(app.getString(R.string.gate_open_dev)) and hasAnyAncestor(isDialog())))
            scenario.onActivity {
                val started = shadowOf(it).nextStartedActivity
                assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.action)
                assertEquals(app.packageName, started.getStringExtra(Settings.EXTRA_APP_PACKAGE))
            }
            compose.onNode(isDialog()).assertDoesNotExist()
        }
    }

    /**
     * Finds a posted notification by its title string; null if none has that title.
     */
    private fun posted(title: Int) = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == app.getString(title) }

    @Test
    fun aPairingResultIsLeftAsADismissableNotification() {
        // A lookup that finds no pairing service makes the service end in failure.
        WirelessAdbPairingService.pairingLookup = { null }
        Robolectric.buildService(WirelessAdbPairingService::class.java).create().startCommand(0, 1)
        await { posted(R.string.adbpair_title_failed) != null }
        // A zero ongoing bit means the failure notification can be swiped away.
        assertEquals(0, posted(R.string.adbpair_title_failed)!!.flags and Notification.FLAG_ONGOING_EVENT)
    }

    @Test
    fun stoppingThePairingWhileItSearchesLeavesItIdleWithNoFailureShown() {
        // The system's own search, which finds no pairing service here and waits.
        WirelessAdbPairingService.pairingLookup = null
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        val service = Robolectric.buildService(WirelessAdbPairingService::class.java).create().startCommand(0, 1)
        // Waits until a discovery listener for the adb TLS pairing service type is registered,
        // which shows the search has started.
        await { !nsd.getDiscoveryListeners("_adb-tls-pairing._tcp").isNullOrEmpty() }
        // The worker threads are captured before destroy so the test can join them, up to 20 s
        // each, and only then read the stage and notifications.
        val workers = Thread.getAllStackTraces().keys.filter { it.name == "adb-pairing" }
        service.destroy()
        workers.forEach { it.join(20_000) }
        assertEquals(WirelessAdbPairingService.Stage.IDLE, WirelessAdbPairingService.stage.value)
        assertNull(posted(R.string.adbpair_title_failed))
    }
}
