package com.taldevik.launcher.stores.xbox

import android.content.Context
import android.system.OsConstants
import com.taldevik.launcher.core.AddonPack
import com.taldevik.launcher.core.HostProcess
import com.taldevik.launcher.runtime.LinuxNetworkLinkComponent
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.runtime.NativeGuest
import com.taldevik.launcher.runtime.ProotFastPath
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.StoresState
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Runs the bundled Xodus Xbox backend (see [AddonPack.XBOX]) as a guest of [LinuxRuntime].
 * `xodus-cli` is a one-shot tool; `xodus-service` is the long-running service.
 */
object Xodus {
    /** Where the pack is staged inside the guest (see [stage]). */
    const val DIR = "/usr/local/lib/taldevik-xbox"

    /** Regex-escaped pattern of the rejected sign-in line; also part of [reportable]. */
    const val SIGN_IN_REJECTED = "Microsoft content licensing rejected sign-in \\(HTTP 401\\)\\. Sign in again in Settings\\."

    // Closed allowlist of backend stderr lines that may be copied into the log.
    internal val reportable = Regex(
        "NEXUS_CREDENTIAL_ERROR_V1 [a-z-]{1,48}|" +
            "NEXUS_LIBRARY_DIAGNOSTIC_V1 [a-z-]{1,48} [0-9]{1,3} [0-9]{1,6}|" +
            "NEXUS_SESSION_DIAGNOSTIC_V1 [a-z-]{1,64}|" +
            "Account library unavailable \\([a-z-]{1,64}\\); credentials and installed games are unchanged\\.|" +
            "Account library timed out; installed games are unchanged\\.|" +
            "Xbox profile is temporarily unavailable \\([a-z-]{1,48}\\); stored account is unchanged\\.|" +
            "Xbox profile request timed out; stored account is unchanged\\.|" +
            "NEXUS_CONTENT_LICENSE_DIAGNOSTIC_V1 [a-z-]{1,48} [0-9]{1,3}|" +
            "NEXUS_LEGACY_INSTALL_DIAGNOSTIC_V1 [a-z0-9-]{1,48}( [0-9]{1,6})?|" +
            "NEXUS_LEGACY_INSTALL_DETAIL_V1 [A-Za-z0-9 .,;-]{1,220}|" +
            "NEXUS_EXTRACT_DIAGNOSTIC_V1 [a-z-]{1,48}|" +
            "NEXUS_EXTRACT_DETAIL_V1 [A-Za-z0-9 ._?-]{1,220}|" +
            SIGN_IN_REJECTED,
    )

    /** Two-letter market code from the default locale, falling back to US. */
    fun market(): String {
        // The default locale's country may be empty or a numeric region such as "419". Only a
        // two-letter code is passed on; anything else becomes "US".
        val country = Locale.getDefault().country.uppercase(Locale.ROOT)
        return country.takeIf { Regex("[A-Z]{2}").matches(it) } ?: "US"
    }

    /**
     * Copies the pack from its download directory into the RootFS under [DIR]. The copy is skipped
     * while the staged version marker matches the pack's. Returns the pack directory.
     */
    @Synchronized
    private fun stage(app: Context): File {
        // Stage is synchronized, so two concurrent starts never copy into the same RootFS files at
        // once.
        if (!AddonPack.XBOX.await(app)) {
            throw IllegalStateException("Couldn't download the Xbox components. Check your connection and try again.")
        }
        val src = AddonPack.XBOX.dir(app)
        val dst = File(LinuxRuntime.rootDir(app), DIR.removePrefix("/"))
        val version = File(src, "version").readText()
        val installed = runCatching { File(dst, "version").readText() }.getOrNull()
        // The markers are compared as raw text. A missing or unreadable staged marker gives null,
        // which forces a full copy.
        if (installed == version) {
            return src
        }
        stageCopy(dst, src, "")
        // The marker is written only after every file is copied, so an interrupted copy leaves no
        // matching marker and the next call copies again.
        File(dst, "version").writeText(version)
        return src
    }

    private fun stageCopy(dest: File, src: File, rel: String) {
        if (!src.isDirectory) {
            // The version marker is written by stage() after the copy.
            if (rel == "version" || rel == ".complete") return
            val out = File(dest, rel)
            out.parentFile?.mkdirs()
            val tmp = File(out.path + ".staged")
            src.inputStream().use { input ->
                tmp.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
            // Every staged file is marked executable for all users, because the pack's binaries
            // arrive through a plain byte copy.
            tmp.setExecutable(true, false)
            // Write to a sibling first, then rename it over the destination.
            if (!tmp.renameTo(out)) error("Check failed.")
            return
        }
        // An unreadable directory yields null from listFiles and is skipped without error.
        val children = src.listFiles() ?: return
        for (child in children) {
            // Relative paths use "/" at every depth, e.g. "bin/tool" under the pack maps to the
            // same path under dest.
            val childRel = if (rel.isEmpty()) child.name else "$rel/${child.name}"
            stageCopy(dest, child, childRel)
        }
    }

    fun start(
        app: Context,
        args: List<String>,
        service: Boolean = false,
        runtimeDirectory: File? = null,
        launchDirectory: File? = null,
        credentialGeneration: String? = null,
    ): Child {
        if (!LinuxRuntime.isInstalled(app)) error("Install the Linux runtime before using Xbox.")
        val pack = stage(app)
        val binary = "$DIR/${if (service) "xodus-service" else "xodus-cli"}"
        if (!File(LinuxRuntime.rootDir(app), binary.removePrefix("/")).isFile) error("The Xbox backend is missing. Update the Linux runtime.")
        // The backend reaches its credentials through this channel; both are released on
        // failure here or on [Child.close].
        val networkLink = LinuxNetworkLinkComponent(app, LinuxRuntime.rootDir(app))
        val server = XboxCredentials(app, credentialGeneration)
        return try {
            networkLink.attach(app)
            networkLink.publish()
            networkLink.start()
            val runtime = runtimeDirectory ?: File(app.filesDir, "xbox-runtime")
            runtime.mkdirs()
            val rootDir = LinuxRuntime.rootDir(app)
            val binds = LinuxRuntime.binds(
                app,
                null,
                null,
                LinuxRuntime.sharedStorage(app),
                StoreInstallRoot.externalBindSpecsForXodus(app),
            )
            val guestPath = "$DIR/${if (service) "xodus-service" else "xodus-cli"}"
            // The fast path is used only when the image preloads its library.
            val hasPrelSo = runCatching {
                // A missing preload file counts as false. Each line is trimmed and must equal the
                // library path exactly.
                File(rootDir, "etc/ld.so.preload").useLines { it.any { l -> l.trim() == "/usr/local/lib/libddfastpath.so" } }
            }.getOrDefault(false)
            val native = NativeGuest.forSession(app)
            // Native sessions never use the fast path.
            val audit = if (native) null else {
                if (ProotFastPath.enabled(app) &&
                    hasPrelSo &&
                    File(rootDir, "/usr/local/lib/libddfastpath.so".removePrefix("/")).isFile
                ) ProotFastPath.key(rootDir, binds) else null
            }
            val env = mutableListOf(
                "/usr/bin/env", "HOME=/root",
                // Silence the backend's own logging.
                "XODUS_LOG=off", "RUST_LOG=off", "XDG_RUNTIME_DIR=${runtime.path}",
                "TALDEVIK_XBOX_CREDENTIAL_SOCKET=${server.name}",
                guestPath,
            )
            // The fast-path variables go before the binary path, inside the `env` prefix.
            if (audit != null) env.addAll(env.lastIndex, ProotFastPath.guestEnv(rootDir, binds, audit))
            env += args
            val builder = if (native) {
                NativeGuest.processBuilder(app, rootDir, binds, env)
            } else {
                ProcessBuilder(LinuxRuntime.commandWithBinds(app, rootDir, binds, env)).directory(LinuxRuntime.rootDir(app))
            }
            // The backend gets the credential port and key through its environment.
            launchDirectory?.let { builder.environment()["TMPDIR"] = it.path }
            builder.environment()["TALDEVIK_XBOX_CREDENTIAL_PORT"] = server.port.toString()
            builder.environment()["TALDEVIK_XBOX_CREDENTIAL_KEY"] = server.key
            // Inherited loader variables are dropped so only the values set below reach the proot
            // host process.
            if (!native) {
                val hostEnv = builder.environment()
                hostEnv.remove("LD_PRELOAD")
                hostEnv.remove("LD_AUDIT")
                hostEnv.remove("LD_LIBRARY_PATH")
                hostEnv["PROOT_LOADER"] = LinuxRuntime.prootLoader(app).path
                hostEnv["PROOT_TMP_DIR"] = LinuxRuntime.prootTempDir(app).path
                if (audit != null) { val (k, v) = ProotFastPath.hostEnv(audit); hostEnv[k] = v }
                // LD_LIBRARY_PATH is set only when the runtime supplies a non-empty value.
                LinuxRuntime.prootLibraryPath(app).takeIf(String::isNotEmpty)?.let {
                    hostEnv["LD_LIBRARY_PATH"] = it
                }
            }
            // Hash the pack's copy of the binary; the credential channel checks the process against it.
            val digest = MessageDigest.getInstance("SHA-256")
            // Removing the DIR prefix leaves the binary name relative to the pack, e.g.
            // "xodus-cli".
            File(pack, guestPath.removePrefix("$DIR/")).inputStream().use { input ->
                val buffer = ByteArray(65_536)
                while (true) {
                    val length = input.read(buffer)
                    if (length < 0) break
                    digest.update(buffer, 0, length)
                }
            }
            val started = builder.start()
            val executable = File(LinuxRuntime.rootDir(app), guestPath.removePrefix("/"))
            // The process is bound after it starts, because the channel needs the live process
            // together with the expected SHA-256.
            try {
                server.bind(started, executable, digest.digest())
            } catch (bindError: Exception) {
                started.destroy()
                throw bindError
            }
            Child(started, server, runtimeDirectory, launchDirectory, networkLink)
        } catch (error: Exception) {
            // The network link stop is wrapped so that server.close still runs and the original
            // error is the one rethrown.
            runCatching { networkLink.stop() }
            server.close()
            throw error
        }
    }

    /**
     * Runs one Xodus command and returns its JSON reply. Call this from a background thread.
     */
    fun run(
        app: Context,
        args: List<String>,
        timeout: Long = 90L,
        credentialGeneration: String? = null,
    ): JSONObject =
        start(app, args, credentialGeneration = credentialGeneration).use { child ->
            val out = ByteArrayOutputStream()
            // This is written only by the reader thread and read only after reader.join.
            var failure: Throwable? = null
            // Drain before wait: a verbose Xodus command can fill the pipe while still running successfully.
            val reader = Thread({
                try {
                    child.process.inputStream.use { input ->
                        val buffer = ByteArray(8_192)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            // The size is checked before writing, so at most 8,000,000 bytes are
                            // ever buffered.
                            if (out.size() + read > 8_000_000) error("Check failed.")
                            out.write(buffer, 0, read)
                        }
                    }
                } catch (error: Throwable) {
                    failure = error
                    // Stop the backend on an unreadable or oversized reply.
                    child.process.destroy()
                }
            }, "xbox-result")
            reader.start()
            val diagnostics = diagnostics(child)
            // The timeout is in seconds and defaults to 90. Throwing here still closes the child
            // through use, which stops the backend.
            if (!child.process.waitFor(timeout, TimeUnit.SECONDS)) {
                error("Xbox request timed out. Try again.")
            }
            // Each join waits at most 3 s, so a stuck stream cannot hold the caller indefinitely.
            reader.join(3_000)
            diagnostics.join(3_000)
            if (failure != null || reader.isAlive) error("Xbox returned an invalid response.")
            val code = child.process.exitValue()
            if (code != 0) {
                // Raw stderr is not appended; only a generic category is reported.
                error("Xbox request failed. Check your account and network connection.")
            }
            // The whole of stdout must be a single JSON object. Anything else throws from the
            // JSONObject constructor.
            JSONObject(out.toString("UTF-8"))
        }

    /** Copies allowlisted stderr diagnostics into the global log. */
    fun diagnostics(
        child: Child,
        report: (String) -> Unit = { StoresState.logLine("Xbox: $it") },
    ): Thread = Thread({
        try {
            // matches requires the entire line to fit one allowlisted form, so extra text on the
            // same line blocks the whole line.
            child.process.errorStream.bufferedReader().useLines { lines ->
                lines.forEach { if (reportable.matches(it)) report(it) }
            }
        } catch (_: Throwable) {
            // Diagnostics must not change the request's outcome.
        }
    }, "xbox-diagnostics").also(Thread::start)

    /** A running Xodus process with its credential channel and network link. */
    class Child internal constructor(
        val process: Process,
        private val credentials: XboxCredentials,
        private val runtimeDirectory: File? = null,
        private val launchDirectory: File? = null,
        private val networkLink: LinuxNetworkLinkComponent,
    ) : Closeable {

        // Synchronized so frames sent from different threads are never interleaved. Each frame is
        // one newline-terminated JSON line.
        @Synchronized
        fun send(frame: JSONObject) {
            process.outputStream.write((frame.toString() + "\n").toByteArray())
            process.outputStream.flush()
        }

        /** Ends the backend one bounded step at a time: close stdin first, then signal it through
         * the credential channel, then kill its pid. */
        override fun close() {
            try {
                credentials.close()
                runCatching { process.outputStream.close() }
                // Waits total at most 2 + 2 + 1 seconds before the host pid is killed.
                if (!process.waitFor(2, TimeUnit.SECONDS)) {
                    credentials.signalBackend(OsConstants.SIGINT)
                    if (!process.waitFor(2, TimeUnit.SECONDS)) {
                        credentials.signalBackend(OsConstants.SIGKILL)
                        // The pid is looked up only if the process is still alive. -1 skips the
                        // kill.
                        val pid = if (process.waitFor(1, TimeUnit.SECONDS)) -1 else HostProcess.pidOf(process)
                        if (pid > 0) android.os.Process.killProcess(pid)
                    }
                }
            } finally {
                // This runs even if signalling throws, so the link is always stopped.
                networkLink.stop()
                // File.delete removes a directory only when it is empty, so leftover files keep
                // the runtime directory in place.
                runtimeDirectory?.let { File(it, "xodus.sock").delete(); it.delete() }
                launchDirectory?.let { XboxLaunchViews.remove(it) }
            }
        }
    }
}
