// Places the stand-ins of the guest's outside programs (stubs/guest) where the app looks for them:
// the proot stand-in (for libproot.so of the proot pack) at LinuxRuntime.prootBinary(context). The
// session script stand-in comes inside the runtime pack of ReleaseServerStandIn.
package stubs.runtime

import android.content.Context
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
}
