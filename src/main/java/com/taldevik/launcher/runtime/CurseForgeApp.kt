/*
 * Drives a headless CurseForge desktop app in a guest environment to search, list, install, update
 * and remove World of Warcraft addons. start runs a helper that prints a DevTools inspector URL.
 * Each later request becomes a JavaScript expression run through an agent against that inspector:
 * it finds the app window, finds page services by name, calls one method and returns JSON that
 * unwrap and the parse functions turn into catalog pages or projects. Two shared maps hold state
 * across threads: holds ties each app folder to its session's cancel flag, and connected records
 * inspectors that already ran the core connect. Callers start a session, resolve an instance guid
 * with instance, and end with stop.
 */
package com.taldevik.launcher.runtime

import android.content.Context
import com.taldevik.launcher.stores.battlenet.BattleNetInstall
import java.io.File
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stateless helpers plus two process-wide maps, so one session per app folder is tracked no matter
 * which thread calls in.
 */
object CurseForgeApp {

    const val NAME = "CurseForge"
    /**
     * find matches an installed app by this exact feed URL, and request asks for an app from the
     * same feed.
     */
    const val FEED = "https://curseforge.overwolf.com/electron/linux/latest-linux.yml"

    const val HELPER = "/usr/local/bin/taldevik-curseforge"
    const val AGENT = "/usr/local/bin/taldevik-agent"

    // Game id of World of Warcraft in CurseForge's requests.
    const val WOW = 1

    /** The app's folder, kept as its first argument when that is an absolute path. */
    internal fun dir(app: UserApps.App): String? =
        app.args.firstOrNull()?.takeIf { it.startsWith("/") }

    /**
     * The first app whose feed equals FEED wins, so a second CurseForge entry is never returned.
     */
    fun find(apps: List<UserApps.App>): UserApps.App? =
        apps.firstOrNull { it.feed == FEED }

    fun request(): UserApps.Request =
        UserApps.Request(UserApps.Source.Feed(FEED), NAME, null)

    internal fun helperArgv(command: String, dir: String): List<String> =
        listOf(HELPER, command, dir)

    /**
     * The timeout is passed to the agent in seconds as a decimal string, so 60_000 ms becomes
     * "60.0".
     */
    internal fun evalArgv(
        inspector: String,
        expression: String,
        timeoutMs: Long,
    ): List<String> = listOf(AGENT, "--cdp-inspector", inspector, (timeoutMs / 1000.0).toString(), expression)

    /** The last line that parses as a JSON object. */
    internal fun lastJson(lines: List<String>): JSONObject? =
        lines.asReversed().firstNotNullOfOrNull { runCatching { JSONObject(it.trim()) }.getOrNull() }

    /**
     * Takes the last matching trimmed line, so a later URL in the same output wins over an earlier
     * one.
     */
    internal fun inspectorUrl(stdout: String): String? =
        stdout.lineSequence()
            .map { it.trim() }
            .lastOrNull { INSPECTOR.matches(it) }

    /**
     * Maps the helper's exit code: 0 is READY, 3 is BUSY, and anything else, including the -1 that
     * launch uses when the helper throws, is FAILED.
     */
    internal fun startState(exitCode: Int): Start = when (exitCode) {
        0 -> Start.READY
        3 -> Start.BUSY
        else -> Start.FAILED
    }

    enum class Start { READY, BUSY, FAILED }

    class Started(val state: Start, val inspector: String? = null)

    /**
     * Name of the globalThis slot where the service map found by SERVICES is cached between calls.
     */
    private const val CACHE = "__taldevikServices"

    /** Walks the page for objects tagged with `_nameOfService`, keyed by that name. */
    private const val SERVICES = """(() => {
  const seen = new Set(), out = {};
  const walk = (o, d) => {
    if (!o || typeof o !== 'object' || seen.has(o) || d > 4) return;
    seen.add(o);
    if (typeof o._nameOfService === 'string') { out[o._nameOfService] = o; return; }
    let keys; try { keys = Object.keys(o); } catch (e) { return; }
    for (const k of keys.slice(0, 4000)) {
      let v; try { v = o[k]; } catch (e) { continue; }
      if (v instanceof Map) { for (const x of v.values()) walk(x, d + 1); } else walk(v, d + 1);
    }
  };
  walk(window, 0);
  return out;
})()"""

    /** CurseForge's sort column and sort order for each catalog sort. */
    internal fun sortOf(sort: WowAddonCatalog.Sort): Pair<Int, Int> = when (sort) {
        WowAddonCatalog.Sort.POPULAR -> 8 to 2
        WowAddonCatalog.Sort.UPDATED -> 16 to 2
        WowAddonCatalog.Sort.NAME -> 1 to 1
        WowAddonCatalog.Sort.DOWNLOADS -> 7 to 2
    }

    /**
     * The catalog's zero-based page is sent one-based, so page 0 goes out as 1. Search text is
     * trimmed first.
     */
    internal fun searchRequest(
        guid: String,
        text: String,
        sort: WowAddonCatalog.Sort,
        page: Int,
    ): JSONObject {
        val (column, order) = sortOf(sort)
        return JSONObject()
            .put("gameId", WOW)
            .put("searchText", text.trim())
            .put("page", page + 1)
            .put("sortColumn", column)
            .put("sortOrder", order)
            .put("gameInstanceGuid", guid)
    }

    /**
     * projectId must be numeric, or toLong throws NumberFormatException before any request is
     * sent.
     */
    internal fun installRequest(guid: String, projectId: String): JSONObject =
        JSONObject()
            .put("instanceId", guid)
            .put("projectId", projectId.toLong())
            .put("categoryClassId", WOW)
            .put("installLatestFile", true)
            .put("installSource", 4)

    /**
     * Builds a two-level script. The outer part runs where require('electron') is available. It
     * picks the first live window whose URL contains desktop.html and runs the inner body in that
     * page. The inner body returns { missing: true } when the service or method is absent.
     * Otherwise it returns { value: ... }.
     */
    internal fun expression(
        service: String,
        method: String,
        args: JSONArray?,
        pick: String = "",
    ): String {
        val name = JSONObject.quote(method)
        // With null args the method is not called and the value is just true, so the script only
        // tests that the method exists. start uses this as a readiness probe.
        val call = if (args == null) "true" else "($pick)(await s[$name](...$args))"
        // The answer is passed back as JSON; `pick` reshapes the result on the
        // JS side first.
        val body = "(async () => { let m = globalThis.$CACHE; if (!m || !m[${JSONObject.quote(service)}]) " +
            "m = globalThis.$CACHE = $SERVICES; " +
            "const s = m[${JSONObject.quote(service)}]; " +
            "if (!s || typeof s[$name] !== 'function') return { missing: true }; return { value: $call" + ""
        // The outer script stringifies the page's result, so the agent's value field arrives as a
        // JSON string that unwrap parses again.
        return "(() => { const w = require('electron').BrowserWindow.getAllWindows()" +
            ".find(w => !w.isDestroyed() && w.webContents.getURL().includes('desktop.html')); " +
            "if (!w) return JSON.stringify({ missing: true }); return w.webContents." +
            "executeJavaScript(${JSONObject.quote(body)}).then(v => JSON.stringify(v)); })()"
    }

    internal fun unwrap(answer: JSONObject): Any? {
        if (!answer.optBoolean("")) {
            // On failure the agent's error message is used, or the whole answer when no message
            // exists. Its code is kept so that Failure.gone can spot an unreachable endpoint.
            val error = answer.optJSONObject("error")
            throw Failure(
                error?.optString("message")?.takeIf { it.isNotBlank() } ?: answer.toString(),
                error?.optString("code")?.takeIf { it.isNotBlank() },
            )
        }
        // A value that is not a string means no page answer at all. An inner missing flag means
        // the window, service or method was not found yet.
        val inner = JSONObject(answer.opt("value") as? String ?: throw Failure("CurseForge gave no answer"))
        if (inner.optBoolean("missing")) throw Failure("CurseForge is not ready")
        return inner.opt("value")
    }

    /**
     * The single error type for this object. settle relies on gone to stop polling at once instead
     * of retrying.
     */
    class Failure(message: String, val code: String? = null) : Exception(message) {
        /** Whether the DevTools endpoint could not be reached. */
        val gone: Boolean get() = code == "DEVTOOLS_UNREACHABLE"
    }

    internal fun parseSearch(value: Any?): WowAddonCatalog.Page {
        // A result that is not an object, or one whose success field is present and false, is a
        // failure. A missing success field is accepted.
        val root = value as? JSONObject ?: throw Failure("CurseForge search failed")
        if (root.has("success") && !root.optBoolean("success")) {
            throw Failure("CurseForge search failed")
        }
        val mods = root.optJSONArray("mods") ?: JSONArray()
        // Mods missing the id or a non-blank name are dropped, not reported.
        val addons = (0 until mods.length()).mapNotNull { mods.optJSONObject(it) }.mapNotNull { mod ->
            val id = mod.optLong("", 0L).takeIf { it > 0 } ?: return@mapNotNull null
            val name = mod.optString("name").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            // Author falls back from primaryAuthor to the first authors entry, and then to an
            // empty string.
            val author = mod.optJSONObject("primaryAuthor")?.optString("name")?.takeIf { it.isNotBlank() }
                ?: mod.optJSONArray("authors")?.optJSONObject(0)?.optString("name")
                ?: ""
            val fileDate = mod.optJSONObject("updateVersion")?.optString("fileDate")
                ?.takeIf { it.isNotBlank() }
                ?: mod.optString("projectLatestReleaseDate")
            // A missing or malformed date gives 0 rather than failing the whole page.
            val millis = runCatching { Instant.parse(fileDate).toEpochMilli() }.getOrDefault(0L)
            WowAddonCatalog.Addon(
                id = id.toString(),
                name = name,
                author = author,
                summary = "",
                downloads = mod.optLong("downloads", 0).coerceAtLeast(0),
                updated = millis,
                thumb = mod.optString("thumbnailUrl").takeIf { WowAddonCatalog.isHttps(it) },
            )
        }
        val page = root.optJSONObject("pagination")
        // More pages exist while the index plus the result count is below the total. For example,
        // 0 + 50 < 120 is true, while 100 + 20 < 120 is false. No pagination object means no more
        // pages.
        val more = page != null &&
            page.optInt("index") + page.optInt("resultCount") < page.optInt("totalCount")
        return WowAddonCatalog.Page(addons, more)
    }

    internal fun samePath(a: String, b: String) = a.trimEnd(*charArrayOf()) == b.trimEnd(*charArrayOf())

    /** The guid of the instance installed at [flavorDir]. A non-empty listing
     *  answers on its own; only without one is [detected] used. */
    internal fun instanceFor(instances: Any?, flavorDir: String, detected: String?): String? {
        // A listing that is not an array is treated like an empty one.
        val listed = instances as? JSONArray
        val match = listed
            ?.let { all -> (0 until all.length()).mapNotNull { all.optJSONObject(it) } }
            ?.firstOrNull { samePath(it.optString("installPath"), flavorDir) }
            ?.optString("guid")
            ?.takeIf { !it.isNullOrBlank() }
        if (match != null) return match
        // A non-empty listing without this folder returns null even when a detected guid is given.
        // Only an empty or absent listing falls back to detected.
        if (listed != null && listed.length() > 0) return null
        return detected?.takeIf { it.isNotBlank() }
    }

    /** The instance for [flavorDir], asking CurseForge to detect the game at
     *  [root] when it is not listed yet. */
    fun instance(context: Context, inspector: String, root: String, flavorDir: String): String {
        // Checks the listing before detecting, so detection runs only for a folder CurseForge does
        // not list yet.
        connect(context, inspector)
        instanceFor(instances(context, inspector), flavorDir, null)?.let { return it }
        val detected = call(
            context, inspector, "GameDetectionAppService", "detectGameFromPath",
            JSONArray().put(root).put(WOW), 60_000L,
        )
        // Lists again after detection, because detection may have registered the instance. The
        // detected guid is only a fallback.
        return instanceFor(instances(context, inspector), flavorDir, (detected as? JSONObject)?.optString("gameInstanceGuid"))
            ?: throw Failure("CurseForge did not find $flavorDir")
    }

    fun search(
        context: Context,
        inspector: String,
        guid: String,
        text: String,
        sort: WowAddonCatalog.Sort,
        page: Int,
    ): WowAddonCatalog.Page =
        parseSearch(
            call(
                context, inspector, "ProjectAppService", "search",
                JSONArray().put(searchRequest(guid, text, sort, page)), 60_000L,
            ),
        )

    /**
     * Anything that is not an array yields an empty list, and entries without a usable id are
     * dropped.
     */
    internal fun parseProjects(value: Any?): List<Project> =
        (value as? JSONArray)?.let { array ->
            (0 until array.length()).mapNotNull { array.optJSONObject(it) }.mapNotNull { item ->
                val id = item.optString("").takeIf { it.isNotBlank() && it != "null" }
                    ?: return@mapNotNull null
                val folders = item.optJSONArray("folders")
                    ?.let { list -> (0 until list.length()).map { list.optString(it) }.filter { it.isNotBlank() } }
                    ?: emptyList()
                Project(
                    id = id,
                    installedModId = item.optString("installedModId"),
                    folders = folders,
                    update = item.optInt("status") == OUT_OF_DATE && !item.optBoolean("locked"),
                )
            }
        } ?: emptyList()

    /** The first project owning [folder], matched without case. */
    internal fun owner(projects: List<Project>, folder: String): Project? =
        projects.firstOrNull { project ->
            project.folders.any { it.equals(folder, ignoreCase = true) }
        }

    /** Lowercased folder to the project that owns it. */
    internal fun byFolder(projects: List<Project>): Map<String, Project> =
        projects
            .flatMap { project -> project.folders.map { it.lowercase() to project } }
            .toMap()

    /** The projects whose folders are present under [addOns]. */
    internal fun onDisk(projects: List<Project>, addOns: File): List<Project> {
        // An unreadable or missing folder lists nothing, so no project counts as present. Hidden
        // directories are ignored, and names are lowercased to match without case.
        val present = addOns.listFiles().orEmpty()
            .filter { it.isDirectory && !it.name.startsWith(".") }
            .map { it.name.lowercase() }
            .toSet()
        return projects.filter { project ->
            WowAddons.present(project.folders) { present.contains(it.lowercase()) }
        }
    }

    class Project(
        val id: String,
        val installedModId: String,
        val folders: List<String>,
        val update: Boolean,
    )

    /** Inspectors already connected to CurseForge's core service. */
    private val connected = ConcurrentHashMap.newKeySet<String>()

    private const val READY_MS = 120_000L

    private const val INSTALL_MS = 300_000L

    // Project status meaning an update is available.
    private const val OUT_OF_DATE = 2

    /** Folder to the hold of the session running there. */
    private val holds = ConcurrentHashMap<String, AtomicBoolean>()

    /** Stops the live session, if there is one. */
    fun stop(context: Context, app: UserApps.App, inspector: String?, hold: AtomicBoolean) {
        val dir = dir(app) ?: return
        // A session replaced by a newer one only flags its own hold. It must not shut down or
        // unregister the newer session.
        if (holds[dir] !== hold) { hold.set(true); return }
        if (inspector != null) {
            // Shutdown errors are ignored, so the local cleanup below still runs.
            runCatching {
                call(context, inspector, "CoreService", "shutdown", JSONArray(), 30_000L, "r => true")
            }
        }
        hold.set(true)
        inspector?.let { connected.remove(it) }
        // The conditional remove lets only the caller that still owns the registration run the
        // helper stop, so concurrent stops issue it once.
        if (holds.remove(dir, hold)) {
            runCatching { lines(context, helperArgv("stop", dir)) }
        }
    }

    /** Runs the helper in the background and waits for its inspector url or its exit. */
    private fun launch(context: Context, dir: String, hold: AtomicBoolean): Launch? {
        val queue = LinkedBlockingQueue<Launch>()
        // The helper keeps running on this thread after the URL is found. The thread is a daemon,
        // so it does not keep the process alive.
        Thread({
            val exitCode = runCatching {
                guest(context, helperArgv("start", dir), hold) { line ->
                    inspectorUrl(line)?.let { queue.offer(Launch.Url(it)) }
                }
            }.getOrDefault(-1)
            queue.offer(Launch.Exit(exitCode))
        }, "curseforge-headless").apply { isDaemon = true }.start()
        // Returns the first event, a URL or an exit, or null if neither comes within READY_MS.
        return queue.poll(READY_MS, TimeUnit.MILLISECONDS)
    }

    fun start(context: Context, app: UserApps.App, hold: AtomicBoolean): Started {
        val dir = dir(app) ?: return Started(Start.FAILED)
        // A hold that is already cancelled never starts a session.
        if (hold.get()) return Started(Start.FAILED)
        // A different session still registered for this folder is cancelled
        // and stopped first.
        holds.put(dir, hold)
            ?.takeIf { it !== hold }
            ?.let { stale ->
                stale.set(true)
                runCatching { lines(context, helperArgv("stop", dir)) }
            }

        // A timeout with no URL and no exit is handled like a failed exit.
        val inspector = when (val launch = launch(context, dir, hold)) {
            is Launch.Url -> launch.inspector
            is Launch.Exit -> {
                // BUSY only drops this registration and skips stop, so the helper is not told to
                // stop.
                if (startState(launch.code) == Start.BUSY) {
                    holds.remove(dir, hold)
                    return Started(Start.BUSY)
                }
                null
            }
            null -> null
        }
        if (inspector == null) {
            // stop with a null inspector skips the shutdown call but still flags the hold and
            // stops the helper.
            stop(context, app, null, hold)
            return Started(Start.FAILED)
        }
        // Probes until the page's services answer.
        val deadline = System.currentTimeMillis() + READY_MS
        while (System.currentTimeMillis() < deadline && !hold.get()) {
            runCatching {
                // Null args make the call a method-exists check, each try bounded to 10 seconds,
                // and the first success means the services are reachable.
                call(context, inspector, "InstalledProjectsAppService", "installAddon", null, 10_000L)
            }.onSuccess { return Started(Start.READY, inspector) }
            Thread.sleep(1000)
        }
        // Reached on timeout or cancellation, and it tears the session down before reporting
        // failure.
        stop(context, app, inspector, hold)
        return Started(Start.FAILED)
    }

    internal val INSPECTOR = Regex("")

    /**
     * A var so the runner can be swapped. Every helper and agent process in this object goes
     * through it.
     */
    internal var guest: (
        Context, List<String>, AtomicBoolean?, (String) -> Unit,
    ) -> Int = { context, argv, hold, onLine ->
        GuestCommand.run(
            context, argv, name = "curseforge", binds = BattleNetInstall.binds(context),
            needsDisplay = true, cancel = hold, inspector = INSPECTOR, onLine = onLine,
        )
    }

    private fun lines(context: Context, argv: List<String>): List<String> {
        val out = mutableListOf<String>()
        // No cancel flag is passed, and every output line is kept for lastJson to search.
        guest(context, argv, null) { out += it }
        return out
    }

    private fun call(
        context: Context,
        inspector: String,
        service: String,
        method: String,
        args: JSONArray?,
        timeoutMs: Long,
        pick: String = "",
    ): Any? {
        // Only the last JSON line of the agent's output counts as the answer, so earlier log lines
        // are harmless.
        val out = lastJson(lines(context, evalArgv(inspector, expression(service, method, args, pick), timeoutMs)))
            ?: throw Failure("CurseForge gave no answer")
        return unwrap(out)
    }

    fun projects(
        context: Context,
        inspector: String,
        guid: String,
        rescan: Boolean = false,
    ): List<Project> {
        connect(context, inspector)
        // Rescan asks CurseForge to scan the game folder again before listing, with a longer
        // timeout than the listing itself.
        if (rescan) call(
            context, inspector, "GameDetectionAppService", "scanGameInstance",
            JSONArray().put(guid), 120_000L,
        )
        return parseProjects(
            call(
                context, inspector, "InstalledProjectsAppService", "getProjects",
                JSONArray().put(guid), 30_000L, PROJECTS,
            ),
        )
    }

    /** Polls the projects until [done] accepts them or [INSTALL_MS] passes;
     *  a page that is gone ends the wait at once. */
    private fun settle(
        context: Context,
        inspector: String,
        guid: String,
        done: (List<Project>) -> Boolean,
    ): List<Project>? {
        val deadline = System.currentTimeMillis() + INSTALL_MS
        while (System.currentTimeMillis() < deadline) {
            // A Failure with gone set is rethrown. Other errors, and lists that done rejects, are
            // retried after a second.
            runCatching { projects(context, inspector, guid) }
                .onFailure { if (it is Failure && it.gone) throw it }
                .getOrNull()
                ?.takeIf(done)
                ?.let { return it }
            Thread.sleep(1000)
        }
        // null means the change was not seen within INSTALL_MS.
        return null
    }

    fun install(context: Context, inspector: String, guid: String, projectId: String): List<Project>? {
        connect(context, inspector)
        val installed = call(
            context, inspector, "InstalledProjectsAppService", "installAddon",
            JSONArray().put(installRequest(guid, projectId)), INSTALL_MS,
        )
        // Only a Boolean true result counts as accepted. Then it waits until the project id
        // appears in the listing.
        return if (installed != true) null else settle(context, inspector, guid) { it.any { project -> project.id == projectId } }
    }

    fun update(context: Context, inspector: String, guid: String, projectId: String): List<Project>? {
        connect(context, inspector)
        val ok = call(
            context, inspector, "InstalledProjectsAppService", "updateMod",
            JSONArray().put(guid).put(projectId.toLong()), INSTALL_MS,
        )
        if (ok != true) return null
        // Done once the project is listed and no longer flagged for update.
        return settle(context, inspector, guid) { it.any { project -> project.id == projectId && !project.update } }
    }

    /** Deletes by the installed mod id rather than the project id. */
    fun uninstall(context: Context, inspector: String, guid: String, project: Project): List<Project>? {
        connect(context, inspector)
        val failures = call(
            context, inspector, "InstalledProjectsAppService", "deleteMods",
            JSONArray().put(guid).put(JSONArray().put(project.installedModId)), 120_000L,
        )
        // deleteMods answers with a list of failures, so anything but an empty array means the
        // delete did not fully succeed.
        if (failures !is JSONArray || failures.length() > 0) return null
        return settle(context, inspector, guid) { it.none { row -> row.id == project.id } }
    }

    /**
     * The two outcomes launch can report: the helper printed an inspector URL, or it exited with a
     * code.
     */
    private sealed class Launch {
        class Url(val inspector: String) : Launch()
        class Exit(val code: Int) : Launch()
    }

    private fun connect(context: Context, inspector: String) {
        // The connect call runs once per inspector. A failed connect throws before the add, so the
        // next call retries it.
        if (connected.contains(inspector)) return
        call(context, inspector, "CoreService", "connect", JSONArray(), 120_000L, "r => true")
        connected.add(inspector)
    }

    /**
     * The page reshapes each instance to just guid and installPath, and a null result becomes an
     * empty list.
     */
    private fun instances(context: Context, inspector: String): Any? =
        call(
            context,
            inspector,
            "GameAppService",
            "getGameInstances",
            JSONArray().put(WOW),
            30_000L,
            "r => (r || []).map(i => ({ guid: i.guid, installPath: i.installPath }))",
        )

    /**
     * Reshapes each project on the page side. The id is made a string, locked is forced to a
     * boolean, and folder names come from the installed version, empty when none exists.
     */
    private const val PROJECTS =
        "r => (r || []).map(p => ({ id: String(p.id), installedModId: p.installedModId, " +
            "status: p.status, locked: !!(p.installedVersion && p.installedVersion.isLocked), " +
            "folders: ((p.installedVersion && p.installedVersion.addonFolders) || []).map(f => f.name) }))"
}
