package com.taldevik.launcher

import android.app.Application
import android.content.Intent
import android.os.Environment
import android.view.KeyEvent
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.frontend.AddedGames
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.runtime.LinuxRuntimeInstaller
import com.taldevik.launcher.session.ComponentsManager
import com.taldevik.launcher.session.SessionActivityHarness
import com.taldevik.launcher.session.SessionPhase
import com.taldevik.launcher.session.SessionState
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.runtime.CompositorStandIn
import stubs.runtime.GuestSignalsStandIn
import stubs.runtime.GuestStandIns
import stubs.runtime.ReleaseServerStandIn
import stubs.runtime.SurfaceStandIn

/**
 * A stored component build chosen for a game in its running session's drawer. No drawer page shows
 * a control for DrawerActions.onSelectedGameProfile or onGameComponent, so the test calls the
 * activity's handlers the drawer is given for them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CompositorStandIn::class, GuestSignalsStandIn::class, SurfaceStandIn::class])
class DrawerGameComponentTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = ReleaseServerStandIn()
    private val session = SessionActivityHarness()

    @After
    fun end() {
        session.close()
        server.close()
    }

    @Test
    fun aStoredBuildChosenForTheGameInTheDrawerIsKeptForTheGame() {
        LinuxRuntimeInstaller.catalogUrl = server.runtimeCatalog
        GuestStandIns.installProot(app)
        CompositorStandIn.clientDir = File(LinuxRuntime.sessionRoot(app), "xdg")
        assertTrue(LinuxRuntimeInstaller.install(app, LinuxRuntimeInstaller.fetchRelease()!!, null))
        AddedGames.addExe(app, File(Environment.getExternalStorageDirectory(), "Stash/Hollow/Hollow.exe")
            .apply { parentFile!!.mkdirs(); writeText("MZ") })
        val stored = File(app.filesDir, "components/packages/dxvk-2.4.tar.gz").apply { parentFile!!.mkdirs(); writeText("dxvk") }
        val game = Library.launchableGames(app).single()
        // FrontEndActivity.play's intent for the added game.
        val activity = session.launch(
            Intent(app, SessionActivity::class.java).putExtra("mode", "run").putExtra("program", game.guestExe)
                .putExtra("gameId", game.gameIdString).putExtra("com.taldevik.launcher.PLAYED_GAME", game.gameIdString),
        ).get()
        session.await("the session") { SessionState.phase == SessionPhase.READY && !activity.loading.visible }
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        session.frames(60)
        assertTrue(activity.drawerOpen)

        val appId = game.profileKey.toLong()
        activity.selectDrawerGameProfile(appId)
        // The profile loads on a thread of that name, then posts to the main thread.
        session.await("the game's profile") { Thread.getAllStackTraces().keys.none { it.name == "drawer-game-profile" } }
        session.frames()
        activity.setDrawerGameComponent(appId, "dxvk", stored.name)
        val saved = app.getString(R.string.comp_game_saved_next, "Hollow")
        session.await("the saved choice") { ShadowToast.getTextOfLatestToast() == saved }
        assertEquals(mapOf("dxvk" to stored.name), ComponentsManager.gameComponents(app, game.profileKey))
    }
}
