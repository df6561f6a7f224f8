package com.taldevik.launcher.stores.download

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreInstallRoot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class DownloadQueueTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val builds = AtomicInteger()

    /** Downloads half, then waits until [go] (or a cancel) before finishing. */
    private class HalfwayJob(private val cancelReleases: Boolean = true) : DownloadQueue.DownloadJob {
        val halfway = CountDownLatch(1)
        val go = CountDownLatch(1)
        val ended = CountDownLatch(1)
        @Volatile var cancelledWith: Boolean? = null

        override fun run(handle: DownloadQueue.JobHandle): String? = try {
            handle.stage(DownloadStage.DOWNLOAD)
            handle.progress(50, 100)
            halfway.countDown()
            go.await(10, TimeUnit.SECONDS)
            if (cancelledWith != null) null else {
                handle.progress(100, 100)
                "/games/done"
            }
        } finally {
            ended.countDown()
        }

        override fun cancel(deleteFiles: Boolean) {
            cancelledWith = deleteFiles
            if (cancelReleases) go.countDown()
        }
    }

    private fun entry(id: String) = DownloadEntry(Store.GOG, id, "Game $id")

    private fun enqueue(id: String, jobs: List<HalfwayJob>) =
        DownloadQueue.enqueue(context, entry(id)) { jobs[builds.getAndIncrement()] }

    private fun await(what: String, condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > until) throw AssertionError("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /** True once the queue's worker has let go of every job. */
    private fun workerIdle() = Thread.getAllStackTraces().keys.none { it.name == "store-downloads" && it.isAlive }

    @Test
    fun anInstallReportsProgressAndFinishes() {
        val job = HalfwayJob()
        enqueue("1", listOf(job))
        assertTrue(job.halfway.await(10, TimeUnit.SECONDS))
        val running = DownloadQueue.entry("gog:1")!!
        assertEquals(DownloadState.RUNNING, running.state)
        assertEquals(50, running.percent)

        job.go.countDown()
        await("the row to go") { DownloadQueue.entry("gog:1") == null }
        assertFalse(DownloadQueue.isActive("gog:1"))
    }

    @Test
    fun cancellingHalfwayStopsTheJobDeletingItsFilesAndDropsTheRow() {
        val job = HalfwayJob()
        enqueue("2", listOf(job))
        assertTrue(job.halfway.await(10, TimeUnit.SECONDS))

        DownloadQueue.cancel("gog:2")
        assertTrue(job.ended.await(10, TimeUnit.SECONDS))
        assertEquals(true, job.cancelledWith)
        await("the row to go") { DownloadQueue.entry("gog:2") == null }
    }

    @Test
    fun tooLittleFreeSpaceFailsTheRowAndRetryBuildsTheJobAgain() {
        // The space check of the store installers, inside the job as the Epic client installer does it.
        val root = File(context.cacheDir, "Games")
        ShadowStatFs.registerStats(context.cacheDir, 100, 10, 10)
        val free = StoreInstallRoot.availableBytes(root)
        assertEquals(40_960L, free)
        assertFalse(StoreInstallRoot.insufficientSpace(0L, free)) // an unknown size never blocks
        val needed = 1L shl 30
        val spaceJob = object : DownloadQueue.DownloadJob {
            override fun run(handle: DownloadQueue.JobHandle): String? {
                builds.incrementAndGet()
                if (StoreInstallRoot.insufficientSpace(needed, StoreInstallRoot.availableBytes(root))) {
                    throw IllegalStateException("Not enough space")
                }
                return root.path
            }
            override fun cancel(deleteFiles: Boolean) = Unit
        }
        DownloadQueue.enqueue(context, entry("3")) { spaceJob }
        await("the row to fail") { DownloadQueue.entry("gog:3")?.state == DownloadState.FAILED }
        assertEquals("Not enough space", DownloadQueue.entry("gog:3")!!.error)
        assertFalse(DownloadQueue.isActive("gog:3"))

        DownloadQueue.retry(context, "gog:3")
        await("the job to run again") { builds.get() == 2 }

        // A failure recorded before queueing (the Steam store's space check) retries through its own action.
        var asked = 0
        DownloadQueue.recordFailed(context, entry("4"), "Not enough space") { asked++ }
        DownloadQueue.retry(context, "gog:4")
        assertEquals(1, asked)
        assertNull(DownloadQueue.entry("gog:4"))
    }

    @Test
    fun aPausedInstallIsBuiltAgainWhenResumed() {
        val first = HalfwayJob()
        val second = HalfwayJob().apply { go.countDown() }
        enqueue("5", listOf(first, second))
        assertTrue(first.halfway.await(10, TimeUnit.SECONDS))

        DownloadQueue.pause("gog:5")
        assertTrue(first.ended.await(10, TimeUnit.SECONDS))
        assertEquals(false, first.cancelledWith)
        await("the job to stop") { workerIdle() }
        assertEquals(DownloadState.PAUSED, DownloadQueue.entry("gog:5")?.state)

        DownloadQueue.resume(context, "gog:5")
        await("the resumed install to finish") { DownloadQueue.entry("gog:5") == null }
        assertEquals(2, builds.get())
    }

    @Test
    fun resumingBeforeThePausedJobHasStoppedStillResumes() {
        val first = HalfwayJob(cancelReleases = false)
        val second = HalfwayJob().apply { go.countDown() }
        enqueue("6", listOf(first, second))
        assertTrue(first.halfway.await(10, TimeUnit.SECONDS))

        DownloadQueue.pause("gog:6")
        DownloadQueue.resume(context, "gog:6")
        first.go.countDown() // the job stops only now
        await("the queue to settle") { workerIdle() }
        assertNull("the resume was lost", DownloadQueue.entry("gog:6")?.state)
        assertEquals(2, builds.get())
    }
}
