/*
 * Admits at most one armed gamescope launch for producer frame acquisition and hands it to the
 * Wayland compositor. prepare checks that the launch is eligible and that the extracted session
 * script matches the bundled asset, then builds a time-limited ticket that holds the bundled
 * binary's SHA-256. arm stores that ticket as the single pending intent for an owner. match checks
 * path, root and argv, then pins the extracted binary by lstat/fstat identity around a capped
 * hash. publish consumes the intent and re-checks identity before the native grant, and revoke can
 * drop either the intent or the grant. All shared state is guarded by the object's monitor.
 */
package com.taldevik.launcher.runtime

import android.content.Context
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.system.Os
import android.system.OsConstants
import android.system.StructStat
import android.util.Log
import com.taldevik.launcher.core.DeviceSupport
import com.taldevik.launcher.frontend.GameLaunchLink
import com.taldevik.launcher.wayland.WaylandCompositor
import java.io.File
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.security.MessageDigest

// Admits a single gamescope worker for frame acquisition: a ticket is prepared, armed for an
// owner, matched against the launched binary and arguments, then published to the compositor.
object FrameAcquireWorkerProbe {
    /**
     * expected hashes the bundled asset rather than the extracted file, and expires is an
     * elapsedRealtime deadline. owner stays 0 until arm copies the ticket with a real owner.
     */
    data class Ticket(val owner: Int, val root: File, val configuredRoot: File, val binary: File,
                      val expected: ByteArray, val expires: Long, val steamGameUrl: String?)
    /**
     * Holds the identity from match's final lstat, which publish compares again before granting.
     */
    data class Qualified(val ticket: Ticket, val dev: Long, val ino: Long, val mtime: Long, val ctime: Long)

    /**
     * Each stage is logged at most once between arm calls, and reported tracks which ones have
     * been logged.
     */
    private enum class Stage { ARM, MATCH, PUBLISH }
    private enum class Reason { ENABLED, MATCH_ACK, MATCH_OWNER, MATCH_EXPIRED, MATCH_PATH, MATCH_ROOT,
        MATCH_ARGV, MATCH_FILE, MATCH_DIGEST, QUALIFIED, PUBLISH_TICKET, PUBLISH_RESTAT,
        PUBLISH_NATIVE, PUBLISH_RECEIPT, RESERVED }

    // Each stage is logged at most once per armed ticket.
    private val reported = mutableSetOf<Stage>()

    /**
     * match calls this outside its own lock, so this monitor is what serializes access to
     * reported.
     */
    @Synchronized
    private fun breadcrumb(stage: Stage, reason: Reason) {
        if (reported.add(stage)) Log.i("FrameAcquireWorkerProbe", "worker_admission=${reason.name}")
    }

    // Admission requires no extra environment from either source.
    internal fun validEnvironment(agentEnvironment: List<String>, customEnvironment: List<String>): Boolean =
        agentEnvironment.isEmpty() && customEnvironment.isEmpty()

    // The producer-acquire capability marker must ship with the runtime assets.
    fun available(context: Context): Boolean =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) false
        else DeviceSupport.adreno() &&
            runCatching {
                // The marker must read exactly as this text, trailing newline included. A missing
                // asset throws, which becomes null and then false.
                context.assets.open(CAPABILITY).use { stream -> stream.readBytes().decodeToString() }
            }.getOrNull() == "taldevik-producer-acquire-v1\n"

    // Bounded on accepted bytes; oversized input cannot drive unbounded hashing work.
    private fun digest(input: InputStream, maxBytes: Long): ByteArray {
        val hasher = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(64 * 1024)
        var total = 0L
        while (true) {
            val n = input.read(buffer)
            if (n == -1) break
            // A zero-length read is treated as a failure, not retried.
            require(n > 0); total += n
            // The cap is checked before update, so bytes beyond it are never hashed. With a 1 MiB
            // cap, sixteen full 64 KiB reads pass, and a seventeenth throws.
            require(total <= maxBytes); hasher.update(buffer, 0, n)
        }
        // An empty stream also throws, so a zero-byte file can never produce a digest.
        require(total > 0)
        return hasher.digest()
    }

    // Either a plain launch with no URL, or a frontend game with a valid Steam run link.
    internal fun permittedLaunch(url: String?, frontendGame: Boolean): Boolean =
        if (url == null) !frontendGame
        else frontendGame && url.startsWith(STEAM_RUN_PREFIX) &&
            GameLaunchLink.validId(url.removePrefix(STEAM_RUN_PREFIX))

    // Binds the extracted gamescope and session script to the bundled assets.
    internal fun prepare(context: Context, steamGameUrl: String?, frontendGame: Boolean): Ticket? {
        // If any gate fails, no ticket exists and the later stages never run.
        val eligible = permittedLaunch(steamGameUrl, frontendGame) &&
            available(context) &&
            WaylandCompositor.frameWorkerProbeEnabled()
        if (!eligible) return null
        // Any failed require or I/O error becomes a null ticket rather than an exception.
        return runCatching {
            // The absolute but unresolved root is kept so that argv may spell the script under
            // either form of the root.
            val configuredRoot = LinuxRuntime.rootDir(context).absoluteFile
            val root = configuredRoot.canonicalFile
            val binary = File("${root.path}$PATH")
            // The binary path must already be canonical, so no symlinked directory may sit below
            // root.
            require(binary.canonicalFile == binary)
            // NOFOLLOW_LINKS makes a symlink at the final name fail this check.
            require(Files.isRegularFile(binary.toPath(), LinkOption.NOFOLLOW_LINKS))
            val script = File("${root.path}$SESSION_SCRIPT")
            // Passing the bare token checks the root's own script under both root spellings.
            require(exactSteamScript(SESSION_SCRIPT, root, configuredRoot))
            // The extracted session script must match the bundled asset byte for byte.
            val scriptDigest = script.inputStream().use { digest(it, 1L shl 20) }
            val assetDigest = context.assets.open("linuxfs$SESSION_SCRIPT")
                .use { digest(it, 1L shl 20) }
            require(MessageDigest.isEqual(scriptDigest, assetDigest))
            // Owner 0 is a placeholder. The deadline is 90 s from now, and the extracted binary is
            // compared to this digest only in match.
            Ticket(0, root, configuredRoot, binary,
                context.assets.open("linuxfs$PATH")
                    .use { digest(it, MAX_BINARY_BYTES) },
                SystemClock.elapsedRealtime() + TTL_MS, steamGameUrl)
        }.getOrNull()
    }

    // Arms the prepared ticket for one owner and restarts stage reporting.
    @Synchronized
    fun arm(owner: Int, prepared: Ticket): Boolean {
        // Owner must be positive, and an expired ticket cannot be armed.
        if (owner <= 0 || SystemClock.elapsedRealtime() >= prepared.expires) return false
        reported.clear()
        // This replaces any previously armed intent, so only one ticket is ever pending.
        intent = prepared.copy(owner = owner)
        breadcrumb(Stage.ARM, Reason.ENABLED)
        return true
    }

    // The session script token must resolve to the root's own regular session script.
    internal fun exactSteamScript(token: String, root: File, configuredRoot: File): Boolean {
        // There are three accepted spellings: the bare path, the path under the canonical root,
        // and the path under the configured root. If configuredRoot is a symlink to root, both
        // prefixed forms pass.
        val allowed = token == SESSION_SCRIPT ||
            token == "${root.path}$SESSION_SCRIPT" ||
            token == "${configuredRoot.path}$SESSION_SCRIPT"
        return allowed && runCatching {
            val expected = File("${root.path}$SESSION_SCRIPT")
            val argument = if (token == SESSION_SCRIPT) expected else File(token)
            // This fails if the configured root no longer resolves to the root captured at
            // prepare.
            require(configuredRoot.canonicalFile == root)
            require(expected.canonicalFile == expected)
            require(argument.canonicalFile == expected)
            require(Files.isRegularFile(expected.toPath(), LinkOption.NOFOLLOW_LINKS))
            require(Files.isRegularFile(argument.toPath(), LinkOption.NOFOLLOW_LINKS))
            // After the path checks, the final answer compares file identity.
            Files.isSameFile(argument.toPath(), expected.toPath())
        }.getOrDefault(false)
    }

    internal fun exactGamescopeArgs(
        argv: List<String>,
        steamGameUrl: String? = null,
        script: (String) -> Boolean,
    ): Boolean {
        // argv[0] may be the bare name or the absolute binary path.
        if (argv.firstOrNull() !in listOf("gamescope", PATH)) return false
        val separator = argv.indexOf("--")
        // After "--" come the script and "steam", plus the URL when one is given. So size is
        // separator+3 without a URL, or separator+4 with one.
        val payloadArguments = if (steamGameUrl == null) 3 else 4
        if (separator < 4 || argv.size != separator + payloadArguments ||
            argv[separator + 2] != "steam" ||
            !script(argv[separator + 1]) ||
            (steamGameUrl != null && (!permittedLaunch(steamGameUrl, true) ||
                argv.last() != steamGameUrl))) return false
        // The wrapper is everything between argv[0] and "--".
        val wrapper = argv.drop(1).take(separator - 1)
        if (wrapper.take(4) != listOf("--backend", "wayland", "--expose-wayland", "-f")) return false
        // All four size options must be present; each option may appear only once.
        val frameAxes = setOf("-W", "-H", "-w", "-h")
        val consumed = mutableSetOf<String>()
        // Parsing starts after the four fixed flags.
        var index = 4
        while (index < wrapper.size) {
            val option = wrapper[index++]
            // Only option names are added to consumed, and values are skipped by index. So "-W
            // 1920 -W 1080" fails on the second -W.
            if (!consumed.add(option)) return false
            when (option) {
                "-e", "--mangoapp", "--hdr-enabled" -> Unit
                "-S" -> if (wrapper.getOrNull(index++) != "stretch") return false
                "--default-touch-mode" -> if (wrapper.getOrNull(index++) != "4") return false
                in frameAxes, "-r", "--xwayland-count" -> {
                    val value = wrapper.getOrNull(index++) ?: return false
                    // A value must be 1 to 6 ASCII digits and positive: "1920" passes, while "0",
                    // "000" and "-1" fail.
                    if (value.length !in 1..6 || !value.all { it in '0'..'9' } ||
                        value.toIntOrNull()?.let { it > 0 } != true) return false
                }
                else -> return false
            }
        }
        return consumed.containsAll(frameAxes)
    }

    // The binary is pinned by lstat/fstat identity around a capped digest of its bytes.
    fun match(owner: Int, root: File, file: String, argv: List<String>, ack: Boolean): Qualified? {
        // The intent is read once under the lock, and the rest works on that snapshot. publish
        // later requires the same object to still be armed.
        val ticket = synchronized(this) { intent } ?: return null
        // Launches that ask gamescope for its version are never treated as gamescope launches for
        // logging.
        val gamescopeName = !argv.contains("--version") &&
            (file.substringAfterLast('/') == "gamescope" ||
                argv.firstOrNull()?.substringAfterLast('/') == "gamescope")
        // Only gamescope-looking launches report a rejection reason.
        val reason = when {
            // The first failing check decides the logged reason, so the order matters.
            !ack -> Reason.MATCH_ACK
            ticket.owner != owner -> Reason.MATCH_OWNER
            SystemClock.elapsedRealtime() >= ticket.expires -> Reason.MATCH_EXPIRED
            file != PATH -> Reason.MATCH_PATH
            // If canonicalizing throws, the result is null, which never equals the ticket root.
            runCatching { root.canonicalFile }.getOrNull() != ticket.root -> Reason.MATCH_ROOT
            !exactGamescopeArgs(argv, ticket.steamGameUrl, {
                exactSteamScript(it, ticket.root, ticket.configuredRoot)
            }) -> Reason.MATCH_ARGV
            else -> null
        }
        // Launches that don't look like gamescope are rejected silently.
        if (reason != null) { if (gamescopeName) breadcrumb(Stage.MATCH, reason); return null }
        val qualified = runCatching {
            require(ticket.binary.canonicalFile == ticket.binary)
            val path = ticket.binary.path
            val before = Os.lstat(path)
            require(OsConstants.S_ISREG(before.st_mode))
            require(before.st_size in 1..MAX_BINARY_BYTES)
            // O_NOFOLLOW makes the open fail if the final name became a symlink after lstat.
            val descriptor = Os.open(path, OsConstants.O_RDONLY or
                OsConstants.O_NOFOLLOW or OsConstants.O_CLOEXEC, 0)
            val actual = try {
                val opened = Os.fstat(descriptor)
                // The opened descriptor must be the same file lstat saw.
                require(stillSame(before, opened))
                // The dup gives the stream its own descriptor to close, so the original stays
                // valid for the next fstat and the close below.
                val hashed = ParcelFileDescriptor.AutoCloseInputStream(
                    ParcelFileDescriptor.dup(descriptor)
                ).use { digest(it, MAX_BINARY_BYTES) }
                // A second fstat catches size, mtime or ctime changes made while hashing.
                require(stillSame(before, Os.fstat(descriptor)))
                hashed
            } finally {
                // Explicit release also covers fstat rather than only digest failure.
                Os.close(descriptor)
            }
            // A fresh lstat after close shows whether the path was swapped during the read.
            val after = Os.lstat(path)
            // The path must still name the same file that was hashed.
            require(stillSame(before, after))
            if (!MessageDigest.isEqual(actual, ticket.expected)) {
                breadcrumb(Stage.MATCH, Reason.MATCH_DIGEST)
                // This returns from match itself and skips the log below, so a digest mismatch is
                // logged as MATCH_DIGEST instead of MATCH_FILE.
                return null
            }
            Qualified(ticket, after.st_dev, after.st_ino, after.st_mtime, after.st_ctime)
        }.getOrNull()
        // Any failed require above counts as MATCH_FILE.
        breadcrumb(Stage.MATCH, if (qualified == null) Reason.MATCH_FILE else Reason.QUALIFIED)
        return qualified
    }

    /**
     * Identity means device, inode, size, mtime and ctime, and the newer stat must still be a
     * regular file.
     */
    private fun stillSame(a: StructStat, b: StructStat): Boolean =
        a.st_dev == b.st_dev && a.st_ino == b.st_ino && a.st_size == b.st_size &&
            a.st_mtime == b.st_mtime && a.st_ctime == b.st_ctime && OsConstants.S_ISREG(b.st_mode)

    internal fun parseSelfStat(stat: String, pid: Int): Long {
        // The text must begin with the expected pid followed by " (". pid 0, pid 1 and negative
        // pids always yield 0.
        if (pid <= 1 || !stat.startsWith("$pid (")) return 0L
        // The last ')' is used because the command name may itself contain ')' or spaces.
        val commEnd = stat.lastIndexOf(')')
        if (commEnd < 3 || stat.getOrNull(commEnd + 1) != ' ') return 0L
        val fields = stat.substring(commEnd + 2).split(' ').filter { it.isNotEmpty() }
        // The first field after the name is the single-character state, and at least 21 fields
        // must follow.
        if (fields.firstOrNull()?.length != 1 || fields.size < 21) return 0L
        // Counting the state as index 0, index 19 is the starttime field, given in clock ticks
        // since boot.
        return fields[19].takeIf { it.isNotEmpty() && it.all { c -> c in '0'..'9' } }
            ?.toLongOrNull()?.takeIf { it > 0 } ?: 0L
    }

    // Reads this process's start time from a single bounded /proc read; anything unexpected yields 0.
    internal fun selfStartTicks(pid: Int): Long = runCatching {
        // This always reads /proc/self. The pid argument is only compared with the leading number,
        // so a different pid yields 0.
        File("/proc/self/stat").inputStream().use { input ->
            val buffer = ByteArray(4096)
            var length = 0
            while (length < buffer.size) {
                val read = input.read(buffer, length, buffer.size - length)
                if (read < 0) break
                // A zero-length read aborts with 0 rather than looping.
                if (read == 0) return@runCatching 0L
                length += read
            }
            // A full buffer may mean truncation, and the text must end in a newline. Either
            // failure yields 0.
            if (length == buffer.size || length == 0 || buffer[length - 1] != '\n'.code.toByte()) 0L
            else parseSelfStat(String(buffer, 0, length, Charsets.US_ASCII), pid)
        }
    }.getOrDefault(0L)

    @Synchronized
    fun publish(q: Qualified, pid: Int, startTicks: Long) {
        val ticket = q.ticket
        // The check is by reference, so a replaced or revoked intent fails even when its fields
        // are equal.
        if (intent !== ticket || pid <= 1 ||
            SystemClock.elapsedRealtime() >= ticket.expires) {
            // This is logged only while the ticket is still armed, meaning the pid or the expiry
            // failed.
            if (intent === ticket) breadcrumb(Stage.PUBLISH, Reason.PUBLISH_TICKET)
            return
        }
        // The intent is consumed before the remaining checks, so a ticket can be published at most
        // once even if those checks fail.
        intent = null
        // startTicks is 0 whenever selfStartTicks or validReceipt rejected their input.
        if (startTicks <= 0) { breadcrumb(Stage.PUBLISH, Reason.PUBLISH_RECEIPT); return }
        val stage = runCatching {
            val stat = Os.lstat(ticket.binary.path)
            // The binary must be the same inode with the same mtime and ctime that match
            // qualified.
            require(OsConstants.S_ISREG(stat.st_mode) && stat.st_dev == q.dev && stat.st_ino == q.ino)
            require(stat.st_mtime == q.mtime && stat.st_ctime == q.ctime)
            if (WaylandCompositor.frameWorkerProbeGrant(ticket.owner, pid,
                    ticket.expires, ticket.binary.path,
                    stat.st_dev, stat.st_ino, startTicks)) {
                // These are recorded so that revoke can reach the native grant.
                nativeOwner = ticket.owner; nativePid = pid; Reason.RESERVED
            } else Reason.PUBLISH_NATIVE
        }.getOrDefault(Reason.PUBLISH_RESTAT)
        breadcrumb(Stage.PUBLISH, stage)
    }

    // pid 0 drops the pending intent as well as any native grant for the owner.
    @Synchronized
    fun revoke(owner: Int, pid: Int = 0) {
        // Owners are positive, so other values are ignored.
        if (owner <= 0) return
        // A nonzero pid leaves the pending intent in place.
        if (pid == 0 && intent?.owner == owner) intent = null
        if (nativeOwner == owner && (pid == 0 || pid == nativePid)) {
            WaylandCompositor.frameWorkerProbeRevoke(owner, pid)
            // These are reset so that a later revoke doesn't call the compositor again.
            nativeOwner = 0; nativePid = 0
        }
    }

    // A receipt counts only from the worker itself, with full length and a start time.
    internal fun validReceipt(pid: Int, workerPid: Int, ticks: Long, bytes: Int): Long =
        if (pid <= 1 || pid != workerPid || ticks <= 0 ||
            bytes != RECEIPT_BYTES) 0L else ticks

    private const val CAPABILITY = "linuxfs/usr/local/share/taldevik/gamescope-producer-acquire-v1"
    private const val SESSION_SCRIPT = "/usr/local/bin/taldevik-session"
    private const val PATH = "/usr/local/bin/gamescope"
    private const val STEAM_RUN_PREFIX = "steam://rungameid/"
    /**
     * The 32 MiB cap applies to the hashed asset and to the extracted file's lstat size.
     */
    private const val MAX_BINARY_BYTES = 33554432L
    /**
     * Tickets live for 90 s.
     */
    private const val TTL_MS = 90000L
    const val GAMESCOPE_ENABLE = "GAMESCOPE_TALDEVIK_PRODUCER_ACQUIRE=1"
    const val GAME_ENABLE = "TALDEVIK_GAME_TALDEVIK_GAME_FRAME_ACQUIRE=1"
    const val RECEIPT_TAG: Int = 1145327686
    /**
     * validReceipt accepts only this exact length.
     */
    const val RECEIPT_BYTES = 12
    /**
     * This is set by arm and cleared by publish or revoke, always under the object's monitor.
     */
    private var intent: Ticket? = null
    /**
     * A value of 0 means no native grant is held.
     */
    private var nativeOwner = 0
    private var nativePid = 0
}
