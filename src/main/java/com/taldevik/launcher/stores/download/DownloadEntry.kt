package com.taldevik.launcher.stores.download

import com.taldevik.launcher.stores.Store

/** One row of the download queue, as the downloads page and the library cards show it. */
data class DownloadEntry(
    val store: Store,
    val appId: String,
    val name: String,
    val iconUrl: String? = null,
    val state: DownloadState = DownloadState.QUEUED,
    val stage: DownloadStage = DownloadStage.MANIFEST,
    /** Bytes fetched so far and in all. */
    val bytesDone: Long = 0L,
    val bytesTotal: Long = 0L,
    /** Fetch speed, bytes per second. */
    val speedBps: Long = 0L,
    /** Bytes the install takes on disk, once known. */
    val diskBytes: Long = 0L,
    /** A line about what the job is doing now. */
    val detail: String? = null,
    /** Why the install failed. */
    val error: String? = null,
    /** Progress within the current non-download stage. */
    val stageDone: Long = 0L,
    val stageTotal: Long = 0L,
    /** The stage progress counts bytes (else steps). */
    val stageInBytes: Boolean = false,
    val files: Int = 0,
    val filesTotal: Int = 0,
    /** Where the game goes, as a short label ("Internal storage", "SD card"). */
    val location: String = "",
    /** When the row was queued. */
    val queuedAt: Long = 0L,
    /** The job may be stopped now (pause and cancel are offered). */
    val interruptible: Boolean = true,
) {
    /** "store:appId", the same key as the catalog item's. */
    val key: String get() = "${store.id}:$appId"

    /** Queued, running or paused: not failed. */
    val isActive: Boolean get() = state != DownloadState.FAILED

    /** Progress 0..1 of the current stage. */
    val fraction: Float
        get() = when {
            stage == DownloadStage.DOWNLOAD && bytesTotal > 0 -> (bytesDone.toFloat() / bytesTotal).coerceIn(0f, 1f)
            stage != DownloadStage.DOWNLOAD && stageTotal > 0 -> (stageDone.toFloat() / stageTotal).coerceIn(0f, 1f)
            bytesTotal > 0 -> (bytesDone.toFloat() / bytesTotal).coerceIn(0f, 1f)
            else -> 0f
        }

    /** Progress 0..1 within a non-download stage, -1 when its size is unknown; null while downloading. */
    val stageFraction: Float?
        get() = if (stage == DownloadStage.DOWNLOAD) null
        else if (stageTotal > 0) (stageDone.toFloat() / stageTotal).coerceIn(0f, 1f) else -1f

    /** [fraction] as a whole percent. */
    val percent: Int get() = (fraction * 100).toInt()
}
