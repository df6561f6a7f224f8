package com.taldevik.launcher.session

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The rules behind the components screen: which lines update, which release to pick, when an update
 * on trial rolls back, and which old files are safe to delete.
 */
object ComponentUpdates {

    const val ORIGINAL = ""
    const val AUTO = "auto"
    const val MANUAL = "manual"

    /** One updateable component line and the assets it publishes. */
    data class Line(val key: String, val comp: String, val prefix: String, val release: String = "linux-nightly")

    val LINES = listOf(
        Line("dxvk", "dxvk", "DD-dxvk-"),
        Line("dxvk-arm64ec", "dxvk", "DD-dxvk-arm64ec-"),
        Line("vkd3d", "vkd3d", "DD-vkd3d-proton-"),
        Line("vkd3d-arm64ec", "vkd3d", "DD-vkd3d-proton-arm64ec-"),
        Line("fex", "fex", "DD-FEXCore-"),
        Line("fex-bionic", "fex", "FEXCore-", "bionic-stable"),
    )

    /** Directory prefix of our own Proton builds. */
    private val OWN_PREFIX = ProtonExtras.tools.first { it.id == "taldevik" }.prefix

    /** Our own Proton follows every line automatically. */
    fun follows(p: ComponentsManager.Proton) = !p.valve && p.dir.name.startsWith(OWN_PREFIX)

    /** Whether this Proton follows this component automatically: our own Proton, or FEX on a bionic tool. */
    fun autoFollows(p: ComponentsManager.Proton, comp: String): Boolean =
        follows(p) || (comp == "fex" && !p.valve && ComponentsManager.bionicTool(p.dir.name))

    fun fexLine(p: ComponentsManager.Proton): Line =
        if (ComponentsManager.bionicTool(p.dir.name)) LINES.first { it.release == "bionic-stable" } else line("fex", false)

    /** Whether a Proton id belongs to one of our own builds. */
    fun ownId(protonId: String): Boolean = protonId.startsWith(ComponentsManager.safeName(OWN_PREFIX))

    /** Manual picks still placed on Protons that don't follow that component automatically. */
    fun strays(
        protons: List<ComponentsManager.Proton>,
        choices: Map<String, Map<String, ComponentsManager.Choice>>,
        placed: Set<String>,
    ): List<Pair<ComponentsManager.Proton, String>> =
        protons.flatMap { p ->
            (choices[p.id] ?: emptyMap())
                .filter { (comp, c) -> !autoFollows(p, comp) && !c.auto && c.protonVersion == p.version && c.file in placed }
                .keys.map { p to it }
        }

    /** Whether a Proton that is no longer present still has a placed manual pick. */
    fun unseen(
        protons: List<ComponentsManager.Proton>,
        choices: Map<String, Map<String, ComponentsManager.Choice>>,
        placed: Set<String>,
    ): Boolean {
        val ids = protons.mapTo(HashSet()) { it.id }
        // A pick counts only if it is manual and its file is still placed.
        return choices.any { (id, comps) -> id !in ids && comps.values.any { !it.auto && it.file in placed } }
    }

    /**
     * For fex the arm64ec flag is ignored, so this returns the first fex entry, the linux-nightly
     * one. It throws when no line matches.
     */
    fun line(comp: String, arm64ec: Boolean): Line =
        LINES.first { it.comp == comp && (comp == "fex" || it.key.endsWith("-arm64ec") == arm64ec) }

    /**
     * The newest catalog item of this line that is newer than the newest bad file of the line;
     * null when there is none.
     */
    fun pick(items: List<ComponentsManager.CatalogItem>, line: Line, bad: Set<String>): ComponentsManager.CatalogItem? {
        // Example: with bad file DD-dxvk-2.3 and items 2.2 and 2.4, the pick is 2.4. With only 2.2
        // available, the result is null.
        val cap = bad.filter { belongs(it, line) }.maxWithOrNull(ProtonExtras::compareVersions)
        return items.filter { it.release == line.release && it.comp == line.comp && belongs(it.file, line) }
            .filter { cap == null || ProtonExtras.compareVersions(it.file, cap) > 0 }
            .maxWithOrNull { a, b -> ProtonExtras.compareVersions(a.file, b.file) }
    }

    /**
     * Example: DD-dxvk-arm64ec-2.3 does not belong to the dxvk line, because the character after
     * its prefix is 'a', not a digit.
     */
    fun belongs(file: String, line: Line): Boolean {
        if (!file.startsWith(line.prefix)) return false
        // The prefix must be followed by a version number.
        val c = file.removePrefix(line.prefix).firstOrNull() ?: return false
        // FEX lines share prefixes across releases, so the build type must match the line's release.
        return c.isDigit() && (line.comp != "fex" ||
            ComponentsManager.bionicFex(file) == (line.release == "bionic-stable"))
    }

    /**
     * Whether a PE32+ image carries arm64ec code: its load config has a CHPE metadata pointer.
     * Null when it is not a PE or the load config can't be located.
     */
    fun arm64ec(pe: ByteArray): Boolean? = try {
        val b = ByteBuffer.wrap(pe).order(ByteOrder.LITTLE_ENDIAN)
        val e = b.getInt(60)
        if (b.getInt(e) != 0x4550) null
        else {
            // getShort is signed, so the mask keeps counts above 32767 positive.
            val sections = b.getShort(e + 6).toInt() and 0xFFFF
            val optSize = b.getShort(e + 20).toInt() and 0xFFFF
            val opt = e + 24
            if (b.getShort(opt).toInt() and 0xFFFF != 0x20B) false
            else {
                // 192 is the offset of the load config entry in a PE32+ optional header. It is the
                // 11th data directory, so 112 + 10 × 8.
                val dir = opt + 192                     // load config entry of the data directories
                val err = b.getInt(dir)
                if (err == 0) false
                else {
                    val sec = opt + optSize
                    var raw = -1
                    for (i in 0 until sections) {
                        val s = sec + i * 40
                        val va = b.getInt(s + 12)
                        val vs = b.getInt(s + 8)
                        // A zero-sized section still matches its own start address. When several
                        // sections match, the last one wins. raw becomes a file offset: the
                        // section's raw data start plus the distance into it.
                        if (err >= va && err < va + maxOf(vs, 1)) raw = b.getInt(s + 20) + (err - va)
                    }
                    if (raw < 0) null
                    else if (b.getInt(raw) < 0xD0) false       // shorter than the load config, so no field to read
                    else b.getLong(raw + 200) != 0L            // CHPEMetadataPointer, set on arm64ec
                }
            }
        }
    } catch (e: Throwable) { null }

    /** True when the PE's machine is ARM64 and it carries arm64ec code, i.e. it is an arm64x image. */
    fun arm64x(pe: ByteArray): Boolean = try {
        val b = ByteBuffer.wrap(pe).order(ByteOrder.LITTLE_ENDIAN)
        val e = b.getInt(60)
        b.getInt(e) == 0x4550 && (b.getShort(e + 4).toInt() and 0xFFFF) == 0xAA64 && arm64ec(pe) == true
    } catch (e: Throwable) { false }

    /** Whether every owned DLL is an arm64x; false when none of the DLLs is owned. */
    fun allArm64x(dlls: Map<String, ByteArray>, owned: Set<String>): Boolean {
        // Keys are lowercased before lookup, so owned has to hold lowercase names.
        val files = dlls.filterKeys { it.lowercase() in owned }
        return files.isNotEmpty() && files.values.all { arm64x(it) }
    }

    /** An arm64ec line when any of the stock readings is not a definite no. */
    fun needsArm64x(line: Line, stocks: List<Boolean?>): Boolean =
        line.key.endsWith("-arm64ec") && stocks.any { it != false }

    /** One game launch read from the log: the app, the tool it ran on, its start time and how long it ran. */
    data class Launch(val app: String, val tool: String, val start: String, val seconds: Long)

    private val PROCESS = Regex("""^\[(\d{4}-\d\d-\d\d \d\d:\d\d:\d\d)] Game process (added|removed)\s*: AppID (\d+)(?: "(.*))?""")
    private val TOOL = Regex("""compatibilitytools\.d/([^/'"]+)['"]?/|steamapps/common/([^/'"]+)['"]?/proton""")

    fun launches(log: Sequence<String>, after: String): List<Launch> {
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val open = HashMap<String, Pair<String, String>>()
        val out = ArrayList<Launch>()
        for (line in log) {
            val m = PROCESS.find(line) ?: continue
            val time = m.groupValues[1]
            // Times are zero-padded with a fixed width, so comparing them as strings gives the
            // same order as comparing them as dates.
            if (time <= after) continue
            val app = m.groupValues[3]
            // A start with no recognisable tool path is not tracked, so its matching removal is
            // skipped. A second start for the same app replaces the first.
            if (m.groupValues[2] == "added") {
                TOOL.find(m.groupValues[4])?.let { note ->
                    open[app] = time to note.groupValues[1].ifEmpty { note.groupValues[2] }
                }
            } else {
                val began = open.remove(app) ?: continue
                val seconds = runCatching { (fmt.parse(time)!!.time - fmt.parse(began.first)!!.time) / 1000 }.getOrNull() ?: continue
                out.add(Launch(app, began.second, began.first, seconds))
            }
        }
        return out
    }

    /**
     * An update on trial: the version in use, the one it replaced, when it started, and per game the
     * version it last booted on and its failed boots on the current version.
     */
    data class Trial(val current: String, val previous: String, val since: String, val booted: Map<String, String>, val failed: Map<String, Int>)
    data class Verdict(val booted: Map<String, String>, val failed: Map<String, Int>, val rollBack: Boolean)

    fun judge(trial: Trial, runs: List<Launch>): Verdict {
        val booted = trial.booted.toMutableMap()
        val failed = trial.failed.toMutableMap()
        var rollBack = false
        for (run in runs) {
            // With an empty since, every run counts as the previous version. A run starting
            // exactly at since also counts as previous.
            val tool = if (trial.since.isNotEmpty() && run.start > trial.since) trial.current else trial.previous
            when {
                run.seconds >= BOOTED_SECONDS -> {
                    booted[run.app] = tool
                    // Opened for long enough on the trial: this game works on it.
                    if (tool == trial.current) failed.remove(run.app)
                }
                // Runs lasting from 30 to 59 seconds change nothing. Runs are processed in order,
                // so a long run on current sets booted to current, and later quick failures then
                // no longer count. Example: booted on previous, then runs of 10s and 20s on
                // current make failed 2 and roll back.
                run.seconds < BOOT_SECONDS && tool == trial.current && trial.current != trial.previous && booted[run.app] == trial.previous -> {
                    // The game booted on the previous version but failed quickly on the current one.
                    val n = (failed[run.app] ?: 0) + 1
                    failed[run.app] = n
                    // One game reaching the limit is enough, and later runs never clear the
                    // rollback.
                    if (n >= FAILED_BOOTS_BEFORE_ROLLBACK) rollBack = true
                }
            }
        }
        return Verdict(booted, failed, rollBack)
    }

    const val BOOTED_SECONDS = 60L
    const val BOOT_SECONDS = 30L

    /** Failed boots of the same game on the current version that trigger a rollback. */
    const val FAILED_BOOTS_BEFORE_ROLLBACK = 2

    /** The versions the cleanup must never touch: the current one, the previous one, and every explicit pick. */
    fun keep(current: String, previous: String, selected: Set<String>): Set<String> =
        setOf(current, previous) + selected - ORIGINAL

    /**
     * Whether a choice is a manual pick: not auto, not an original, not the current file, and different
     * from the applied file, or, with nothing applied, not one of the auto files.
     */
    fun manual(choice: ComponentsManager.Choice?, applied: String?, auto: Set<String>, current: String? = null): Boolean =
        choice != null && !choice.auto && !choice.file.startsWith("original ") && choice.file != current &&
            if (!applied.isNullOrEmpty()) choice.file != applied else choice.file !in auto

    /**
     * Files safe to delete: the owned ones plus the stored nightlies of the followed line, minus the kept
     * ones and minus those newer than the current file, unless such a newer owned file is known bad.
     */
    fun stale(line: Line?, owned: Set<String>, stored: List<String>, keep: Set<String>, current: String, bad: Set<String> = emptySet()): List<String> {
        val followed = line?.takeIf { belongs(current, it) }
        // Stored files are added only for a linux-nightly line that the current file belongs to.
        val off = stored.filter { followed != null && followed.release == "linux-nightly" && belongs(it, followed) }
        // A kept file is never deleted. An owned file on the bad list is deleted even when it is
        // newer than current. Any other file is deleted only when it is not newer than current on
        // the followed line.
        return (owned + off).filter { it !in keep && (it in bad && it in owned || !staleNewer(followed, current, it)) }.distinct()
    }

    private fun staleNewer(line: Line?, current: String, file: String) =
        line != null && belongs(file, line) && ProtonExtras.compareVersions(file, current) > 0
}
