package com.taldevik.launcher.stores.steam

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast
import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.storage.SteamStorage
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAccounts
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.StoreInstalls
import com.taldevik.launcher.stores.StoreLibraryCache
import com.taldevik.launcher.stores.StoreSizes
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.download.DownloadEntry
import com.taldevik.launcher.stores.download.DownloadQueue
import com.taldevik.launcher.stores.download.DownloadState
import com.taldevik.launcher.stores.download.SavedQueue
import com.taldevik.launcher.stores.formatBytes
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.CRC32

object SteamStore {
    private const val TAG = "SteamStore"
    private const val PREFS = "steam-store"
    private const val LIBRARY = "library"
    private const val LIBRARY_LABEL = "libraryLabel"
    private const val CDN = "https://cdn.cloudflare.steamstatic.com/steam/apps/"
    const val JOURNAL = "steam-store/journal"
    // Errors meaning there is no usable saved sign-in.
    private val SIGNED_OUT = setOf("no_saved_login", "remember_me_off", "decrypt_failed")
    // Steam's own refusal of the login, matched by its numeric result code in the
    // bridge's `logon_failed: eresult=<n> ...` shape.
    private val REFUSED = Regex("""logon_failed: eresult=(-?\d+).*""")
    /**
     * Only these result codes count as a refusal; any other logon_failed code is not a sign-in
     * error.
     */
    private val REFUSALS = setOf(5, 15, 18, 26, 27, 63)
    /**
     * Keyed by appId, holding the language the plan was computed for and the plan.
     */
    private val plans = ConcurrentHashMap<Int, Pair<String, Plan>>()
    /**
     * One thread runs library syncs and restore checks in the order they were submitted.
     */
    private val work = Executors.newSingleThreadExecutor { Thread(it, "steam-store") }
    /**
     * Incremented on every account change; work that started under an older value does not
     * publish.
     */
    private val accountGeneration = AtomicInteger()

    /**
     * Clear the cached Steam library. Bumping the generation stops a library sync
     * that started before the account changed from publishing its result.
     */
    internal fun forgetLibrary(context: Context) {
        accountGeneration.incrementAndGet()
        StoreLibraryCache.clear(context, Store.STEAM)
    }

    /** The library key of a Steam app. */
    fun key(appId: Int): String = "${Store.STEAM.id}:$appId"

    /**
     * Returned by the engine and also produced by plan when a Linux build has no Proton mapping.
     */
    const val LINUX_BUILD = "linux_build"

    /**
     * A manifest value reaches a filesystem-inspecting delete, so it has to be a
     * single plain name before it is trusted for one.
     */
    private fun validDir(dir: String): Boolean =
        dir.isNotBlank() && dir != "." && dir != ".." &&
            '/' !in dir && '\\' !in dir

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun toast(context: Context, text: Int) {
        val applicationContext = context.applicationContext
        // Shown on the main thread, with the application context so the caller's context is not
        // kept.
        StoresState.post {
            Toast.makeText(applicationContext, text, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Identifies the client's saved sign-in state: the active architecture and the
     * timestamps and sizes of the sign-in files.
     */
    internal fun fingerprint(context: Context): String {
        val users = SteamClient.loginUsers(context)
        val registry = SteamClient.registry(context)
        // Any change to either file's modification time or length, or to the active architecture,
        // yields a different string.
        return "${SteamClient.activeArch(context)}:${users.lastModified()}:${users.length()}:" +
            "${registry.lastModified()}:${registry.length()}"
    }

    /**
     * The signed-in account, read from the client's files. Null when this sign-in
     * state was already refused, or when the files cannot be read.
     */
    private fun savedAccount(context: Context): SteamLibraryFolders.SavedAccount? {
        val fingerprint = fingerprint(context)
        // A new fingerprint, such as after the client rewrites its sign-in files or switches
        // architecture, makes the account readable again.
        if (fingerprint == rejectedThisRun || fingerprint == prefs(context).getString("rejected", null)) return null
        // A missing or unreadable registry still lets the login users be read; only a failure
        // there returns null.
        val registry = runCatching { SteamClient.registry(context).readText() }.getOrDefault("")
        return runCatching {
            SteamLibraryFolders.savedLogin(
                SteamClient.loginUsers(context).readText(),
                registry
            )
        }.getOrNull()
    }

    /**
     * Sync the cached account to what the files say the client is signed in as.
     * Returns true when the account changed.
     */
    fun syncAccount(context: Context): Boolean {
        val saved = savedAccount(context)
        val cached = StoreAccounts.read(context, Store.STEAM)
        // A missing cached account compares as having no id.
        if (saved != null && saved.id == (cached?.optString("steam_id") ?: "")) {
            // Same account: only a changed name is written.
            if (saved.name != cached?.optString("display_name")) {
                StoreAccounts.write(
                    context,
                    Store.STEAM,
                    JSONObject().put("display_name", saved.name).put("steam_id", saved.id)
                )
            }
            return false
        }
        // No account before and none now, so there is nothing to reset.
        if (saved == null && cached == null) return false
        if (saved == null) StoreAccounts.clear(context, Store.STEAM)
        else StoreAccounts.write(
            context,
            Store.STEAM,
            JSONObject().put("display_name", saved.name).put("steam_id", saved.id)
        )
        // The account changed: nothing computed for the previous one is kept.
        plans.clear()
        SteamEngine.forget()
        forgetLibrary(context)
        // The shared state is changed on the main thread.
        StoresState.post {
            StoresState.library.remove(Store.STEAM)
            StoresState.problems.remove(Store.STEAM)
        }
        Log.i(TAG, if (saved == null) "no saved Steam sign-in" else "Steam sign-in found")
        return true
    }

    /** The sign-in state refused during this run, identified by its fingerprint. */
    @Volatile
    private var rejectedThisRun: String? = null

    /**
     * Record that this sign-in state was refused, so it is not used again until the
     * state moves on. Only a [SIGNED_OUT] error is remembered across runs.
     */
    internal fun signInFailed(context: Context, error: String) {
        // Errors unrelated to sign-in leave the account as it is.
        if (!isSignInError(error)) return
        val fingerprint = fingerprint(context)
        // A request that started on another sign-in state says nothing about this one.
        SteamEngine.attempted?.let { if (it != fingerprint) return }
        // Set first, so savedAccount stops returning this state right away.
        rejectedThisRun = fingerprint
        // A refusal matched by REFUSED lasts only for this run; a SIGNED_OUT error is also
        // persisted, so later runs skip this state until the files change.
        if (error in SIGNED_OUT) prefs(context).edit().putString("rejected", fingerprint).apply()
        StoreAccounts.clear(context, Store.STEAM)
        forgetLibrary(context)
        StoresState.logLine("Steam: the saved sign-in was not accepted ($error)")
        StoresState.post {
            StoresState.accounts.remove(Store.STEAM)
            StoresState.library.remove(Store.STEAM)
        }
    }

    /** Whether an engine error means the saved sign-in is missing or was refused. */
    internal fun isSignInError(error: String): Boolean =
        error in SIGNED_OUT || REFUSED.matchEntire(error)?.groupValues?.get(1)
            ?.toIntOrNull()?.let { it in REFUSALS } == true

    /** The user-facing text of an engine failure. */
    internal fun errorText(context: Context, answer: JSONObject): String = when (val error = answer.optString("error")) {
        "engine_missing" -> "Steam: the store engine is not available"
        LINUX_BUILD -> context.getString(R.string.steam_store_linux_build)
        else -> when {
            isSignInError(error) -> context.getString(R.string.stores_login_title, Store.STEAM.label)
            // Empty means the engine gave no reason.
            error.isBlank() -> "Steam: install failed"
            else -> error
        }
    }

    /** Whether a Steam download is running or queued. */
    fun downloading(): Boolean =
        StoresState.latestDownloads.any {
            // Only running or queued entries count; failed or held ones do not block.
            it.store == Store.STEAM &&
                (it.state == DownloadState.RUNNING || it.state == DownloadState.QUEUED)
        }

    /** A `run` session is never blocked; other modes wait for Steam downloads and removals. */
    fun blocksSession(intent: Intent?): Boolean =
        when (intent?.getStringExtra("mode") ?: "steam") {
            "run" -> false
            else -> downloading() ||
                StoresState.uninstalling.keys.any { it.startsWith("${Store.STEAM.id}:") }
        }

    internal fun syncLibrary(context: Context, force: Boolean) {
        val applicationContext = context.applicationContext
        // Cached plans are dropped on the caller's thread, before the sync is queued.
        if (force) plans.clear()
        work.execute {
            // The generation is read when the job runs, not when it is queued, so a sync queued
            // before an account change but run after it still publishes for the new account.
            val generation = accountGeneration.get()
            // The cached library is shown first, while the engine is asked.
            val cached = StoreLibraryCache.load(applicationContext, Store.STEAM)
            if (cached != null) post(generation) {
                // The cache only fills an empty slot and never replaces a list already shown.
                if (StoresState.library[Store.STEAM] == null) StoresState.library[Store.STEAM] = cached
            }
            val answer = SteamEngine.library(applicationContext)
            if (!answer.optBoolean("ok")) {
                val error = answer.optString("error")
                if (isSignInError(error)) signInFailed(applicationContext, error)
                else post(generation) {
                    StoresState.problems[Store.STEAM] = errorText(applicationContext, answer)
                    // An existing list is kept; otherwise an empty one replaces the missing entry.
                    if (StoresState.library[Store.STEAM] == null) {
                        StoresState.library[Store.STEAM] = emptyList()
                    }
                }
                return@execute
            }
            // If the local art cannot be read, every cover falls back to the cdn.
            val art = runCatching {
                Library.steamLibraryArt(applicationContext).toMap()
            }.getOrDefault(emptyMap())
            val items = items(answer.optJSONArray("games"), art)
            StoresState.logLine("Steam: library has ${items.size} games")
            post(generation) {
                StoresState.problems.remove(Store.STEAM)
                StoresState.library[Store.STEAM] = items
            }
            // The predicate holds only while the account generation is still the one this sync
            // started with.
            StoreLibraryCache.save(
                applicationContext,
                Store.STEAM,
                items,
            ) { accountGeneration.get() == generation }
        }
    }

    /** Runs [block] on the main thread unless the account changed since [generation]. */
    private fun post(generation: Int, block: () -> Unit) = StoresState.post {
        // The generation is compared when the block runs on the main thread, not when it is
        // posted.
        if (accountGeneration.get() == generation) block()
    }

    /**
     * The library's games as catalog items, one per appId, sorted by title.
     * [art] maps appId to a local cover file; an id without one uses the cdn URL.
     */
    private fun items(games: JSONArray?, art: Map<Int, File>): List<CatalogItem> {
        val out = ArrayList<CatalogItem>(games?.length() ?: 0)
        for (i in 0 until (games?.length() ?: 0)) {
            val game = games?.optJSONObject(i) ?: continue
            // A missing appId reads as 0 and is skipped, like any non-positive id.
            val appId = game.optInt("appId").takeIf { it > 0 } ?: continue
            val type = game.optString("type").lowercase()
            // Only games; an entry without a type is kept.
            if (type.isNotEmpty() && type != "game") continue
            val title = game.optString("name").takeIf { it.isNotBlank() } ?: continue
            val localArt = art[appId]
            // For appId 440, imageUrl is the cdn base plus "440/header.jpg", and without local art
            // the fallback ends in "440/library_600x900.jpg".
            out += CatalogItem(
                store = Store.STEAM,
                id = appId.toString(),
                title = title,
                imageUrl = "$CDN$appId/header.jpg",
                tallImageUrl = localArt?.let { Uri.fromFile(it).toString() }
                    ?: "$CDN$appId/library_600x900.jpg",
                isFree = game.optBoolean("free"),
                storeUrl = "https://store.steampowered.com/app/$appId/",
                owned = true
            )
        }
        // Duplicate ids keep their first entry; sorting ignores case.
        return out.distinctBy { it.id }.sortedBy { it.title.lowercase() }
    }

    /**
     * The install plan for [appId], cached per language; only a successful plan is
     * cached. A sign-in error is reported to [signInFailed].
     */
    internal fun plan(context: Context, appId: Int, language: String = SteamClient.language(context)): Pair<Plan?, JSONObject> {
        // One language is cached per appId; asking for another language recomputes the plan and
        // replaces the entry.
        val computed = plans[appId]?.takeIf { it.first == language }?.second
            ?: run {
                val answer = SteamEngine.plan(context, appId, language)
                if (isSignInError(answer.optString("error"))) signInFailed(context, answer.optString("error"))
                // A failed or invalid plan is not cached, and the engine's answer is returned as
                // is.
                Plan.of(answer)?.also { plans[appId] = language to it }
                    ?: return null to answer
            }
        // Cached answers need the same admission as computed ones.
        if (computed.linuxBuild && !protonMapped(context, appId)) {
            // The Proton check runs on every call, cached plan or not, because the mapping in
            // config.vdf can change between calls.
            return null to SteamEngine.failure(LINUX_BUILD)
        }
        return computed to JSONObject().put("ok", true)
    }

    /** Whether Steam's config maps the game to a Proton compatibility tool. */
    private fun protonMapped(context: Context, appId: Int): Boolean {
        val compat =
            runCatching { File(SteamClient.root(context), "config/config.vdf").readText() }.getOrNull()
                ?: return false
        // Matches "proton" in any case; an unreadable config counts as not mapped.
        return SteamStorage.compatMappings(compat)[appId.toString()]?.contains("proton", true) == true
    }

    /** The planned install size, 0 when there is no plan. */
    internal fun plannedBytes(context: Context, item: CatalogItem): Long =
        item.id.toIntOrNull()?.let { plan(context, it).first?.installBytes } ?: 0L

    /** Tapping install asks where the game goes; the download starts from the dialog's confirmation. */
    fun requestInstall(context: Context, item: CatalogItem) {
        // Checked before the library picker opens.
        if (SteamClient.clientMayRun()) {
            toast(context, R.string.steam_store_close_steam)
            return
        }
        StoresState.steamPicking = item
    }

    /** Queue the download of [item] into the chosen library. */
    fun install(context: Context, item: CatalogItem, target: SteamClient.Target) {
        val applicationContext = context.applicationContext
        val appId = item.id.toIntOrNull() ?: return
        if (SteamClient.clientMayRun()) {
            // Checked again: the client may have started while the dialog was open.
            toast(applicationContext, R.string.steam_store_close_steam)
            return
        }
        // Only an already cached plan is used; without one both sizes are 0.
        val plan = plans[appId]?.second
        val baseBytes = plan?.installBytes ?: 0L
        // The extra carries the guest library path and its label so restore can queue the download
        // again.
        val withClient = item.copy(extra = (item.extra + (LIBRARY to target.library.guest)).plus(LIBRARY_LABEL to target.label))
        val entry = DownloadEntry(
            Store.STEAM,
            item.id,
            item.title,
            item.imageUrl,
            bytesTotal = plan?.downloadBytes ?: 0L,
            location = target.label
        )
        // Remembered before the space check, so a download that fails for space is saved too.
        SavedQueue.remember(applicationContext, withClient, target.library.host)
        // Not enough free space: the failure is recorded with a retry that asks again.
        if (StoreInstallRoot.insufficientSpace(baseBytes, target.freeBytes)) {
            val message = applicationContext.getString(
                R.string.stores_storage_insufficient,
                formatBytes(baseBytes),
                formatBytes(target.freeBytes)
            )
            // The retry goes back through requestInstall, so the client check and the library
            // choice happen again.
            DownloadQueue.recordFailed(applicationContext, entry, message) { requestInstall(applicationContext, item) }
            return
        }
        DownloadQueue.enqueue(applicationContext, entry) { SteamInstallJob(applicationContext, appId, target.library.guest) }
    }

    /**
     * Queue a saved download again. [item]'s extra carries the target library; an
     * item without one is skipped.
     */
    internal fun restore(context: Context, item: CatalogItem) {
        val applicationContext = context.applicationContext
        val appId = item.id.toIntOrNull() ?: return
        // An item without a saved library is not restored.
        val target = item.extra[LIBRARY] ?: return
        work.execute {
            // Runs on the worker because it reads the clients' library files.
            if (installedByAClient(applicationContext, appId)) {
                // Steam already finished the install, so nothing is downloaded.
                DownloadQueue.dropHeld(key(appId))
                StoresState.logLine("Steam: \"${item.title}\" was finished by Steam; its saved download is dropped")
                return@execute
            }
            StoresState.post {
                SavedQueue.remember(applicationContext, item, null)
                val entry = DownloadEntry(
                    Store.STEAM,
                    item.id,
                    item.title,
                    item.imageUrl,
                    location = item.extra[LIBRARY_LABEL] ?: ""
                )
                DownloadQueue.enqueue(applicationContext, entry) { SteamInstallJob(applicationContext, appId, target) }
            }
        }
    }

    /**
     * Whether either client's libraries list the app as installed. A read failure
     * counts as not installed.
     */
    private fun installedByAClient(context: Context, appId: Int): Boolean =
        listOf("arm64", "x86_64").any { arch ->
            runCatching {
                // A read failure for one architecture still lets the other be checked.
                SteamLibraryFolders.installed(SteamClient.libraries(context, arch)).containsKey(appId)
            }.getOrDefault(false)
        }

    /**
     * Remove an installed game. [fallback] removes it without the engine and is
     * used when the engine is missing; [onDone] runs on the main thread afterwards.
     */
    fun uninstall(context: Context, appId: Int, manifest: File?, fallback: () -> Boolean, onDone: () -> Unit = {}) {
        val applicationContext = context.applicationContext
        if (SteamClient.clientMayRun()) {
            toast(applicationContext, R.string.steam_store_close_steam)
            return
        }
        // An overlapping removal of the same game is ignored.
        val key = key(appId)
        if (key in StoresState.uninstalling) return
        // Marked before the worker starts, so a second tap is ignored at once.
        StoresState.uninstalling[key] = 0f
        Thread({
            // False means the download could not be stopped.
            if (!DownloadQueue.stopForRemoval(applicationContext, key)) {
                // The game's download is still running, so its files are kept.
                StoresState.logLine("Steam: kept $appId, its download is still running")
                StoresState.post {
                    StoresState.uninstalling.remove(key)
                    onDone()
                }
                return@Thread
            }
            val answer = try {
                runCatching {
                    // A null manifest searches every library of each client.
                    val parent = manifest?.parentFile?.let(::canonical)
                    // The active architecture's client is searched first, then the other one.
                    val found = SteamClient.activeArch(applicationContext).let { active ->
                        listOf(active, if (active == "x86_64") "arm64" else "x86_64")
                    }.firstNotNullOfOrNull { arch ->
                        val roots = SteamClient.libraries(applicationContext, arch)
                        // With a manifest, only libraries whose steamapps folder is the manifest's
                        // folder are searched; if none matches, this client reports the app as not
                        // found.
                        val inLibrary = parent?.let { dir ->
                            roots.filter { canonical(File(it.host, "steamapps")) == dir }
                        } ?: roots
                        SteamLibraryFolders.installed(inLibrary)[appId]?.let { arch to it }
                    }
                    // An app found in neither client is treated as engine_missing, so the fallback
                    // removal runs.
                    val result = found?.let { (arch, installed) ->
                        val engine = SteamClient.engineLibraries(applicationContext, arch)
                        SteamEngine.uninstall(
                            appId,
                            SteamClient.root(applicationContext, arch).absolutePath,
                            engine.hostOf(installed.library).absolutePath,
                            installed.library.guest,
                            engine.json
                        )
                    } ?: SteamEngine.failure("engine_missing")
                    // Without the engine the files are removed by the fallback.
                    if (result.optString("error") == "engine_missing") {
                        if (fallback()) JSONObject().put("ok", true)
                        else SteamEngine.failure("remove_failed")
                    } else result
                }.getOrElse { SteamEngine.failure(it.javaClass.simpleName) }
            } finally {
                // The removal hold is released whatever the outcome, including a thrown error.
                DownloadQueue.releaseRemoval(key)
            }
            val ok = answer.optBoolean("ok")
            StoresState.logLine(
                if (ok) "Steam: uninstalled $appId"
                else "Steam: uninstall of $appId failed: ${answer.optString("error")}"
            )
            StoresState.post {
                StoresState.uninstalling.remove(key)
                // The on-disk size is dropped only after a successful removal.
                if (ok) StoreSizes.onDisk.remove(key)
                else Toast.makeText(applicationContext, errorText(applicationContext, answer), Toast.LENGTH_LONG).show()
                // onDone runs whether the removal succeeded or failed.
                onDone()
            }
        }, "steam-uninstall").start()
    }

    /**
     * canonicalPath can throw an IOException; the absolute path is used then.
     */
    private fun canonical(file: File): String =
        runCatching { file.canonicalPath }.getOrDefault(file.absolutePath)

    /** CRC32 of the guest path without trailing slashes, as 8 hex digits. */
    internal fun libraryKey(guest: String): String = CRC32().also { it.update(guest.trimEnd('/').toByteArray()) }.let { "%08x".format(it.value) }

    /**
     * For example appId 440 gives "steam-store/journal/440/created-" plus eight hex digits; "/a"
     * and "/a/" share one marker.
     */
    private fun createdMarker(context: Context, appId: Int, guest: String): File =
        File(
            context.filesDir,
            "$JOURNAL/$appId/created-${libraryKey(guest)}",
        )

    /**
     * Remove the journal of [appId] in this library and its created-folder marker.
     * Without [engineGuest], the guest path of the engine library matching [guest]
     * is used, or [guest] itself.
     */
    internal fun forgetJournal(context: Context, appId: Int, guest: String, engineGuest: String? = null) {
        val root = File(context.filesDir, JOURNAL)
        // The engine library found for guest, or guest itself when none is found or the lookup
        // fails.
        val engineRoot = engineGuest ?: runCatching {
            SteamClient.engineLibraries(context)
                .libraries.firstOrNull { SteamClient.sameLibrary(context, it.first, guest) }
                ?.first?.guest
        }.getOrNull() ?: guest
        // The journal is keyed by the engine library's guest path, while the marker below is keyed
        // by the guest path passed in.
        root.resolve("$appId/${libraryKey(engineRoot)}").deleteRecursively()
        createdMarker(context, appId, guest).delete()
        // delete() fails on a non-empty folder, so the app folder and the journal root go only
        // once nothing else is left in them.
        root.resolve(appId.toString()).delete()
        root.delete()
    }

    /**
     * Record that this app created [folder]. True when a marker already exists;
     * false when the folder already exists or the marker cannot be written.
     */
    internal fun claimFolder(
        context: Context,
        appId: Int,
        guest: String,
        folder: File
    ): Boolean {
        val marker = createdMarker(context, appId, guest)
        // An existing marker keeps the claim even when the folder now exists, as it does when an
        // interrupted install resumes.
        if (marker.isFile) return true
        // A folder that exists without a marker was not created here, so it is never claimed and
        // never deleted later.
        if (folder.exists()) return false
        marker.parentFile?.mkdirs()
        // mkdirs' result is not checked; a failed write returns false instead.
        return runCatching { marker.writeText(folder.name) }.isSuccess
    }

    internal fun createdFolder(
        context: Context,
        appId: Int,
        guest: String
    ): Boolean = createdMarker(context, appId, guest).isFile

    /**
     * Remove what an unfinished install left in the library: the game folder only
     * when this app created it and no other manifest uses it, then the download
     * state, the manifest and the journal. A finished install only loses its journal.
     */
    internal fun discardPartial(
        context: Context,
        appId: Int,
        guest: String,
        installDir: String?,
        createdDir: Boolean
    ) {
        // Without a matching engine library nothing is removed, not even the journal.
        val library = runCatching {
            SteamClient.engineLibraries(context)
                .libraries.firstOrNull { SteamClient.sameLibrary(context, it.first, guest) }?.second
        }.getOrNull() ?: return
        val managed = File(library, "steamapps")
        val manifestFile = File(managed, "appmanifest_$appId.acf").takeIf { it.isFile }
        val manifest = manifestFile?.let { file ->
            runCatching { SteamStorage.parseManifest(file, file.readText()) }.getOrNull()
        }
        // A finished install keeps its files; only the journal is dropped.
        if (manifest?.installed == true) {
            forgetJournal(context, appId, guest)
            return
        }
        val marked = runCatching {
            createdMarker(context, appId, guest).readText()
        }.getOrNull()?.takeIf { it.isNotEmpty() }
        // The caller's folder name first, then the marker, the manifest and the plan.
        val name = installDir
            ?: marked
            ?: manifest?.installDir
            ?: plans[appId]?.second?.installDir
        // Names with a path separator, or "." or "..", are rejected, so the deleted folder is
        // always directly under common.
        val safeName = name?.takeIf { validDir(it) }
        // A folder another manifest names is not deleted.
        val managedElsewhere = safeName != null && managed.listFiles { file ->
            file.name.startsWith("appmanifest_") && file.name != "appmanifest_$appId.acf"
        }.orEmpty().any { file ->
            runCatching { SteamStorage.parseManifest(file, file.readText()) }
                .getOrNull()?.installDir == safeName
        }
        // The folder is deleted only when the caller says this app created it and no other
        // manifest names it.
        if (safeName != null && createdDir && !managedElsewhere) {
            val common = File(managed, "common/$safeName")
            StoreInstalls.deleteTree(common)
        }
        // The download state is removed even when the game folder is kept.
        StoreInstalls.deleteTree(File(managed, "downloading/$appId"))
        // Only this app's own update records.
        managed.resolve("downloading")
            .listFiles { file ->
                file.name.startsWith("state_${appId}_") && file.name.endsWith(".patch")
            }
            ?.forEach { file -> file.delete() }
        // An unparsable manifest is left in place.
        if (manifest != null) manifestFile?.delete()
        forgetJournal(context, appId, guest)
        StoresState.logLine("Steam: removed the unfinished download of $appId")
    }

    /** An install plan from the engine. */
    class Plan(
        val installDir: String,
        val downloadBytes: Long,
        val installBytes: Long,
        val buildId: String,
        val linuxBuild: Boolean
    ) {
        companion object {
            fun of(json: JSONObject): Plan? {
                if (!json.optBoolean("ok")) return null
                val dir = json.optString("installDir")
                // A plan whose installDir is not a single plain name is rejected, so no such plan
                // is ever cached.
                if (!validDir(dir)) return null
                return Plan(
                    dir,
                    json.optLong("downloadBytes"),
                    json.optLong("installBytes"),
                    json.optString("buildId"),
                    json.optBoolean("linuxBuild")
                )
            }
        }
    }
}
