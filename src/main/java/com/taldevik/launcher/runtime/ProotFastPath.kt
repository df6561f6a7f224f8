package com.taldevik.launcher.runtime

import android.content.Context
import java.io.File
import java.security.MessageDigest

/**
 * proot's fast path: the guest preloads `libddfastpath.so`, which resolves paths through the
 * bind table itself instead of trapping into proot for each one. The guest side learns the host
 * root and the binds from its environment; the proot host process gets the same key, so a fast
 * path set up for another root or bind table is refused.
 */
object ProotFastPath {
    private const val PREFS = "proot-fast-path"

    /** Whether the fast path may be used (on unless switched off). */
    fun enabled(context: Context): Boolean =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("enabled", true)

    /** A key naming this root and bind table. */
    fun key(root: File, binds: List<String>): String {
        val digest = MessageDigest.getInstance("SHA-256").digest((root.path + "\n" + binds.joinToString("\n")).toByteArray())
        return digest.take(12).joinToString("") { "%02x".format(it) }
    }

    /** The guest's variables ("K=V") for the fast path under [key]. */
    fun guestEnv(root: File, binds: List<String>, key: String): List<String> = listOf(
        "DD_FASTPATH_KEY=$key",
        "DD_FASTPATH_ROOT=${root.path}",
        "DD_FASTPATH_BINDS=" + binds.joinToString("|") { if (it.contains(':')) it else "$it:$it" },
    )

    /** The proot host process's variable for [key]. */
    fun hostEnv(key: String): Pair<String, String> = "DD_FASTPATH_KEY" to key
}
