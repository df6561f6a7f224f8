// Places the stand-ins of the guest's outside programs (stubs/guest) where the app looks for them:
// the proot stand-in (for libproot.so of the proot pack) at LinuxRuntime.prootBinary(context), and
// the agent's env and CLI stand-ins in the guest root. The
// session script stand-in comes inside the runtime pack of ReleaseServerStandIn.
package stubs.runtime

import android.content.Context
import com.taldevik.launcher.core.AddonPack
import com.taldevik.launcher.runtime.LinuxRuntime
import java.io.File

object GuestStandIns {
    fun installProot(context: Context): File {
        val target = LinuxRuntime.prootBinary(context)
        target.parentFile?.mkdirs()
        File(ReleaseServerStandIn.GUEST_STANDINS, "proot").copyTo(target, overwrite = true)
        target.setExecutable(true, false)
        return target
    }

    /**
     * A guest root with the agent's stand-ins, as if its CLI were installed: env at /usr/bin/env and
     * the agent CLI at ClaudeCode's binary, beside the proot stand-in.
     */
    fun installAgent(context: Context): File {
        installProot(context)
        val root = LinuxRuntime.rootDir(context)
        File(root, "etc").mkdirs()
        for ((name, path) in listOf("env" to "usr/bin/env", "claude" to "root/.local/bin/claude")) {
            val target = File(root, path)
            target.parentFile?.mkdirs()
            File(ReleaseServerStandIn.GUEST_STANDINS, name).copyTo(target, overwrite = true)
        }
        return root
    }

    /**
     * The Xbox pack (AddonPack.XBOX) as its download leaves it, with the xodus-cli stand-in as its
     * one-shot tool (its service is not stood in), and the guest's env beside the proot stand-in.
     */
    fun installXbox(context: Context) {
        installProot(context)
        val pack = AddonPack.XBOX.dir(context).apply { mkdirs() }
        File(ReleaseServerStandIn.GUEST_STANDINS, "xodus-cli").copyTo(File(pack, "xodus-cli"), overwrite = true)
        File(pack, "version").writeText("stand-in")
        File(pack, AddonPack.COMPLETE).writeText(pack.name)
        File(ReleaseServerStandIn.GUEST_STANDINS, "env").copyTo(File(LinuxRuntime.rootDir(context), "usr/bin/env"), overwrite = true)
    }
}
