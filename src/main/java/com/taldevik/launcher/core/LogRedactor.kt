package com.taldevik.launcher.core

import java.io.File
import java.io.Writer

/**
 * Takes personal details out of logs before they are shared: e-mail addresses, Steam ids, tokens
 * and keys, and the account and user names found in the Linux guest.
 */
object LogRedactor {
    private val learned = mutableSetOf<String>()

    private val PATTERNS = listOf(
        Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}") to "<email>",
        Regex("\\b7656119\\d{10}\\b") to "<steamid>",
        Regex("(?i)(bearer\\s+)[A-Za-z0-9._~+/=-]{8,}") to "$1<token>",
        Regex("(?i)((?:token|key|secret|password|passwd|auth)[\"']?\\s*[:=]\\s*[\"']?)[^\\s\"'&,;]{4,}") to "$1<redacted>",
    )

    /**
     * Learns the guest's account and user names (Steam's login users and the passwd entries of
     * real users). Returns false when a source could not be read.
     */
    fun learnFromRuntime(root: File): Boolean {
        var complete = true
        val names = mutableSetOf<String>()
        val steamHomes = listOf("root/.local/share/Steam", "root/.steam/steam")
        for (home in steamHomes) {
            val users = File(root, "$home/config/loginusers.vdf")
            if (!users.isFile) continue
            runCatching {
                Regex("\"(AccountName|PersonaName)\"\\s+\"([^\"]+)\"").findAll(users.readText())
                    .forEach { names += it.groupValues[2] }
            }.onFailure { complete = false }
        }
        val passwd = File(root, "etc/passwd")
        if (passwd.isFile) {
            runCatching {
                passwd.readLines().map { it.split(':') }
                    .filter { it.size > 2 && (it[2].toIntOrNull() ?: 0) >= 1000 && it[0] != "nobody" }
                    .forEach { names += it[0] }
            }.onFailure { complete = false }
        }
        synchronized(learned) { learned += names.filter { it.length >= 3 } }
        return complete
    }

    /** The line with everything personal replaced. */
    fun scrub(line: String): String {
        var text = line
        for ((pattern, replacement) in PATTERNS) text = pattern.replace(text, replacement)
        val names = synchronized(learned) { learned.toList() }
        for (name in names) text = text.replace(name, "<user>", ignoreCase = true)
        return text
    }

    /** Copies [file] to [out] line by line, scrubbed. */
    fun scrubForShare(file: File, out: Writer) {
        file.bufferedReader().useLines { lines ->
            lines.forEach { out.write(scrub(it)); out.write("\n") }
        }
    }
}
