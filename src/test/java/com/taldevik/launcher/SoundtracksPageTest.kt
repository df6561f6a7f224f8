/*
 * Exercises the soundtracks page from end to end. Folders of .ogg files are created under
 * Syncthing.folderRoot and added either through the page's add button and folder picker or
 * directly through AddedSoundtracks; the tests then check them as albums, track lists, playback
 * and a stored track order. Playback tests bind a SoundtrackService built by Robolectric and
 * destroy it in finally, because the service is created apart from the activity scenario. Some
 * state lives outside the scenario: LibraryView.query is a static that is reset in @Before, and
 * added albums and the order file sit in app storage. Config qualifiers force a narrow portrait or
 * a wide landscape layout where a test depends on screen size.
 */
package com.taldevik.launcher

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTouchInput
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.frontend.AddedSoundtracks
import com.taldevik.launcher.frontend.SoundtrackShortcuts
import com.taldevik.launcher.playback.SoundtrackController
import com.taldevik.launcher.playback.SoundtrackService
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.sync.Syncthing
import com.taldevik.launcher.ui.LibraryView
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The soundtracks page (nav "soundtracks"): adding a folder as an album, its track list,
 * playing it, and the album link.
 */
@RunWith(RobolectricTestRunner::class)
class SoundtracksPageTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<App>()

    @Before
    fun titles() {
        // Album titles are shown so that the tests can find albums by their folder name.
        SessionPrefs.setLibraryShowTitle(app, true)
        // The search's query outlives a test, and one test types one.
        LibraryView.query = ""
    }

    /** A folder under the picker's first place, with [tracks] .ogg files in it. */
    private fun folder(name: String, vararg tracks: String) = File(Syncthing.folderRoot(app), name).apply {
        // mkdirs also creates the root the first time; an empty [tracks] leaves an empty
        // directory, which the first test uses to check that an empty folder adds no album.
        mkdirs()
        // Each track file is written with the ASCII bytes of "OggS" rather than being left empty.
        tracks.forEach { File(this, it).writeBytes("OggS".toByteArray()) }
    }

    /**
     * Defaults to the soundtracks page; a caller can pass its own intent, as the link test does to
     * arrive through a resolved VIEW link.
     */
    private fun open(intent: Intent = Intent(app, FrontEndActivity::class.java).putExtra("taldevik.nav", "soundtracks")) =
        ActivityScenario.launch<FrontEndActivity>(intent).also { compose.waitForIdle() }

    private fun click(node: SemanticsNodeInteraction) {
        node.performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    /**
     * True when at least one node carries exactly this text; unlike onNodeWithText, it does not
     * fail when there are no matches or several.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Adds [dir] through the page's add button and the folder picker. */
    private fun addFolder(dir: File) {
        click(compose.onNodeWithTag("library-add"))
        // The picker lists the folder by its bare name, so the folder must sit directly under the
        // picker's first place, as [folder] puts it.
        click(compose.onNodeWithText(dir.name))
        click(compose.onNodeWithText(app.getString(R.string.sync_use_folder)))
        // The add counts as finished once no node tagged syncFolderPicker is left; the 20-second
        // wait covers work that finishes after the click returns.
        compose.waitUntil(20_000) { compose.onAllNodesWithTag("syncFolderPicker").fetchSemanticsNodes().isEmpty() }
    }

    /**
     * Robolectric binds nothing by itself: the player service is created here and its binder handed
     * to the binds Android would make (the album page connects the player when it opens).
     */
    private fun bindPlayer(): ServiceController<SoundtrackService> {
        // The intent carries the media session interface action, which is the action
        // MediaSessionService answers in onBind; that binder is then registered for the service's
        // component.
        val bind = Intent(MediaSessionService.SERVICE_INTERFACE)
        val service = Robolectric.buildService(SoundtrackService::class.java, bind).create()
        // From now on, any bindService call for SoundtrackService's component receives this
        // binder, so the page's controller connects to the created service.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, SoundtrackService::class.java), service.get().onBind(bind),
        )
        // The caller owns the controller and must destroy it, which each test does in a finally
        // block.
        return service
    }

    @Test
    fun anAddedFolderShowsAsAnAlbumAndStaysAfterARestartButAnEmptyOneAddsNone() {
        val ballads = folder("Ballads", "01 Dawn.ogg", "02 Dusk.ogg")
        val quiet = folder("Quiet")
        open().use {
            addFolder(ballads)
            compose.waitUntil(20_000) { shown("Ballads") }
            // An empty folder goes through the same picker path but must produce no album.
            addFolder(quiet)
            assertTrue(!shown("Quiet"))
        }
        // A fresh scenario stands for the restart, so the album must be read back from storage.
        open().use { assertTrue(shown("Ballads")) }
        // Only the non-empty folder is recorded, and it is recorded by its full path.
        assertEquals(listOf(ballads.path), AddedSoundtracks.entries(app).map { it.path })
    }

    @Test
    fun playingAnAlbumStartsTheServiceOnItsFirstTrackAndNextMovesToTheSecond() {
        val ballads = folder("Ballads", "01 Dawn.ogg", "02 Dusk.ogg")
        // The album is added directly, without the picker, because this test is about playback.
        AddedSoundtracks.add(app, ballads)
        // Android binds the player's controller to the service: Robolectric is told which binder that is.
        val service = bindPlayer()
        try {
            open().use {
                click(compose.onNodeWithText("Ballads"))
                // Play takes a press once the album, read off the main thread, has come.
                compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("sound:play") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
                click(compose.onNodeWithTag("sound:play"))
                val first = File(ballads, "01 Dawn.ogg").path
                // currentId holds the track's file path as its media id, and the service's single
                // session's player must hold the same item, so the UI and the service agree.
                compose.waitUntil(10_000) { SoundtrackController.currentId == first }
                assertEquals(first, service.get().sessions.single().player.currentMediaItem?.mediaId)
                // On this two-track album, next moves from "01 Dawn" to "02 Dusk".
                click(compose.onNodeWithTag("sound:next"))
                val second = File(ballads, "02 Dusk.ogg").path
                compose.waitUntil(10_000) { SoundtrackController.currentId == second }
                assertEquals(second, service.get().sessions.single().player.currentMediaItem?.mediaId)
            }
        } finally {
            // The service is destroyed even if an assertion fails, so its session and player do
            // not carry over into later tests.
            service.destroy()
        }
    }

    @Test
    fun theSoundtrackLinkOfAnAlbumOpensThatAlbum() {
        AddedSoundtracks.add(app, folder("Ballads", "Dawn.ogg"))
        AddedSoundtracks.add(app, folder("Marches", "Drums.ogg"))
        // The link is built from this album's appId; single fails unless exactly one added album
        // is named Marches.
        val marches = AddedSoundtracks.games(app).single { it.name == "Marches" }
        // The link resolves as Android resolves a tapped link: through the manifest's filters.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(SoundtrackShortcuts.uri(marches.appId)))
            .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app.packageName)
        // resolveActivity returns null when no manifest filter matches, and the !! turns that into
        // a failure.
        val target = app.packageManager.resolveActivity(link, 0)!!.activityInfo
        // The match may be an activity-alias, whose targetActivity names the real class; otherwise
        // the name itself must be FrontEndActivity.
        assertEquals(FrontEndActivity::class.java.name, target.targetActivity ?: target.name)
        val service = bindPlayer()
        try {
            // The resolved name is set as the class, so the launch uses the same component Android
            // picked.
            open(link.setClassName(app, target.name)).use {
                compose.waitUntil(20_000) { compose.onAllNodesWithTag("sound:play").fetchSemanticsNodes().isNotEmpty() }
                // Matches text only inside the track list, searching the unmerged tree so each
                // row's inner texts count on their own; substring matching lets a row show more
                // than the bare name.
                fun listed(track: String) = compose.onAllNodes(
                    hasText(track, substring = true) and hasAnyAncestor(hasTestTag("soundtrack-tracks")), useUnmergedTree = true,
                ).fetchSemanticsNodes().isNotEmpty()
                compose.waitUntil(20_000) { listed("Drums") }
                // Dawn belongs to the other album, so its absence shows that the link opened
                // Marches.
                assertTrue(!listed("Dawn"))
            }
        } finally {
            service.destroy()
        }
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    fun anAddedFoldersAlbumPageListsEachTrackAndADragStoresTheNewOrder() {
        // This test's qualifiers fix a wide landscape screen, and the checks below need all three
        // rows displayed at once.
        val ballads = folder("Ballads", "01 Dawn.ogg", "02 Dusk.ogg", "03 Noon.ogg")
        AddedSoundtracks.add(app, ballads)
        val service = bindPlayer()
        try {
            open().use {
                click(compose.onNodeWithText("Ballads"))
                fun row(track: String) = hasText(track, substring = true) and hasAnyAncestor(hasTestTag("soundtrack-tracks"))
                // The album is read off the main thread.
                compose.waitUntil(10_000) { compose.onAllNodes(row("Noon")).fetchSemanticsNodes().isNotEmpty() }
                listOf("Dawn", "Dusk", "Noon").forEach { compose.onNode(row(it)).assertIsDisplayed() }
                // A long press opens the selection, where a held row is dragged one place down.
                compose.onNode(row("Dawn")).performTouchInput { longClick() }
                compose.onNode(row("Dawn")).performTouchInput {
                    down(center)
                    advanceEventTime(1_000)
                    // Ten steps, each 12% of the row's height, move the finger 1.2 rows in all:
                    // past the next row, so Dawn lands one place down.
                    repeat(10) { moveBy(Offset(0f, height * 0.12f)) }
                    up()
                }
                val order = File(app.filesDir, "soundtrack-order.json")
                // The test waits for the file to exist, because it may be written after the drag
                // returns.
                compose.waitUntil(20_000) { order.isFile }
                // The JSON is keyed by the album folder's path; only file names are compared, so
                // Dusk, then Dawn, then Noon means Dawn moved one place down.
                val stored = JSONObject(order.readText()).getJSONArray(ballads.path)
                assertEquals(listOf("02 Dusk.ogg", "01 Dawn.ogg", "03 Noon.ogg"), List(stored.length()) { File(stored.getString(it)).name })
            }
        } finally {
            service.destroy()
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h780dp-port")
    fun onANarrowPortraitScreenAddTakesAPressAndOpensTheFolderPicker() {
        AddedSoundtracks.add(app, folder("Ballads", "01 Dawn.ogg"))
        AddedSoundtracks.add(app, folder("Marches", "01 Drums.ogg"))
        open().use {
            // Waiting for the second album ensures the list and its header have been laid out
            // before the button is checked.
            compose.waitUntil(20_000) { shown("Marches") }
            // A button squeezed to 0 px beside the header's title is not displayed.
            compose.onNodeWithTag("library-add").assertIsDisplayed().performClick()
            // The picker appearing is what shows the press took effect.
            compose.waitUntil(20_000) { compose.onAllNodesWithTag("syncFolderPicker").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h780dp-port")
    // The heading's text is measured at its real width, as on a device.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun onANarrowPortraitScreenTypingPartOfAnAlbumsNameIntoTheSearchLeavesThatAlbumAlone() {
        AddedSoundtracks.add(app, folder("Ballads", "01 Dawn.ogg"))
        AddedSoundtracks.add(app, folder("Marches", "01 Drums.ogg"))
        open().use { scenario ->
            compose.waitUntil(20_000) { shown("Marches") }
            // The search field is an Android EditText; one squeezed to 0 px takes no press or text.
            scenario.onActivity { assertTrue(ScreenReader.typeInto(it.window.decorView, "marc")) }
            // Typing "marc" must filter out Ballads while Marches stays, so the match ignores the
            // case of the album's name.
            compose.waitUntil(20_000) { !shown("Ballads") }
            assertTrue(shown("Marches"))
        }
    }
}
