package com.taldevik.launcher.stores.xbox

import android.content.Context
import android.net.LocalServerSocket
import android.os.SystemClock
import android.system.Os
import android.util.Log
import com.taldevik.launcher.core.HostProcess
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAccounts
import com.taldevik.launcher.stores.StoreLogFiles
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.EOFException
import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.ServerSocket
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

/**
 * Serves the app-owned Xbox credential slots to the backend process the app
 * spawned. Only a peer whose live executable matches that backend may read or
 * change them; the loopback fallback also requires the one-time key.
 */
internal class XboxCredentials(
    private val app: Context,
    /** Expected account generation, or null to accept the current one. */
    expectedGeneration: String? = null
) : Closeable {
    /** Logs to logcat and the store log file. */
    private fun note(text: String) {
        Log.w("XboxCredentials", text)
        StoreLogFiles.stamped(app, "Xbox credentials: $text")
    }

    /** Name of the local credential server socket. */
    val name = "taldevik-xbox-${UUID.randomUUID()}"
    /**
     * Captured under the storage lock before any socket opens, so a mismatch with
     * expectedGeneration throws from the constructor and no listener starts.
     */
    private val generation = lifecycle(app, expectedGeneration) { it }

    /**
     * The random UUID in name gives each instance its own socket name.
     */
    private val server = LocalServerSocket(name)
    private val loopback = ServerSocket(
        0, 8, InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1))
    )
    /** 256 random bits, hex-encoded; required on the loopback route. */
    val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
        .joinToString("") { "%02x".format(it) }

    /**
     * Set only by bind; listener threads read it after the bound latch opens, which orders the
     * write before their reads.
     */
    private var backend: Process? = null
    /** Installed backend image against which candidates are verified. */
    private lateinit var binary: File
    /**
     * Opened by bind or by close; both request routes wait on it for at most 5 s.
     */
    private val bound = CountDownLatch(1)
    /**
     * Stays empty until bind, so it can never equal a 32-byte SHA-256 digest before then.
     */
    private var binaryHash = ByteArray(0)
    @Volatile private var closed = false
    @Volatile private var loopbackUsed = false
    /** Verified peer PIDs and their identity (start tick, device, inode). */
    private val peers = ConcurrentHashMap<Int, String>()

    /** Ephemeral TCP equivalent of the Unix domain socket. */
    val port: Int get() = loopback.localPort

    /**
     * Both listeners start at once, so a request can arrive before bind and then waits on bound.
     */
    init {
        listen("socket", { server.accept() }) { socket ->
            socket.use { peer ->
                peer.soTimeout = 10_000
                // next marks the start of each named phase; tracked logs the phase timings of slow
                // or stuck requests.
                val reply = tracked("socket") { next ->
                    runCatching {
                        // Peer credentials are supplied by the kernel for the connected socket, so
                        // the client cannot choose the uid or pid checked here.
                        val credentials = peer.peerCredentials
                        check(
                            credentials.uid == android.os.Process.myUid() &&
                                authorized(credentials.pid)
                        )
                        next("read")
                        // A request is one newline-terminated UTF-8 line of at most 2,097,152
                        // bytes.
                        val request = JSONObject(
                            readLine(peer.inputStream.buffered(), 2_097_152)
                        )
                        next("lock")
                        // Generation and authorization are checked again inside the lock, because
                        // the account may be invalidated or the backend may exit while this thread
                        // waits for it.
                        storage(app) {
                            next("answer")
                            check(
                                !closed &&
                                    epoch(app) == generation &&
                                    authorized(credentials.pid)
                            )
                            answer(request, next)
                        }
                    }.getOrElse {
                        // Only the exception class is logged, so slot names and values stay out of
                        // the logs.
                        note("Credential request rejected: " +
                            it.javaClass.simpleName)
                        // Every failure, including malformed JSON, a missing field or an unknown
                        // op, becomes {"ok":false}.
                        JSONObject().put("ok", false)
                    }
                }
                // The peer may already have closed its side; log the failure
                // instead of letting it escape the request thread.
                runCatching {
                    peer.getOutputStream().write(
                        (reply.toString() + "\n").toByteArray(Charsets.UTF_8)
                    )
                }.onFailure {
                    note("Credential reply not delivered: ${it.javaClass.simpleName}")
                }
            }
        }
        listen("loopback", { loopback.accept() }) { socket ->
            socket.use { peer ->
                peer.soTimeout = 10_000
                val reply = tracked("loopback") { next ->
                    runCatching {
                        val input = peer.inputStream.buffered()
                        check(peer.inetAddress.isLoopbackAddress)
                        // The first line must be the 64-character hex key; the 128-byte limit
                        // stops an oversized first line early, and isEqual compares without an
                        // early exit.
                        check(MessageDigest.isEqual(
                            readLine(input, 128).toByteArray(Charsets.UTF_8),
                            key.toByteArray(Charsets.UTF_8)
                        )) {
                            rejected("loopback-key")
                            "loopback key"
                        }
                        // Matches the client's own TCP row by port pair and requires that row's
                        // uid to be this app's uid.
                        check(loopbackOwner(peer.port)) {
                            rejected("loopback-owner")
                            "loopback owner"
                        }
                        // This route has no peer pid, so it requires a bound, still-running
                        // backend instead of a per-process check.
                        check(bound.await(5, TimeUnit.SECONDS) &&
                            backend?.isAlive == true)
                        // Logged once, for the first request that passes the
                        // checks above.
                        if (!loopbackUsed) {
                            loopbackUsed = true
                            note("Backend reached the app over the loopback fallback")
                        }
                        next("read")
                        val request = JSONObject(readLine(input, 2_097_152))
                        next("lock")
                        storage(app) {
                            next("answer")
                            // Without a pid there is no authorized recheck here; only shutdown and
                            // the generation are rechecked.
                            check(!closed && epoch(app) == generation)
                            answer(request, next)
                        }
                    }.getOrElse {
                        note("Credential request rejected: " +
                            it.javaClass.simpleName)
                        JSONObject().put("ok", false)
                    }
                }
                runCatching {
                    peer.getOutputStream().write(
                        (reply.toString() + "\n").toByteArray(Charsets.UTF_8)
                    )
                }.onFailure {
                    note("Credential reply not delivered: ${it.javaClass.simpleName}")
                }
            }
        }
    }

    /**
     * Fields are assigned before countDown, so a thread released by the latch sees the process,
     * the canonical path and the digest together.
     */
    fun bind(process: Process, file: File, digest: ByteArray) {
        backend = process
        binary = file.canonicalFile
        binaryHash = digest
        bound.countDown()
    }

    private fun rejected(reason: String): Boolean {
        note("Rejected credential peer: $reason")
        return false
    }

    /**
     * One accept thread per route, plus a new thread for each accepted connection so a slow client
     * does not block accepting.
     */
    private fun <S> listen(
        route: String, accept: () -> S, serve: (S) -> Unit
    ) {
        Thread({
            // A transient accept failure backs off and keeps the listener
            // alive; only lasting failure (or shutdown) ends it.
            val maxFailures = 20
            var failures = 0
            while (!closed) {
                val socket = try {
                    accept()
                } catch (failure: Exception) {
                    // close makes accept throw; checking closed first turns that into a silent
                    // exit rather than a counted failure.
                    if (closed) return@Thread
                    failures++
                    note("Credential $route accept failed: " +
                        failure.javaClass.simpleName)
                    if (failures >= maxFailures) {
                        note("Credential $route listener stopped after " +
                            "repeated accept failures")
                        return@Thread
                    }
                    // With a 100 ms pause, 20 consecutive failures stop the listener after roughly
                    // 2 s plus the time spent in accept.
                    Thread.sleep(100)
                    continue
                }
                // Any successful accept resets the count, so only consecutive failures end the
                // listener.
                failures = 0
                Thread({ serve(socket) }, "xbox-credentials-$route-request").start()
            }
        }, "xbox-credentials-$route").start()
    }

    private fun tracked(
        route: String,
        block: (next: (String) -> Unit) -> JSONObject
    ): JSONObject {
        val started = SystemClock.elapsedRealtime()
        var last = started
        val phase = AtomicReference("auth")
        val done = CountDownLatch(1)
        val segments = Collections.synchronizedList(ArrayList<String>())
        // Each call closes the previous phase; for example auth at 0 ms, read at 3 ms and lock at
        // 4 ms record "auth 3 ms" and "read 1 ms".
        val next: (String) -> Unit = { name ->
            val now = SystemClock.elapsedRealtime()
            val previous = phase.getAndSet(name)
            segments.add("$previous ${now - last} ms")
            last = now
        }
        // A guard separates a stuck phase from a merely short-lived one; it is
        // released on success, rejection and failure alike.
        Thread({
            // The watcher only logs; it never interrupts the request, and as a daemon it cannot
            // keep the process alive.
            if (!done.await(8, TimeUnit.SECONDS)) {
                note("Credential $route request still in ${phase.get()} after 8 s")
            }
        }, "xbox-credentials-watch").apply { isDaemon = true }.start()
        try {
            return block(next)
        } finally {
            done.countDown()
            // Closes the final phase so its duration appears in the segment list.
            next("done")
            val total = SystemClock.elapsedRealtime() - started
            // Only requests taking 2,000 ms or more are logged with their phase breakdown.
            if (total >= 2_000) {
                note("Credential $route request took $total ms " +
                    "(${segments.joinToString(", ")})")
            }
        }
    }

    /** Sends [signal] to every cached peer whose identity still matches. */
    fun signalBackend(signal: Int) {
        // Does nothing before bind or after the backend process has exited.
        val observed = backend ?: return
        if (!observed.isAlive) return
        val parent = HostProcess.pidOf(observed)
        peers.forEach { (pid, start) ->
            runCatching {
                // Recomputing the identity before kill keeps a pid reused by another process from
                // being signalled, because its start tick differs.
                if (identity(pid, parent) == start) Os.kill(pid, signal)
            }
        }
    }

    /** True if [peer] verifies against the bound backend; a verified
     *  identity is cached. */
    private fun authorized(peer: Int): Boolean {
        // After close the latch is already open, so closed turns this into an immediate rejection
        // instead of a 5 s wait.
        if (!bound.await(5, TimeUnit.SECONDS) || closed) return rejected("unbound")
        val observed = backend ?: return rejected("missing-child")
        if (!observed.isAlive) return rejected("exited-child")
        val parent = HostProcess.pidOf(observed)
        if (parent <= 0 || peer <= 0) return rejected("missing-process-id")
        val start = identity(peer, parent) ?: return rejected("foreign-backend")
        // A cached identity skips hashing; it contains the start tick, so a later process reusing
        // the pid does not match the cache.
        if (peers[peer] == start) return true
        // Hash the executable for an identity not seen before.
        val digest = MessageDigest.getInstance("SHA-256").run {
            binary.inputStream().use { input ->
                val buffer = ByteArray(1 shl 16)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    update(buffer, 0, read)
                }
            }
            digest()
        }
        if (!MessageDigest.isEqual(binaryHash, digest)) {
            return rejected("different-executable")
        }
        // Cache only a complete match.
        peers[peer] = start
        return true
    }

    /** Start tick, device and inode of [peer], or null unless it is traced by
     *  or descends from [parent] and maps the backend executable. */
    private fun identity(peer: Int, parent: Int): String? {
        if (parent <= 0 || peer <= 0) return null
        // A nonzero TracerPid means the peer is traced; the tracer's thread group must then be the
        // spawned process itself.
        val tracer = File("/proc/$peer/status").readLines()
            .first { it.startsWith("TracerPid:") }
            .substringAfter(':').trim().toInt()
        if (tracer != 0) {
            val traceParent = File("/proc/$tracer/status").readLines()
                .first { it.startsWith("Tgid:") }
                .substringAfter(':').trim().toInt()
            if (traceParent != parent) return null
        } else if (!descendsFrom(peer, parent)) {
            return null
        }
        // Inode and device come from the installed path, so the peer must map that very file, not
        // a copy at another path.
        val file = Os.stat(binary.path)
        if (!mapsBackend(File("/proc/$peer/maps").readText(),
                binary.path, file.st_ino)
        ) return null
        // Splitting after the last ") " skips the command name, which may contain spaces or
        // parentheses; index 19 then lands on the starttime field of /proc stat.
        val stat = File("/proc/$peer/stat").readText()
            .substringAfterLast(") ").split(' ')
        return "${stat[19]}:${file.st_dev}:${file.st_ino}"
    }

    /** Walks up to 32 parent links from [peer] looking for [parent]. */
    private fun descendsFrom(peer: Int, parent: Int): Boolean {
        // Stops at pid 1 or at a status file without a readable PPid, and after 32 links at most.
        var current = peer
        repeat(32) {
            if (current == parent) return true
            if (current <= 1) return false
            val parentLine = File("/proc/$current/status").readLines()
                .firstOrNull { it.startsWith("PPid:") } ?: return false
            current = parentLine.substringAfter(':').trim().toIntOrNull() ?: return false
        }
        return false
    }

    /** True unless a TCP row for this connection belongs to another uid. */
    private fun loopbackOwner(peerPort: Int): Boolean {
        // Reads both the IPv4 and the IPv6 tables; a table that cannot be read contributes no
        // rows.
        val owners = listOf("/proc/net/tcp", "/proc/net/tcp6")
            .mapNotNull { table -> runCatching {
                File(table).readLines().drop(1)
            }.getOrNull() }
            .flatten()
            .mapNotNull { row ->
                val fields = row.trim().split(Regex("\\s+"))
                // Addresses look like "0100007F:1F90"; the part after the last colon is the hex
                // port, so "1F90" gives 8080.
                val local = fields.getOrNull(1)
                    ?.substringAfterLast(':')?.toIntOrNull(16)
                val remote = fields.getOrNull(2)
                    ?.substringAfterLast(':')?.toIntOrNull(16)
                // The client's row has our port as its remote end; the server-side row has them
                // swapped, so only the client's socket is selected.
                if (local == peerPort && remote == port) {
                    fields.getOrNull(7)?.toIntOrNull()
                } else null
            }
        // No matching row is accepted; otherwise every matching row must carry this app's uid.
        return owners.isEmpty() || owners.all { it == android.os.Process.myUid() }
    }

    /**
     * Runs with the storage lock held by its caller, so the read-modify-write of the record is not
     * interleaved with another writer.
     */
    private fun answer(
        request: JSONObject,
        step: (String) -> Unit = {}
    ): JSONObject {
        val slot = request.getString("key")
        // Slot names must be 1 to 512 characters long.
        require(slot.isNotEmpty() && slot.length <= 512)
        step("record-read")
        // A missing record is treated as an empty one, so the first set creates {"slots":{...}}.
        val document = StoreAccounts.read(app, Store.XBOX) ?: JSONObject()
        // An unreadable record must be neither answered nor overwritten.
        check(!StoreAccounts.isUnavailable(Store.XBOX))
        val slots = document.optJSONObject("slots") ?: JSONObject().also {
            document.put("slots", it)
        }
        val response = JSONObject().put("ok", true)
        // get returns JSON null for an absent slot; a missing or non-string op throws and becomes
        // {"ok":false}.
        return when (request.getString("op")) {
            "get" -> response.put("value", slots.opt(slot) ?: JSONObject.NULL)
            "set" -> {
                val value = request.getJSONArray("value")
                // A value is a byte array sent as at most 262,144 integers, each in 0..255.
                require(value.length() <= 256 * 1024)
                for (index in 0 until value.length()) {
                    val byte = value.getInt(index)
                    require(byte in 0..255)
                }
                slots.put(slot, value)
                step("record-save")
                StoreAccounts.write(app, Store.XBOX, document)
                response
            }
            "remove" -> {
                // Removing an absent slot still rewrites the record and reports ok.
                slots.remove(slot)
                step("record-save")
                StoreAccounts.write(app, Store.XBOX, document)
                response
            }
            else -> error("Invalid credential operation")
        }
    }

    /**
     * closed is set before the sockets close, so the accept exceptions that follow end each
     * listener quietly, and countDown frees requests still waiting for bind.
     */
    override fun close() {
        closed = true
        bound.countDown()
        runCatching { server.close() }
        runCatching { loopback.close() }
    }

    companion object {
        /** The one slot kept when the account is invalidated. */
        const val DEVICE_SLOT = "dev_license"
        /**
         * The monitor serializes threads in this process, and the file lock in storage serializes
         * processes; a second channel lock from the same process would throw instead of waiting.
         */
        val lock = Any()

        private fun epoch(app: Context): String =
            runCatching { File(StoreAccounts.dir(app, Store.XBOX), "generation").readText() }
                .getOrDefault("")

        /** Starts a new generation, keeps only the device slot, then runs
         *  [revoked]. */
        fun invalidate(app: Context, revoked: () -> Unit = {}) {
            // The new generation is written first, so every instance that captured the old one
            // refuses requests even if rewriting the record then fails.
            storage(app) {
                try {
                    File(StoreAccounts.dir(app, Store.XBOX), "generation")
                        .writeText(UUID.randomUUID().toString())
                    StoreAccounts.read(app, Store.XBOX)?.optJSONObject("slots")
                        ?.opt(DEVICE_SLOT)?.let { device ->
                            runCatching {
                                // If writing the device-only record fails, the record is cleared
                                // instead; without a device slot it is cleared outright.
                                StoreAccounts.write(app, Store.XBOX, deviceOnly(device))
                            }.getOrElse { StoreAccounts.clear(app, Store.XBOX) }
                        } ?: StoreAccounts.clear(app, Store.XBOX)
                } finally {
                    // revoked runs even when the rewrite throws, still inside the lock.
                    revoked()
                }
            }
        }

        internal fun deviceOnly(device: Any): JSONObject =
            JSONObject().put("slots", JSONObject().put(DEVICE_SLOT, device))

        /** Runs [block] under the storage lock with the current generation,
         *  failing if it differs from [expected]. */
        fun <T> lifecycle(
            app: Context,
            expected: String? = null,
            block: (String) -> T
        ): T =
            storage(app) {
                val current = epoch(app)
                // With expected null any current generation is accepted; otherwise a change throws
                // with the message below.
                check(expected == null || expected == current) {
                    "Xbox account changed during the request"
                }
                block(current)
            }

        fun <T> storage(app: Context, block: () -> T): T {
            return synchronized(lock) {
                RandomAccessFile(
                    File(StoreAccounts.dir(app, Store.XBOX), "account.lock"), "rw"
                ).use { file -> file.channel.lock().use { block() } }
            }
        }

        /** True if an executable mapping in [maps] comes from [path] with
         *  [inode]. */
        internal fun mapsBackend(maps: String, path: String, inode: Long): Boolean =
            maps.lineSequence().any { line ->
                val fields = line.trim().split(Regex("\\s+"), limit = 6)
                // A maps line splits into address, permissions, offset, device, inode and path;
                // the limit of 6 keeps a path containing spaces whole. The mapping must be
                // executable, with the same inode and the same canonical path.
                fields.size == 6 && 'x' in fields[1] &&
                    fields[4].toLongOrNull() == inode &&
                    runCatching { File(fields[5]).canonicalPath == path }
                        .getOrDefault(false)
            }

        /**
         * Returns the line without its newline, decoded as UTF-8; up to limit bytes of content are
         * accepted, byte limit+1 throws, and end of stream before a newline throws EOFException.
         */
        fun readLine(input: InputStream, limit: Int): String {
            val bytes = ByteArrayOutputStream()
            while (bytes.size() <= limit) {
                val value = input.read()
                if (value == '\n'.code) return bytes.toString(Charsets.UTF_8.name())
                if (value < 0) throw EOFException("Xbox backend disconnected")
                bytes.write(value)
            }
            error("Xbox backend response exceeded its limit")
        }
    }
}
