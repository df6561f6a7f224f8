package com.taldevik.launcher.agent

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldevik.launcher.R
import com.taldevik.launcher.core.WirelessAdbFix
import com.taldevik.launcher.lab.LabOverlay
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.session.OrphanReaper
import com.taldevik.launcher.session.QuestExperimental
import java.io.BufferedWriter
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/** Agent onboarding: checks and runs the setup steps inside the Linux guest. */
object AgentSetup {
    /**
     * Must stay identical to what is already written in guest instruction files, or their blocks
     * are no longer found.
     */
    const val BLOCK_END = "<!-- END TaldeVik -->"

    const val CTL = "/root/.local/share/taldevik/ctl"

    private const val CHECKOUT = "/root/TaldeVik"
    private const val GRADLE_INIT = "/root/.gradle/init.d/taldevik-device.gradle"
    private const val REPO = "https://code.example/project/launcher.git"
    private const val SKILLS = "agent/skills"

    enum class Step(val required: Boolean) {
        CONNECTION(true),
        INSTALL(true),
        SIGN_IN(true),
        GITHUB(false),
        BUILD_TOOLS(false),
        PREPARE(false)
    }

    enum class Status { UNKNOWN, DONE, TODO, WORKING, FAILED }

    val status = mutableStateMapOf<Step, Status>()

    /** Progress or failure text shown beside a step. */
    val detail = mutableStateMapOf<Step, String>()

    /** Whether the Linux runtime is installed, as of the last check. */
    var runtimeInstalled by mutableStateOf(true)
        private set

    /** Providers the current harness holds a key for. */
    var keys by mutableStateOf<Set<String>>(emptySet())
        private set

    var provider by mutableStateOf<String?>(null)
    var server by mutableStateOf("")

    /** Serialises sign-in writes to the harness's key files. */
    private val signInLock = Any()
    private val main = Handler(Looper.getMainLooper())

    private val HELPERS = listOf("android-open", "dd-gh-login", "droiddeckctl", "taldevik-scenario")

    fun saveKey(
        context: Context,
        provider: AgentHarness.Provider,
        key: String,
        endpoint: String? = null,
    ) = signInLocally(context) { harness, root ->
        harness.saveKey(root, provider, key, endpoint) { url, token ->
            fetch(context.applicationContext, url, token)
        }
    }

    fun removeKey(context: Context, provider: AgentHarness.Provider) =
        signInLocally(context) { harness, root -> harness.removeKey(root, provider) }

    /** Fetches a URL with curl in the guest; the token goes in on stdin, not on the command line. */
    private fun fetch(app: Context, url: String, token: String?): String {
        val process = AgentHost.guest(
            app,
            listOf("curl", "-fsSL", "--max-time", "20", "-H", "@-", url),
            connectAdb = false,
        ).start()
        // Closing the writer ends stdin. curl reads headers from stdin until EOF, so an empty
        // stdin without a token just sends no extra header.
        process.outputStream.bufferedWriter().use { writer ->
            if (token != null) writer.write("Authorization: Bearer $token\n")
        }
        // Output is read to the end before waiting, so curl never blocks on a full pipe.
        val output = process.inputStream.bufferedReader().readText()
        // The 30 s wait is longer than curl's own 20 s limit. A normal timeout is therefore
        // reported as curl's failure, not as a hang.
        if (process.waitFor(30, TimeUnit.SECONDS) && process.exitValue() == 0) return output
        throw IllegalStateException(
            output.trim().lines().lastOrNull()?.takeIf { it.isNotEmpty() } ?: "Cannot reach $url",
        )
    }

    fun useFree(context: Context) =
        signInLocally(context) { harness, root -> harness.useFree(root) }

    /** Writes the harness's key files off the main thread, then re-checks. */
    private fun signInLocally(
        context: Context,
        write: (AgentHarness, File) -> Unit,
    ) {
        val app = context.applicationContext
        val harness = AgentHost.harness
        set(Step.SIGN_IN, Status.WORKING)
        Thread({
            // The write and its failure are captured inside the lock. Concurrent sign-ins run one
            // after another, and an exception never escapes the thread.
            val result = synchronized(signInLock) {
                runCatching { write(harness, LinuxRuntime.rootDir(app)) }
            }
            main.post {
                result.exceptionOrNull()?.let {
                    status[Step.SIGN_IN] = Status.FAILED
                    detail[Step.SIGN_IN] = it.message ?: "failed"
                } ?: run {
                    // UNKNOWN, not DONE: only the probe can show the agent is signed in.
                    status[Step.SIGN_IN] = Status.UNKNOWN
                    detail.remove(Step.SIGN_IN)
                    // On success the step is re-probed rather than trusted.
                    check(app)
                }
            }
        }, "agent-sign-in").start()
    }

    /** All required steps are DONE. */
    val ready: Boolean
        get() = Step.entries.filter { it.required }.all { status[it] == Status.DONE }

    val busy: Boolean get() = status.values.any { it == Status.WORKING }

    /** Whether setup once finished for the current harness. */
    fun completed(context: Context): Boolean =
        AgentHost.prefs(context).getBoolean(completedKey(AgentHost.harness), false)

    /**
     * Kept per harness id, so switching harness shows setup as not yet completed.
     */
    private fun completedKey(harness: AgentHarness): String = "setup_completed_${harness.id}"

    fun check(context: Context) {
        val app = context.applicationContext
        runtimeInstalled = LinuxRuntime.isInstalled(app)
        if (!runtimeInstalled) return
        // Refresh first so the probes use the current harness selection.
        AgentHost.refresh(app)
        val harness = AgentHost.harness
        val root = LinuxRuntime.rootDir(app)
        keys = harness.keys(root)
        val commands = mutableListOf<Pair<Step, List<String>>>()
        // Lets a newer connection attempt discard results of this check.
        val generation = connectionGeneration
        for (step in Step.entries) {
            // Steps being run are not re-probed, so a check never overwrites WORKING.
            if (status[step] == Status.WORKING) continue
            when (step) {
                Step.INSTALL -> set(
                    step,
                    if (harness.files.any { !AgentHost.guestFileExists(app, it) })
                        Status.TODO else Status.DONE,
                )
                Step.BUILD_TOOLS ->
                    set(step, if (buildToolsInstalled(app)) Status.DONE else Status.TODO)
                Step.PREPARE ->
                    set(step, if (prepared(app)) Status.DONE else Status.TODO)
                // Without adb in the guest, ask the app's wireless ADB check;
                // otherwise let adb try to connect up to three times.
                Step.CONNECTION -> {
                    if (!AgentHost.guestFileExists(app, "/usr/bin/adb")) {
                        detail.remove(step)
                        Thread({
                            val connected = WirelessAdbFix.liveConnectAddress(app) != null
                            main.post {
                                // A newer pairing invalidates this result even after the check
                                // thread has finished.
                                if (generation != connectionGeneration) return@post
                                // A pairing started meanwhile keeps its WORKING state.
                                if (status[step] != Status.WORKING) {
                                    status[step] = if (connected) Status.DONE else Status.TODO
                                }
                            }
                        }, "agent-connection").start()
                    } else commands += step to listOf(
                        "sh", "-c",
                        "for i in 1 2 3; do adb connect \"\$ADB_SERIAL\" >/dev/null 2>&1; " +
                            "state=\$(adb -s \"\$ADB_SERIAL\" get-state 2>&1); echo \"\$state\"; " +
                            "[ \"\$state\" = device ] && exit 0; sleep 1; done; exit 1",
                    )
                }
                Step.SIGN_IN -> {
                    // Without the harness binary there is nothing to ask.
                    if (!AgentHost.guestFileExists(app, harness.binary)) set(step, Status.TODO)
                    else commands += step to harness.signedIn
                }
                Step.GITHUB -> commands += step to listOf("gh", "auth", "status")
            }
        }
        // Probes run one after another off the main thread.
        Thread({
            for ((step, command) in commands) probe(app, harness, step, command, generation)
        }, "agent-checks").start()
    }

    /**
     * Repairs half-configured packages, retries only the package index refresh,
     * then installs the base packages followed by the harness's own install.
     */
    internal fun installScript(harnessInstall: String): String =
        "set -e; export DEBIAN_FRONTEND=noninteractive; " +
            "apt() { apt-get -o Acquire::Retries=5 -o Acquire::http::Timeout=30 \"\$@\"; }; " +
            "dpkg --configure -a || echo 'Some packages are not configured yet; repairing dependencies'; " +
            "for i in 1 2 3; do apt -o APT::Update::Error-Mode=any update -q && break; " +
            "[ \$i = 3 ] && { echo 'Some package sources could not be refreshed'; exit 1; }; " +
            "echo 'Some package sources could not be refreshed; retrying'; sleep 3; done; " +
            "apt -f install -y --fix-missing; " +
            "apt install -y --no-install-recommends git gh adb curl ca-certificates python3; " +
            harnessInstall

    /** Only the install step runs as root. */
    fun runsAsRoot(step: Step) = step == Step.INSTALL

    /** Runs one setup step. */
    fun runOne(context: Context, step: Step) {
        run(context, step, null)
    }

    /** Starts a step's command in the guest and logs its output. */
    private fun run(context: Context, step: Step, override: List<String>?) {
        val app = context.applicationContext
        val harness = AgentHost.harness
        // An override runs under the given step's status and log, replacing that step's command.
        val command = override ?: when (step) {
            Step.INSTALL -> listOf("sh", "-c", installScript(harness.install))
            // Clones the checkout if missing, then runs its setup script.
            Step.BUILD_TOOLS -> listOf(
                "sh", "-c",
                "set -e; " +
                    "[ -d $CHECKOUT/.git ] || " +
                    "git clone --filter=blob:none $REPO $CHECKOUT; " +
                    "cd $CHECKOUT; " +
                    "[ -x tools/agent/setup ] || " +
                    "{ echo 'This TaldeVik version has no tools/agent/setup yet'; exit 1; }; " +
                    "tools/agent/setup",
            )
            Step.PREPARE -> listOf(
                "sh", "-c",
                "cd $CHECKOUT && DD_LAB_DETACHED=1 dd-lab-build --prepare",
            )
            // Connection has no setup command. Only trustOnDevice changes it.
            Step.CONNECTION -> return
            Step.SIGN_IN -> harness.signIn
            Step.GITHUB -> listOf("dd-gh-login")
        }

        set(step, Status.WORKING)
        detail.remove(step)
        AgentHostService.setupStarted(app)

        Thread({
            val result = runCatching {
                // Helpers and skills are in place before any step's command runs.
                installHelpers(app)
                // Best effort; a failure here does not stop the step.
                runCatching { harness.prepare(LinuxRuntime.rootDir(app)) }
                val guest = AgentHost.guest(app, command, fakeRoot = runsAsRoot(step)).start()
                val ownedPid = AgentProcesses.pidOf(guest)
                // The guest pid is held while the step runs and released in finally, even when
                // reading or waiting throws.
                OrphanReaper.keep(ownedPid)
                try {
                    // The command gets no input.
                    guest.outputStream.close()
                    // Every output line goes to the step's log file.
                    BufferedWriter(
                        logFile(app, step).also { it.parentFile?.mkdirs() }.writer(),
                    ).use { log ->
                        guest.inputStream.bufferedReader().forEachLine { line ->
                            log.appendLine(line)
                            val visible = line.trim()
                            if (visible.isNotEmpty() && !noise(visible)) {
                                // The latest line is shown beside the step.
                                main.post {
                                    // Only the latest non-noise line is kept, cut to 160
                                    // characters.
                                    detail[step] = visible.take(160)
                                    // The device code has to reach the service notification while
                                    // the login is still waiting.
                                    if (step == Step.GITHUB && visible.startsWith("GitHub device code:")) {
                                        AgentHostService.update(app)
                                    }
                                }
                            }
                        }
                        val code = guest.waitFor()
                        log.appendLine("exit $code")
                        return@runCatching code
                    }
                } finally {
                    OrphanReaper.release(ownedPid)
                }
            }
            main.post {
                AgentHostService.setupEnded(app)
                val code = result.getOrNull()
                if (code == 0) {
                    detail.remove(step)
                    // Re-check rather than mark DONE: a zero exit does not prove the step.
                    status[step] = Status.UNKNOWN
                    check(app)
                } else {
                    // With a non-zero exit, the last output line shown stays as the detail. Only
                    // an exception replaces it with its message.
                    status[step] = Status.FAILED
                    result.exceptionOrNull()?.let { detail[step] = it.message ?: "failed" }
                }
            }
        }, "agent-setup-${step.name.lowercase()}").start()
    }

    /**
     * Pairs wireless ADB on the device itself. The generation bump makes
     * connection checks started earlier discard their results.
     */
    fun trustOnDevice(context: Context) {
        val app = context.applicationContext
        // Checks started before this point discard their connection results.
        connectionGeneration++
        status[Step.CONNECTION] = Status.WORKING
        detail[Step.CONNECTION] = app.getString(R.string.agent_connection_quest_waiting)
        Thread({
            val ok = runCatching { WirelessAdbFix.trustOnDevice(app) }.isSuccess
            main.post {
                status[Step.CONNECTION] = if (ok) Status.DONE else Status.FAILED
                if (ok) detail.remove(Step.CONNECTION)
                else detail[Step.CONNECTION] = app.getString(R.string.agent_connection_quest_failed)
                // Only success triggers a re-check; a failure keeps its message.
                if (ok) check(app)
            }
        }, "agent-quest-trust").start()
    }

    /** Opens a provider's key page through the guest's android-open helper. */
    fun openKeyPage(context: Context, page: String) =
        run(context, Step.SIGN_IN, listOf("/root/.local/bin/android-open", page))

    /** Full output of the last run of a step. */
    fun logFile(app: Context, step: Step): File =
        File(app.filesDir, "agent/setup-${step.name.lowercase()}.log")

    // -------------------------------------------------------------------
    // Verification
    // -------------------------------------------------------------------

    fun buildToolsInstalled(app: Context): Boolean =
        AgentHost.guestFileExists(app, "/root/aapt2/aapt2") &&
            AgentHost.guestFileExists(app, "$CHECKOUT/.git") && (
                AgentHost.guestFileExists(app, GRADLE_INIT) || !setupWritesGradleInit(app)
            )

    /**
     * The Gradle init script only counts as missing when the checked-out
     * setup script is one that writes it.
     */
    private fun setupWritesGradleInit(app: Context): Boolean =
        runCatching {
            // The leading slash is removed so the path resolves under the guest root, not the host
            // root.
            File(LinuxRuntime.rootDir(app), "$CHECKOUT/tools/agent/setup".removePrefix("/"))
                .readText()
                .contains(GRADLE_INIT.substringAfterLast('/'))
        }.getOrDefault(false)

    /** Prepared when the cached build base starts with the app's commit. */
    private fun prepared(app: Context): Boolean =
        runCatching {
            // A missing or unreadable base file counts as not prepared. Only the first seven
            // characters of the commit are compared.
            File(LinuxRuntime.rootDir(app), "root/.cache/dd-lab-build-base").readText()
                .trim().startsWith(LabOverlay.apkCommit.take(7))
        }.getOrDefault(false)

    /** Drops all step state. */
    fun forget() {
        status.clear()
        detail.clear()
    }

    /** Guards against a stale connection probe overwriting a newer result. */
    private var connectionGeneration = 0
    private const val PROBE_TIMEOUT_S = 60L

    /**
     * A step passes when its command exits 0 within the timeout; the output
     * is only used for the detail line.
     */
    private fun probe(
        app: Context, harness: AgentHarness, step: Step, command: List<String>,
        generation: Int,
    ) {
        var failure = ""
        val ok = runCatching {
            val process = AgentHost.guest(
                app,
                command,
                connectAdb = step == Step.CONNECTION,
            ).start()
            process.outputStream.close()
            // Output is read on its own thread so a full pipe cannot stall the wait.
            val reader = Thread({ failure = process.inputStream.bufferedReader().readText() }, "agent-check-output")
            reader.isDaemon = true
            reader.start()
            // A probe that does not exit in 60 s counts as failed.
            val terminated = process.waitFor(PROBE_TIMEOUT_S, TimeUnit.SECONDS)
            if (!terminated) {
                // The process tree is killed first; destroyForcibly alone reaches only the direct
                // process.
                AgentProcesses.killTree(AgentProcesses.pidOf(process))
                process.destroyForcibly()
            }
            // Waits at most 2 s for output after exit, so the detail text may be cut short.
            reader.join(2_000)
            terminated && process.exitValue() == 0
        }.onFailure { failure = it.message ?: "" }.getOrDefault(false)

        main.post {
            // The harness may have changed while the probe ran.
            if (AgentHost.harness != harness) return@post
            // A connection result is dropped if a pairing started since this check, or is still
            // running.
            if (step == Step.CONNECTION &&
                (generation != connectionGeneration || status[step] == Status.WORKING)) return@post
            // A step that a run has marked WORKING keeps that state. Only the detail line may
            // change.
            if (status[step] != Status.WORKING) status[step] = if (ok) Status.DONE else Status.TODO
            val reason = failure.lines().lastOrNull { it.isNotBlank() && !noise(it.trim()) }?.trim()
                ?.take(160)
            when {
                ok -> detail.remove(step)
                step == Step.CONNECTION ->
                    detail[step] = app.getString(
                        if (QuestExperimental.isSupported) R.string.agent_connection_quest_off
                        else R.string.agent_connection_off,
                    )
                step.required && reason != null -> detail[step] = reason
            }
            // The completed flag is set once and never cleared here, so a later failure does not
            // reset it.
            if (ready) {
                AgentHost.prefs(app).edit().putBoolean(completedKey(harness), true).apply()
            }
        }
    }

    /** proot warnings are not step output. */
    private fun noise(line: String) = line.startsWith("proot warning")

    private fun set(step: Step, value: Status) {
        // Off the main thread the update is posted, so status maps change only on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) status[step] = value
        else main.post { status[step] = value }
    }

    /** Runs one install part, logging and recording a failure instead of throwing. */
    private fun attempt(problems: MutableList<String>, what: String, block: () -> Unit) =
        runCatching(block)
            .onFailure {
                Log.w("AgentSetup", "could not install $what", it)
                problems += what
            }

    /** Helpers, skills and instruction files that could not be installed. */
    val problems = mutableStateListOf<String>()

    /**
     * Installs helpers, ctl files, skills and agent instructions into the
     * guest. Each part fails on its own and is listed in [problems].
     */
    @Throws(IOException::class)
    internal fun installHelpers(app: Context) {
        val root = LinuxRuntime.rootDir(app)
        val found = mutableListOf<String>()

        val bin = File(root, "root/.local/bin")
        bin.mkdirs()
        HELPERS.forEach { name ->
            attempt(found, name) { copyAsset(app, "agent/$name", File(bin, name)) }
        }

        val ctl = File(root, CTL.removePrefix("/"))
        ctl.mkdirs()
        // list can return null; orEmpty treats that as no files.
        app.assets.list("agent/ctl").orEmpty().forEach { name ->
            attempt(found, "ctl/$name") { copyAsset(app, "agent/ctl/$name", File(ctl, name)) }
        }

        // Skill name to the files in its asset directory.
        val skills = app.assets.list(SKILLS).orEmpty().associateWith {
            app.assets.list("$SKILLS/$it").orEmpty().toList()
        }
        // Skill failures are returned per harness rather than thrown, so the same name can appear
        // more than once.
        found += installSkills(root, skills) { name ->
            app.assets.open("$SKILLS/$name")
        }

        // The same manual goes into every harness's instruction file.
        attempt(found, "AGENTS.md") {
            val manual = app.assets.open("agent/ctl/AGENTS.md")
                .use { it.readBytes().decodeToString() }
            found += installInstructions(root, manual)
        }

        // Runs even when other parts failed. A missing .bashrc is left alone.
        unpinAdbSerial(File(root, "root/.bashrc"))

        main.post {
            problems.clear()
            // distinct collapses failures that were repeated across harnesses. The list is changed
            // on the main thread because it is Compose state.
            problems.addAll(found.distinct())
        }
    }

    /** Copies every skill into each harness's skills directory. Returns what failed. */
    internal fun installSkills(
        root: File,
        skills: Map<String, List<String>>,
        open: (String) -> InputStream,
    ): List<String> {
        val failed = mutableListOf<String>()
        AgentHarness.all.forEach { harness ->
            skills.forEach { (name, files) ->
                runCatching {
                    val home = File(root, "${harness.skills}/$name")
                    // No marker: the directory is the user's own and is left alone.
                    if (home.exists() && !File(home, SKILL_MARK).exists()) return@runCatching
                    home.mkdirs()
                    File(home, SKILL_MARK).writeText(
                        "Installed by TaldeVik and replaced on every turn. " +
                            "Delete this file to keep your own edits.\n",
                    )
                    files.forEach { file ->
                        open("$name/$file").use { replaceFile(it, File(home, file), executable = false) }
                    }
                }.onFailure {
                    Log.w("AgentSetup", "could not install skill $name for ${harness.name}", it)
                    failed += "skill $name"
                }
            }
        }
        return failed
    }

    /**
     * Renaming this makes skill directories installed earlier look user-owned, and they are then
     * never updated.
     */
    const val SKILL_MARK = ".taldevik"

    /** Follows up to eight symlinks so the file behind a link is written, not the link. */
    @Throws(IOException::class)
    internal fun guestTarget(root: File, file: File): File {
        var current = file
        // After eight hops, whatever path was reached is returned, even if it is still a link.
        // This stops a link loop.
        repeat(8) {
            val path = current.toPath()
            if (!Files.isSymbolicLink(path)) return current
            val target = Files.readSymbolicLink(path).toString()
            // Guest absolutes are rooted where the guest is, not where we are.
            current = if (target.startsWith("/")) File(root, target.removePrefix("/"))
            else File(current.parentFile, target)
        }
        return current
    }

    /**
     * Changing either marker's text stops existing files from matching. They would then get a
     * second block prepended instead of an update.
     */
    const val BLOCK_BEGIN =
        "<!-- BEGIN TaldeVik: replaced on every turn. Write your own rules outside this block. -->"

    /** Writes the rules block into each harness's instruction file. Returns what failed. */
    internal fun installInstructions(root: File, rules: String): List<String> {
        val failed = mutableListOf<String>()
        AgentHarness.all.forEach { harness ->
            runCatching {
                val file = guestTarget(root, File(root, harness.instructions))
                file.parentFile?.mkdirs()
                val before = file.takeIf { it.exists() }?.readText()
                val after = withBlock(before, rules)
                // The file is written only when the block actually changes, so unchanged files
                // keep their timestamps.
                if (after != before) {
                    replaceFile(after.toByteArray(Charsets.UTF_8).inputStream(), file, executable = false)
                }
            }.onFailure {
                Log.w("AgentSetup", "could not write ${harness.instructions}", it)
                // Reports the path from after "root/", for display.
                failed += harness.instructions.substringAfterLast("root/")
            }
        }
        return failed
    }

    /** Replaces only the text between the markers, or puts the block first. */
    internal fun withBlock(existing: String?, rules: String): String {
        val block = "$BLOCK_BEGIN\n${rules.trim()}\n$BLOCK_END\n"
        // A missing, empty or blank file gets just the block, with any whitespace dropped.
        if (existing.isNullOrBlank()) return block
        val start = existing.indexOf(BLOCK_BEGIN)
        // END is searched from BEGIN onward, so a stray END above the block is not taken as its
        // end. With "a END b BEGIN x END c", only "BEGIN x END" is replaced.
        val end = existing.indexOf(BLOCK_END, startIndex = maxOf(start, 0))
        return if (start >= 0 && end >= 0) {
            existing.substring(0, start) + block +
                existing.substring(end + BLOCK_END.length).removePrefix("\n")
        } else {
            // No block yet: ours goes first, the existing text stays below.
            block + "\n" + existing
        }
    }

    /** Lets an ADB_SERIAL already set in the environment override the pinned default. */
    internal fun unpinAdbSerial(bashrc: File) {
        val before = runCatching { bashrc.readText() }.getOrNull() ?: return
        // Only the exact pinned form, trailing space included, is rewritten. Running this again
        // changes nothing, because the new text no longer matches.
        val after = before.replace(
            "ADB_SERIAL=127.0.0.1:5555 ",
            "ADB_SERIAL=\"\${ADB_SERIAL:-127.0.0.1:5555}\" ",
        )
        if (after != before) runCatching { bashrc.writeText(after) }
    }

    private fun copyAsset(app: Context, asset: String, target: File) {
        app.assets.open(asset).use { replaceFile(it, target, executable = true) }
    }

    /**
     * Writes to a temporary file and renames it over the target, so a process
     * still running the old file keeps its own copy.
     */
    @Throws(IOException::class)
    internal fun replaceFile(input: InputStream, target: File, executable: Boolean = true) {
        // The temp file sits in the target's directory so the rename stays on one filesystem. The
        // leading dot hides it from plain listings.
        val staged = File.createTempFile(".${target.name}.", ".part", target.parentFile)
        staged.outputStream().use { input.copyTo(it) }
        // Passing false makes the file executable for all users, not just the owner.
        if (executable) staged.setExecutable(true, false)
        // On a failed rename the staged copy is deleted and the old target is left as it was.
        if (!staged.renameTo(target)) {
            staged.delete()
            throw IOException("could not replace $target")
        }
    }

}
