/*
 * Tests that an Xbox account written outside this process's StoresState shows on the Stores page
 * once the front end is resumed. With no server, the test only checks that the sign-in button
 * starts XboxLoginActivity, which is never built. It then writes the account through
 * StoreAccounts, drops it from StoresState, and pauses and resumes the activity. Only
 * StoreHosts.base is reset afterwards.
 */
package com.taldevik.launcher.stores.xbox

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.App
import com.taldevik.launcher.FrontEndActivity
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAccounts
import com.taldevik.launcher.stores.StoreHosts
import com.taldevik.launcher.stores.StoresState
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Xbox chip of the front end's Stores page, whose sign-in runs in its own process. */
@RunWith(RobolectricTestRunner::class)
class XboxStoreTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<App>()

    @After
    fun stop() {
        // Sets the host back to null so later tests do not inherit the unreachable address.
        StoreHosts.base = null
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Each poll idles the main looper; on timeout the failure names the awaited text.
     */
    private fun awaitShown(text: String) =
        runCatching { compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); shows(text) } }
            .getOrElse { throw AssertionError("timed out waiting for \"$text\" on the page") }

    private fun click(text: String) = compose.onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun anAccountTheXboxSignInProcessSavedShowsWhenThePageComesBack() {
        // No store host is reached: the Xbox store front's requests go to a closed port here.
        StoreHosts.base = "http://127.0.0.1:9"
        StoresState.accounts.clear()
        ActivityScenario.launch<FrontEndActivity>(Intent(app, FrontEndActivity::class.java).putExtra("taldevik.nav", "stores")).use { scenario ->
            awaitShown(Store.XBOX.label)
            click(Store.XBOX.label)
            awaitShown(app.getString(R.string.stores_login_title, Store.XBOX.label))
            click(app.getString(R.string.stores_login_title, Store.XBOX.label))
            shadowOf(Looper.getMainLooper()).idle()
            // Only the started intent's target is checked; the login activity itself is not run.
            assertEquals(XboxLoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
            // The :xboxlogin process saves the account; this process's state hears nothing of it.
            StoreAccounts.write(app, Store.XBOX, JSONObject().put("account", "Master Chef"))
            // Runs any main-thread work the write posted before the state entry is removed.
            shadowOf(Looper.getMainLooper()).idle()
            StoresState.accounts.remove(Store.XBOX)
            // The sign-in activity finishes and the front end comes back.
            scenario.moveToState(Lifecycle.State.STARTED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            // The page shows the account's "account" value once it reads the saved account again.
            awaitShown("Master Chef")
        }
    }
}
