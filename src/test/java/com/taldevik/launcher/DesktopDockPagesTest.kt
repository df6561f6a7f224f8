/*
 * Checks that a ROM chosen through the desktop dock's emulator card starts a session running it in
 * flatpak. The runtime is installed from the server's catalog, and a shell script at
 * usr/bin/flatpak in the guest root prints one tab-separated id and name. A ROM file is placed in
 * a retroarch folder under the roms directory, which is saved through SessionPrefs. The test
 * clicks the card, then the ROM, then the launch button, and reads the extras of the next activity
 * the front end started.
 */
package com.taldevik.launcher

import android.content.Intent
import android.os.Looper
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
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.runtime.LinuxRuntimeInstaller
import com.taldevik.launcher.session.SessionPrefs
import java.io.File
import org.junit.After
import org.junit.Rule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.runtime.GuestStandIns
import stubs.runtime.ReleaseServerStandIn

/** The desktop dock's emulator card: its page, a ROM's page, and the ROM started in the emulator's Flatpak. */
@RunWith(RobolectricTestRunner::class)
class DesktopDockPagesTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<App>()
    /**
     * One server per test instance, closed in end after the test.
     */
    private val server = ReleaseServerStandIn()

    @After
    fun end() = server.close()

    @Test
    fun anEmulatorsCardOpensItsPageWhoseRomStartsInItsFlatpak() {
        // catalogUrl is a global on the installer; pointing it at the server makes fetchRelease
        // read the server's catalog.
        LinuxRuntimeInstaller.catalogUrl = server.runtimeCatalog
        // fetchRelease()!! fails the test at once if the catalog yields no release, and install
        // must report success.
        assertTrue(LinuxRuntimeInstaller.install(app, LinuxRuntimeInstaller.fetchRelease()!!, null))
        val root = GuestStandIns.installAgent(app)
        // The guest's flatpak, holding RetroArch's package.
        File(root, "usr/bin/flatpak").writeText("#!/bin/sh\nprintf 'org.libretro.RetroArch\\tRetroArch\\n'\n")
        // The ROM is filed under the retroarch folder, and the test expects the page to list it as
        // Game, without its extension.
        val roms = File(root, "root/roms").apply { File(this, "retroarch").mkdirs() }
        File(roms, "retroarch/Game.sfc").writeText("rom")
        SessionPrefs.setRomsDir(app, roms.path)
        ActivityScenario.launch<FrontEndActivity>(
            Intent(app, FrontEndActivity::class.java).putExtra("taldevik.nav", "desktop")
        ).use { scenario ->
            compose.waitUntil(10_000) { compose.onAllNodesWithText("RetroArch").fetchSemanticsNodes().isNotEmpty() }
            // Several nodes may read RetroArch; the first clickable one is taken as the card.
            compose.onAllNodesWithText("RetroArch").filter(hasClickAction()).onFirst().performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForIdle()
            compose.onNodeWithText("Game").performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForIdle()
            compose.onNodeWithText(app.getString(R.string.content_launch_in, "RetroArch")).performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForIdle()
            // Runs pending main-looper tasks so a start posted from the click is recorded before
            // nextStartedActivity is read.
            shadowOf(Looper.getMainLooper()).idle()
            scenario.onActivity {
                val started = shadowOf(it).nextStartedActivity
                assertEquals("run", started.getStringExtra("mode"))
                assertEquals("/usr/bin/flatpak", started.getStringExtra("program"))
                // The last argument is the ROM's path inside the guest: root/roms under the guest
                // root becomes /root/roms, so Game.sfc is passed as /root/roms/retroarch/Game.sfc.
                assertEquals(
                    listOf("run", "org.libretro.RetroArch", "/root/roms/retroarch/Game.sfc"),
                    started.getStringArrayExtra("programArgs")!!.toList(),
                )
            }
        }
    }
}
