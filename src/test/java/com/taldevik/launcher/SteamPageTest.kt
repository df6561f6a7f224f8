package com.taldevik.launcher

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.runtime.LinuxRuntimeInstaller
import com.taldevik.launcher.session.SessionPrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.runtime.ReleaseServerStandIn
import stubs.steam.GuestSteamFolder

/** The Steam page (rail "steam"): Play, the wall of the guest library's art and the sheet's offline row. */
@RunWith(RobolectricTestRunner::class)
class SteamPageTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<App>()
    private val server = ReleaseServerStandIn()

    @After
    fun end() = server.close()

    private fun click(node: SemanticsNodeInteraction) {
        node.performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    private fun capsules(): Set<String> = compose.onAllNodes(SemanticsMatcher("capsule") {
        it.config.getOrElseNullable(SemanticsProperties.TestTag) { null }?.startsWith("capsule:") == true
    }).fetchSemanticsNodes().map { it.config[SemanticsProperties.TestTag] }.toSet()

    @Test
    fun playStartsSteamTheWallShowsTheCachedCoversAndTheOfflineRowKeepsItsChoice() {
        LinuxRuntimeInstaller.catalogUrl = server.runtimeCatalog
        assertTrue(LinuxRuntimeInstaller.install(app, LinuxRuntimeInstaller.fetchRelease()!!, null))
        val steam = GuestSteamFolder(SessionPrefs.activeSteamRoot(app))
        steam.cover(400, "portal".toByteArray())
        steam.cover(620, "portal 2".toByteArray())
        steam.savedLogin("76561198000000001", "gabe", "Gabe")
        ActivityScenario.launch<FrontEndActivity>(
            Intent(app, FrontEndActivity::class.java).putExtra("taldevik.nav", "steam")
        ).use { scenario ->
            compose.waitUntil(10_000) { capsules().isNotEmpty() }
            assertEquals(setOf("capsule:400", "capsule:620"), capsules())

            click(compose.onNodeWithTag("steam-play"))
            shadowOf(Looper.getMainLooper()).idle()
            scenario.onActivity { assertEquals("steam", shadowOf(it).nextStartedActivity.getStringExtra("mode")) }

            val settings = app.getString(R.string.drawer_page_settings)
            click(compose.onNode(SemanticsMatcher("sheet handle") {
                it.config.getOrElseNullable(SemanticsActions.OnClick) { null }?.label == settings
            }))
            click(compose.onNodeWithText(app.getString(R.string.mode_tab_steam)))
            compose.onNodeWithTag("offline").assertIsEnabled()
            assertTrue(compose.onAllNodesWithText(app.getString(R.string.setup_signed_in, "Gabe")).fetchSemanticsNodes().isNotEmpty())
            click(compose.onNodeWithTag("offline"))
            assertTrue(SessionPrefs.steamOffline(app))
        }
    }
}
