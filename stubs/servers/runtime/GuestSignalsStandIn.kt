// Stand-in for Android's kill(2) behind android.system.Os.kill (libcore.io.Linux's native kill, which
// the JVM under Robolectric answers with a no-op). A Robolectric shadow of libcore.io.Linux that keeps
// Robolectric's own ShadowLinux members and sends the signal for real with this machine's `kill`, so
// the session's pause (SIGSTOP) and resume (SIGCONT) reach the guest processes. A test lists it in
// @Config(shadows = [GuestSignalsStandIn::class]).
package stubs.runtime

import android.system.ErrnoException
import android.system.OsConstants
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
class GuestSignalsStandIn : ShadowLinux() {
    @Implementation
    fun kill(pid: Int, signal: Int) {
        val kill = ProcessBuilder("kill", "-$signal", pid.toString()).redirectErrorStream(true).start()
        kill.inputStream.readBytes()
        if (kill.waitFor() != 0) throw ErrnoException("kill", OsConstants.ESRCH)
    }
}
