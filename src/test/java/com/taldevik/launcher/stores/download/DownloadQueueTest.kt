/*
 * Runs DownloadQueue through three cases: a pause and resume sent back to back, a failed install
 * that is retried, and a cancel that arrives while the job is still being built. start writes an
 * itch account, one ownership row and two uploads under tmp.root, then serves them through
 * StoreServerStandIn and signs in. install syncs the library and enqueues game 101 through
 * StoresState. Each test polls with await, which idles the Robolectric main looper on every pass
 * so that updates posted there get delivered.
 */
package com.taldevik.launcher.stores.download

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreHosts
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.itch.ItchAuth
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.stores.StoreServerStandIn
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random
import org.junit.Assert.assertFalse
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The download queue's own turns, on an itch.io install (its store job, against the stores'
 * stand-in server): a paid game owned through a download key, with a Windows and a newer Linux build.
 */
@RunWith(RobolectricTestRunner::class)
class DownloadQueueTest {
    /**
     * Each test gets a fresh root, which StoreServerStandIn reads as its store data.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var standIn: StoreServerStandIn
    /**
     * The same 40-character key goes into profile.json and into ItchAuth.signIn, so the account on
     * disk and the sign-in agree.
     */
    private val key = "K".repeat(40)
    /**
     * The queue key under which the tests look up game 101's entry.
     */
    private val pilot = "itch:101"
    /**
     * 2 shl 20 is 2,097,152 bytes of random data. Deflate cannot shrink random bytes, so the zip
     * stays about this size and half of it falls mid-transfer.
     */
    private val zipSize = 2L shl 20

    @Before
    fun start() {
        val itch = File(tmp.root, "itch").apply { mkdirs() }
        File(itch, "profile.json").writeText(JSONObject().put("api_key", key)
            .put("user", JSONObject().put("id", 7).put("username", "taldev")).toString())
        // One tab-separated row, pairing 9001 with game 101.
        File(itch, "owned.tsv").writeText("9001\t101\n")
        File(itch, "games/101/game.json").apply { parentFile!!.mkdirs() }
            .writeText(JSONObject().put("id", 101).put("title", "Star Pilot").put("min_price", 300).toString())
        val zip = File(itch, "games/101/uploads/5001/StarPilot.zip").apply { parentFile!!.mkdirs() }
        ZipOutputStream(zip.outputStream()).use { out ->
            for ((name, data) in listOf("StarPilot.exe" to "MZ".toByteArray(), "data.pak" to Random(1).nextBytes(zipSize.toInt()))) {
                out.putNextEntry(ZipEntry(name))
                out.write(data)
                out.closeEntry()
            }
        }
        // The Linux build is dated 60 s after the zip, so it is the newer upload. installed()
        // still expects StarPilot.exe, so the install must pick the Windows build.
        File(itch, "games/101/uploads/5002/StarPilot-linux.tar.gz").apply { parentFile!!.mkdirs(); writeText("ELF") }
            .setLastModified(zip.lastModified() + 60_000)
        standIn = StoreServerStandIn(tmp.root)
        StoreHosts.base = standIn.base
        // Cleared so that a library left by an earlier test cannot satisfy install's wait early.
        StoresState.library.clear()
        // The test treats a null result as a successful sign-in with key.
        assertNull(ItchAuth.signIn(context, key))
    }

    @After
    fun stop() {
        standIn.close()
        StoreHosts.base = null
    }

    /**
     * Checks condition every 10 ms for up to 20,000 ms and idles the main looper between checks.
     * On timeout it throws an AssertionError that names what.
     */
    private fun await(what: String, condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        while (!condition()) {
            if (System.currentTimeMillis() > until) throw AssertionError("timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Reads the owned games as the store page does, and installs Star Pilot from them once [before] has run. */
    private fun install(before: () -> Unit = {}) {
        // The sync's result is not returned; install waits for it to appear in
        // StoresState.library.
        StoresState.backend(Store.ITCH)!!.syncLibrary(context, true)
        await("the owned games") { StoresState.library[Store.ITCH] != null }
        // Runs after the library is read but before the install starts, so a test can change hosts
        // between the two steps.
        before()
        // single throws if game 101 is missing or listed twice.
        StoresState.install(context, StoresState.library[Store.ITCH]!!.single { it.id == "101" }, null)
    }

    /**
     * Counts as done only once the queue has dropped the entry and the sidecar names the Windows
     * exe.
     */
    private fun installed() = DownloadQueue.entry(pilot) == null &&
        StoresState.installedGame(Store.ITCH, "101")?.sidecar?.exe?.endsWith("StarPilot.exe") == true

    @Test
    fun resumingBeforeThePausedJobHasStoppedStillResumes() {
        // Half of zipSize is 1,048,576 bytes. The transfer is held there until release() is
        // called.
        standIn.holdAt = zipSize / 2
        install()
        // Waits for bytes to be moving in the DOWNLOAD stage, so the pause reaches a running job.
        await("the download to be halfway") { DownloadQueue.entry(pilot)?.let { it.stage == DownloadStage.DOWNLOAD && it.bytesDone > 0 } == true }
        DownloadQueue.pause(pilot)
        // Resumes straight after the pause, while the paused job is still blocked.
        DownloadQueue.resume(context, pilot)
        standIn.release() // the job stops only now
        await("the resumed install to finish") { installed() }
    }

    @Test
    fun aFailedInstallIsRetried() {
        // The library was already synced against standIn, so only the install's own requests go to
        // the unreachable base.
        install { StoreHosts.base = "http://127.0.0.1:9" } // itch.io out of reach
        await("the install to fail") { DownloadQueue.entry(pilot)?.state == DownloadState.FAILED }
        // The base is restored before the retry, so only the first attempt fails.
        StoreHosts.base = standIn.base
        DownloadQueue.retry(context, pilot)
        await("the retried install to finish") { installed() }
    }

    @Test
    fun aCancelWhileTheJobIsStillBeingBuiltStopsIt() {
        // building counts down when the factory starts, built lets the factory return, ended
        // counts down when run finishes, and ran records whether run got past the stopped check.
        val building = CountDownLatch(1)
        val built = CountDownLatch(1)
        val ended = CountDownLatch(1)
        val ran = AtomicBoolean(false)
        val entry = DownloadEntry(Store.ITCH, "202", "Slow Build")
        // The factory blocks on built. enqueue must therefore run it off the test thread, or the
        // await below could never be reached.
        DownloadQueue.enqueue(context, entry) {
            building.countDown()
            built.await()
            object : DownloadQueue.DownloadJob {
                @Volatile var stopped = false
                override fun run(handle: DownloadQueue.JobHandle): String? {
                    // finally counts ended down on both return paths.
                    try { return if (stopped) null else { ran.set(true); "/games/slow" } } finally { ended.countDown() }
                }
                override fun cancel(deleteFiles: Boolean) { stopped = true }
            }
        }
        await("the job to be built") { building.count == 0L }
        // The cancel arrives while the factory is still blocked, so no job object exists yet.
        DownloadQueue.cancel(entry.key)
        // Lets the factory return its job only after the cancel.
        built.countDown()
        await("the job to end") { ended.count == 0L && DownloadQueue.entry(entry.key) == null }
        // ran is false only if run saw stopped set, which shows the cancel reached the job built
        // after it.
        assertFalse(ran.get())
    }
}
