/*
 * Installs an emulator's Flatpak from the desktop dock's get card, then removes it from the
 * emulator's page, over two separate launches of the desktop page. The guest's flatpak is a script
 * copied from GUEST_STANDINS over usr/bin/flatpak, and the final check reads the standin-apps file
 * it keeps under root/.local/share/flatpak. Progress is watched through StoreState.installed,
 * shared state the page updates, and through on-screen text. Every wait goes through until, which
 * drains the main looper on each poll.
 */
package com.taldevik.launcher

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.runtime.LinuxRuntimeInstaller
import com.taldevik.launcher.stores.StoreState
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import stubs.runtime.GuestStandIns
import stubs.runtime.ReleaseServerStandIn

/** The desktop dock's package catalog: an emulator's get card installs its Flatpak, its page removes it. */
@RunWith(RobolectricTestRunner::class)
class DesktopPackagesTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<App>()
    private val server = ReleaseServerStandIn()

    @After
    fun end() = server.close()

    /**
     * Idles the main looper on each poll so work posted to the main thread runs between checks;
     * gives up after 20 s.
     */
    private fun until(condition: () -> Boolean) = compose.waitUntil(20_000) { ShadowLooper.idleMainLooper(); condition() }

    private fun desktop() = ActivityScenario.launch<FrontEndActivity>(
        Intent(app, FrontEndActivity::class.java).putExtra("taldevik.nav", "desktop")
    )

    /**
     * All clickable nodes labelled RetroArch; the second launch expects exactly one of them.
     */
    private fun cards() = compose.onAllNodesWithText("RetroArch").filter(hasClickAction())

    @Test
    fun aGetCardInstallsTheEmulatorAndItsPageRemovesIt() {
        LinuxRuntimeInstaller.catalogUrl = server.runtimeCatalog
        assertTrue(LinuxRuntimeInstaller.install(app, LinuxRuntimeInstaller.fetchRelease()!!, null))
        val root = GuestStandIns.installAgent(app)
        // overwrite = true lets the copy replace any flatpak already at that path in the guest.
        File(ReleaseServerStandIn.GUEST_STANDINS, "flatpak").copyTo(File(root, "usr/bin/flatpak"), overwrite = true)
        // The get card starts the install and opens the emulator's page, which offers Open once it is in.
        desktop().use {
            until { cards().fetchSemanticsNodes().isNotEmpty() }
            cards().onFirst().performSemanticsAction(SemanticsActions.OnClick)
            // The install counts only once StoreState lists the Flatpak id org.libretro.RetroArch.
            until { StoreState.installed.any { it.id == "org.libretro.RetroArch" } }
            until { compose.onAllNodesWithText(app.getString(R.string.content_open_named, "RetroArch")).fetchSemanticsNodes().isNotEmpty() }
        }
        // The installed Flatpak shows once, as its emulator's card; the emulator's page removes it.
        desktop().use {
            until { StoreState.installed.isNotEmpty() }
            compose.waitForIdle()
            // One card only: the installed Flatpak is not listed again beside its emulator's card.
            assertEquals(1, cards().fetchSemanticsNodes().size)
            cards().onFirst().performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForIdle()
            // The page's common_hide button is the control that removes the installed Flatpak.
            compose.onNodeWithText(app.getString(R.string.common_hide)).performSemanticsAction(SemanticsActions.OnClick)
            until { StoreState.installed.isEmpty() }
        }
        // An empty standin-apps file means the guest's flatpak holds no app after the removal.
        assertEquals("", File(root, "root/.local/share/flatpak/standin-apps").readText())
    }
}
