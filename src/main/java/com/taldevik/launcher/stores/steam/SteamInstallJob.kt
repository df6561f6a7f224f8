/*
 * Runs one Steam install as a download queue job: it signs in, gets the install plan, claims the
 * target folder, then starts the install in native code and blocks until the listener counts down
 * a latch. The install goes through the shared StoresNative.engine when one exists, else through
 * SteamNative with a handle this job must release itself. cancel can arrive from another thread at
 * any time; the cancelled flag is checked before each start step, and the lock keeps cancel from
 * racing the start or release of the native handle. The result is the install folder on success,
 * null on pause or cancel, and an exception with a readable error otherwise.
 */
package com.taldevik.launcher.stores.steam

import android.content.Context
import com.taldevik.launcher.stores.StoresNative
import com.taldevik.launcher.stores.download.DownloadQueue
import com.taldevik.launcher.stores.download.DownloadStage
import com.taldevik.launcher.stores.download.StoreDownloadTier
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

/**
 * Installs one Steam app into the library the guest sees at [guest], through the store engine.
 * The engine keeps a journal per app and library, so a paused install resumes where it stopped.
 */
internal class SteamInstallJob(
    private val app: Context,
    private val appId: Int,
    private val guest: String,
) : DownloadQueue.DownloadJob {

    /**
     * Set by cancel after deleteFiles, so a run that sees cancelled also sees whether files go.
     */
    private val cancelled = AtomicBoolean(false)
    @Volatile private var deleteFiles = false
    /**
     * Handle of the running native install, 0 when none; read and written under lock.
     */
    @Volatile private var native = 0L
    private val lock = Any()

    override fun run(handle: DownloadQueue.JobHandle): String? {
        handle.stage(DownloadStage.MANIFEST)
        if (!StoresNative.ensureLoaded()) throw IllegalStateException(SteamEngine.MISSING_TEXT)
        val arch = SteamClient.activeArch(app)
        val engine = SteamClient.engineLibraries(app, arch)
        // The engine library whose guest path matches guest; with none the job fails.
        val (library, engineHost) = engine.libraries.firstOrNull { SteamClient.sameLibrary(app, it.first, guest) }
            ?: throw IllegalStateException("Steam: the library $guest is not available")

        val signIn = SteamEngine.signIn(app)
        if (!signIn.optBoolean("ok")) throw IllegalStateException(SteamStore.errorText(app, signIn))
        val language = SteamClient.language(app)
        val (plan, answer) = SteamStore.plan(app, appId, language)
        if (plan == null) throw IllegalStateException(SteamStore.errorText(app, answer))
        // A stop before the native start only needs cleanup.
        if (cancelled.get()) return finishCancelled(plan.installDir)

        val folder = File(engineHost, "steamapps/common/${plan.installDir}")
        SteamStore.claimFolder(app, appId, guest, folder)
        // One journal folder per app and library under filesDir; kept on pause so the install
        // resumes.
        val journal = File(app.filesDir, "${SteamStore.JOURNAL}/$appId/${SteamStore.libraryKey(library.guest)}")
            .apply { mkdirs() }
        val tier = StoreDownloadTier.current(app)
        handle.log("steam: $appId into ${library.guest} tier=${tier.id}")

        val result = AtomicReference("")
        val succeeded = AtomicBoolean(false)
        val done = CountDownLatch(1)
        val listener = SteamInstallJobInstallListener(handle, result, succeeded, done)
        synchronized(lock) {
            // Rechecked under lock: a cancel after the earlier check returns here, and a later one
            // finds the handle set in native.
            if (cancelled.get()) return finishCancelled(plan.installDir)
            native = StoresNative.engine?.install("steam", JSONObject().put("appId", appId).put("language", language)
                .put("gameLibraryHost", engineHost.absolutePath).put("installDir", plan.installDir).toString(), listener)
                ?: SteamNative.nativeStart(
                appId, language,
                SteamClient.root(app, arch).absolutePath,
                engineHost.absolutePath, library.guest,
                engine.json, journal.absolutePath, "",
                tier.networkWindow, tier.processWorkers, listener,
            )
        }
        try {
            // Blocks without a timeout until the listener signals the end.
            done.await()
        } finally {
            synchronized(lock) {
                // Cleared under lock so a late cancel never targets a released handle; only
                // SteamNative handles are released here.
                val h = native
                native = 0L
                if (h != 0L && StoresNative.engine == null) runCatching { SteamNative.nativeRelease(h) }
            }
        }
        // A cancel that lands after success still returns the folder.
        if (cancelled.get() && !succeeded.get()) return finishCancelled(plan.installDir)
        if (!succeeded.get()) {
            // A result that is not JSON is wrapped by SteamEngine.failure before its error text is
            // built.
            val reply = runCatching { JSONObject(result.get()) }.getOrElse { SteamEngine.failure(result.get()) }
            throw IllegalStateException(SteamStore.errorText(app, reply))
        }
        // The journal is dropped only after success.
        SteamStore.forgetJournal(app, appId, guest, library.guest)
        return folder.absolutePath
    }

    /** A stop: a pause keeps the journal and files; a cancel removes what this install left. */
    private fun finishCancelled(installDir: String?): String? {
        // Only a cancel that asked for deletion removes the partial install and the folder this
        // install created; a pause keeps both.
        if (deleteFiles) {
            SteamStore.discardPartial(app, appId, guest, installDir, SteamStore.createdFolder(app, appId, guest))
        }
        return null
    }

    override fun cancel(deleteFiles: Boolean) {
        this.deleteFiles = deleteFiles
        cancelled.set(true)
        synchronized(lock) {
            val h = native
            // Goes to the engine when present, else to SteamNative; a failing cancel call is
            // ignored.
            if (h != 0L) runCatching { StoresNative.engine?.cancel("steam", h) ?: SteamNative.nativeCancel(h) }
        }
    }
}
