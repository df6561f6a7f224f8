/*
 * Checks two ways the app hands a user on. A game link for a library game resolves to
 * FrontEndActivity, which starts SessionActivity in run mode with the game's guest program.
 * DeviceCodeActivity.show, with overlays allowed, starts an activity that declares
 * picture-in-picture, enters it, and opens the given page once told the mode changed.
 */
package com.taldevik.launcher

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Environment
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.frontend.AddedGames
import com.taldevik.launcher.frontend.GameLaunchLink
import com.taldevik.launcher.frontend.Library
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** A game link opens the front end and starts its game; the device-code window floats in PiP. */
@RunWith(RobolectricTestRunner::class)
class GameLinkTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<App>()

    @Test
    fun aGameLinkStartsThatGamesSession() {
        val exe = File(Environment.getExternalStorageDirectory(), "Stash/Hollow/Hollow.exe")
            .apply { parentFile!!.mkdirs(); writeText("MZ") }
        AddedGames.addExe(app, exe)
        val game = Library.launchableGames(app).first { it.name == "Hollow" }
        // An ACTION_VIEW link in the BROWSABLE category, limited to this app's package so only its
        // activities are considered when resolving.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(GameLaunchLink.uri(game.gameIdString)))
            .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app.packageName)
        val target = app.packageManager.resolveActivity(link, 0)!!.activityInfo
        // targetActivity is set when the match is an activity-alias; otherwise the name is the
        // activity itself, and either way it must be FrontEndActivity.
        assertEquals(FrontEndActivity::class.java.name, target.targetActivity ?: target.name)
        // Launches by the resolved name, so an alias, if any, is the entry point as it would be
        // for a real link.
        ActivityScenario.launch<FrontEndActivity>(link.setClassName(app, target.name)).use { scenario ->
            compose.waitForIdle()
            scenario.onActivity { activity ->
                val started = shadowOf(activity).nextStartedActivity
                assertEquals(SessionActivity::class.java.name, started.component?.className)
                assertEquals("run", started.getStringExtra("mode"))
                // The program is the game's path inside the guest, not the exe's path on the
                // device.
                assertEquals(game.guestExe, started.getStringExtra("program"))
            }
        }
    }

    @Test
    fun theDeviceCodeWindowEntersPictureInPictureAndOpensThePage() {
        // Allows overlays; show is then expected to report success and start an activity.
        ShadowSettings.setCanDrawOverlays(true)
        assertTrue(DeviceCodeActivity.show(app, "ABCD-1234", "http://127.0.0.1:9/device", 0))
        val intent = shadowOf(app).nextStartedActivity
        val info = app.packageManager.getActivityInfo(intent.component!!, 0)
        // The manifest entry for the started component must carry the picture-in-picture flag.
        assertTrue("PiP is not declared", info.flags and ActivityInfo.FLAG_SUPPORTS_PICTURE_IN_PICTURE != 0)
        val activity = Robolectric.buildActivity(DeviceCodeActivity::class.java, intent).setup().get()
        // The activity is already in picture-in-picture right after setup, with no further call
        // from the test.
        assertTrue(activity.isInPictureInPictureMode)
        // Android reports the mode change; Robolectric's PiP does not.
        activity.onPictureInPictureModeChanged(true, activity.resources.configuration)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The page opened is exactly the URL passed to show.
        assertEquals("http://127.0.0.1:9/device", opened.dataString)
    }
}
