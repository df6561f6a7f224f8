package com.taldevik.launcher.session

import android.content.Context
import android.content.SharedPreferences
import com.taldevik.launcher.core.Downloader
import com.taldevik.launcher.gpu.GpuInfo
import com.taldevik.launcher.runtime.LinuxRuntime
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.URL

/**
 * The Windows translation components inside each Proton of the guest (DXVK, VKD3D-Proton, FEX):
 * which build each Proton uses, the packages the app stores to swap in, the Proton's own builds
 * kept as originals, a catalog of downloadable builds, and per-game choices.
 *
 * Files: packages in `files/components/packages`, originals in
 * `files/components/originals/<proton>/<comp>/<version>`. A component's files live in the
 * Proton's [componentDir]. Swaps asked for while a session runs are queued and applied by
 * [applyQueued] before the next start.
 */
object ComponentsManager {
    val COMPONENTS = listOf("dxvk", "vkd3d", "fex")

    val LABEL: Map<String, String> = linkedMapOf(
        "dxvk" to "DXVK",
        "vkd3d" to "VKD3D-Proton",
        "fex" to "FEX",
    )

    private const val PREFS = "components"
    private const val KEY_CHOICES = "choices"
    private const val KEY_QUEUE = "queue"
    private const val KEY_GAMES = "games"
    private const val ORIGINAL = "original "
    private val lock = Any()

    /** The catalog of downloadable builds: a release list (tag_name, assets with name, size, browser_download_url). */
    @Volatile internal var catalogUrl = "https://releases.example/download/components/releases"

    /** A Proton in the guest; [id] is the safe form of its folder name. */
    data class Proton(val id: String, val name: String, val version: String, val dir: File, val valve: Boolean)

    /** The build of one component a Proton uses: a package file or "original <version>". */
    data class Choice(val file: String, val protonVersion: String, val auto: Boolean = false)

    /** One component of one Proton: the package in use (null for the Proton's own) and a queued swap. */
    data class Component(val activeFile: String?, val queued: String?)

    /** A kept original of a Proton's component. */
    data class Original(val comp: String, val protonVersion: String)

    data class ProtonView(
        val proton: Proton,
        val components: Map<String, Component>,
        val originals: List<Original>,
        val inUseByGame: Boolean,
    )

    /** Everything the components screen shows at once. */
    data class Snapshot(val protons: List<ProtonView>, val packages: List<Package>)

    data class Package(val file: String, val comp: String, val size: Long) {
        /** The build's version: the file name without its archive extension. */
        val version: String get() = file.replace(Regex("\\.(tar\\.(gz|xz|zst)|tgz|zip)$"), "")
    }

    /** A downloadable build. */
    data class CatalogItem(
        val file: String,
        val comp: String,
        val release: String,
        val url: String,
        val size: Long,
        val nightly: Boolean,
    )

    data class Catalog(val items: List<CatalogItem>, val fresh: Boolean)

    /** What [assignGameComponent] did. */
    enum class Assigned { SET, NOT_LISTED, CHANGED }

    /** A swap that would put an older build over a newer one without being asked to. */
    class DowngradeRefusedException(message: String) : IOException(message)

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun home(context: Context) = File(context.filesDir, "components")
    private fun packages(context: Context) = File(home(context), "packages").apply { mkdirs() }
    private fun originals(context: Context) = File(home(context), "originals")

    /** A name safe as one path element. */
    fun safeName(name: String): String = name.trim().replace(Regex("[^A-Za-z0-9._+-]"), "_")

    /** Proton trees from Steam's compatibility tools folder and Valve's Protons in steamapps/common. */
    fun protons(context: Context): List<Proton> {
        val root = LinuxRuntime.rootDir(context)
        val tools = SteamDownloadMonitor.STEAM_HOMES.map { File(root, "$it/compatibilitytools.d") }
        val valve = SteamDownloadMonitor.STEAM_HOMES.map { File(root, "$it/steamapps/common") }
        val found = tools.flatMap { dir -> dir.listFiles()?.filter(::isProtonTree).orEmpty().map { it to false } } +
            valve.flatMap { dir ->
                dir.listFiles { f -> f.name.startsWith("Proton") }?.filter(::isProtonTree).orEmpty().map { it to true }
            }
        return found.distinctBy { it.first.name }.map { (dir, isValve) ->
            val version = runCatching { File(dir, "version").readText().trim().substringAfter(' ') }.getOrNull()
                ?.ifBlank { null } ?: dir.name
            Proton(safeName(dir.name), dir.name, version, dir, isValve)
        }.sortedBy { it.name.lowercase() }
    }

    /** A folder holding a Proton: its launcher script and a files (or dist) tree. */
    fun isProtonTree(dir: File): Boolean =
        dir.isDirectory && File(dir, "proton").isFile && (File(dir, "files").isDirectory || File(dir, "dist").isDirectory)

    /** Whether [p] carries [comp] at all. */
    fun supports(p: Proton, comp: String): Boolean = componentDir(p, comp).isDirectory

    /** Where [comp]'s files sit in [p]. */
    private fun componentDir(p: Proton, comp: String): File {
        val files = File(p.dir, "files").takeIf { it.isDirectory } ?: File(p.dir, "dist")
        return when (comp) {
            "dxvk" -> File(files, "lib/wine/dxvk")
            "vkd3d" -> File(files, "lib/wine/vkd3d-proton")
            else -> File(files, "lib/wine/fex")
        }
    }

    /** Bionic builds of Proton carry a bionic FEX. */
    fun bionicTool(name: String): Boolean = name.contains("bionic", ignoreCase = true)

    /** Whether a FEX package is a bionic build. */
    fun bionicFex(file: String): Boolean = file.startsWith("FEXCore-") && !file.startsWith("DD-")

    /** Whether [p]'s own [comp] is an ARM64EC build; null when it can't be told. */
    fun arm64ec(context: Context, p: Proton, comp: String): Boolean? {
        val dir = componentDir(p, comp)
        if (!dir.isDirectory) return null
        return File(dir, "aarch64-windows").isDirectory || File(dir, "arm64ec-windows").isDirectory
    }

    /** Whether [p]'s own [comp] is ARM64X (ARM64EC and x86_64 code in one file). */
    fun arm64x(context: Context, p: Proton, comp: String): Boolean =
        File(componentDir(p, comp), "arm64x").exists()

    /** Whether the stored package [file] is ARM64X. */
    fun packageArm64x(context: Context, file: String, comp: String): Boolean =
        File(File(packages(context), safeName(file)), "arm64x").exists() ||
            safeName(file).contains("arm64x", ignoreCase = true)

    // ---- Choices ----

    private fun json(context: Context, key: String): JSONObject =
        runCatching { JSONObject(prefs(context).getString(key, null) ?: "{}") }.getOrDefault(JSONObject())

    private fun save(context: Context, key: String, value: JSONObject) {
        prefs(context).edit().putString(key, value.toString()).commit()
    }

    /** The build of each component in each Proton: Proton id to component to choice. */
    fun activeChoices(context: Context): Map<String, Map<String, Choice>> = synchronized(lock) {
        val all = json(context, KEY_CHOICES)
        all.keys().asSequence().associateWith { id ->
            val comps = all.optJSONObject(id) ?: JSONObject()
            comps.keys().asSequence().associateWith { comp ->
                val c = comps.getJSONObject(comp)
                Choice(c.optString("file"), c.optString("protonVersion"), c.optBoolean("auto"))
            }
        }
    }

    private fun setChoice(context: Context, protonId: String, comp: String, choice: Choice?) = synchronized(lock) {
        val all = json(context, KEY_CHOICES)
        val comps = all.optJSONObject(protonId) ?: JSONObject()
        if (choice == null) comps.remove(comp)
        else comps.put(comp, JSONObject().put("file", choice.file).put("protonVersion", choice.protonVersion).put("auto", choice.auto))
        all.put(protonId, comps)
        save(context, KEY_CHOICES, all)
    }

    fun snapshot(context: Context): Snapshot {
        val choices = activeChoices(context)
        val queue = json(context, KEY_QUEUE)
        val games = json(context, KEY_GAMES)
        val gameFiles = games.keys().asSequence().flatMap { scope ->
            val g = games.optJSONObject(scope) ?: JSONObject()
            g.keys().asSequence().map { g.optString(it) }
        }.toSet()
        val views = protons(context).map { p ->
            val comps = COMPONENTS.filter { supports(p, it) }.associateWith { comp ->
                val choice = choices[p.id]?.get(comp)?.takeIf { it.protonVersion == p.version }
                Component(
                    choice?.file?.takeIf { !it.startsWith(ORIGINAL) },
                    queue.optJSONObject(p.id)?.optString(comp)?.ifBlank { null },
                )
            }
            val kept = File(originals(context), p.id).listFiles()?.flatMap { compDir ->
                compDir.listFiles()?.map { Original(compDir.name, it.name) }.orEmpty()
            }.orEmpty()
            ProtonView(p, comps, kept, comps.values.any { it.activeFile != null && it.activeFile in gameFiles })
        }
        return Snapshot(views, storedPackages(context))
    }

    /** A stored package and whether some Proton or game uses it. */
    data class StoredPackage(val pkg: Package, val inUse: Boolean)

    /** A Proton's original component kept aside while a package replaces it. */
    data class StoredOriginal(
        val comp: String,
        val protonVersion: String,
        val size: Long,
        val kept: Boolean,
        val protonId: String,
        val protonName: String,
    )

    class Stored(val packages: List<StoredPackage>, val originals: List<StoredOriginal>)

    /** Everything the components take on disk: the packages and the originals kept aside. */
    fun stored(context: Context): Stored {
        val selected = selectedPackages(context)
        val choices = activeChoices(context)
        val names = protons(context).associate { it.id to it.name }
        val originals = originals(context).listFiles()?.flatMap { protonDir ->
            protonDir.listFiles()?.flatMap { compDir ->
                compDir.listFiles()?.map { versionDir ->
                    val choice = choices[protonDir.name]?.get(compDir.name)
                    StoredOriginal(
                        compDir.name, versionDir.name, sizeOf(versionDir),
                        kept = choice == null || choice.file == ORIGINAL + versionDir.name,
                        protonId = protonDir.name,
                        protonName = names[protonDir.name] ?: protonDir.name,
                    )
                }.orEmpty()
            }.orEmpty()
        }.orEmpty()
        return Stored(storedPackages(context).map { StoredPackage(it, it.file in selected) }, originals)
    }

    /** The stored packages. */
    fun storedPackages(context: Context): List<Package> =
        packages(context).listFiles()?.map { f -> Package(f.name, compOf(f.name), sizeOf(f)) }.orEmpty()
            .sortedBy { it.file }

    fun storedFiles(context: Context): List<String> = storedPackages(context).map { it.file }

    fun isStored(context: Context, file: String): Boolean = File(packages(context), safeName(file)).exists()

    /** Packages some Proton or game uses now or after a queued swap. */
    fun selectedPackages(context: Context): Set<String> {
        val chosen = activeChoices(context).values.flatMap { it.values }.map { it.file }
        val queue = json(context, KEY_QUEUE)
        val queued = queue.keys().asSequence().flatMap { id ->
            val q = queue.optJSONObject(id) ?: JSONObject()
            q.keys().asSequence().map { q.optString(it) }
        }
        val games = gameComponentFiles(context)
        return (chosen + queued + games).filter { !it.startsWith(ORIGINAL) && it.isNotBlank() }.toSet()
    }

    private fun compOf(file: String): String = when {
        file.contains("vkd3d", ignoreCase = true) -> "vkd3d"
        file.contains("fex", ignoreCase = true) -> "fex"
        else -> "dxvk"
    }

    private fun sizeOf(f: File): Long = if (f.isDirectory) f.walkTopDown().filter { it.isFile }.sumOf { it.length() } else f.length()

    // ---- Swapping ----

    /** Puts package [file] into the Proton [protonId]; queued while a session runs. */
    fun swap(context: Context, protonId: String, file: String): String {
        val comp = compOf(file)
        if (SessionState.running) {
            queue(context, protonId, comp, file)
            return "queued"
        }
        write(context, protonId, comp, file)
        return "swapped"
    }

    /** Brings back the Proton's own [comp] kept for [version]. */
    fun restore(context: Context, protonId: String, comp: String, version: String): String {
        if (SessionState.running) {
            queue(context, protonId, comp, "orig:$version")
            return "queued"
        }
        write(context, protonId, comp, "orig:$version")
        return "restored"
    }

    /** Like [restore], but leaves a component with a queued swap alone. */
    fun restoreUnlessQueued(context: Context, protonId: String, comp: String, version: String) {
        if (json(context, KEY_QUEUE).optJSONObject(protonId)?.has(comp) == true) return
        restore(context, protonId, comp, version)
    }

    private fun queue(context: Context, protonId: String, comp: String, value: String) = synchronized(lock) {
        val q = json(context, KEY_QUEUE)
        q.put(protonId, (q.optJSONObject(protonId) ?: JSONObject()).put(comp, value))
        save(context, KEY_QUEUE, q)
    }

    fun cancelQueued(context: Context, protonId: String, comp: String) = synchronized(lock) {
        val q = json(context, KEY_QUEUE)
        q.optJSONObject(protonId)?.remove(comp)
        save(context, KEY_QUEUE, q)
    }

    /** Drops queued swaps of packages [record] lists, for the Protons [drop] names. */
    fun dropQueuedPackages(context: Context, record: Set<String>, drop: (String) -> Boolean) = synchronized(lock) {
        val q = json(context, KEY_QUEUE)
        q.keys().asSequence().toList().filter(drop).forEach { id ->
            val comps = q.optJSONObject(id) ?: return@forEach
            comps.keys().asSequence().toList().filter { comps.optString(it) in record }.forEach { comps.remove(it) }
        }
        save(context, KEY_QUEUE, q)
    }

    /** Applies queued swaps; returns the "<proton> <comp>" pairs that changed. */
    fun applyQueued(context: Context): List<String> {
        if (SessionState.running) return emptyList()
        val q = synchronized(lock) { json(context, KEY_QUEUE).also { save(context, KEY_QUEUE, JSONObject()) } }
        val done = ArrayList<String>()
        q.keys().forEach { id ->
            val comps = q.optJSONObject(id) ?: return@forEach
            comps.keys().forEach { comp ->
                val value = comps.getString(comp)
                runCatching { write(context, id, comp, value) }.onSuccess { done += "$id $comp" }.onFailure {
                    synchronized(lock) {
                        if (json(context, KEY_QUEUE).optJSONObject(id)?.has(comp) != true) queue(context, id, comp, value)
                    }
                }
            }
        }
        return done
    }

    /**
     * Makes [value] ("orig:<version>" or a package file) [comp] of the Proton [protonId] now: the
     * Proton's own files are kept as an original first.
     */
    fun write(context: Context, protonId: String, comp: String, value: String) {
        val p = protons(context).firstOrNull { it.id == protonId } ?: throw IOException("no Proton $protonId")
        val target = componentDir(p, comp)
        val current = activeChoices(context)[p.id]?.get(comp)?.takeIf { it.protonVersion == p.version }
        val kept = File(originals(context), "${p.id}/$comp/${safeName(p.version)}")
        if ((current == null || current.file.startsWith(ORIGINAL)) && target.isDirectory && !kept.exists()) {
            kept.parentFile?.mkdirs()
            target.copyRecursively(kept, overwrite = true)
        }
        val source = if (value.startsWith("orig:")) File(originals(context), "${p.id}/$comp/${value.removePrefix("orig:")}")
        else File(packages(context), safeName(value))
        if (!source.exists()) throw IOException("${source.name} is not stored")
        if (!value.startsWith("orig:") && current != null && !current.file.startsWith(ORIGINAL) &&
            ProtonExtras.compareVersions(value, current.file) < 0 && current.auto
        ) throw DowngradeRefusedException("$value is older than ${current.file}")
        target.deleteRecursively()
        target.parentFile?.mkdirs()
        if (source.isDirectory) source.copyRecursively(target, overwrite = true)
        else unpack(source, target)
        setChoice(context, p.id, comp,
            Choice(if (value.startsWith("orig:")) ORIGINAL + value.removePrefix("orig:") else value, p.version))
    }

    /** Unpacks a package archive into [target] inside the guest. */
    private fun unpack(archive: File, target: File) {
        target.mkdirs()
        val proc = ProcessBuilder("tar", "-xf", archive.path, "-C", target.path).redirectErrorStream(true).start()
        val out = proc.inputStream.bufferedReader().readText()
        if (proc.waitFor() != 0) throw IOException("could not unpack ${archive.name}: $out")
    }

    /** Forgets the choices of a Proton that was removed. */
    fun forgetProton(context: Context, dir: String) = synchronized(lock) {
        val id = safeName(dir)
        save(context, KEY_CHOICES, json(context, KEY_CHOICES).apply { remove(id) })
        save(context, KEY_QUEUE, json(context, KEY_QUEUE).apply { remove(id) })
        File(originals(context), id).deleteRecursively()
    }

    // ---- Packages ----

    /** Stores [source] as package [name]. */
    fun importPackage(context: Context, source: File, name: String): Package {
        val file = safeName(name)
        val dest = File(packages(context), file)
        if (source.isDirectory) source.copyRecursively(dest, overwrite = true) else source.copyTo(dest, overwrite = true)
        return Package(file, compOf(file), sizeOf(dest))
    }

    /** Downloads catalog [item] into the store; [progress] hears percent. */
    fun download(context: Context, item: CatalogItem, progress: (Int) -> Unit) {
        val dest = File(packages(context), safeName(item.file))
        val tmp = File(dest.path + ".part")
        URL(item.url).openStream().use { input ->
            tmp.outputStream().use { out ->
                val buf = ByteArray(64 * 1024)
                var done = 0L
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    done += n
                    if (item.size > 0) progress((done * 100 / item.size).toInt())
                }
            }
        }
        if (!tmp.renameTo(dest)) throw IOException("could not store ${item.file}")
    }

    /** Deletes a stored package; refuses one in use. */
    fun deletePackage(context: Context, file: String): Boolean {
        if (file in selectedPackages(context)) throw IOException("$file is in use")
        return File(packages(context), safeName(file)).deleteRecursively()
    }

    /** Deletes [file] when nothing uses it; false otherwise. */
    fun deleteUnused(context: Context, file: String): Boolean =
        file !in selectedPackages(context) && File(packages(context), safeName(file)).deleteRecursively()

    /** Deletes a kept original no Proton currently relies on. */
    fun deleteUnusedOriginal(context: Context, protonId: String, comp: String, version: String): Boolean {
        val choice = activeChoices(context)[protonId]?.get(comp)
        if (choice == null || choice.file == ORIGINAL + version) return false
        return File(originals(context), "$protonId/$comp/$version").deleteRecursively()
    }

    /** The catalog of downloadable builds; cached, refreshed when [refresh] or older than a day. */
    fun catalog(context: Context, refresh: Boolean): Catalog {
        val cache = File(home(context), "catalog.json")
        val fresh = refresh || !cache.isFile || System.currentTimeMillis() - cache.lastModified() > 86_400_000L
        if (fresh) runCatching {
            val tmp = File(cache.path + ".part")
            if (Downloader.downloadFile(catalogUrl, tmp, false, null)) tmp.renameTo(cache)
        }
        val items = runCatching {
            val releases = JSONArray(cache.readText())
            (0 until releases.length()).flatMap { i ->
                val r = releases.getJSONObject(i)
                val tag = r.optString("tag_name")
                val assets = r.optJSONArray("assets") ?: JSONArray()
                (0 until assets.length()).map { j ->
                    val a = assets.getJSONObject(j)
                    val name = a.optString("name")
                    CatalogItem(name, compOf(name), tag, a.optString("browser_download_url"), a.optLong("size"),
                        tag.contains("nightly"))
                }
            }
        }.getOrDefault(emptyList())
        return Catalog(items, fresh)
    }

    /** Pairs each stable build with the nightly build of the same line. */
    fun nightlyPairs(items: List<CatalogItem>): Map<CatalogItem, CatalogItem> {
        val nightlies = items.filter { it.nightly }
        return items.filter { !it.nightly }.mapNotNull { stable ->
            nightlies.filter { it.comp == stable.comp && line(it.file) == line(stable.file) }
                .maxWithOrNull { a, b -> ProtonExtras.compareVersions(a.file, b.file) }
                ?.let { stable to it }
        }.toMap()
    }

    private fun line(file: String) = file.takeWhile { !it.isDigit() }

    // ---- Hardware ----

    /** The DXVK build the GPU needs regardless of settings, if any. */
    fun forcedDxvk(info: GpuInfo.Info): CatalogItem? = when (info.family) {
        GpuInfo.Family.MALI, GpuInfo.Family.POWERVR, GpuInfo.Family.OLD_ADRENO ->
            CatalogItem("DD-dxvk-1.10.3-async.wcp", "dxvk", "hardware", "", 0, false)
        else -> null
    }

    /** Whether the hardware decides DXVK. */
    fun hardwareDxvk(context: Context): Boolean = forcedDxvk(GpuInfo.detect()) != null

    /** The DXVK build Auto keeps DXVK at on this hardware; null when Auto picks freely. */
    fun pinnedAutoDxvk(context: Context): String? = forcedDxvk(GpuInfo.detect())?.file

    /** Downloads the builds the hardware needs; returns a line to log when it downloaded one. */
    fun ensureForcedPackages(context: Context): String? {
        val forced = forcedDxvk(GpuInfo.detect()) ?: return null
        if (isStored(context, forced.file)) return null
        val item = catalog(context, false).items.firstOrNull { it.file == forced.file }
            ?: throw IOException("${forced.file} is not in the catalog")
        download(context, item) {}
        return "downloaded ${forced.file}"
    }

    /** Components the runtime manages itself on this hardware (not offered for swapping). */
    fun runtimeManaged(comp: String, systemPowerVr: Boolean): Boolean = systemPowerVr && comp == "dxvk"

    /** Where Proton writes its console logs. */
    fun steamLogs(context: Context): File = File(LinuxRuntime.rootDir(context), "${SteamDownloadMonitor.STEAM_HOMES[0]}/logs")

    // ---- Per-game choices ----

    /** The game's own component choices (component to package file). */
    fun gameComponents(context: Context, scope: String): Map<String, String> {
        val g = json(context, KEY_GAMES).optJSONObject(scope) ?: return emptyMap()
        return g.keys().asSequence().associateWith { g.optString(it) }
    }

    private fun gameComponentFiles(context: Context): List<String> {
        val games = json(context, KEY_GAMES)
        return games.keys().asSequence().flatMap { scope ->
            val g = games.optJSONObject(scope) ?: JSONObject()
            g.keys().asSequence().map { g.optString(it) }
        }.toList()
    }

    /** Sets (or with null clears) the game's own build of [comp]. */
    fun setGameComponent(context: Context, scope: String, comp: String, file: String?) = synchronized(lock) {
        val games = json(context, KEY_GAMES)
        val g = games.optJSONObject(scope) ?: JSONObject()
        if (file == null) g.remove(comp) else g.put(comp, file)
        if (g.length() == 0) games.remove(scope) else games.put(scope, g)
        save(context, KEY_GAMES, games)
    }

    /**
     * Gives the game build [file] of [comp] from catalog release [release], downloading it when
     * not stored: NOT_LISTED when the catalog has no such build, CHANGED when the game's choice
     * moved away from [expected] meanwhile (that choice is kept), else SET, after which [onSet]
     * runs.
     */
    fun assignGameComponent(
        context: Context,
        scope: String,
        comp: String,
        file: String,
        release: String,
        expected: String?,
        onSet: () -> Unit,
    ): Assigned {
        if (!isStored(context, file)) {
            val item = catalog(context, false).items.firstOrNull { it.file == file && it.release == release }
                ?: catalog(context, true).items.firstOrNull { it.file == file && it.release == release }
                ?: return Assigned.NOT_LISTED
            download(context, item) {}
        }
        synchronized(lock) {
            if (gameComponents(context, scope)[comp] != expected) return Assigned.CHANGED
            setGameComponent(context, scope, comp, file)
        }
        onSet()
        return Assigned.SET
    }

    fun clearGameComponents(context: Context, scope: String) = synchronized(lock) {
        save(context, KEY_GAMES, json(context, KEY_GAMES).apply { remove(scope) })
    }
}
