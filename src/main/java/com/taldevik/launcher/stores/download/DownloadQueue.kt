package com.taldevik.launcher.stores.download

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.taldevik.launcher.stores.StoresState
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/**
 * The store install queue. Installs run one at a time on a worker thread, each as a
 * [DownloadJob] the queue builds from the factory given to [enqueue], so a paused install is
 * built again when resumed and picks up from what is on disk. The rows are published to
 * [StoresState.downloads] and saved through [SavedQueue].
 */
object DownloadQueue {
    private const val TAG = "StoreDownloads"
    private const val PUBLISH_MS = 250L

    /** One install. */
    interface DownloadJob {
        /**
         * Does the install, reporting through [handle]. Returns the installed folder's path, or
         * null when it stopped early (paused or cancelled); throws with a message to show when it
         * fails.
         */
        fun run(handle: JobHandle): String?

        /** Stops [run] soon; [deleteFiles] removes what it wrote (a cancel, not a pause). */
        fun cancel(deleteFiles: Boolean)
    }

    private class Slot(
        var entry: DownloadEntry,
        var factory: (() -> DownloadJob)?,
        var retry: (() -> Unit)? = null,
    ) {
        var job: DownloadJob? = null
        var handle: JobHandle? = null
        @Volatile var stopping: DownloadState? = null
        @Volatile var cancelled = false
    }

    private val lock = Object()
    private val slots = LinkedHashMap<String, Slot>()
    private val held = HashSet<String>()
    private val removing = HashSet<String>()
    private var worker: Thread? = null
    private var app: Context? = null

    /** The reporting side a job writes its progress to. */
    class JobHandle internal constructor(private val key: String) {
        private var lastPublish = 0L
        private var speedMark = 0L
        private var speedBytes = 0L

        /** Moves to [stage], with an optional line about it. */
        fun stage(stage: DownloadStage, text: String? = null) =
            update(force = true) { it.copy(stage = stage, detail = text, stageDone = 0L, stageTotal = 0L, files = 0, filesTotal = 0) }

        /** Download progress in bytes, with an optional line. */
        fun progress(done: Long, total: Long, text: String? = null) {
            val now = SystemClock.elapsedRealtime()
            var speed: Long? = null
            if (speedMark == 0L || done < speedBytes) { speedMark = now; speedBytes = done }
            else if (now - speedMark >= 1000) {
                speed = (done - speedBytes) * 1000 / (now - speedMark)
                speedMark = now; speedBytes = done
            }
            update(force = done >= total && total > 0) {
                it.copy(
                    stage = DownloadStage.DOWNLOAD, bytesDone = done, bytesTotal = total,
                    detail = text ?: it.detail.takeIf { _ -> it.stage == DownloadStage.DOWNLOAD },
                    speedBps = speed ?: it.speedBps,
                )
            }
        }

        /** Progress within the current stage: steps, or bytes when [inBytes]. */
        fun stageProgress(done: Long, total: Long, files: Int = 0, filesTotal: Int = 0, inBytes: Boolean = false) =
            update(force = done >= total) {
                it.copy(stageDone = done, stageTotal = total, files = files, filesTotal = filesTotal, stageInBytes = inBytes)
            }

        fun stageProgress(done: Int, total: Int) = stageProgress(done.toLong(), total.toLong())

        /** The bytes the install takes on disk. */
        fun diskSize(bytes: Long) = update(force = true) { it.copy(diskBytes = bytes) }

        /** Whether pause and cancel may stop the job now. */
        fun interruptible(allowed: Boolean) = update(force = true) { it.copy(interruptible = allowed) }

        /** A line for the stores log. */
        fun log(line: String) = StoresState.logLine(line)

        private fun update(force: Boolean, change: (DownloadEntry) -> DownloadEntry) {
            synchronized(lock) {
                val slot = slots[key] ?: return
                slot.entry = change(slot.entry)
            }
            val now = SystemClock.elapsedRealtime()
            if (force || now - lastPublish >= PUBLISH_MS) {
                lastPublish = now
                publish(save = false)
            }
        }
    }

    /** Threads named [name]-n for a job's own download pool. */
    fun workerFactory(name: String): ThreadFactory {
        val n = AtomicInteger()
        return ThreadFactory { r -> Thread(r, "$name-${n.incrementAndGet()}").apply { isDaemon = true } }
    }

    /**
     * Queues [entry]; [factory] builds its job when its turn comes. An install already queued or
     * running for the same game is left alone; a failed row is replaced.
     */
    fun enqueue(context: Context, entry: DownloadEntry, factory: () -> DownloadJob) {
        synchronized(lock) {
            app = context.applicationContext
            val key = entry.key
            if (key in removing) {
                Log.i(TAG, "$key is being removed; not queued")
                return
            }
            val existing = slots[key]
            if (existing != null && existing.entry.isActive) return
            val paused = held.remove(key)
            slots.remove(key)
            slots[key] = Slot(
                entry.copy(
                    state = if (paused) DownloadState.PAUSED else DownloadState.QUEUED,
                    error = null, queuedAt = System.currentTimeMillis(),
                ),
                factory,
            )
        }
        publish(save = true)
        schedule()
    }

    /** Shows [entry] as failed with [message]; [retry] runs when the user retries it. */
    fun recordFailed(context: Context, entry: DownloadEntry, message: String, retry: (() -> Unit)? = null) {
        synchronized(lock) {
            app = context.applicationContext
            held.remove(entry.key)
            slots.remove(entry.key)
            slots[entry.key] = Slot(entry.copy(state = DownloadState.FAILED, error = message), null, retry)
        }
        StoresState.logLine("${entry.store.label}: ${entry.name}: $message")
        publish(save = true)
    }

    /** Retries the failed install [key]: its retry action, or its job again. */
    fun retry(context: Context, key: String) {
        val slot = synchronized(lock) { slots[key] } ?: return
        if (slot.entry.state != DownloadState.FAILED) return
        val retry = slot.retry
        val factory = slot.factory
        when {
            retry != null -> { dismiss(key); retry() }
            factory != null -> enqueue(context, slot.entry, factory)
        }
    }

    /** Removes the failed row [key]. */
    fun dismiss(key: String) {
        synchronized(lock) {
            if (slots[key]?.entry?.state == DownloadState.FAILED) slots.remove(key)
        }
        publish(save = true)
    }

    /** Pauses [key]: a running job is stopped keeping its files, a queued one waits. */
    fun pause(key: String) {
        val job = synchronized(lock) {
            val slot = slots[key] ?: return
            if (!slot.entry.isActive || slot.entry.state == DownloadState.PAUSED) return
            if (!slot.entry.interruptible) return
            slot.entry = slot.entry.copy(state = DownloadState.PAUSED, speedBps = 0L)
            slot.stopping = DownloadState.PAUSED
            slot.job
        }
        runCatching { job?.cancel(false) }
        publish(save = true)
    }

    /** Resumes the paused [key]. */
    fun resume(context: Context, key: String) {
        synchronized(lock) {
            app = context.applicationContext
            held.remove(key)
            val slot = slots[key] ?: return
            if (slot.entry.state != DownloadState.PAUSED) return
            slot.entry = slot.entry.copy(state = DownloadState.QUEUED)
            slot.stopping = null
        }
        publish(save = true)
        schedule()
    }

    /** Cancels [key]: the job stops and removes what it wrote, and the row goes. */
    fun cancel(key: String) {
        val job = synchronized(lock) {
            held.remove(key)
            val slot = slots[key] ?: return
            if (!slot.entry.interruptible && slot.job != null) return
            slot.cancelled = true
            val running = slot.job
            if (running == null && slot.entry.state != DownloadState.RUNNING) slots.remove(key) else slot.stopping = DownloadState.QUEUED
            running
        }
        runCatching { job?.cancel(true) }
        publish(save = true)
    }

    /** Makes the next [enqueue] of [key] start paused (a saved paused install). */
    fun holdPaused(key: String) {
        synchronized(lock) { held.add(key) }
    }

    /** Forgets a held or paused [key] that is not running. */
    fun dropHeld(key: String) {
        synchronized(lock) {
            held.remove(key)
            val slot = slots[key]
            if (slot != null && slot.job == null && slot.entry.state == DownloadState.PAUSED) slots.remove(key)
        }
        publish(save = true)
    }

    /**
     * Stops [key]'s install before its game is removed and blocks new installs of it until
     * [releaseRemoval]. False when the job can't be stopped (it is in a step that must finish).
     */
    fun stopForRemoval(context: Context, key: String): Boolean {
        val job: DownloadJob?
        synchronized(lock) {
            val slot = slots[key]
            if (slot != null && slot.job != null && !slot.entry.interruptible) return false
            removing.add(key)
            held.remove(key)
            job = slot?.job
            if (slot != null) {
                slot.cancelled = true
                if (job == null && slot.entry.state != DownloadState.RUNNING) slots.remove(key) else slot.stopping = DownloadState.QUEUED
            }
        }
        runCatching { job?.cancel(false) }
        // Wait (up to a minute) for the running job to let go of the folder.
        val until = SystemClock.elapsedRealtime() + 60_000
        while (synchronized(lock) { slots[key]?.let { it.job != null || it.entry.state == DownloadState.RUNNING } == true } && SystemClock.elapsedRealtime() < until) {
            Thread.sleep(100)
        }
        synchronized(lock) { slots.remove(key) }
        publish(save = true)
        return true
    }

    fun releaseRemoval(key: String) {
        synchronized(lock) { removing.remove(key) }
    }

    /** The row for [key], or null. */
    fun entry(key: String): DownloadEntry? = synchronized(lock) { slots[key]?.entry }

    /** True when [key] is queued, running or paused. */
    fun isActive(key: String): Boolean = synchronized(lock) { slots[key]?.entry?.isActive == true }

    /** True when any install is queued, running or paused. */
    fun anyActive(): Boolean = synchronized(lock) { slots.values.any { it.entry.isActive } }

    private fun schedule() {
        synchronized(lock) {
            if (worker != null) return
            if (slots.values.none { it.entry.state == DownloadState.QUEUED }) return
            worker = Thread(::work, "store-downloads").also { it.start() }
        }
    }

    private fun work() {
        while (true) {
            val key: String
            val slot: Slot
            synchronized(lock) {
                val next = slots.entries.firstOrNull { it.value.entry.state == DownloadState.QUEUED && it.value.factory != null }
                if (next == null) {
                    worker = null
                    return
                }
                key = next.key
                slot = next.value
                slot.stopping = null
                slot.cancelled = false
                slot.entry = slot.entry.copy(state = DownloadState.RUNNING, error = null, speedBps = 0L)
                slot.handle = JobHandle(key)
            }
            publish(save = true)
            val job = try {
                slot.factory!!.invoke()
            } catch (t: Throwable) {
                finish(key, slot, null, t)
                continue
            }
            synchronized(lock) { slot.job = job }
            // A pause or cancel that came while the job was being built.
            slot.stopping?.let { runCatching { job.cancel(slot.cancelled) } }
            var result: String? = null
            var failure: Throwable? = null
            try {
                result = job.run(slot.handle!!)
            } catch (t: Throwable) {
                failure = t
            }
            finish(key, slot, result, failure)
        }
    }

    private fun finish(key: String, slot: Slot, result: String?, failure: Throwable?) {
        val app = this.app
        var done = false
        synchronized(lock) {
            slot.job = null
            slot.handle = null
            val current = slots[key]
            when {
                current !== slot -> Unit
                slot.cancelled -> slots.remove(key)
                slot.stopping == DownloadState.PAUSED || slot.entry.state == DownloadState.PAUSED ->
                    slot.entry = slot.entry.copy(state = DownloadState.PAUSED, speedBps = 0L)
                slot.entry.state == DownloadState.QUEUED -> Unit // resumed while stopping
                failure != null -> {
                    val message = failure.message?.takeIf { it.isNotBlank() } ?: failure.javaClass.simpleName
                    slot.entry = slot.entry.copy(state = DownloadState.FAILED, error = message, speedBps = 0L)
                }
                else -> {
                    // Finished, or stopped by the job itself (it returns null when cancelled).
                    slots.remove(key)
                    done = result != null
                }
            }
            slot.stopping = null
        }
        val name = slot.entry.name
        val label = slot.entry.store.label
        when {
            failure != null && !slot.cancelled -> {
                Log.w(TAG, "$key failed", failure)
                StoresState.logLine("$label: install of $name failed: ${failure.message ?: failure.javaClass.simpleName}")
            }
            done -> {
                StoresState.logLine("$label: installed $name${result?.let { " in $it" } ?: ""}")
                app?.let { StoresState.notifyLibraryChanged(it) }
            }
        }
        publish(save = true)
    }

    /** Copies the rows to [StoresState] (and to the saved queue when [save]). */
    private fun publish(save: Boolean) {
        val rows = synchronized(lock) { slots.values.map { it.entry } }
        StoresState.latestDownloads = rows
        if (save) SavedQueue.save(rows)
        StoresState.post {
            val current = StoresState.latestDownloads
            StoresState.downloads.clear()
            StoresState.downloads.addAll(current)
        }
    }
}
