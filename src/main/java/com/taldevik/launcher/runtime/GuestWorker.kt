package com.taldevik.launcher.runtime

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.os.Process
import android.os.StrictMode
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd
import android.util.Log
import java.io.File

/**
 * A guest-process host service. On a [RUN] transaction it waits for the
 * launcher's release gate, dup2's the delivered streams onto their target fds
 * and execs the requested command line in place of the worker process.
 */
open class GuestWorker : Service() {
    private val binder = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (code != RUN) return super.onTransact(code, data, reply, flags)
            // Read order must match the writer: argv, envp, count, fds, targets, binder flag,
            // gate, nice.
            val argv = data.createStringArray() ?: return false
            val envp = data.createStringArray() ?: return false
            val n = data.readInt()
            val fds = List(n) { data.readFileDescriptor() }
            // With no targets array, fd i goes to fd i.
            val targets = data.createIntArray() ?: IntArray(fds.size) { it }
            val fillBinderFd = data.readInt() != 0
            val gate = data.readFileDescriptor()
            val nice = data.readInt()

            // Hand back the pid so the parent knows exactly which worker process runs the guest.
            val worker = Process.myPid()
            reply?.writeInt(worker)

            // Answer the launcher's private probe with the pid and its start ticks.
            if (reply != null && Binder.getCallingUid() == Process.myUid() &&
                data.dataAvail() == 4 && data.readInt() == 1145327686
            ) {
                // The probe reply holds the pid twice: once from the write above and again before
                // the start ticks.
                reply.writeInt(worker)
                reply.writeLong(FrameAcquireWorkerProbe.selfStartTicks(worker))
            }

            // onTransact runs on a binder thread; return the pid, then wait for the
            // gate and exec from the main thread.
            Handler(Looper.getMainLooper()).post {
                var gateError = ""
                // The gate waits block the main thread, so relax its thread policy.
                StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX)
                val go = runCatching {
                    // Waits for one byte from the gate; a negative timeout waits forever.
                    fun gateByte(timeoutMs: Int): Int {
                        val pollfd = StructPollfd().apply {
                            fd = gate.fileDescriptor
                            events = OsConstants.POLLIN.toShort()
                        }
                        val ready = Os.poll(arrayOf(pollfd), timeoutMs)
                        val read = if (ready > 0) Os.read(gate.fileDescriptor, ByteArray(1), 0, 1) else -1
                        gateError = "poll $ready revents ${pollfd.revents} read $read"
                        return read
                    }

                    // The gate needs a first byte within GO_TIMEOUT_MS, an acknowledging byte
                    // written back, then a second byte with no time limit. A timeout, EOF, short
                    // read or any exception means no exec and the process is killed.
                    gateByte(GO_TIMEOUT_MS) == 1 &&
                        // Acknowledge the first byte before waiting for the final one.
                        Os.write(gate.fileDescriptor, byteArrayOf(1), 0, 1) == 1 &&
                        gateByte(-1) == 1
                }.getOrElse { error ->
                    gateError = error.toString()
                    false
                }
                // Closed on both paths so the guest never inherits the gate.
                gate.close()
                if (go) exec(argv, envp, fds, targets, fillBinderFd, nice)
                else {
                    Log.w(TAG, "launch not committed ($gateError): not running ${argv.firstOrNull()}")
                    Process.killProcess(Process.myPid())
                }
            }
            // Returns before the gate wait, so the caller gets the pid without blocking.
            return true
        }
    }

    override fun onBind(intent: Intent): IBinder? = binder

    private fun exec(argv: Array<String>, envp: Array<String>, fds: List<ParcelFileDescriptor?>, targets: IntArray, fillBinderFd: Boolean, nice: Int) {
        try {
            // Copy the open binder fds to 900 or above, past every target, before
            // any delivered stream is placed.
            val nextFd = (targets.maxOrNull() ?: 2) + 1
            val (highestBinderFd, binderFd) = keepBinderOpen(maxOf(BINDER_FDS, nextFd))

            // Move the delivered fds above both the targets and the binder copies so a
            // dup2 onto one target cannot clobber a source that is not placed yet.
            val safeFirstFd = maxOf(MOVED_FDS, maxOf(nextFd, highestBinderFd + 1))
            // F_DUPFD returns the lowest free fd at or above safeFirstFd. For targets [0,1,2] and
            // binder copies at 900..901, the sources land at 1200 and above.
            val movedFds = fds.map { it?.let { fd -> Os.fcntlInt(fd.fileDescriptor, OsConstants.F_DUPFD, safeFirstFd) } }
            movedFds.forEachIndexed { i, fd ->
                if (fd != null && i < targets.size) {
                    val adopted = ParcelFileDescriptor.adoptFd(fd).also(kept::add)
                    Os.dup2(adopted.fileDescriptor, targets[i])
                    // Only the source copy gets close-on-exec. dup2 leaves the target without it,
                    // so the guest inherits just the targets.
                    Os.fcntlInt(adopted.fileDescriptor, OsConstants.F_SETFD, OsConstants.FD_CLOEXEC)
                }
            }
            // become our own session leader rather than staying in the worker's session
            runCatching { Os.setsid() }

            // "KEY=@DDH_WORKER_BINDER_FD@" becomes "KEY=900" when binderFd is 900. A bare token
            // becomes "900". Without fillBinderFd, values pass through unchanged.
            val expand = { value: String ->
                if (fillBinderFd && value.endsWith("=$BINDER_FD_TOKEN")) {
                    value.removeSuffix(BINDER_FD_TOKEN) + binderFd
                } else {
                    value
                }
            }.let { expand ->
                { value: String ->
                    if (fillBinderFd && value == BINDER_FD_TOKEN) binderFd.toString() else expand(value)
                }
            }

            // Default the guest's signal mask to 0 unless the caller passed one.
            val defaultedEnvp = envp.any { it.startsWith("DDH_SIGMASK=") }
            // DDH_SIGMASK=0 is added only when envp has no DDH_SIGMASK entry.
            val guestEnvp = if (defaultedEnvp) emptyList() else listOf("DDH_SIGMASK=0")

            // Apply the requested priority before exec so the guest keeps it.
            runCatching { Process.setThreadPriority(nice) }

            Os.execve(
                argv[0],
                argv.map(expand).toTypedArray(),
                envp.filterNot { it.startsWith("DDH_WORKER_PID=") }.map(expand).toTypedArray() +
                    guestEnvp + "DDH_WORKER_PID=${Process.myPid()}",
            )
        } catch (e: ErrnoException) { // exec failed
            Log.e(TAG, "could not exec ${argv.firstOrNull()}", e)
        }
        // Reached only after execve throws, so a worker that could not exec does not linger.
        Process.killProcess(Process.myPid())
    }

    // Duplicates every open binder device fd to `first` or above so the copies
    // survive the exec. Returns the highest fd used and the copy of /dev/binder
    // (or any binderfs "binder"), or -1 if there is none.
    private fun keepBinderOpen(first: Int): Pair<Int, Int> {
        var highest = first - 1
        var binderFd = -1
        // If /proc/self/fd cannot be listed, this returns (first - 1, -1).
        File("/proc/self/fd").listFiles()?.forEach { opened ->
            val target = runCatching { Os.readlink(opened.path) }.getOrNull() ?: return@forEach
            if (target !in BINDER_DEVICES && !target.startsWith("/dev/binderfs/")) return@forEach
            val source = runCatching {
                ParcelFileDescriptor.fromFd(opened.name.toIntOrNull() ?: return@runCatching null)
            }.getOrNull() ?: return@forEach
            // F_DUPFD clears close-on-exec on the new fd, so this copy outlives the exec even
            // after source is closed.
            val fd = Os.fcntlInt(source.fileDescriptor, OsConstants.F_DUPFD, first)
            highest = maxOf(highest, fd)
            // Only a device named exactly "binder" sets binderFd. Other binder devices are copied
            // but not reported.
            if (target.substringAfterLast('/') == "binder") binderFd = fd
            source.close()
        }
        return highest to binderFd
    }

    companion object {
        private const val TAG = "GuestWorker"
        const val RUN = 1
        // How long to wait for the launcher's first gate byte.
        private const val GO_TIMEOUT_MS = 15_000
        private const val BINDER_FDS = 900
        private const val MOVED_FDS = 1_200
        const val BINDER_FD_TOKEN = "@DDH_WORKER_BINDER_FD@"
        private val BINDER_DEVICES = setOf("/dev/binder", "/dev/hwbinder", "/dev/vndbinder")

        // Adopted stream fds, held so they are not closed by garbage collection before exec
        private val kept = ArrayList<ParcelFileDescriptor>()

        /**
         * "pkg:g12" matches. "pkg:gx" and "pkg:other" do not.
         */
        fun isWorkerProcess(context: Context, process: String?): Boolean =
            process?.startsWith("${context.packageName}:g") == true &&
                process.substring(context.packageName.length + 2).all(Char::isDigit)
    }
}
