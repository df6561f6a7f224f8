/*
 * Exercises the Components page, which manages replacement builds for installed Protons (DXVK
 * here) and experimental Proton builds inside the Linux runtime's root. Most tests lay out a
 * Proton GE-Proton9-1 under the first Steam home, with its own d3d11.dll. They check that a
 * catalog build is downloaded, stored and swapped in, that restore brings the original back, and
 * that a .wcp picked through the document picker is stored. Another test installs and removes an
 * experimental build served as a release. Downloads follow the download-source preference, which
 * @Before points at the server with a custom prefix and @After resets before closing the server.
 * The last test calls ExperimentalProtons.installFromFile directly and marks a session running
 * mid-unpack.
 */
package com.taldevik.launcher

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.core.DownloadSource
import com.taldevik.launcher.frontend.AddedGames
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.runtime.LinuxRuntimeInstaller
import com.taldevik.launcher.session.ComponentsManager
import com.taldevik.launcher.session.ExperimentalProtons
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.session.SteamDownloadMonitor
import java.io.ByteArrayInputStream
import java.io.File
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry
import org.apache.commons.compress.archivers.sevenz.SevenZMethod
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import stubs.runtime.GuestStandIns
import stubs.runtime.ReleaseServerStandIn

/**
 * The Components page, opened from a game's detail sheet: a build listed in the catalog
 * (ReleaseServerStandIn's release list, at ComponentsManager.catalogUrl) fetched and swapped into the Proton;
 * opened by its own key: the original restored, a .wcp imported through the picker, and an experimental
 * Proton build from the stand-in's release list (reached through the download-source prefix) installed and removed.
 */
@RunWith(RobolectricTestRunner::class)
class ComponentsPageTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<App>()
    /**
     * One release server per test. Its base is the download prefix set in prefix(), and end()
     * closes it.
     */
    private val server = ReleaseServerStandIn()

    private fun click(node: SemanticsNodeInteraction) {
        node.performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Downloads go through the user's prefix, which points at the release stand-in. */
    @Before
    fun prefix() {
        // commit() writes synchronously, so the custom prefix is stored before any page opens and
        // reads it.
        app.getSharedPreferences("download-source", 0).edit()
            .putString("source", "custom").putString("prefix", server.base + "/").commit()
    }

    @After
    fun end() {
        // Undoes the download-source change made in prefix(), so later tests do not download
        // through this server.
        DownloadSource.reset(app)
        server.close()
    }

    /** Opens the Components page by its key, as MORE → Components does. */
    private fun page() = ActivityScenario.launch<FrontEndActivity>(
        Intent(app, FrontEndActivity::class.java).putExtra("taldevik.nav", "components")
    ).also { compose.waitForIdle() }

    /** A Proton GE-Proton9-1 with its own DXVK; returns its d3d11.dll. */
    private fun proton(): File {
        // Lays out compatibilitytools.d/GE-Proton9-1 under the first Steam home in the runtime
        // root, with a proton script and a version file. Its DXVK dll holds "proton's own", so a
        // swap or restore shows in the file's text.
        val proton = File(LinuxRuntime.rootDir(app), "${SteamDownloadMonitor.STEAM_HOMES[0]}/compatibilitytools.d/GE-Proton9-1")
        File(proton, "proton").apply { parentFile!!.mkdirs() }.writeText("#!/bin/sh\n")
        File(proton, "version").writeText("1700000000 GE-Proton9-1\n")
        return File(proton, "files/lib/wine/dxvk/x64/d3d11.dll").apply { parentFile!!.mkdirs(); writeText("proton's own") }
    }

    /** The DXVK page in manual mode, where the stored builds and the page's actions show. */
    private fun dxvkManual() {
        // The component list appears after the page opens; then DXVK and manual mode are chosen in
        // turn.
        compose.waitUntil(10_000) { shown("DXVK") }
        click(compose.onNodeWithText("DXVK"))
        click(compose.onNodeWithText(app.getString(R.string.drivers_manual)))
    }

    @Test
    fun aComponentIsFetchedAndSwappedIntoTheProton() {
        val dll = proton()
        // Adds a game by its exe, so the games page lists "Hollow", whose detail sheet leads to
        // Components.
        AddedGames.addExe(app, File(Environment.getExternalStorageDirectory(), "Stash/Hollow/Hollow.exe")
            .apply { parentFile!!.mkdirs(); writeText("MZ") })
        // A second server, separate from the field, serves the component catalog. Its dxvk-2.4
        // release holds a tarball whose x64/d3d11.dll reads "dxvk 2.4".
        ReleaseServerStandIn().use { server ->
            server.addComponent("dxvk-2.4", "dxvk-2.4.tar.gz",
                ReleaseServerStandIn.tarGz(listOf("x64/d3d11.dll" to "dxvk 2.4".toByteArray())))
            ComponentsManager.catalogUrl = server.componentReleases
            ActivityScenario.launch<FrontEndActivity>(
                Intent(app, FrontEndActivity::class.java).putExtra("taldevik.nav", "games")
            ).use {
                compose.waitForIdle()
                click(compose.onNodeWithText("Hollow"))
                // The handle expands the detail sheet, where the Components entry is tagged
                // game-components.
                click(compose.onNode(ScreenReader.sheetHandle(app)))
                click(compose.onNodeWithTag("game-components"))
                compose.waitUntil(10_000) { shown("DXVK") }
                click(compose.onNodeWithText("DXVK"))
                click(compose.onNodeWithText(app.getString(R.string.drivers_manual)))
                compose.waitUntil(10_000) { shown(app.getString(R.string.comp_get)) }
                click(compose.onNodeWithText(app.getString(R.string.comp_get)))
                // The stored tag means the tarball was downloaded. The file is then picked by name
                // and swapped in.
                compose.waitUntil(10_000) { shown(app.getString(R.string.comp_tag_stored)) }
                click(compose.onNodeWithText("dxvk-2.4.tar.gz"))
                click(compose.onNodeWithText(app.getString(R.string.comp_swap)))
                // "In use" shows once the swap has been applied.
                compose.waitUntil(10_000) { shown(app.getString(R.string.comp_tag_in_use)) }
            }
            // The catalog may be fetched more than once, but the tarball is downloaded exactly
            // once.
            assertTrue(server.hits.getOrDefault("/components/releases", 0) >= 1)
            assertEquals(1, server.hits["/components/download/dxvk-2.4/dxvk-2.4.tar.gz"])
        }
        // The swap wrote the archive's dll over the Proton's own. The active choice for
        // GE-Proton9-1's dxvk also records the file name.
        assertEquals("dxvk 2.4", dll.readText())
        assertEquals("dxvk-2.4.tar.gz", ComponentsManager.activeChoices(app)["GE-Proton9-1"]!!["dxvk"]!!.file)
    }

    @Test
    fun restoreOriginalPutsTheProtonsOwnComponentBack() {
        val dll = proton()
        // The setup bypasses the page: the package is imported and swapped directly, and the swap
        // is confirmed before the page opens.
        val pack = File(app.cacheDir, "dxvk-2.4.tar.gz").apply { writeBytes(ReleaseServerStandIn.tarGz(listOf("x64/d3d11.dll" to "dxvk 2.4".toByteArray()))) }
        ComponentsManager.importPackage(app, pack, pack.name)
        ComponentsManager.swap(app, "GE-Proton9-1", pack.name)
        assertEquals("dxvk 2.4", dll.readText())
        page().use {
            dxvkManual()
            click(compose.onNodeWithText(app.getString(R.string.comp_restore_original)))
            // Restore asks for confirmation, which common_restore gives.
            click(compose.onNodeWithText(app.getString(R.string.common_restore)))
            // The dll's text is polled until the original content is back.
            compose.waitUntil(10_000) { dll.readText() == "proton's own" }
        }
        // The active choice no longer names the imported package.
        assertTrue(ComponentsManager.activeChoices(app)["GE-Proton9-1"]!!["dxvk"]!!.file != pack.name)
    }

    @Test
    fun importWcpStoresThePickedPackage() {
        // Registers a stream for this content URI on the shadow resolver, so the page can read it
        // as if it had been picked.
        val picked = Uri.parse("content://stand.in.files/dxvk-2.5.wcp")
        shadowOf(app.contentResolver).registerInputStream(picked, ByteArrayInputStream("dxvk 2.5".toByteArray()))
        page().use { scenario ->
            dxvkManual()
            click(compose.onNodeWithText(app.getString(R.string.comp_import_wcp)))
            scenario.onActivity { a ->
                val picker = shadowOf(a).nextStartedActivityForResult
                assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
                shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))
            }
            // The page shows the stored package without its .wcp extension, while storedFiles
            // keeps the full file name.
            compose.waitUntil(10_000) { shown("dxvk-2.5") }
        }
        assertEquals(listOf("dxvk-2.5.wcp"), ComponentsManager.storedFiles(app))
    }

    @Test
    fun anExperimentalBuildFromTheReleaseListIsInstalledAndRemoved() {
        LinuxRuntimeInstaller.catalogUrl = server.runtimeCatalog
        // A runtime and proot are installed first, as for a session.
        assertTrue(LinuxRuntimeInstaller.install(app, LinuxRuntimeInstaller.fetchRelease()!!, null))
        GuestStandIns.installProot(app)
        // StatFs on the runtime root now reports 4,000,000 total, free and available blocks, so
        // any space check sees room for the build.
        ShadowStatFs.registerStats(LinuxRuntime.rootDir(app), 4_000_000, 4_000_000, 4_000_000)
        // A 7z build, which the app unpacks itself (a tarball goes to the guest's tar, whose command line stays blank).
        val build = File(app.cacheDir, "build.7z")
        SevenZOutputFile(build).use { out ->
            out.setContentCompression(SevenZMethod.COPY)
            for (name in listOf("toolmanifest.vdf", "proton", "files/lib/wine/dxvk/x64/d3d11.dll")) {
                // Every entry sits under one top-level folder, proton-taldevik-10.0-exp1. The page
                // later shows the install as Experimental-proton-taldevik-10.0-exp1.
                out.putArchiveEntry(SevenZArchiveEntry().apply { this.name = "proton-taldevik-10.0-exp1/$name" })
                out.write(name.toByteArray())
                out.closeArchiveEntry()
            }
        }
        // The asset keeps a .tar.xz name while its bytes are the 7z built above.
        server.addProtonRelease("10.0-exp1", "proton-taldevik-10.0-exp1.tar.xz", build.readBytes())
        page().use {
            compose.waitUntil(10_000) { shown("10.0-exp1") }
            click(compose.onNodeWithText(app.getString(R.string.comp_get)))
            // The install is done once the installed entry shows and the offered release with that
            // tag is gone.
            compose.waitUntil(20_000) { shown("Experimental-proton-taldevik-10.0-exp1") && !shown("10.0-exp1") }
            assertEquals("10.0-exp1", ExperimentalProtons.installed(app).single().releaseTag)
            click(compose.onNodeWithContentDescription(app.getString(R.string.common_delete)))
            // Delete asks for confirmation, which the remove button gives.
            click(compose.onNodeWithText(app.getString(R.string.store_remove)))
            compose.waitUntil(10_000) { !shown("Experimental-proton-taldevik-10.0-exp1") }
        }
        assertTrue(ExperimentalProtons.installed(app).isEmpty())
        // The build was downloaded exactly once.
        assertEquals(1, server.hits["/proton/download/10.0-exp1/proton-taldevik-10.0-exp1.tar.xz"])
    }

    /** A session that starts while a newer build of an installed tool is unpacking keeps the tool it started with. */
    @Test
    fun aSessionStartedDuringUnpackingKeepsTheLiveBuild() {
        LinuxRuntimeInstaller.catalogUrl = server.runtimeCatalog
        assertTrue(LinuxRuntimeInstaller.install(app, LinuxRuntimeInstaller.fetchRelease()!!, null))
        GuestStandIns.installProot(app)
        ShadowStatFs.registerStats(LinuxRuntime.rootDir(app), 4_000_000, 4_000_000, 4_000_000)
        // Each build fills the same folder, proton-taldevik-mine, and writes the given text into
        // proton and files/version, so the live file tells which build is in place.
        fun build(proton: String) = File(app.cacheDir, "build.7z").also { archive ->
            SevenZOutputFile(archive).use { out ->
                out.setContentCompression(SevenZMethod.COPY)
                for ((name, text) in listOf("toolmanifest.vdf" to "manifest", "proton" to proton, "files/version" to proton)) {
                    out.putArchiveEntry(SevenZArchiveEntry().apply { this.name = "proton-taldevik-mine/$name" })
                    out.write(text.toByteArray())
                    out.closeArchiveEntry()
                }
            }
        }
        // The first install returns null, which here stands for success.
        assertEquals(null, ExperimentalProtons.installFromFile(app, build("first")) { _, _ -> })
        // Path of the installed proton script. It is read at the end to see whether the second
        // build replaced it.
        val live = File(LinuxRuntime.rootDir(app), "${SteamDownloadMonitor.STEAM_HOMES[0]}/compatibilitytools.d/" +
            ExperimentalProtons.installed(app).single().dir + "/proton")
        // The unpacking step is reported a second time after the running check: the session starts then.
        var unpacking = 0
        val result = try {
            // The step callback counts unpacking reports and sets SessionState.running on the
            // second one.
            ExperimentalProtons.installFromFile(app, build("second")) { step, _ ->
                if (step == app.getString(R.string.xproton_unpacking) && ++unpacking == 2) SessionState.running = true
            }
        } finally {
            // SessionState.running is global, so it is reset even if installFromFile throws.
            SessionState.running = false
        }
        assertEquals(2, unpacking)
        // The second install returns the session-started message instead of null, and the live
        // script still reads "first".
        assertEquals(app.getString(R.string.pextra_session_started), result)
        assertEquals("first", live.readText())
    }
}
