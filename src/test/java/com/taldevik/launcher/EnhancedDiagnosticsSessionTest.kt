/*
 * Checks that diagnostics armed beforehand are taken by the next session the front end starts. The
 * test adds a Windows program to the library, points the runtime catalog at the server, installs
 * proot and sets the compositor's client directory, then arms diagnostics through
 * EnhancedDiagnostics.setArmed. It starts Hollow from the games page through
 * SessionActivityHarness and checks the current session folder: the manifest must be there, the
 * folder must count as active, and the armed flag must be cleared.
 */
package com.taldevik.launcher

import android.app.Application
import android.os.Environment
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.frontend.AddedGames
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.runtime.LinuxRuntimeInstaller
import com.taldevik.launcher.session.EnhancedDiagnostics
import com.taldevik.launcher.session.SessionActivityHarness
import com.taldevik.launcher.session.SessionPaths
import java.io.File
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.runtime.CompositorStandIn
import stubs.runtime.GuestSignalsStandIn
import stubs.runtime.GuestStandIns
import stubs.runtime.ReleaseServerStandIn
import stubs.runtime.SurfaceStandIn

/** Enhanced diagnostics armed in Setup are taken by the next session the front end starts. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CompositorStandIn::class, GuestSignalsStandIn::class, SurfaceStandIn::class])
class EnhancedDiagnosticsSessionTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = ReleaseServerStandIn()
    /**
     * Launches the session from the front end and is closed in end before the server.
     */
    private val session = SessionActivityHarness()

    @After
    fun end() {
        session.close()
        server.close()
    }

    @Test
    fun theNextSessionTakesTheArmedDiagnosticsIntoItsFolder() {
        // Writes a small exe under external storage; addExe(...)!! fails the test if the program
        // is not added.
        AddedGames.addExe(app, File(Environment.getExternalStorageDirectory(), "Stash/Hollow/Hollow.exe")
            .apply { parentFile!!.mkdirs(); writeText("MZ") })!!
        LinuxRuntimeInstaller.catalogUrl = server.runtimeCatalog
        GuestStandIns.installProot(app)
        CompositorStandIn.clientDir = File(LinuxRuntime.sessionRoot(app), "xdg")
        // As Setup → Diagnostics → Enhanced diagnostics leaves it (SetupRowsTest).
        EnhancedDiagnostics.setArmed(app, true)
        // The session must be started before SessionPaths.current() is read; current()!! fails if
        // no session folder exists.
        session.launchFromFrontEnd("games", "Hollow", "game-play").get()
        val folder = SessionPaths.current()!!
        assertTrue(File(folder, EnhancedDiagnostics.MANIFEST_FILE).isFile)
        assertTrue(EnhancedDiagnostics.isActive(app, folder))
        // Arming holds for one session: once taken, it is cleared.
        assertFalse(EnhancedDiagnostics.isArmed(app))
    }
}
