package com.taldevik.launcher.session

import android.content.Context
import android.util.AtomicFile
import android.util.Log
import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.AutoComponents
import com.taldevik.launcher.gpu.GpuInfo
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the components "Auto" manages on their newest Nightly builds,
 * judges each build by the games launched with it and rolls a line back
 * when the verdict says so. All bookkeeping lives in one JSON file.
 */
object ComponentUpdater {

    private const val TAG = "ComponentUpdater"
    /**
     * Serialises whole update passes, and import and disown against them. Plain file access takes
     * io on its own, so io is only ever taken inside lock, never the other way round.
     */
    private val lock = Any()
    private val io = Any()

    const val HAND_BACK_FILES = "handBackFiles"

    /**
     * 60 × 60,000 ms = 3,600,000 ms, so a check is due at most once an hour unless forced.
     */
    private const val CHECK_EVERY_MS = 60L * 60_000
    private const val BOOTED_KEPT = 200
    /**
     * Captures the fixed-width leading stamp. Because every stamp has the same width and runs from
     * year down to second, comparing them as strings matches comparing them in time, which is what
     * maxOrNull relies on.
     */
    private val STAMP = Regex("""^\[(\d{4}-\d\d-\d\d \d\d:\d\d:\d\d)]""")

    private const val HANDED_BACK = "handedBack"
    private const val IMPORTED = "imported"

    private const val PINNED_NOTE = "pinnedNote"


    private fun file(context: Context) =
        File(File(context.filesDir, "components").apply { mkdirs() }, "updates.json")

    /**
     * A missing or unreadable file yields an empty object. All bookkeeping then starts over,
     * including the handedBack flag, so the hand-back runs again.
     */
    private fun load(context: Context): JSONObject = synchronized(io) {
        runCatching { JSONObject(AtomicFile(file(context)).readFully().toString(Charsets.UTF_8)) }
            .getOrDefault(JSONObject())
    }

    private fun save(context: Context, state: JSONObject) {
        synchronized(io) {
            val af = AtomicFile(file(context))
            // If the write cannot start, this pass's changes are dropped and the file on disk
            // stays as it was.
            val out = runCatching { af.startWrite() }
                .getOrElse { Log.w(TAG, "could not save", it); return }
            try {
                out.write(state.toString(1).toByteArray(Charsets.UTF_8))
                af.finishWrite(out)
            } catch (e: Exception) {
                // failWrite leaves the previous file intact, so a failed write never leaves a
                // half-written record.
                af.failWrite(out)
                Log.w(TAG, "could not save", e)
            }
        }
    }

    /** [p]'s choice for [comp], counted only while it was made for [p]'s current version. */
    private fun choiceOf(
        choices: Map<String, Map<String, ComponentsManager.Choice>>,
        p: ComponentsManager.Proton,
        comp: String,
    ): ComponentsManager.Choice? =
        choices[p.id]?.get(comp)?.takeIf { it.protonVersion == p.version }

    private fun fileOf(
        choices: Map<String, Map<String, ComponentsManager.Choice>>,
        p: ComponentsManager.Proton,
        comp: String,
    ): String? = choiceOf(choices, p, comp)?.file

    /** For every component the user has not picked a mode for yet, records
     *  "manual" when a hand-made choice is already in place on a followed
     *  proton, and "auto" otherwise. */
    fun settle(context: Context) {
        // Every file any line owns. Passing it to manual() keeps those builds from counting as
        // hand-made.
        val loose =
            load(context).optJSONObject("lines")?.let { lines ->
                lines.keys().asSequence().flatMap { strings(lines.optJSONObject(it), "owned") }.toSet()
            } ?: emptySet()
        val auto =
            runCatching { ComponentsManager.protons(context) }.getOrNull()
                ?.filter { ComponentUpdates.follows(it) }?.map { it.id }?.toHashSet()
                ?: return

        val choices =
            ComponentsManager.activeChoices(context)
                .filterKeys { it in auto }
                .values
                .flatMap { it.entries }
        for (comp in ComponentsManager.COMPONENTS) {
            // Once a mode is chosen it is never revisited here.
            if (SessionPrefs.componentModeChosen(context, comp)) continue
            SessionPrefs.setComponentMode(
                context,
                comp,
                if (choices.any { it.key == comp && ComponentUpdates.manual(it.value, null, loose) }) "manual"
                else "auto",
            )
        }
    }

    /** Whether Auto may touch [comp]: its mode is "auto", and for dxvk the
     *  hardware does not decide it. */
    private fun managed(context: Context, comp: String) =
        SessionPrefs.componentMode(context, comp) == "auto" &&
            !(comp == "dxvk" && ComponentsManager.hardwareDxvk(context))

    /** Proton's console logs: previous session's file first. */
    private fun logLines(context: Context): Sequence<String> {
        val dir = ComponentsManager.steamLogs(context)
        return sequenceOf("console_log.previous.txt", "console_log.txt")
            .map { File(dir, it) }
            .filter { it.isFile }
            .flatMap { f -> runCatching { f.readLines() }.getOrDefault(emptyList()).asSequence() }
    }

    /** Newest stamp in the logs, or "0". */
    private fun latestStamp(context: Context): String =
        logLines(context).mapNotNull { STAMP.find(it)?.groupValues?.get(1) }.maxOrNull() ?: "0"

    /** Which line [comp] rides with [p], or null when Auto does not follow
     *  it there. */
    private fun lineOf(
        context: Context,
        state: JSONObject,
        p: ComponentsManager.Proton,
        comp: String,
    ): ComponentUpdates.Line? {
        if (!ComponentUpdates.autoFollows(p, comp)) return null
        if (!ComponentsManager.supports(p, comp)) return null
        // The fex line does not depend on the ARM64EC answer, so it is neither probed nor cached.
        if (comp == "fex") return ComponentUpdates.fexLine(p)

        // The ARM64EC answer is cached per proton version.
        val key = "${p.id}|${p.version}"
        val flavors = obj(obj(state, "flavors"), key)
        val available = if (flavors.has(comp)) flavors.optBoolean(comp)
            else ComponentsManager.arm64ec(context, p, comp)?.also { flavors.put(comp, it) }
        return available?.let { ComponentUpdates.line(comp, it) }
    }

    /**
     * One check-and-apply pass under the update lock. Does nothing while a
     * game runs. Returns short notes for the user.
     */
    fun ensure(context: Context, force: Boolean): List<String> {
        val notes = mutableListOf<String>()
        synchronized(lock) {
            // Returns before anything is loaded or saved, so the record is untouched while a game
            // runs.
            if (SessionState.running) return emptyList()

            settle(context)
            val state = load(context)
            val found = runCatching { ComponentsManager.protons(context) }.getOrNull()
            val protons = found ?: emptyList()
            // Hand-back runs only on a proton list that could actually be read; an empty list from
            // a failed read would make every placed build look like a stray or hide it.
            if (found != null) handBack(context, state, found)
            // Judging runs even when no component is managed; rollBack is only reached for managed
            // ones.
            if (found != null) judge(context, state, protons, notes)

            val pin = ComponentsManager.pinnedAutoDxvk(context)
            if (pin != null) {
                runCatching { ComponentsManager.ensureForcedPackages(context) }
                    .onFailure { Log.w(TAG, "pinned DXVK", it) }
                    .getOrNull()?.let { Log.i(TAG, it) }
                val followers = protons
                    .filter { ComponentUpdates.follows(it) && ComponentsManager.supports(it, "dxvk") }
                    .map { it.id to it.version }
                if (!pinnedHeld(pin, followers, ComponentsManager.activeChoices(context), pinnedBase()))
                    state.put(
                        PINNED_NOTE,
                        context.getString(R.string.comp_auto_install_failed, pin.removeSuffix(".wcp")),
                    )
                else state.remove(PINNED_NOTE)
            }

            val due =
                force ||
                    System.currentTimeMillis() - state.optLong("checkedAt") >= CHECK_EVERY_MS
            val comps = ComponentsManager.COMPONENTS.filter { managed(context, it) }
            if (comps.isEmpty() || protons.isEmpty()) {
                // Saved here as well, so the hand-back, judging and pin-note changes made above
                // persist even when nothing is managed.
                save(context, state)
                return notes
            }
            try {
                dropRemoved(state, protons)

                // Short-circuits: when the check is not due, check() is not called at all and
                // checked stays false.
                val checked = due && check(context, state, protons, comps, force, notes)

                // No network.
                apply(context, state, protons, comps, notes)
                prune(context, state)

                // Stamped only after everything above ran: a pass that threw
                // stays due.
                if (checked) state.put("checkedAt", System.currentTimeMillis())
            } finally {
                // Written on the way out even when something threw.
                save(context, state)
            }
        }
        return notes
    }

    /**
     * Moves each line to its newest Nightly build, downloading it when
     * needed. Returns whether every line was checked.
     */
    private fun check(
        context: Context,
        state: JSONObject,
        protons: List<ComponentsManager.Proton>,
        comps: List<String>,
        force: Boolean,
        notes: MutableList<String>,
    ): Boolean {
        // Offline leaves checkedAt unstamped, so every later pass is due until a check succeeds.
        if (!AutoComponents.isOnline(context)) {
            state.put("note", context.getString(R.string.comp_auto_waits_network))
            return false
        }
        val items =
            runCatching { ComponentsManager.catalog(context, true).items }
                .getOrElse { Log.w(TAG, "catalog", it); emptyList() }
        // A catalog that failed to load comes back empty. A catalog with no "linux-nightly" entry
        // is treated the same way.
        if (items.none { it.release == "linux-nightly" }) {
            state.put("note", context.getString(R.string.comp_auto_check_failed))
            return false
        }
        // [force] downloads even on a constrained network.
        val blocked = !force && AutoComponents.constrained(context)
        var ok = true
        val lines = obj(state, "lines")
        // Cleared once up front. Any failure below sets it again, and the last failure's note is
        // the one kept.
        state.remove("note")
        // Several protons can share a line. Once the first one has moved the line's current to the
        // new build, the rest see current equal to the pick and skip.
        for (comp in comps) for (p in protons) {
            val line = lineOf(context, state, p, comp) ?: continue
            val ls = obj(lines, line.key)

            // A line being rolled back is not moved forward.
            if (rollingBack(ls)) { ok = false; continue }

            val current = ls.optString("current")

            // The current build is gone from storage: fetch it again if the
            // catalog still lists it.
            val missing = current.isNotEmpty() && !ComponentsManager.isStored(context, current)
            val again = if (missing) items.firstOrNull { it.file == current } else null
            if (again != null) {
                if (blocked) {
                    state.put("note", context.getString(R.string.comp_auto_waits_unmetered))
                    ok = false
                    continue
                }
                var dead = false
                runCatching { ComponentsManager.download(context, again) {} }
                    .onFailure { Log.w(TAG, "download ${again.file} again", it); dead = true }
                if (dead) {
                    ok = false
                    state.put("note", context.getString(R.string.comp_auto_check_failed))
                    continue
                }
                // Refetched here, so it is owned again and prune may later delete it.
                own(state, ls, current)
            }
            // Files already marked bad are never picked again.
            val item = ComponentUpdates.pick(items, line, strings(ls, "bad"))
            if (item == null || current == item.file) continue
            // A build that was already stored, for instance an imported one, is not taken into
            // owned and is never deleted on this path.
            val already = ComponentsManager.isStored(context, item.file)
            if (!already) {
                if (blocked) {
                    state.put("note", context.getString(R.string.comp_auto_waits_unmetered))
                    ok = false
                    continue
                }
                var dead = false
                runCatching { ComponentsManager.download(context, item) {} }
                    .onFailure { Log.w(TAG, "download ${item.file}", it); dead = true }
                if (dead) {
                    ok = false
                    state.put("note", context.getString(R.string.comp_auto_check_failed))
                    continue
                }
            }

            // A line whose protons ride with an ARM64X component only takes a
            // package that is ARM64X too; one that is not is marked bad.
            val siblings = protons
                .filter { lineOf(context, state, it, comp)?.key == line.key }
                .map { ComponentsManager.arm64x(context, it, comp) }
            if (ComponentUpdates.needsArm64x(line, siblings) &&
                !ComponentsManager.packageArm64x(context, item.file, comp)) {
                Log.w(TAG, "${item.file} is not ARM64X like ${p.name}'s own ${line.key}; skipped")
                // Recorded as bad so later checks skip it instead of downloading it again.
                ls.put("bad", JSONArray(strings(ls, "bad") + item.file))
                if (!already) runCatching { ComponentsManager.deletePackage(context, item.file) }
                continue
            }

            // A current build that is gone and could not be fetched again is
            // not kept as the one to roll back to.
            val previous = if (!missing || again != null) current else ""
            // The new build's trial starts from the newest log stamp with an empty failure count,
            // so launches before the switch do not count against it.
            ls.put("previous", previous).put("current", item.file)
                .put("since", latestStamp(context)).put("failed", JSONObject())
            if (!already) own(state, ls, item.file)
            ls.remove("note")
            notes.add(
                context.getString(
                    R.string.comp_auto_updated,
                    ComponentsManager.LABEL[comp],
                    item.file.removeSuffix(".wcp"),
                )
            )
        }
        return ok
    }

    /**
     * Puts each followed proton on its line's current build, or back on its
     * original while a roll-back is pending, then delivers the notes of
     * roll-backs that have finished.
     */
    private fun apply(
        context: Context,
        state: JSONObject,
        protons: List<ComponentsManager.Proton>,
        comps: List<String>,
        notes: MutableList<String>,
    ) {
        val lines = obj(state, "lines")
        val placed = placed(state)
        val chosen = ComponentsManager.activeChoices(context)
        // A choice the user made by hand is left alone.
        val targets = comps.flatMap { comp ->
            protons.mapNotNull { p ->
                val line = lineOf(context, state, p, comp)
                val ls = line?.let { lines.optJSONObject(it.key) }
                // Lines that check() never recorded are skipped, so nothing is applied before a
                // first successful check.
                if (line != null && ls != null) Target(comp, p, line, ls) else null
            }
        }.filter { t ->
            !ComponentUpdates.manual(
                choiceOf(chosen, t.p, t.comp),
                t.ls.optJSONObject("applied")?.optString(t.p.id),
                placed,
                t.ls.optString("current"),
            )
        }

        for (t in targets) {
            // While a restore is pending for this proton, the stored value is the bad build. The
            // proton is moved only while it still sits on that build, and never onto current.
            val back = t.ls.optJSONObject("restore")?.optString(t.p.id) ?: ""
            val current = t.ls.optString("current")
            if (back.isNotEmpty()) {
                if (fileOf(chosen, t.p, t.comp) == back)
                    runCatching {
                        ComponentsManager.restore(context, t.p.id, t.comp, ComponentsManager.safeName(t.p.version))
                    }.onFailure { Log.w(TAG, "restore ${t.p.name} ${t.key}", it) }
                continue
            }
            // Swaps only when the proton is not already on current. On an ARM64X line, current
            // must itself be ARM64X.
            if (current.isNotEmpty() &&
                fileOf(chosen, t.p, t.comp) != current &&
                (!ComponentUpdates.needsArm64x(t.line, listOf(ComponentsManager.arm64x(context, t.p, t.comp))) ||
                    ComponentsManager.packageArm64x(context, current, t.comp))
            )
                runCatching { ComponentsManager.swap(context, t.p.id, current) }
                    .onFailure { Log.w(TAG, "${t.p.name} ${t.key}", it) }
        }

        // Recorded from where the protons are now, not from the plan.
        val after = ComponentsManager.activeChoices(context)
        val unfinished = HashSet<String>()
        for (t in targets) {
            val restore = t.ls.optJSONObject("restore")
            val back = restore?.optString(t.p.id) ?: ""
            val current = t.ls.optString("current")
            if (back.isNotEmpty()) {
                // Still on the bad build: the line stays unfinished and its note stays pending.
                if (fileOf(after, t.p, t.comp) == back) {
                    unfinished.add(t.key)
                    continue
                }
                restore?.remove(t.p.id)
                // A choice whose file starts with "original " does not count as a package.
                // Dropping applied then stops manual() from treating the proton as the updater's.
                val onPackage = choiceOf(after, t.p, t.comp)?.file?.let { !it.startsWith("original ") } == true
                if (!onPackage) t.ls.optJSONObject("applied")?.remove(t.p.id)
                continue
            }
            if (current.isNotEmpty()) {
                // applied is written only once the proton is really on current.
                if (fileOf(after, t.p, t.comp) == current) obj(t.ls, "applied").put(t.p.id, current)
                else unfinished.add(t.key)
            }
        }

        for (key in lines.keys().asSequence().toList()) {
            val ls = lines.optJSONObject(key) ?: continue
            val note = ls.optString("pendingNote")
            if (note.isEmpty() || key in unfinished) continue
            // A note is delivered only when no proton of the line is unfinished and no restore is
            // left.
            if ((ls.optJSONObject("restore")?.length() ?: 0) > 0) continue
            ls.remove("pendingNote")
            ls.put("note", note)
            notes.add(note)
        }
    }

    /** Marks [file] as owned by the line [ls] and no longer imported. */
    private fun own(state: JSONObject, ls: JSONObject, file: String) {
        ls.put("owned", JSONArray(strings(ls, "owned") + file))
        // Owning a file takes it off the imported list, so placed() counts it again.
        state.put(IMPORTED, JSONArray(strings(state, IMPORTED) - file))
    }

    /**
     * Imports a package under the update lock and marks it as the user's.
     */
    fun importPackage(context: Context, source: File, name: String): ComponentsManager.Package =
        synchronized(lock) {
            // Synchronized on the JVM is re-entrant, so disown can take lock again here.
            // Afterwards no line owns the imported file, which keeps prune from deleting it.
            ComponentsManager.importPackage(context, source, name).also { disown(context, it.file) }
        }

    /**
     * Takes [file] off every line that owns it and records it as imported,
     * under the update lock.
     */
    fun disown(context: Context, file: String) {
        synchronized(lock) {
            val state = load(context)
            state.optJSONObject("lines")?.let {
                val keys = it.keys()
                while (keys.hasNext()) {
                    val ls = it.optJSONObject(keys.next()) ?: continue
                    if (file !in strings(ls, "owned")) continue
                    ls.put("owned", JSONArray(strings(ls, "owned") - file))
                }
            }
            state.put(IMPORTED, JSONArray(strings(state, IMPORTED) + file))
            save(context, state)
        }
    }

    /**
     * Every build this updater has placed: the hand-back record plus each
     * line's owned, bad, current and previous files, less the imported ones.
     */
    internal fun placed(state: JSONObject): Set<String> {
        val queued = strings(state, HAND_BACK_FILES)
        // Queued files are subtracted too, so an imported file is never counted as placed.
        val lines = state.optJSONObject("lines") ?: return queued - strings(state, IMPORTED)
        val put =
            lines.keys().asSequence().flatMap { key ->
                val ls = lines.optJSONObject(key) ?: return@flatMap emptySequence()
                (strings(ls, "owned") + strings(ls, "bad") + ls.optString("current") +
                    ls.optString("previous")).asSequence()
            }.filter { it.isNotEmpty() }.toSet()
        return (queued + put) - strings(state, IMPORTED)
    }

    /**
     * Gives back every component an earlier pass of this updater put in
     * place and the user did not choose, once; the files are recorded so
     * the hand-back can be finished on a later pass.
     */
    private fun handBack(
        context: Context,
        state: JSONObject,
        protons: List<ComponentsManager.Proton>,
    ) {
        if (state.optBoolean(HANDED_BACK)) return

        val record = placed(state)
        // placed() includes the previous record, so the list only grows across passes until the
        // hand-back is done.
        state.put(HAND_BACK_FILES, JSONArray(record.sorted()))

        // Builds still queued for a followed proton are dropped first.
        val ours = protons.filter { ComponentUpdates.follows(it) }.map { it.id }.toHashSet()
        val removed = runCatching {
            ComponentsManager.dropQueuedPackages(context, record) { it in ours || ComponentUpdates.ownId(it) }
        }.getOrElse { Log.w(TAG, "drop queued Auto builds", it); null } ?: return

        for ((p, comp) in ComponentUpdates.strays(protons, ComponentsManager.activeChoices(context), record))
            runCatching {
                ComponentsManager.restoreUnlessQueued(context, p.id, comp, ComponentsManager.safeName(p.version))
            }.onFailure { Log.w(TAG, "hand back ${p.name} $comp", it) }

        // Done only once nothing is left to hand back.
        val chosen = ComponentsManager.activeChoices(context)
        // Checked against fresh choices after the restores. Any stray or unseen proton keeps the
        // hand-back open.
        if (
            ComponentUpdates.strays(protons, chosen, record).isEmpty() &&
                !ComponentUpdates.unseen(protons, chosen, record)
        ) {
            state.put(HANDED_BACK, true)
            state.remove(HAND_BACK_FILES)
        }
    }

    /** Forgets pending restores for protons that are no longer installed. */
    internal fun dropRemoved(state: JSONObject, protons: List<ComponentsManager.Proton>) {
        val ids = protons.map { it.id }.toHashSet()
        val lines = state.optJSONObject("lines") ?: return
        // Keys are copied first because entries are removed while walking them.
        for (key in lines.keys().asSequence().toList()) {
            val restore = lines.optJSONObject(key)?.optJSONObject("restore") ?: continue
            for (id in restore.keys().asSequence().toList()) {
                if (id !in ids) restore.remove(id)
            }
        }
    }

    /**
     * Whether a roll-back of this line is still unfinished: a restore is
     * pending or its note is still owed.
     */
    internal fun rollingBack(ls: JSONObject) =
        (ls.optJSONObject("restore")?.length() ?: 0) > 0 ||
            ls.optString("pendingNote").isNotEmpty()

    // Judges the builds by the games launched since the last mark in the
    // logs, and rolls a managed line back when the verdict asks for it.
    private fun judge(
        context: Context,
        state: JSONObject,
        protons: List<ComponentsManager.Proton>,
        notes: MutableList<String>,
    ) {
        val mark = state.optString("logMark")
        val launches = ComponentUpdates.launches(logLines(context), mark)
        if (launches.isEmpty()) return
        // The mark moves to the newest launch start, so the same launches are not judged twice.
        state.put("logMark", launches.maxOf { it.start })
        // Launches are matched to protons by directory name. Launches of tools that are not
        // installed are ignored.
        val byDir = protons.associateBy { it.dir.name }
        val lines = obj(state, "lines")
        for (comp in ComponentsManager.COMPONENTS) {
            val byLine = HashMap<String, MutableList<ComponentUpdates.Launch>>()
            launches.forEach { l ->
                val p = byDir[l.tool] ?: return@forEach
                // A game that sets its own [comp] says nothing about the line's build.
                if (ComponentsManager.gameComponents(context, l.app).containsKey(comp)) return@forEach
                val line = lineOf(context, state, p, comp) ?: return@forEach
                byLine.getOrPut(line.key) { ArrayList() }.add(l)
            }
            byLine.forEach { (lkey, games) ->
                val ls = obj(lines, lkey)
                val v = ComponentUpdates.judge(ComponentUpdates.Trial(
                    current = ls.optString("current"),
                    previous = ls.optString("previous"),
                    since = ls.optString("since"),
                    booted = texts(ls.optJSONObject("booted")),
                    failed = ints(ls.optJSONObject("failed")),
                ), games)

                // Only the last 200 entries of the verdict's booted map are kept, which bounds the
                // record's size.
                val keep = v.booted.entries.toList().takeLast(BOOTED_KEPT)
                ls.put("booted", JSONObject(keep.associate { it.key to it.value }))
                ls.put("failed", JSONObject(v.failed))
                // The verdict is stored for every line, but only a managed component is rolled
                // back.
                if (v.rollBack && managed(context, comp)) rollBack(context, state, protons, comp, lkey, notes)
            }
        }
    }

    // Puts the line back on its previous build when that is still stored and
    // fits, otherwise on each proton's original, and marks the current build
    // bad. A roll-back that did not land everywhere keeps its note pending.
    private fun rollBack(
        context: Context,
        state: JSONObject,
        protons: List<ComponentsManager.Proton>,
        comp: String,
        lkey: String,
        notes: MutableList<String>,
    ) {
        val ls = obj(obj(state, "lines"), lkey)
        val bad = ls.optString("current")
        val members = protons.filter { lineOf(context, state, it, comp)?.key == lkey }
        // lkey came from lineOf, so a matching line exists and first() finds it.
        val line = ComponentUpdates.LINES.first { it.key == lkey }
        // "" means back to the original.
        var restore = ls.optString("previous")

        // previous is used only if it is still stored and, on an ARM64X line, is ARM64X itself.
        // Otherwise the line falls back to the original.
        if (restore != "") {
            val ok =
                ComponentsManager.isStored(context, restore) && run {
                    val siblings = members.map { ComponentsManager.arm64x(context, it, comp) }
                    !ComponentUpdates.needsArm64x(line, siblings) ||
                        ComponentsManager.packageArm64x(context, restore, comp)
                }
            if (!ok) restore = ""
        }

        val chosen = ComponentsManager.activeChoices(context)
        // Only protons still on the bad build are moved. A proton on any other choice is left
        // alone.
        val follow = members.filter { fileOf(chosen, it, comp) == bad }
        follow.forEach {
            runCatching {
                if (restore == "") ComponentsManager.restore(context, it.id, comp, ComponentsManager.safeName(it.version))
                else ComponentsManager.swap(context, it.id, restore)
            }.onFailure { e -> Log.w(TAG, "roll back ${it.name} $lkey", e) }
        }

        // After the swap, not from the plan: the record must say where
        // the protons are and not where they were meant to be.
        val after = ComponentsManager.activeChoices(context)
        // done holds the followers still on the bad build after the attempt, not those that moved.
        val done = follow.filter { fileOf(after, it, comp) == bad }
        follow.filter { it !in done }.forEach { p ->
            if (restore == "") ls.optJSONObject("applied")?.remove(p.id)
            else if (fileOf(after, p, comp) == restore) obj(ls, "applied").put(p.id, restore)
        }
        // previous is cleared, so a second roll-back before the next update goes to the original.
        // since and failed restart the trial.
        ls.put("bad", JSONArray(strings(ls, "bad") + bad)).put("current", restore)
            .put("previous", "").put("since", latestStamp(context)).put("failed", JSONObject())
        // A pending restore is recorded only for the original. Followers still on the bad build
        // get their original in apply(), which keeps the note pending until then.
        if (restore == "") {
            val r = obj(ls, "restore")
            // Protons still on the bad build get their original back in apply().
            done.forEach { r.put(it.id, bad) }
        }
        val label = ComponentsManager.LABEL[comp]
        val old = bad.removeSuffix(".wcp")
        val back =
            if (restore.isEmpty()) context.getString(R.string.comp_tag_original).removeSuffix(".wcp")
            else restore.removeSuffix(".wcp")
        val note = context.getString(R.string.comp_auto_rolled_back, label, old, back)
        Log.w(TAG, note)

        // Delivered only once the roll-back has landed everywhere.
        if (done.isNotEmpty()) {
            // Held back and delivered by apply() once the remaining protons have left the bad
            // build.
            ls.put("pendingNote", note)
            return
        }
        ls.remove("pendingNote")
        ls.put("note", note)
        notes.add(note)
        // The roll-back landed everywhere, so the bad build can be pruned right away.
        prune(context, state)
    }

    /**
     * Deletes the builds a line owns but no longer needs.
     */
    private fun prune(context: Context, state: JSONObject) {
        val lines = obj(state, "lines")
        val held = ComponentsManager.selectedPackages(context)
        val current =
            lines.keys().asSequence()
                .flatMap {
                    val ls = lines.optJSONObject(it) ?: return@flatMap emptySequence()
                    ComponentUpdates.keep(
                        ls.optString("current"),
                        ls.optString("previous"),
                        held,
                    ).asSequence()
                }
                .toSet()
        val store = ComponentsManager.storedFiles(context)

        // Lines of components Auto does not manage get no line here.
        val managed = ComponentUpdates.LINES.filter { managed(context, it.comp) }
        lines.keys().asSequence().toList().forEach {
            val ls = lines.optJSONObject(it) ?: return@forEach
            val owned = strings(ls, "owned")
            val line = managed.firstOrNull { l -> l.key == it }
            val dead =
                ComponentUpdates.stale(line, owned, store, current, ls.optString("current"), strings(ls, "bad"))
                    .filter { f -> runCatching { ComponentsManager.deleteUnused(context, f) }.getOrDefault(false) }
            ls.put("owned", JSONArray(owned - dead.toSet()))
        }
    }

    /**
     * True when every follower either runs the [pinned] dxvk for its
     * version or keeps a choice of its own.
     */
    internal fun pinnedHeld(
        pinned: String,
        followers: List<Pair<String, String>>,
        choices: Map<String, Map<String, ComponentsManager.Choice>>,
        base: String?,
    ) = followers.all { (proton, version) ->
        val choice = choices[proton]?.get("dxvk")
        // With no followers all() is true, so an empty list always holds.
        ownChoice(choice, version, pinned, base) || choice?.let {
            it.file == ComponentsManager.safeName(pinned) && it.protonVersion == version
        } == true
    }

    /**
     * A choice made by hand for [version] that is neither the pinned dxvk
     * nor its base.
     */
    internal fun ownChoice(
        choice: ComponentsManager.Choice?,
        version: String,
        pinned: String,
        base: String?,
    ) =
        choice != null && !choice.auto && choice.protonVersion == version &&
            choice.file != ComponentsManager.safeName(pinned) &&
            (base == null || choice.file != ComponentsManager.safeName(base))

    /** The file of the dxvk this GPU is forced to, if any. */
    private fun pinnedBase(): String? =
        ComponentsManager.forcedDxvk(GpuInfo.detect())?.file

    /** One row of what the UI shows for a component: a line or a pinned
     *  build, the files it is on, its protons and a note. */
    data class Status(
        val line: String,
        val current: String,
        val previous: String,
        val protons: List<String>,
        val note: String,
    )

    /**
     * What to show for [comp], read from the record without changing it:
     * one row per line for the usual components; for a pinned dxvk, a row
     * for the pin and a row per build kept by hand. A line with no protons
     * and no record gets no row.
     */
    fun status(context: Context, comp: String): List<Status> {
        val pinned = if (comp == "dxvk") ComponentsManager.pinnedAutoDxvk(context) else null
        if (pinned != null) {
            val protons = runCatching { ComponentsManager.protons(context) }.getOrElse { emptyList() }
                .filter { ComponentUpdates.follows(it) && ComponentsManager.supports(it, comp) }
            if (protons.isEmpty()) return emptyList()
            val chosen = ComponentsManager.activeChoices(context)
            val base = pinnedBase()
            val (held, rest) = protons.partition { ownChoice(chosen[it.id]?.get(comp), it.version, pinned, base) }
            val waiting = if (rest.isEmpty()) emptyList() else {
                // The stored failure note is shown only while some follower still lacks the pin.
                val note = if (pinnedHeld(pinned, rest.map { it.id to it.version }, chosen, base))
                    ""
                else load(context).optString(PINNED_NOTE)
                listOf(Status(comp, pinned, pinned, rest.map { it.name }, note))
            }
            // The partition put only protons with a choice for comp into held, so getValue finds
            // one.
            return waiting + held.groupBy { chosen.getValue(it.id).getValue(comp).file!! }
                .map { (file, group) ->
                    Status(comp, file, file, group.map { it.name }, "")
                }
        }
        val stateNow = load(context)
        val lines = stateNow.optJSONObject("lines") ?: JSONObject()
        val groups = runCatching { ComponentsManager.protons(context) }.getOrElse { emptyList() }
            .groupBy { p -> lineOf(context, stateNow, p, comp)?.key }
        return ComponentUpdates.LINES.filter { it.comp == comp }.mapNotNull { line ->
            val protons = groups[line.key].orEmpty()
            val ls = lines.optJSONObject(line.key)
            if (protons.isEmpty() && ls == null) return@mapNotNull null
            val ours = ls?.optString("note").orEmpty()
            Status(
                line = line.key,
                current = ls?.optString("current").orEmpty(),
                previous = ls?.optString("previous").orEmpty(),
                protons = protons.map { it.name },
                note = ours.ifEmpty { stateNow.optString("note") },
            )
        }
    }

    private class Target(
        val comp: String,
        val p: ComponentsManager.Proton,
        val line: ComponentUpdates.Line,
        val ls: JSONObject,
    ) {
        val key: String get() = line.key
    }

    // ── small JSON helpers

    private fun obj(parent: JSONObject, key: String): JSONObject =
        parent.optJSONObject(key) ?: JSONObject().also { parent.put(key, it) }

    /**
     * Duplicates collapse and order is lost. A missing array reads as empty.
     */
    private fun strings(array: JSONArray?): Set<String> =
        if (array == null) emptySet() else (0 until array.length()).map { array.optString(it) }.toSet()

    private fun strings(state: JSONObject, key: String): Set<String> =
        strings(state.optJSONArray(key))

    private fun ints(state: JSONObject?): Map<String, Int> {
        if (state == null) return emptyMap()
        val out = mutableMapOf<String, Int>()
        val keys = state.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            // A value that is not a number reads as 0.
            out[k] = state.optInt(k)
        }
        return out
    }

    private fun texts(state: JSONObject?): Map<String, String> {
        if (state == null) return emptyMap()
        val out = mutableMapOf<String, String>()
        val keys = state.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            out[k] = state.optString(k)
        }
        return out
    }
}
