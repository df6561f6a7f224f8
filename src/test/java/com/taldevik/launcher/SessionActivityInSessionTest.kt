package com.taldevik.launcher

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.frontend.AddedGames
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.runtime.LinuxRuntimeInstaller
import com.taldevik.launcher.session.ComponentsManager
import com.taldevik.launcher.session.SessionActivityHarness
import com.taldevik.launcher.session.SessionPhase
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.SessionService
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.ui.DrawerSectionState
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.runtime.CompositorStandIn
import stubs.runtime.GuestSignalsStandIn
import stubs.runtime.GuestStandIns
import stubs.runtime.ReleaseServerStandIn
import stubs.runtime.SurfaceStandIn

/**
 * A running session's own controls: the drawer menu opened and closed with Back, Home, leaving
 * for the front end, and picture-in-picture, on the stand-ins of the runtime server, the guest
 * session, the compositor and the window's surface.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CompositorStandIn::class, GuestSignalsStandIn::class, SurfaceStandIn::class])
class SessionActivityInSessionTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = ReleaseServerStandIn()
    private val session = SessionActivityHarness()

    /** A game added to the library, which runs its own program. */
    private lateinit var game: AddedGames.Game

    @Before
    fun installRuntime() {
        game = AddedGames.addExe(app, File(Environment.getExternalStorageDirectory(), "Stash/Hollow/Hollow.exe")
            .apply { parentFile!!.mkdirs(); writeText("MZ") })!!
        LinuxRuntimeInstaller.catalogUrl = server.runtimeCatalog
        GuestStandIns.installProot(app)
        CompositorStandIn.clientDir = File(LinuxRuntime.sessionRoot(app), "xdg")
        assertTrue(LinuxRuntimeInstaller.install(app, LinuxRuntimeInstaller.fetchRelease()!!, null))
    }

    @After
    fun end() {
        session.close()
        server.close()
    }

    /** Starts a session in [mode] from the front end (the game's Play, or Steam's) and waits until it shows. */
    private fun start(mode: String): SessionActivity {
        val activity = (if (mode == "run") session.launchFromFrontEnd("games", "Hollow", "game-play")
            else session.launchFromFrontEnd("steam", "steam-play")).get()
        session.await("the session") { SessionState.phase == SessionPhase.READY && !activity.loading.visible }
        session.frames(60)
        return activity
    }

    private fun press(activity: SessionActivity, code: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        session.frames(60) // past the double-tap window, and the drawer's slide
    }

    /** Clicks the clickable node shown with [label] (text, description or tag). */
    private fun click(activity: android.app.Activity, label: String) = session.click(activity, label)

    private fun shows(activity: SessionActivity, text: String) = ScreenReader.texts(activity).contains(text)

    @Test
    fun backOpensTheDrawerItsCornerTapSettingWorksAndBackClosesIt() {
        val activity = start("run")
        val lowLatency = app.getString(R.string.drawer_low_latency)
        assertFalse(shows(activity, lowLatency))
        press(activity, KeyEvent.KEYCODE_BACK)
        assertTrue(activity.drawerOpen)
        assertTrue(shows(activity, lowLatency))
        click(activity, "drawer-tab-display")
        click(activity, app.getString(R.string.drawer_corner_tap))
        assertTrue(SessionPrefs.drawerCornerTap(app))
        press(activity, KeyEvent.KEYCODE_BACK)
        assertFalse(activity.drawerOpen)
        assertFalse(shows(activity, lowLatency))
        assertFalse(activity.isFinishing)
        assertTrue(SessionState.running)
        // The corner tap switched on above: a tap in the top-end corner opens the drawer.
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            activity.dispatchTouchEvent(
                MotionEvent.obtain(t, t, action, activity.window.decorView.width - 10f, 10f, 0)
                    .apply { source = InputDevice.SOURCE_TOUCHSCREEN },
            )
        }
        session.frames(30)
        assertTrue(activity.drawerOpen)
    }

    /**
     * The games page shows a game's profile with its stored builds; the picks go to the handlers
     * the page's menus call (the menus are popup windows, which these tests don't reach), and the
     * page shows the build the game now uses.
     */
    @Test
    fun theGamesPageShowsAGamesProfileAndKeepsTheBuildChosenForIt() {
        File(app.filesDir, "components/packages/dxvk-2.4.tar.gz").apply { parentFile!!.mkdirs(); writeText("dxvk") }
        val activity = start("run")
        press(activity, KeyEvent.KEYCODE_BACK)
        click(activity, "drawer-tab-games")
        activity.selectDrawerGameProfile(game.profileKey.toLong())
        session.await("the game's profile") { shows(activity, "Hollow") && shows(activity, "dxvk") }
        activity.setDrawerGameComponent(game.profileKey.toLong(), "dxvk", "dxvk-2.4.tar.gz")
        session.await("the chosen build") { shows(activity, "dxvk-2.4") }
    }

    /** Presses Home: HomeActivity hands the press on, as Android starts it. */
    private fun pressHome(): Intent {
        Robolectric.buildActivity(HomeActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup()
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun homeInASteamSessionPressesSteamsGuideButtonOrResumesThePausedSession() {
        start("steam")
        val home = pressHome()
        assertEquals("com.taldevik.launcher.HOME_GUIDE", home.action)
        assertEquals(SessionActivity::class.java.name, home.component?.className)
        session.activity!!.newIntent(home)
        session.frames(20)
        // The guide (BTN_MODE) goes down and up on player one's virtual pad.
        val pad = ByteBuffer.wrap(File(LinuxRuntime.sessionRoot(app), "dev/input/taldevik-input0").readBytes())
            .order(ByteOrder.LITTLE_ENDIAN)
        val guide = (0 until pad.getInt(24)).filter { pad.getShort(64 + it * 8).toInt() == 1 && pad.getShort(66 + it * 8).toInt() == 0x13c }
            .map { pad.getInt(68 + it * 8) }
        assertEquals(listOf(1, 0), guide)
        assertNull(session.activity!!.get().intent.action)
        // A paused session is resumed instead. (The JVM keeps the guest's pid from the service;
        // it gets the one the guest stand-in reports, as Android's process class would hand it.)
        SessionState.guestPid = File(LinuxRuntime.sessionRoot(app), "guest.pid").readText().trim().toInt()
        SessionService.pause(app)
        session.await("the pause") { SessionState.suspended }
        session.activity!!.newIntent(pressHome())
        session.await("the resume") { !SessionState.suspended && SessionState.phase == SessionPhase.READY }
    }

    @Test
    fun leavingSendsTheSessionBackAndTheFrontEndBringsItBack() {
        // Not the HOME app (the front end's home-screen switch off): the drawer offers to leave.
        app.packageManager.setComponentEnabledSetting(
            ComponentName(app, HomeActivity::class.java), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0,
        )
        val activity = start("run")
        press(activity, KeyEvent.KEYCODE_BACK)
        click(activity, "drawer-tab-session")
        click(activity, app.getString(R.string.drawer_background))
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        assertFalse(activity.drawerOpen)
        assertTrue(SessionState.running)
        val frontEnd = Robolectric.buildActivity(FrontEndActivity::class.java, Intent(app, FrontEndActivity::class.java)).setup()
        session.frames(30)
        val resume = app.getString(R.string.rail_resume_named, "run")
        click(frontEnd.get(), resume)
        frontEnd.pause().stop().destroy()
        val back = shadowOf(app).nextStartedActivity
        assertEquals(SessionActivity::class.java.name, back.component?.className)
        assertTrue(back.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
        // Stop, confirmed, ends the session and closes the activity: the front end is left.
        press(activity, KeyEvent.KEYCODE_BACK)
        click(activity, "drawer-stop")
        click(activity, "drawer-stop-confirm")
        session.await("the stop") { activity.isFinishing && !SessionState.running }
    }

    @Test
    fun backClosesTheStopConfirmFirstThenTheDrawer() {
        val activity = start("run")
        press(activity, KeyEvent.KEYCODE_BACK)
        click(activity, "drawer-stop")
        assertTrue(activity.drawerLayerOpen)
        press(activity, KeyEvent.KEYCODE_BACK)
        assertTrue(activity.drawerOpen)
        assertFalse(activity.drawerLayerOpen)
        press(activity, KeyEvent.KEYCODE_BACK)
        assertFalse(activity.drawerOpen)
        assertTrue(SessionState.running)
    }

    @Test
    fun pictureInPictureFromTheDrawerAndBack() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        val activity = start("steam")
        press(activity, KeyEvent.KEYCODE_BACK)
        click(activity, "drawer-tab-session")
        click(activity, app.getString(R.string.pip_title))
        assertTrue(activity.isInPictureInPictureMode)
        // The system reports the change; the session's UI follows.
        activity.onPictureInPictureModeChanged(true, activity.resources.configuration)
        session.frames(10)
        assertTrue(activity.pipUi)
        assertTrue(SessionState.pipActive)
        assertFalse(activity.drawerOpen)
        // Back does nothing in the small window, and Home shows the front end beside it.
        press(activity, KeyEvent.KEYCODE_BACK)
        assertFalse(activity.drawerOpen)
        assertEquals(FrontEndActivity::class.java.name, pressHome().component?.className)
        activity.onPictureInPictureModeChanged(false, activity.resources.configuration)
        session.frames(10)
        assertFalse(activity.pipUi)
        assertFalse(SessionState.pipActive)
        press(activity, KeyEvent.KEYCODE_BACK)
        assertTrue(activity.drawerOpen)
    }

    /** The games page's component downloads count the stored builds as it opens, and again after a download. */
    @Test
    fun theGamesPagesComponentDownloadsCountTheStoredBuildsAndAFinishedDownload() {
        val build = ReleaseServerStandIn.tarGz(listOf("x64/d3d11.dll" to "dxvk".toByteArray()))
        for (tag in listOf("dxvk-2.4", "dxvk-2.5")) server.addComponent(tag, "$tag.tar.gz", build)
        ComponentsManager.catalogUrl = server.componentReleases
        File(app.filesDir, "components/packages/dxvk-2.4.tar.gz").apply { parentFile!!.mkdirs(); writeBytes(build) }
        val activity = start("run")
        press(activity, KeyEvent.KEYCODE_BACK)
        click(activity, "drawer-tab-games")
        session.await("the stored count") { shows(activity, "1/2") }
        // The build's menu is a popup window, which these tests don't reach: its pick is handed on here.
        val menu = activity.drawerComponentMenu
        menu.downloadComponent(menu.compCatalog.first { it.file == "dxvk-2.5.tar.gz" })
        session.await("the count after the download") { shows(activity, "2/2") }
    }

    @Test
    fun theDrawersOpenSectionsAreKeptAfterARestart() {
        DrawerSectionState.toggle(app, "hud")
        // A new process starts with no open section in memory (the object outlives the activity here).
        (DrawerSectionState::class.java.getDeclaredField("chosen").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        assertFalse(DrawerSectionState.isOpen("hud"))
        press(start("run"), KeyEvent.KEYCODE_BACK)
        assertTrue(DrawerSectionState.isOpen("hud"))
    }
}
