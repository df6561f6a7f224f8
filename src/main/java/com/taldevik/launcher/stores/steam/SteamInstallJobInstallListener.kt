/*
 * Forwards an engine install's progress to a queue job and hands its final answer to a thread
 * waiting on the latch. Within each stage, readings below the highest one shown are dropped.
 * DOWNLOAD readings go to the job's byte progress; other stages set the job's stage and show byte
 * progress when a total is known.
 */
package com.taldevik.launcher.stores.steam

import com.taldevik.launcher.stores.download.DownloadQueue
import com.taldevik.launcher.stores.download.DownloadStage
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/** Shows the engine's install progress on the queue job.
 *
 *  The counter restarts with each stage, and progress that goes backwards
 *  within a stage is not shown. */
internal class SteamInstallJobInstallListener(
    private val handle: DownloadQueue.JobHandle,
    private val answer: AtomicReference<String>,
    private val succeeded: AtomicBoolean,
    private val done: CountDownLatch,
) : SteamInstallListener {
    private var stage: DownloadStage? = null
    private var shown = -1L

    override fun onProgress(doneBytes: Long, totalBytes: Long, phase: String?) {
        synchronized(this) {
            val stage = SteamLibraryFolders.stageOf(phase.orEmpty())
            if (stage != this.stage) {
                this.stage = stage
                // Reset below zero so the first reading of a new stage, even 0, passes the check
                // below.
                shown = -1
            }
            // For example, 500 then 400 in one stage: 400 is dropped.
            if (doneBytes < shown) return
            shown = doneBytes
            if (stage == DownloadStage.DOWNLOAD) {
                handle.progress(doneBytes, totalBytes)
            } else {
                handle.stage(stage)
                if (totalBytes > 0) handle.stageProgress(doneBytes, totalBytes, inBytes = true)
            }
        }
    }

    override fun onComplete(ok: Boolean, result: String?) {
        answer.set(result.orEmpty())
        succeeded.set(ok)
        // Count down last, so a thread released by the latch sees both the answer and the flag.
        done.countDown()
    }
}
