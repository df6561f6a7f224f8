/*
 * Tests the boot movies page and what its choice does to a Steam session. The first test builds a
 * guest from ReleaseServerStandIn's runtime catalog, proot and a Proton marker file, then imports
 * two movies into BootMovieLibrary and picks one on the page. It then launches SessionActivity in
 * steam mode through SessionActivityHarness and waits until the picked movie is in the guest's
 * Steam movies folder and the session log reports Steam started. The other tests serve
 * steamdeckrepo posts from a directory through StoreServerStandIn, with StoreHosts.base pointed at
 * it. They check an install, the repository tab staying selected, and a failed download reported
 * by a toast.
 */
package com.taldevik.launcher

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.runtime.LinuxRuntimeInstaller
import com.taldevik.launcher.session.BootMovie
import com.taldevik.launcher.session.BootMovieLibrary
import com.taldevik.launcher.session.SessionActivityHarness
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.stores.StoreHosts
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.runtime.CompositorStandIn
import stubs.runtime.GuestSignalsStandIn
import stubs.runtime.GuestStandIns
import stubs.runtime.ReleaseServerStandIn
import stubs.runtime.SurfaceStandIn
import stubs.stores.StoreServerStandIn
import org.robolectric.shadows.ShadowToast

/** The boot movies page (rail "boot-movies"): the movie picked there reaches a Steam session; the repository. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CompositorStandIn::class, GuestSignalsStandIn::class, SurfaceStandIn::class])
class BootMoviesTest {
    /**
     * Empty rule: the content comes from the activities that page() and the harness start.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<App>()
    /**
     * Drives SessionActivity for the Steam test. end() closes it after every test, so a session
     * does not carry into the next one.
     */
    private val session = SessionActivityHarness()

    @After
    fun end() {
        session.close()
        // StoreHosts.base is global, so it is cleared after every test whether or not the test set
        // it.
        StoreHosts.base = null
    }

    private fun click(node: SemanticsNodeInteraction) {
        node.performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    /**
     * Several nodes may carry the same text, so only the first clickable one is tapped.
     */
    private fun clickText(text: String) = click(compose.onAllNodesWithText(text).filter(hasClickAction()).onFirst())
    /**
     * Does not fail on no match, so it can be polled inside waitUntil.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Opens the [key] page, which has no rail entry (it is shelved under MORE), by the intent that opens it. */
    private fun page(key: String = "boot-movies") = ActivityScenario.launch<FrontEndActivity>(
        Intent(app, FrontEndActivity::class.java).putExtra("taldevik.nav", key)
    ).also { compose.waitForIdle() }

    /** A movie of the library, as an import leaves it. */
    private fun movie(title: String): ByteArray {
        // The bytes differ per title ("webm Dusk", "webm Dawn"), so the copy in the guest can be
        // compared byte for byte with the returned array.
        val bytes = "webm $title".toByteArray()
        val file = File(app.cacheDir, "$title.webm").apply { writeBytes(bytes) }
        // activate = false keeps the import from making this movie active, so only the pick on the
        // page decides which movie the session gets.
        assertTrue(BootMovie.import(app, file, title = title, activate = false) is BootMovie.Import.Done)
        return bytes
    }

    @Test
    fun theMoviePickedOnThePageIsInTheGuestSteamFolderWhenSteamStarts() {
        ReleaseServerStandIn().use { server ->
            LinuxRuntimeInstaller.catalogUrl = server.runtimeCatalog
            // Installs the runtime from the release server's catalog. The server is closed right
            // after, and the session below uses the installed files.
            assertTrue(LinuxRuntimeInstaller.install(app, LinuxRuntimeInstaller.fetchRelease()!!, null))
        }
        GuestStandIns.installProot(app)
        CompositorStandIn.clientDir = File(LinuxRuntime.sessionRoot(app), "xdg")
        // Proton is in place, as after an earlier Steam start.
        File(LinuxRuntime.rootDir(app), "var/lib/taldevik/packages/proton-arm64").apply { parentFile!!.mkdirs() }.writeText("r1")
        // Dusk's bytes are kept to check the copy. Dawn is imported too, so the test can show that
        // only the picked movie is placed.
        val dusk = movie("Dusk")
        movie("Dawn")
        page().use {
            clickText(app.getString(R.string.boot_movie_browse))
            // The movies are listed off the main thread.
            compose.waitUntil(10_000) { shown("Dusk") }
            clickText("Dusk")
        }
        // The pick is stored as the library id of the title, before any session starts.
        assertEquals(BootMovieLibrary.idOf("Dusk"), SessionPrefs.bootMovie(app))

        session.launch(Intent(app, SessionActivity::class.java).putExtra("mode", "steam"))
        // config/uioverrides/movies under the active Steam root is where the picked movie is
        // expected to appear.
        val movies = File(SessionPrefs.activeSteamRoot(app), "config/uioverrides/movies")
        // Waits for both the file and the "started steam" log line, so the checks below run after
        // Steam started with the movie in place.
        session.await("the guest with the movie in place") {
            File(movies, "Dusk.webm").isFile && SessionState.logFile?.takeIf { it.isFile }?.readText()?.contains("started steam") == true
        }
        assertArrayEquals(dusk, File(movies, "Dusk.webm").readBytes())
        // Only the picked movie is copied; Dawn never reaches the folder.
        assertFalse(File(movies, "Dawn.webm").exists())
    }

    @Test
    fun aRepositoryMovieInstallsAndIsOffered() {
        // The store server serves this directory. Each steamdeckrepo/posts/<id> folder is one
        // post, with post.json for its metadata and video.webm for the movie.
        val root = File(app.cacheDir, "stores")
        File(root, "steamdeckrepo/posts/101").apply {
            mkdirs()
            File(this, "post.json").writeText(JSONObject().put("title", "Neon Deck").put("author", "ann").put("duration", 12).toString())
            File(this, "video.webm").writeText("webm neon")
        }
        // Points the app's store requests at the local server for the rest of the test; end()
        // clears it.
        StoreServerStandIn(root).use { store ->
            StoreHosts.base = store.base
            page().use {
                clickText(app.getString(R.string.boot_movie_tab_repo))
                compose.waitUntil(10_000) { shown("Neon Deck") }
                clickText(app.getString(R.string.boot_movie_repo_install))
                // The install is done once the library lists an entry.
                compose.waitUntil(10_000) { BootMovieLibrary.list(app).isNotEmpty() }
            }
        }
        // The installed movies offer it.
        page().use {
            clickText(app.getString(R.string.boot_movie_browse))
            compose.waitUntil(10_000) { shown("Neon Deck") }
        }
        assertEquals("Neon Deck", BootMovieLibrary.list(app).single().title)
        // The installed movie keeps the id of the post it came from, 101, looked up by its file
        // name.
        assertEquals("101", BootMovieLibrary.repoId(app, BootMovieLibrary.list(app).single().name))
    }

    @Test
    fun theRepositoryStaysOpenAfterAnInstall() {
        val root = File(app.cacheDir, "stores")
        File(root, "steamdeckrepo/posts/102").apply {
            mkdirs()
            File(this, "post.json").writeText(JSONObject().put("title", "Tide").put("author", "bo").put("duration", 9).toString())
            File(this, "video.webm").writeText("webm tide")
        }
        StoreServerStandIn(root).use { store ->
            StoreHosts.base = store.base
            page().use {
                clickText(app.getString(R.string.boot_movie_tab_repo))
                compose.waitUntil(10_000) { shown("Tide") }
                clickText(app.getString(R.string.boot_movie_repo_install))
                // The installed post offers "use" on the repository's own card.
                compose.waitUntil(10_000) { shown(app.getString(R.string.boot_movie_repo_use)) }
                compose.onNodeWithContentDescription(app.getString(R.string.boot_movie_tab_repo)).assertIsSelected()
            }
        }
    }

    @Test
    fun aRepositoryInstallThatCannotDownloadIsReported() {
        val root = File(app.cacheDir, "stores")
        // Post 103 has metadata but no video.
        File(root, "steamdeckrepo/posts/103").apply {
            mkdirs()
            // No video.webm: the download answers 404.
            File(this, "post.json").writeText(JSONObject().put("title", "Gone").put("author", "cy").put("duration", 5).toString())
        }
        StoreServerStandIn(root).use { store ->
            StoreHosts.base = store.base
            page().use {
                clickText(app.getString(R.string.boot_movie_tab_repo))
                compose.waitUntil(10_000) { shown("Gone") }
                clickText(app.getString(R.string.boot_movie_repo_install))
                // The failed download shows a toast; the test waits up to 20 s for any toast text.
                compose.waitUntil(20_000) { ShadowToast.getTextOfLatestToast() != null }
            }
        }
        // A failed download leaves nothing in the library.
        assertTrue(BootMovieLibrary.list(app).isEmpty())
    }
}
