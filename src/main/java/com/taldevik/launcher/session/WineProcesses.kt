package com.taldevik.launcher.session

/** Recognizes Wine processes from their command line and process name. */
object WineProcesses {
    /**
     * Whether [cmdline] (raw bytes, NUL-separated args) or [comm] identifies a
     * wineserver, by exact process name — a script that merely mentions wineserver on
     * its command line must not match.
     */
    fun isWineserver(cmdline: ByteArray?, comm: String?): Boolean {
        val exe = cmdline
            ?.let { bytes -> val nul = bytes.indexOf(0); String(bytes, 0, if (nul < 0) bytes.size else nul).substringAfterLast('/') }
        // Trimming lets comm match despite a trailing newline or spaces.
        return exe == WINESERVER || comm?.trim() == WINESERVER
    }

    private const val WINESERVER = "wineserver"
}
