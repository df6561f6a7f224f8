package com.taldevik.launcher.session

import android.content.Context
import com.taldevik.launcher.frontend.Library
import java.io.File

/**
 * Points the UDP telemetry output of games found in Proton prefixes at this device.
 *
 * Each game's `hardware_settings_config.xml` under `My Games` is scanned for one of [TAGS]; turning
 * output on rewrites that element's `enabled`, `ip`, `port` and `extradata` attributes, keeping a
 * backup of the original file so that turning it off can put the original element back.
 */
object TelemetryOutput {

    /** Documents folder of the Proton prefix, relative to a compatdata dir. */
    private const val MY_GAMES = "pfx/drive_c/users/steamuser/Documents/My Games"
    private const val CONFIG = "hardwaresettings/hardware_settings_config.xml"

    /** Element names that hold the UDP output settings, tried in this order. */
    private val TAGS = listOf("udp", "motion")

    /**
     * Games whose telemetry output is set in their own menu, keyed by Steam app id: the name of the
     * menu setting and the port it sends to.
     */
    val MENU_GAMES: Map<Int, MenuGame> = mapOf(
        1293830 to MenuGame("Forza Horizon 4", setting = "Data Out", port = 5300),
        1551360 to MenuGame("Forza Horizon 5", setting = "Data Out", port = 5300),
        2440510 to MenuGame("Forza Motorsport", setting = "Data Out", port = 5300),
        284160 to MenuGame("BeamNG.drive", setting = "OutGauge", port = 4444),
    )

    data class MenuGame(val name: String, val setting: String, val port: Int)

    /** Suffix of the backup kept of a config before it is first turned on. */
    const val ORIGINAL_SUFFIX = ".taldevik-original"

    /**
     * One game's config found in a prefix, and whether its output already [points at us][pointsHere].
     */
    data class Game(
        /** Name of the game's folder under `My Games`. */
        val name: String,
        /** Name of the compatdata dir the game was found in. */
        val prefixId: String,
        val file: File,
        val on: Boolean,
    )

    /** The installed games whose telemetry output is set in their own menu. */
    fun menuGames(context: Context): List<MenuGame> {
        val installed = runCatching { Library.steamGames(context).map { it.appId }.toSet() }.getOrDefault(emptySet())
        return MENU_GAMES.filterKeys { it in installed }.values.toList()
    }

    /** The games with a telemetry config in this device's prefixes. */
    fun games(context: Context): List<Game> = scan(Library.compatdataDirs(context))

    /** Every game in the [compatdata] dirs whose config has a telemetry element, sorted by name. */
    fun scan(compatdata: List<File>): List<Game> =
        compatdata.asSequence()
            .flatMap { it.listFiles { f -> f.isDirectory }?.asSequence() ?: emptySequence() }
            .flatMap { prefix ->
                val mine = File(prefix, MY_GAMES)
                (mine.listFiles { f -> f.isDirectory }?.asSequence() ?: emptySequence()).map { prefix to it }
            }
            .mapNotNull { (prefix, game) ->
                val file = File(game, CONFIG)
                // ISO-8859-1 maps every byte to one char, so the rest of the file is written back
                // byte for byte whatever its real encoding. An unreadable file leaves the game
                // out.
                val text = runCatching { file.readText(Charsets.ISO_8859_1) }.getOrNull()
                    ?: return@mapNotNull null
                // A config with neither tag is not listed, so every listed game can be set.
                val element = element(text) ?: return@mapNotNull null
                Game(game.name, prefix.name, file, pointsHere(element.value))
            }
            .sortedBy { it.name.lowercase() }
            .toList()

    /**
     * Turn [game]'s telemetry output on or off. Turning on keeps a backup of the original file
     * first; turning off puts the original element back from that backup when there is one,
     * otherwise sets `enabled="false"`, and then deletes the backup. Returns false on any failure.
     */
    fun set(game: Game, on: Boolean): Boolean = try {
        val backup = File(game.file.path + ORIGINAL_SUFFIX)
        val text = game.file.readText(Charsets.ISO_8859_1)
        val next = if (on) {
            // The backup is made only once, so turning on again never overwrites the original with
            // an already rewritten copy.
            if (!backup.exists()) game.file.copyTo(backup)
            turnedOn(text)
        } else {
            turnedOff(text, backup.takeIf { it.isFile }?.readText(Charsets.ISO_8859_1))
        }
        // Null means the element is gone; the check throws, and the file is left untouched and
        // false returned.
        checkNotNull(next)
        // The new text goes to a side file and is renamed over the config, so a failed write
        // leaves the config as it was.
        val tmp = File(game.file.path + ".taldevik-tmp")
        tmp.writeText(next, Charsets.ISO_8859_1)
        check(tmp.renameTo(game.file))
        // The backup goes only after the restored text is in place, so a failure keeps it for the
        // next try.
        if (!on) backup.delete()
        true
    } catch (_: Throwable) { false }

    /**
     * When automatic telemetry is enabled, turn on every found game's output that is off, not
     * opted out and not in the running prefix.
     */
    fun applyAutomatic(context: Context, running: String?) {
        if (!SessionPrefs.telemetryAuto(context)) return
        for (g in automaticTargets(scan(Library.compatdataDirs(context)), SessionPrefs.telemetryOff(context), running)) {
            set(g, true)
        }
    }

    /**
     * Same format as the entries in the opt-out set, e.g. "1551360/Forza Horizon 5".
     */
    internal fun key(g: Game) = "${g.prefixId}/${g.name}"

    /** Games automatic turn-on may touch: not on yet, not opted out in [off], and not running. */
    internal fun automaticTargets(games: List<Game>, off: Set<String>, running: String?): List<Game> =
        games.filter { !it.on && key(it) !in off && !isRunning(it.prefixId, running) }

    /** Games that restoring may touch: those with a kept original, minus the running one. */
    internal fun restoreTargets(games: List<Game>, running: String?): List<Game> =
        games.filter { File(it.file.path + ORIGINAL_SUFFIX).isFile && !isRunning(it.prefixId, running) }

    /** A [running] id that isn't a number counts every prefix as running. */
    internal fun isRunning(prefixId: String, running: String?): Boolean {
        if (running == null) return false
        // When the running id can't be parsed, no prefix is touched.
        val id = running.toLongOrNull() ?: return true
        // Numeric forms are compared, so "007" matches prefix "7"; toInt keeps the low 32 bits, so
        // "4294967297" also matches prefix "1".
        return prefixId == id.toString() || prefixId == id.toInt().toString()
    }

    /** The first element named by one of [TAGS] in [text], or null when there is none. */
    internal fun element(text: String): MatchResult? = TAGS.firstNotNullOfOrNull {
        // The first tag in TAGS that matches wins, and only its first element in the file.
        tagRegex(it).find(text)
    }

    /**
     * Whitespace must follow the name, so `<udp>` with no attributes or `<udpx ...>` never match.
     */
    private fun tagRegex(tag: String) = Regex("""<$tag\s[^>]*>""")

    /**
     * The element already sends to us: enabled, our address and port, and `extradata` either
     * absent or at [EXTRADATA].
     */
    internal fun pointsHere(element: String): Boolean =
        attr(element, "enabled") == "true" &&
        attr(element, "ip") == ADDRESS &&
        attr(element, "port") == "20777" &&
        (attr(element, "extradata") ?: EXTRADATA) == EXTRADATA

    /**
     * [text] with the telemetry element enabled and pointed at us, or null when it has none.
     */
    fun turnedOn(text: String): String? {
        val element = element(text) ?: return null
        var e = element.value
        e = withAttr(e, "enabled", "true")
        e = withAttr(e, "ip", ADDRESS)
        e = withAttr(e, "port", "20777")
        // extradata is only rewritten where the element already has it.
        if (attr(e, "extradata") != null) e = withAttr(e, "extradata", EXTRADATA)
        // Only the element's characters change; the rest of the text is kept.
        return text.replaceRange(element.range, e)
    }

    /**
     * [text] with the telemetry element taken from [original] when it has one, otherwise with
     * `enabled` set to false; null when [text] has no such element.
     */
    fun turnedOff(text: String, original: String?): String? {
        val element = element(text) ?: return null
        // The name of the matched tag, e.g. "udp" from `<udp enabled=...`, so the original is
        // looked up under the same tag.
        val tag = element.value.drop(1).takeWhile { !it.isWhitespace() }
        val next = original?.let { tagRegex(tag).find(it)?.value } ?: withAttr(element.value, "enabled", "false")
        return text.replaceRange(element.range, next)
    }

    /**
     * The leading whitespace stops "port" from matching inside another name such as "sport". Null
     * when absent.
     */
    internal fun attr(element: String, name: String) =
        Regex("""\s$name="([^"]*)"""").find(element)?.groupValues?.get(1)

    /** Set [name] to [value], adding the attribute if the element lacks it. */
    internal fun withAttr(element: String, name: String, value: String): String {
        val existing = Regex("""(\s$name=")[^"]*"""")
        // Every occurrence of the attribute is set.
        if (existing.containsMatchIn(element)) return element.replace(existing) { r -> r.groupValues[1] + value + '"' }
        val selfClosing = element.endsWith("/>")
        val body = element.dropLast(if (selfClosing) 2 else 1).trimEnd()
        return "$body $name=\"$value\"" + if (selfClosing) " />" else ">"
    }

    private const val ADDRESS = "127.0.0.1"

    private const val EXTRADATA = "3"
}
