package com.taldevik.launcher.runtime

import android.content.Context
import android.net.LocalServerSocket
import android.net.LocalSocket
import android.os.ParcelFileDescriptor
import android.system.Os
import android.system.OsConstants
import android.util.Log
import com.taldevik.launcher.core.HostProcess
import com.taldevik.launcher.session.OrphanReaper
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

/**
 * Serves requests on a local socket to run commands as root in the guest.
 * The caller's stdio arrives as ancillary descriptors on the socket.
 */
object RootSpawner {
    private const val TAG = "RootSpawner"

    fun socket(context: Context): String = "${context.packageName}.root"

    @Volatile private var server: LocalServerSocket? = null
    private val seq = AtomicInteger()

    /** Start the envelope listener. Idempotent; every caller shares one address. */
    @Synchronized
    fun start(context: Context) {
        // If listening failed, server stays null and a later call tries again.
        if (server != null) return
        val app = context.applicationContext
        val name = socket(app)
        val listener = try {
            LocalServerSocket(name)
        } catch (e: IOException) {
            Log.e(TAG, "cannot listen on $name", e); return
        }
        server = listener
        Thread({
            while (true) {
                val client = try { listener.accept() } catch (e: IOException) {
                    Log.e(TAG, "accept", e); return@Thread
                }
                Thread({ serve(app, client) }, "root-${seq.get() + 1}")
                    .apply { isDaemon = true }.start()
            }
        }, "root-server").apply { isDaemon = true }.start()
    }

    private fun serve(context: Context, client: LocalSocket) {
        val id = seq.incrementAndGet()
        val received = mutableListOf<FileDescriptor>()
        client.use {
            val reply = DataOutputStream(client.outputStream)
            try {
                // Only requests from this app's own uid are served.
                val creds = client.peerCredentials
                if (creds.uid != android.os.Process.myUid()) {
                    Log.w(TAG, "refused root for uid ${creds.uid}"); return
                }
                val input = DataInputStream(client.inputStream)
                val kind = input.readUnsignedByte()
                // The ancillary descriptors arrive with whichever read carried them, and the
                // getter yields each set only once, so both reads are checked. Their order decides
                // stdin, stdout and stderr.
                received += client.ancillaryFileDescriptors.orEmpty()
                val json = ByteArray(input.readInt()).also(input::readFully)
                received += client.ancillaryFileDescriptors.orEmpty()
                // Only 'R' requests run; any other kind closes the socket with no reply.
                if (kind == 'R'.code) run(context, JSONObject(String(json)), received, client, input, reply, id)
            } catch (e: Exception) {
                Log.e(TAG, "root $id", e)
                // A failure is reported as an 'E' frame followed by exit status 1. The socket may
                // already be broken, so errors here are ignored.
                runCatching { frame(reply, 'E', (e.message ?: e.toString()).toByteArray()); frame(reply, 'X', "1".toByteArray()) }
            } finally {
                // Close every descriptor received from the caller, including any that were dup'ed;
                // the dups themselves are closed in run's finally.
                for (fd in received) {
                    try {
                        Os.close(fd)
                    } catch (_: Throwable) {
                    }
                }
            }
        }
    }

    private fun stdio(fd: FileDescriptor?, write: Boolean): Stdio {
        // No descriptor gives no redirect and no fd, which means a pipe with nothing on the
        // caller's side.
        if (fd == null) return Stdio(null, null, null)
        val dup = try {
            ParcelFileDescriptor.dup(fd)
        } catch (_: IOException) {
            return Stdio(null, fd, null)
        }
        // Redirect through the /proc path only when it can actually be opened; otherwise the data is pumped.
        val file = File("/proc/self/fd/${dup.fd}")
        // Opening the path once proves the redirect can work before the process starts. If it
        // fails, the data is pumped instead.
        try {
            if (write) FileOutputStream(file, true).close() else FileInputStream(file).close()
        } catch (_: IOException) {
            return Stdio(null, fd, dup)
        }
        return Stdio(if (write) ProcessBuilder.Redirect.appendTo(file) else ProcessBuilder.Redirect.from(file), fd, dup)
    }

    private fun pump(from: InputStream, to: OutputStream, name: String) = Thread({
        try {
            val buffer = ByteArray(16 * 1024)
            // Each chunk is flushed so the other end sees output as it is produced.
            while (true) { val read = from.read(buffer); if (read < 0) break; to.write(buffer, 0, read); to.flush() }
        } catch (_: IOException) {
        } finally {
            // Closing the destination passes EOF on.
            runCatching { to.close() }
        }
    }, name).apply { isDaemon = true }.also { it.start() }

    private fun run(
        context: Context, request: JSONObject, fds: List<FileDescriptor>,
        client: LocalSocket, input: DataInputStream, out: DataOutputStream, id: Int,
    ) {
        val root = LinuxRuntime.rootDir(context)
        val argv = request.getJSONArray("argv").let { a -> List(a.length()) { i -> a.getString(i) } }
        // An empty argv would leave env -i with no command to run.
        if (argv.isEmpty()) throw IOException("no command")
        // A missing or empty cwd both fall back to "/root".
        val workingDir = request.optString("cwd", "/root").ifEmpty { "/root" }
        // /proc/self/fd binds refer to descriptors of this process and are left out.
        val binds = LinuxRuntime.lastBinds(context).filterNot { it.startsWith("/proc/self/fd/") }

        // env -i starts the command with only the variables the request names.
        val args = mutableListOf("/usr/bin/env", "-i")
        request.optJSONObject("env")?.let { env -> env.keys().forEach { key -> args += "$key=${env.getString(key)}" } }
        args += argv

        val builder: ProcessBuilder
        if (NativeGuest.forSession(context)) {
            builder = NativeGuest.processBuilder(context, root, binds, args, workingDir)
        } else {
            val command = LinuxRuntime.rootPrefix(context, root, workingDir)
            // Each bind is passed as a separate "-b" path pair.
            for (bind in binds) { command += "-b"; command += bind }
            command += args
            builder = ProcessBuilder(command).directory(root)
            builder.environment().run {
                // The proot host process gets only these variables and nothing inherited from the
                // app.
                clear()
                put("PROOT_LOADER", LinuxRuntime.prootLoader(context).path)
                put("PROOT_TMP_DIR", LinuxRuntime.prootTempDir(context).path)
                LinuxRuntime.prootLibraryPath(context).takeIf { it.isNotEmpty() }?.let { put("LD_LIBRARY_PATH", it) }
            }
        }
        val streams = listOf(stdio(fds.getOrNull(0), false), stdio(fds.getOrNull(1), true), stdio(fds.getOrNull(2), true))
        try {
            builder.redirectInput(streams[0].redirect ?: ProcessBuilder.Redirect.PIPE)
            builder.redirectOutput(streams[1].redirect ?: ProcessBuilder.Redirect.PIPE)
            builder.redirectError(streams[2].redirect ?: ProcessBuilder.Redirect.PIPE)

            val process = builder.start()
            val pid = HostProcess.pidOf(process)
            // Register the pid with the orphan reaper while it runs.
            OrphanReaper.keep(pid)
            Log.i(TAG, "root $id pid $pid: ${argv.joinToString(" ")}")
            // Report the pid to the caller. If the caller is already gone, the watcher stops the command.
            runCatching { synchronized(out) { frame(out, 'P', pid.toString().toByteArray()) } }
            val pumps = mutableListOf<Thread>()
            // With no stdin descriptor, the child's stdin is closed so it reads EOF at once.
            if (streams[0].redirect == null) streams[0].fd?.let { pumps += pump(FileInputStream(it), process.outputStream, "root-$id-in").apply { isDaemon = true } }
                ?: runCatching { process.outputStream.close() }
            // With no stdout or stderr descriptor, the output is still drained, so the child never
            // blocks on a full pipe.
            if (streams[1].redirect == null) pumps += pump(process.inputStream, streams[1].fd?.let { FileOutputStream(it) } ?: OutputStream.nullOutputStream(), "root-$id-out")
            if (streams[2].redirect == null) pumps += pump(process.errorStream, streams[2].fd?.let { FileOutputStream(it) } ?: OutputStream.nullOutputStream(), "root-$id-err")

            // Watch the caller's side of the socket for signal requests and for the caller going away.
            val watcher = Thread({ watch(input, process, id, pid) }, "root-$id-watch").apply { isDaemon = true }
            watcher.start()

            // Only the output pumps are joined, up to 2 seconds each. The stdin pump may be
            // blocked reading from the caller.
            val code = process.waitFor()
            // Give the output pumps a moment to drain.
            pumps.filter { it.name.endsWith("-out") || it.name.endsWith("-err") }
                .forEach { it.join(2000) }
            OrphanReaper.release(pid)
            Log.i(TAG, "root $id exited $code")
            // The caller may be gone by now, so a failed exit frame is ignored.
            runCatching { synchronized(out) { frame(out, 'X', code.toString().toByteArray()) } }
        } finally {
            for (stream in streams) runCatching { stream.dup?.close() }
        }
    }

    /**
     * Reads messages from the caller: an 'S' message carries a signal number for the
     * command's descendants. When the socket fails while the command is still alive,
     * the caller is gone and the command is stopped.
     */
    private fun watch(input: DataInputStream, process: Process, id: Int, pid: Int) {
        while (true) {
            val kind: Int; val body: ByteArray
            try {
                kind = input.readUnsignedByte()
                body = ByteArray(input.readInt()).also(input::readFully)
            } catch (_: IOException) {
                // The socket also fails on a normal close after exit, so the command is only
                // stopped while it is still alive. Descendants get SIGHUP and the command itself
                // gets SIGQUIT.
                if (process.isAlive) {
                    Log.i(TAG, "root $id: its caller is gone; stopping it")
                    signal(pid, OsConstants.SIGHUP)
                    android.os.Process.sendSignal(pid, OsConstants.SIGQUIT)
                }
                return
            }
            when (kind.toChar()) {
                'S' -> body.decodeToString().trim().toIntOrNull()?.let { signal(pid, it) }
                else -> {}
            }
        }
    }

    /** Signals every descendant of [top], discovered fresh: anything whose ppid chain
     * reaches it, read from /proc one instant before the signal goes out. */
    private fun signal(top: Int, signo: Int) {
        // Fields after the last ')' are state then ppid, so "123 (a b) S 45 ..." gives ppid 45.
        val parents = HashMap<Int, Int>()
        for (dir in File("/proc").listFiles() ?: emptyArray()) {
            val id = dir.name.toIntOrNull() ?: continue
            val stat = try { File(dir, "stat").readText() } catch (_: IOException) { continue }
            // comm can contain spaces and parens: the fields after the last ')' are fixed
            val ppid = stat.substringAfterLast(')').trim().split(' ').getOrNull(1)?.toIntOrNull() ?: continue
            parents[id] = ppid
        }
        val doomed = HashSet<Int>()
        var grew = true
        // Repeat until nothing is added, because map order does not put parents before children.
        // top itself is never added.
        while (grew) { grew = false
            for ((id, ppid) in parents) if (id !in doomed && (ppid == top || ppid in doomed)) { doomed += id; grew = true }
        }
        // A process may exit between the scan and the signal, so send failures are ignored.
        for (id in doomed) runCatching { android.os.Process.sendSignal(id, signo) }
    }

    private fun frame(out: DataOutputStream, kind: Char, body: ByteArray) {
        // Frame layout is a 1-byte kind, a 4-byte big-endian length, then the body. For example,
        // 'P' with "1234" takes 9 bytes.
        out.writeByte(kind.code); out.writeInt(body.size); out.write(body); out.flush()
    }

    private class Stdio(val redirect: ProcessBuilder.Redirect?, val fd: FileDescriptor?, val dup: ParcelFileDescriptor?)
}
