package com.taldevik.launcher.stores.itch

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAccounts
import com.taldevik.launcher.stores.StoreGameSidecar
import com.taldevik.launcher.stores.StoreHosts
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.download.DownloadQueue
import com.taldevik.launcher.stores.download.DownloadStage
import com.taldevik.launcher.stores.download.DownloadState
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import stubs.stores.StoreServerStandIn
import java.io.File
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random

/** The itch.io jobs run through the project's own code against the stores' stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ItchStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var standIn: StoreServerStandIn

    private val key = "K".repeat(40)
    private val pilot = "itch:101"

    @Before
    fun start() {
        val itch = File(tmp.root, "itch").apply { mkdirs() }
        File(itch, "profile.json").writeText(JSONObject().put("api_key", key)
            .put("user", JSONObject().put("id", 7).put("username", "taldev").put("display_name", "Tal Devik")).toString())
        File(itch, "owned.tsv").writeText("9001\t101\n")
        game(itch, 101, "Star Pilot", 0)
        game(itch, 102, "Moon Garden", 300)
        // The Windows build: a zip holding the game's exe and 16 MB of data, so a download takes a while.
        val zip = File(itch, "games/101/uploads/5001/StarPilot.zip").apply { parentFile!!.mkdirs() }
        ZipOutputStream(zip.outputStream()).use { out ->
            for ((name, data) in listOf("Star Pilot/StarPilot.exe" to "MZ-star-pilot".toByteArray(), "Star Pilot/data.pak" to Random(1).nextBytes(16 shl 20))) {
                out.putNextEntry(ZipEntry(name).apply {
                    method = ZipEntry.STORED; size = data.size.toLong(); compressedSize = size
                    crc = CRC32().apply { update(data) }.value
                })
                out.write(data)
                out.closeEntry()
            }
        }
        standIn = StoreServerStandIn(tmp.root)
        StoreHosts.base = standIn.base
        StoresState.register(ItchBackend)
        // A fresh start: the state objects outlive a test, the app's files do not.
        StoresState.accounts.clear()
        StoresState.library.clear()
    }

    @After
    fun stop() {
        standIn.close()
        StoreHosts.base = null
    }

    private fun game(itch: File, id: Int, title: String, price: Int) {
        File(itch, "games/$id").mkdirs()
        File(itch, "games/$id/game.json").writeText(JSONObject().put("id", id).put("title", title).put("min_price", price)
            .put("url", "https://taldev.itch.io/$id").put("user", JSONObject().put("username", "taldev")).toString())
    }

    /** Waits for [condition], running what background threads posted to the main thread. */
    private fun await(what: String, condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > until) throw AssertionError("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /** Signs in and syncs the owned games; the owned Star Pilot. */
    private fun ownedPilot(): CatalogItem {
        assertNull(ItchAuth.signIn(context, key))
        ItchBackend.syncLibrary(context, false)
        await("the owned games") { StoresState.library[Store.ITCH] != null && Store.ITCH !in StoresState.status }
        return StoresState.library[Store.ITCH]!!.single()
    }

    /** Waits until the install of [key] is partway through its download. */
    private fun awaitHalfway(key: String) {
        val until = System.currentTimeMillis() + 20_000
        // No pause between looks: the download takes only a moment.
        while (DownloadQueue.entry(key)?.let { it.stage == DownloadStage.DOWNLOAD && it.bytesDone > 0 && it.bytesDone < it.bytesTotal } != true) {
            if (System.currentTimeMillis() > until) throw AssertionError("timed out waiting for the download to be halfway")
        }
    }

    @Test
    fun signingInShowsTheAccountAndSigningOutDropsIt() {
        assertEquals("itch.io did not accept the API key", ItchAuth.signIn(context, "W".repeat(40)))
        assertNull(StoresState.accounts[Store.ITCH])
        assertEquals("", ItchAuth.key(context))

        assertNull(ItchAuth.signIn(context, key))
        assertEquals("Tal Devik", StoreAccounts.signedInAs(context, Store.ITCH))
        assertEquals("Tal Devik", StoresState.accounts[Store.ITCH])
        assertEquals(key, ItchAuth.key(context))

        StoresState.signOut(context, Store.ITCH)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(StoresState.isSignedIn(Store.ITCH))
        assertEquals("", ItchAuth.key(context))
    }

    @Test
    fun ownedGamesAreListedKeptAfterARestartAndFoundBySearch() {
        val owned = ownedPilot()
        assertEquals("Star Pilot", owned.title)
        assertEquals("9001", owned.extra["downloadKeyId"])
        assertTrue(owned.owned)

        // After a restart the list is read back from the cache before any sync answers.
        StoresState.library.clear()
        StoresState.loadLibrary(context, Store.ITCH)
        assertEquals(listOf("Star Pilot"), StoresState.library[Store.ITCH]?.map { it.title })

        assertEquals(listOf(owned.key), ItchBackend.search(context, "pilot").map { it.key })
        val moon = ItchBackend.search(context, "moon").single()
        assertEquals("Moon Garden", moon.title)
        assertFalse(moon.owned)
    }

    @Test
    fun installingThroughTheQueueShowsProgressListsTheGameAndUninstallRemovesIt() {
        val item = ownedPilot()
        StoresState.install(context, item, null)
        awaitHalfway(pilot)
        assertEquals(DownloadState.RUNNING, DownloadQueue.entry(pilot)!!.state)
        await("the install to finish") { DownloadQueue.entry(pilot) == null && StoresState.installedGame(Store.ITCH, "101") != null }

        val game = StoresState.installedGame(Store.ITCH, "101")!!
        assertTrue(game.sidecar.isInstalled)
        assertEquals("Star Pilot/StarPilot.exe", game.sidecar.exe)
        assertTrue(File(game.folder, game.sidecar.exe).isFile)
        assertEquals("5001", game.sidecar.extra["uploadId"])
        assertEquals(game.sidecar, StoreGameSidecar.find(context, Store.ITCH, "101"))
        // The library marks an owned store game installed when its key is among StoresState.installed.
        assertTrue(pilot in StoresState.installed.map { it.key })

        StoresState.uninstall(context, game)
        await("the uninstall") { StoresState.installedGame(Store.ITCH, "101") == null && pilot !in StoresState.uninstalling }
        assertFalse(game.folder.exists())
    }

    @Test
    fun cancellingHalfwayDropsTheRowAndItsFiles() {
        val item = ownedPilot()
        StoresState.install(context, item, null)
        awaitHalfway(pilot)
        val folder = StoreInstallRoot.folderFor(context, Store.ITCH, item.id, item.title, StoreInstallRoot.targets(context).first().root)
        val scratch = StoreInstallRoot.scratchDir(context, Store.ITCH, item.id)
        assertTrue(folder.isDirectory && scratch.isDirectory)

        DownloadQueue.cancel(pilot)
        await("the row and the files to go") { DownloadQueue.entry(pilot) == null && !folder.exists() && !scratch.exists() }
        assertNull(StoresState.installedGame(Store.ITCH, "101"))
        assertNull(StoreGameSidecar.find(context, Store.ITCH, "101"))
    }

    @Test
    fun tooLittleFreeSpaceIsNotCheckedByTheItchInstall() {
        val item = ownedPilot()
        // The install target's volume has 40 KB free, far less than the 16 MB game.
        val root = StoreInstallRoot.targets(context).first().root
        var volume: File = root
        while (!volume.exists()) volume = volume.parentFile!!
        ShadowStatFs.registerStats(volume, 100, 10, 10)
        val target = StoreInstallRoot.targets(context).first()
        assertEquals(40_960L, target.freeBytes)
        // itch.io lists no sizes, so the install dialog does not mark the target as too small,
        // and the itch.io job itself never reads the free space: the install goes ahead.
        assertEquals(0L, StoreInstallRoot.estimatedBytesNeeded(item))
        assertFalse(StoreInstallRoot.insufficientSpace(StoreInstallRoot.estimatedBytesNeeded(item), target.freeBytes))

        StoresState.install(context, item, target.root)
        await("the install to end") { DownloadQueue.entry(pilot) == null && StoresState.installedGame(Store.ITCH, "101") != null }
        assertTrue(StoresState.installedGame(Store.ITCH, "101")!!.sidecar.isInstalled)
    }
}
