package com.taldevik.launcher.session

import java.io.File

object SteamGameProcess {
    /**
     * True when a NUL-separated process command line is a game Steam launched:
     * it contains the `waitforexitandrun` argument, or a `SteamLaunch` argument
     * followed by an `AppId=…` argument.
     */
    fun matches(cmdline: ByteArray): Boolean {
        // A trailing NUL leaves an empty last element, which never matches.
        val args = cmdline.toString(Charsets.UTF_8).split('\u0000')
        for (i in args.indices) {
            if (args[i] == "waitforexitandrun") return true
            // AppId= must be the very next argument; getOrNull turns a trailing SteamLaunch into
            // no match instead of an index error.
            if (args[i] == "SteamLaunch" && args.getOrNull(i + 1)?.startsWith("AppId=") == true) return true
        }
        return false
    }

    /**
     * Whether any process listed under [proc] has a command line that [matches].
     * Entries whose name is not a PID, or whose command line can't be read, are skipped.
     */
    fun running(proc: File = File("/proc")): Boolean =
        proc.listFiles()?.any { ent ->
            ent.name.all { it.isDigit() } &&
                runCatching { File(ent, "cmdline").readBytes() }.getOrNull()?.let { matches(it) } == true
        } == true
}
