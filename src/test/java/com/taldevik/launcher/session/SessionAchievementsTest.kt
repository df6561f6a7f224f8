/*
 * Runs full store-game sessions under Robolectric against a local release server and checks the
 * achievements they surface. Before each test the Linux runtime is installed from the server's
 * catalog. Each test then lays a game out on disk, starts it as the front end's Play does through
 * SessionActivityHarness, and reads the result from the activity's achievementsInFront or from the
 * texts on screen. The harness is closed before the server after each test, which stops the
 * session and drains its leftover main-thread work.
 */
package com.taldevik.launcher.session

import android.app.Application
import android.view.KeyEvent
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.ScreenReader
import com.taldevik.launcher.SessionActivity
import com.taldevik.launcher.agent.AgentGuest
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.runtime.LinuxRuntimeInstaller
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAccounts
import com.taldevik.launcher.stores.StoreGameSidecar
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.StoreInstalls
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.runtime.AgentStandIn
import stubs.runtime.CometStandIn
import stubs.runtime.CompositorStandIn
import stubs.runtime.GuestSignalsStandIn
import stubs.runtime.GuestStandIns
import stubs.runtime.ReleaseServerStandIn
import stubs.runtime.SurfaceStandIn

/**
 * A store game's achievements in its session: the drawer's achievements panel, and GOG's
 * unlock toasts from the Comet engine (its guest stand-in) started with the game's session.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CompositorStandIn::class, GuestSignalsStandIn::class, SurfaceStandIn::class])
class SessionAchievementsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = ReleaseServerStandIn()
    private val session = SessionActivityHarness()

    @Before
    fun installRuntime() {
        // The installer reads its catalog from the local server, so fetchRelease and install need
        // no network. The assertion stops the test here if the install fails.
        LinuxRuntimeInstaller.catalogUrl = server.runtimeCatalog
        GuestStandIns.installProot(app)
        assertTrue(LinuxRuntimeInstaller.install(app, LinuxRuntimeInstaller.fetchRelease()!!, null))
    }

    @After
    fun end() {
        // Closing the harness stops any running session and waits out the activity's background
        // coroutines, so their posts do not spill into the next test.
        session.close()
        server.close()
    }

    /** Starts the library game [title] with its Play, as the front end does, and waits until it shows. */
    private fun play(title: String, signIn: () -> Unit = {}): SessionActivity {
        // The intent is taken from the front end first, and signIn runs after it. Anything signIn
        // writes is therefore in place before the session activity starts, but not while the front
        // end lists its games.
        val intent = session.frontEndIntent("games", title, "game-play")
        signIn()
        val activity = session.launch(intent).get()
        // READY alone is not enough: input is only sent once the loading screen is also hidden.
        // The 60 frames then let the session's screen settle.
        session.await("the session") { SessionState.phase == SessionPhase.READY && !activity.loading.visible }
        session.frames(60)
        return activity
    }

    /**
     * One achievement entry with the fields strID, strName and bAchieved; the id doubles as the
     * display name.
     */
    private fun achievement(id: String, unlocked: Boolean) = JSONObject().put("strID", id).put("strName", id).put("bAchieved", unlocked)

    @Test
    fun aSteamClientGameInFrontIsFoundUnderItsStoreIdForThePanel() {
        // A minimal app manifest for app 504230 under the active client arch's steamapps folder,
        // naming the common/ folder created just above.
        val steamapps = File(SessionPrefs.steamRoot(app, SessionPrefs.activeSteamClientArch(app)), "steamapps")
        File(steamapps, "common/Celeste").mkdirs()
        File(steamapps, "appmanifest_504230.acf").writeText(
            "\"AppState\"\n{\n\"appid\" \"504230\"\n\"name\" \"Celeste\"\n\"StateFlags\" \"4\"\n\"installdir\" \"Celeste\"\n}\n",
        )
        AgentStandIn(AgentGuest.dir(app)).use { agent ->
            agent.focusedApp = 504230
            // One unlocked and one locked entry, so the panel's progress must come out as 1 of 2.
            agent.achievements[504230L] = JSONArray().put(achievement("summit", true)).put(achievement("golden", false))
            val activity = play("Celeste")
            // Back opens the drawer. The test then waits, since achievementsInFront is filled in
            // asynchronously.
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            session.await("the game in front") { activity.achievementsInFront != null }
            assertEquals("Celeste", activity.achievementsInFront!!.title)
            // progress is (unlocked, total): summit counts and golden does not, giving 1 to 2.
            assertEquals(1 to 2, activity.achievementsInFront!!.progress)
        }
    }

    @Test
    fun anUnlockInAGogGamesSessionShowsItsToast() {
        // Replaces usr/bin/env in the installed runtime root with the file from GUEST_STANDINS.
        // overwrite keeps copyTo from throwing when the target already exists.
        File(ReleaseServerStandIn.GUEST_STANDINS, "env").copyTo(File(LinuxRuntime.rootDir(app), "usr/bin/env"), overwrite = true)
        CometStandIn.installPack(app)
        // Sky Harbor as GogInstaller leaves it: its files, GOG's game info with its client id, the record.
        val folder = StoreInstallRoot.folderFor(app, Store.GOG, "1207", "Sky Harbor", null).apply { mkdirs() }
        // A placeholder exe, so the folder holds the file the sidecar names as exe.
        File(folder, "SkyHarbor.exe").writeText("MZ")
        // The info file ties game 1207 to client id 5010, and the unlock below is sent under that
        // client id.
        File(folder, "goggame-1207.info").writeText(JSONObject().put("gameId", "1207").put("clientId", "5010").toString())
        // complete records the folder as a finished install, with its exe and achievements on, in
        // a sidecar for Store.GOG game 1207.
        StoreInstalls.complete(app, folder, StoreGameSidecar(Store.GOG, "1207", "Sky Harbor", exe = "SkyHarbor.exe", achievements = true))
        // The GOG account is written inside signIn, between taking the front end's intent and
        // starting the session. expires_at one hour after now keeps the token unexpired during the
        // test.
        val activity = play("Sky Harbor") {
            StoreAccounts.write(app, Store.GOG, JSONObject().put("access_token", "AT-1").put("refresh_token", "RT-1")
                .put("user_id", "48").put("expires_at", System.currentTimeMillis() + 3_600_000))
        }
        // The unlock is sent for client id 5010. The toast must show both its name and its
        // description.
        CometStandIn.unlock(app, "5010", "first_flight", "First Flight", "Land at the harbor")
        session.await("the unlock's toast") { "First Flight" in ScreenReader.texts(activity) }
        assertTrue("Land at the harbor" in ScreenReader.texts(activity))
    }
}
