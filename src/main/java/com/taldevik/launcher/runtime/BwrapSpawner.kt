package com.taldevik.launcher.runtime

import android.content.Context
import android.os.Build
import android.util.Log
import com.taldevik.launcher.core.FileUtils
import java.io.File

/**
 * Runs guest programs in a bubblewrap sandbox instead of proot, where the APK carries bwrap
 * (`libbwrap.so`). A [Plan] is the sandbox's bind table; [hostPath] maps a sandbox path back to
 * the host file that backs it.
 */
object BwrapSpawner {
    private const val TAG = "BwrapSpawner"

    /** One bind: [host] is mounted at [guest] inside the sandbox. */
    data class Bind(val host: String, val guest: String) {
        companion object {
            /** Parses a proot-style spec, "host" or "host:guest". */
            fun parse(spec: String): Bind {
                val colon = spec.indexOf(':')
                return if (colon <= 0) Bind(spec, spec) else Bind(spec.substring(0, colon), spec.substring(colon + 1))
            }
        }
    }

    /** A sandbox's binds, parents before the paths nested under them. */
    class Plan(binds: List<Bind>) {
        val binds: List<Bind> = binds.sortedWith(LinkMountsComparator())
    }

    /** The bwrap binary, set by [start]; null where the APK has none. */
    @Volatile
    var binary: String? = null
        private set

    /** Finds bwrap and clears sandbox folders left by an earlier process. Idempotent. */
    @Synchronized
    fun start(context: Context) {
        if (binary != null) return
        val app = context.applicationContext
        binary = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            File(app.applicationInfo.nativeLibraryDir, "libbwrap.so").takeIf { it.isFile }?.path
        } else null
        FileUtils.delete(sandboxes(app))
        // The native launch path (NativeGuest) finds its exec helper here too.
        NativeGuest.init(app)
        Log.i(TAG, if (binary != null) "bwrap at $binary" else "no bwrap in this build")
    }

    /** Where sandboxes keep their scratch folders. */
    fun sandboxes(context: Context): File = File(context.cacheDir, "bwrap")

    /**
     * The host path behind sandbox [path]: the bind with the longest guest prefix decides, and a
     * path outside every bind is under [root].
     */
    fun hostPath(binds: List<Bind>, root: String, path: String): String {
        val bind = binds.filter { path == it.guest || path.startsWith(it.guest.trimEnd('/') + "/") }
            .maxByOrNull { it.guest.length }
            ?: return File(root, path.removePrefix("/")).path
        return bind.host + path.removePrefix(bind.guest.trimEnd('/'))
    }

    /** The host file behind [path] in the [plan] of a sandbox rooted at [sandbox]. */
    internal fun hostFile(plan: Plan, sandbox: String, path: String): File =
        File(hostPath(plan.binds, sandbox, path))
}
