package com.taldevik.launcher.agent

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldevik.launcher.DeviceCodeActivity
import com.taldevik.launcher.R
import com.taldevik.launcher.runtime.LinuxNetworkLinkComponent
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.session.OrphanReaper
import java.io.File
import java.io.OutputStream
import java.nio.file.Files
import org.json.JSONArray
import org.json.JSONObject

/**
 * Splits a closing ```` ```choices ```` block off [reply] as suggestions, or returns [reply] whole
 * when it has none. The block must be the last non-blank content of the reply. A fence closes only
 * on the same fence character, at least as long as the opening run, with nothing after it.
 */
fun choices(reply: String): Choices {
  val lines = reply.split('\n')
  val fences = lines.map(FENCE::matchEntire)

  var openAt = -1
  var openWidth = ""
  var opensChoices = false
  var choicesAt: IntRange? = null

  for ((index, fence) in fences.withIndex())
    // Outside a fence.
    if (openWidth.isEmpty()) {
      when {
        fence != null -> {
          openAt = index
          openWidth = fence.groupValues[1]
          opensChoices = fence.groupValues[2].trim() == "choices"
          choicesAt = null
        }

        // Blank lines after a closed choices block keep it as the candidate. Any other text clears
        // it.
        lines[index].isBlank() -> {}

        else -> choicesAt = null
      }
    } else if (
      fence != null
      && fence.groupValues[1][0] == openWidth[0]
      && fence.groupValues[1].length >= openWidth.length
      && fence.groupValues[2].isBlank()
    ) {
      // Closing any other block clears the candidate, so only a choices block that comes last
      // counts.
      choicesAt = if (opensChoices) openAt..index else null
      openWidth = ""
    }

  val block = choicesAt
  // An unclosed fence at the end means the reply has no suggestions.
  if (block == null || openWidth.isNotEmpty())
    return Choices(
      text        = reply,
      options     = emptyList(),
    )

  // Example: "Pick:\n```choices\n- A\n* B\n```" gives text "Pick:" and suggestions [A, B].
  val opts = lines.subList(block.first + 1, block.last).map { it.trim().removePrefix("- ").removePrefix("* ").trim() }.filter(String::isNotEmpty)
  return Choices(
    text        = lines.subList(0, block.first).joinToString("\n").trimEnd(),
    options     = opts,
  )
}

/** A code fence line: up to three spaces or tabs, a run of backticks or tildes, then the info string. */
private val FENCE = Regex("[ \\t]{0,3}(`{3,}|~{3,})(.*)")

/**
 * Owns a chat agent's conversation and its running turn.
 *
 * Which agent that is — CLI, login files, model list, flags, protocol — is an
 * [AgentHarness]. The agent runs in TaldeVik's Linux userland and reaches Android
 * through `adb`.
 *
 * Entries accumulate as the turn streams in and are persisted per chat under
 * files/agent/. A finished turn's process lingers for a while, so the next message
 * can be written to it instead of spawning a new one.
 *
 * Owned by the process; [refresh] reattaches after the activity restarts. The tab
 * observes straight off this object.
 */
object AgentHost {
    private const val TAG = "AgentHost"

    /**
     * MISSING while the harness's files are absent from the guest; WORKING while a turn runs.
     */
    enum class State { MISSING, IDLE, WORKING }

    sealed interface Entry {
        data class Asked(val text: String, val files: List<String> = emptyList()) : Entry
        data class Said(val text: String) : Entry
        data class Thought(val text: String) : Entry
        data class Used(
            val id: String,
            val tool: String,
            val detail: String,
            val input: String = "",
            val output: String? = null,
            val failed: Boolean = false,
            val parent: String = "",
            /**
             * Launched to keep running after its turn. Decides whether TaldeVik
             * lingers for it: without this the CLI's own completion notice comes
             * back to a process that is gone.
             */
            val background: Boolean = false,
        ) : Entry
        data class Result(val id: String, val output: String, val failed: Boolean) : Entry
        data class Finished(
            val error: String?,
            val stopped: Boolean = false,
            val usage: Usage? = null,
            val planned: Boolean = false,
        ) : Entry
        data class Notice(val text: String) : Entry
    }

    data class Usage(
        val durationMs: Long,
        val costUsd: Double,
        val inputTokens: Long,
        val outputTokens: Long,
        /** Current context in tokens — the prompt size of the last call. */
        val context: Long = 0,
        /** Context window of the model, or 0 when the CLI did not report one. */
        val window: Long = 0,
    )

    data class Approval(val id: String, val tool: String, val detail: String, val input: String, val payload: String = "")

    data class Queued(val text: String, val files: List<String>)

    val entries = mutableStateListOf<Entry>()
    val queue = mutableStateListOf<Queued>()
    var state by mutableStateOf(State.IDLE)
        private set
    var installed by mutableStateOf(false)
        private set
    var available by mutableStateOf(false)
        private set
    var harness by mutableStateOf<AgentHarness>(ClaudeCode)
        private set
    var model by mutableStateOf<String?>(null)
        private set
    var effort by mutableStateOf<String?>(null)
        private set
    /** Whether the new turn runs in plan mode, so it only proposes work. */
    var plan by mutableStateOf(false)
        private set
    /** Id of the harness's chosen permission mode; see [AgentHarness.permissions]. */
    var permission by mutableStateOf("ask")
        private set
    val approvals = mutableStateListOf<Approval>()
    var chat by mutableStateOf<String?>(null)
        private set

    /** A turn finished since the tab last showed — drives the alert dot. */
    var unseen by mutableStateOf(false)
        private set
    /** The last finished turn ended in an error. */
    var failed by mutableStateOf(false)
        private set

    /**
     * Prose streaming for the current turn, shown live above the thoughts. The
     * finished turn lands whole in [entries]; this carries the flicker between.
     */
    var live by mutableStateOf("")
        private set
    /** Extended-thinking text streamed so far, flickering above the spinner. */
    var liveThinking by mutableStateOf("")
        private set
    /** When the current turn started, in elapsedRealtime milliseconds. */
    var turnStarted by mutableLongStateOf(0)
        private set
    /**
     * Set by every poll, so elapsed-time displays advance without their own timer.
     */
    var now by mutableLongStateOf(0)
        private set

    /** Pid of the current turn's process, or 0 when none runs. */
    val turnPid: Int get() = turn?.pid ?: 0

    /** Current context size in tokens, and the window it is measured against. */
    var context by mutableLongStateOf(0)
        private set
    var window by mutableLongStateOf(0)
        private set
    /** Subscription windows the last turn reported. */
    var limits by mutableStateOf<List<Limit>>(emptyList())
        private set

    /** Progress of the Lab build in the guest, or null when none is known. */
    var lab by mutableStateOf<LabProgress?>(null)
        private set

    /**
     * Minutes is the window's length and identifies it when merging. usedPercent is 0 to 100 as
     * reported.
     */
    data class Limit(val minutes: Int, val usedPercent: Int, val resetsAt: Long)

    private const val LEGACY_CONVERSATION_KEY = "session_id"
    private const val PLAN_KEY = "plan"
    private const val HARNESS_KEY = "harness"

    private val main = Handler(Looper.getMainLooper())

    /** The process answering the current turn. */
    private var turn: Turn? = null
    /** The lingering process of this chat, and the settings it was started with. */
    private var session: Turn? = null
    private var sessionKey: String? = null
    /** The CLI's own id for the open conversation, used to resume it. */
    private var conversation: String? = null
    /** Counts sends, so late callbacks of an older turn can tell they are stale. */
    private var turnGeneration = 0

    /** The tab has shown the latest result. */
    fun seen() {
        unseen = false
        // Clearing the notice only needs a context once refresh has run.
        appContext?.let { AgentNotice.clear(it) }
    }

    /**
     * A file inside TaldeVik's Linux userland. A dangling symbolic link counts
     * too: `File.exists()` follows the link and would miss it.
     */
    fun guestFileExists(context: Context, path: String): Boolean {
        val file = File(LinuxRuntime.rootDir(context), path.removePrefix("/"))
        // Files.isSymbolicLink does not follow the link, so a link to a missing target still
        // counts.
        return file.exists() || Files.isSymbolicLink(file.toPath())
    }

    fun refresh(context: Context) {
        val app = context.applicationContext
        appContext = app
        File(app.filesDir, "agent").mkdirs()
        harness = AgentHarness.byId(prefs(app).getString(HARNESS_KEY, null))
        model = prefs(app).getString(modelKey(harness), null)
        // A stored effort the current harness does not offer reads as none.
        effort = prefs(app).getString(effortKey(harness), null)?.takeIf { it in harness.efforts }
        plan = prefs(app).getBoolean(PLAN_KEY, false)
        permission = prefs(app).getString(permissionKey(harness), null)
            ?.takeIf { id -> harness.permissions.any { it.id == id } } ?: harness.permissions.first().id
        limits = decodeLimits(prefs(app).getString(limitsKey(harness), null))
        available = LinuxRuntime.hasRootfs(app)
        // Every file the harness needs has to be there.
        installed = harness.files.all { guestFileExists(app, it) }
        // Only MISSING is lifted to IDLE. A WORKING state survives a refresh.
        if (!installed) state = State.MISSING else if (state == State.MISSING) state = State.IDLE
        // Runs once per process. Later refreshes reattach without reloading the chat.
        if (!loaded) {
            loaded = true
            // A chat from older builds keyed its conversation under "session_id".
            AgentChats.migrate(app, harness.id, prefs(app).getString(LEGACY_CONVERSATION_KEY, null))
                ?.let { prefs(app).edit().remove(LEGACY_CONVERSATION_KEY).putString("chat", it).apply() }
            prefs(app).getString("chat", null)?.let { load(app, it) }
            // Resumed after loading: a `lab build` reply has to land in the chat
            // that asked for it, not in whatever was open on cold start.
            resumeAfterRestart(app)
            tick()
        }
    }

    private var loaded = false
    private var appContext: Context? = null

    /** Show a stored chat, with the context its last measured turn reported. */
    private fun load(app: Context, id: String) {
        val file = AgentChats.file(app, id)
        if (!file.isFile) return
        val loaded = AgentChats.read(file)
        // Pending attachments belong to the chat they were picked in. They are kept when the same
        // chat reloads.
        if (chat != id) AgentAttachments.pending.clear()
        chat = id
        conversation = loaded.conversation
        entries.clear()
        entries.addAll(loaded.entries)
        // The last Finished with a positive context is used. Turns that measured nothing do not
        // reset the shown context to zero.
        val measured = (loaded.entries.lastOrNull { it is Entry.Finished && (it.usage?.context ?: 0L) > 0L } as? Entry.Finished)?.usage
        context = measured?.context ?: 0L
        window = measured?.window ?: 0L
    }

    /**
     * Open another conversation for this agent.
     *
     * A chat remembers which agent it belongs to, and opening it switches to that
     * agent. Nothing moves while a turn runs.
     */
    fun open(context: Context, id: String) {
        val app = context.applicationContext
        // The chat on screen is never reopened, and nothing switches during a turn.
        if (state == State.WORKING || id == chat) return
        AgentChats.read(AgentChats.file(app, id)).harness?.let { theirs ->
            if (theirs != harness.id) {
                // During an agent setup the harness cannot change, so the chat stays closed.
                if (AgentSetup.busy) return
                prefs(app).edit().putString(HARNESS_KEY, theirs).apply()
                AgentSetup.forget()
                refresh(app)
            }
        }
        dropSession()
        load(app, id)
        prefs(app).edit().putString("chat", id).apply()
    }

    /**
     * Delete a conversation, emptying the tab first when it is the one on screen.
     * Without that the tab is left staring at a chat that no longer exists.
     */
    fun delete(context: Context, id: String) {
        if (id == chat) {
            if (state == State.WORKING) return
            forget(context)
        }
        // The file is deleted even when the on-screen chat refused to clear mid-turn.
        AgentChats.delete(context.applicationContext, id)
    }

    /** Switching CLI abandons the open chat: it remembers its CLI's own session
     *  id, so the new one could not resume it. */
    fun choose(context: Context, choice: AgentHarness) {
        // No switch while a turn or a setup runs. Choosing the current harness does nothing.
        if (choice == harness || state == State.WORKING || AgentSetup.busy) return
        forget(context)
        AgentSetup.forget()
        prefs(context).edit().putString(HARNESS_KEY, choice.id).apply()
        refresh(context)
    }

    /** Saved per harness, so each tool keeps its own model. */
    fun chooseModel(context: Context, id: String?) {
        model = id
        prefs(context).edit().putString(modelKey(harness), id).apply()
    }

    fun chooseEffort(context: Context, level: String?) {
        effort = level
        prefs(context).edit().putString(effortKey(harness), level).apply()
    }

    fun choosePlan(context: Context, on: Boolean) {
        plan = on
        prefs(context).edit().putBoolean(PLAN_KEY, on).apply()
    }

    /** Persisted per harness, like the model. */
    fun choosePermission(context: Context, id: String) {
        if (harness.permissions.any { it.id == id }) {
            permission = id
            prefs(context).edit().putString(permissionKey(harness), id).apply()
        }
    }

    private fun modelKey(harness: AgentHarness) = "model_${harness.id}"
    private fun permissionKey(harness: AgentHarness) = "permission_${harness.id}"
    private fun effortKey(harness: AgentHarness) = "effort_${harness.id}"

    /** Per harness: each CLI reports its own windows. */
    private fun limitsKey(harness: AgentHarness) = "limits_${harness.id}"

    internal fun encodeLimits(list: List<Limit>): String = JSONArray(list.map {
        JSONObject().put("minutes", it.minutes).put("used", it.usedPercent).put("resets", it.resetsAt)
    }).toString()

    /**
     * Malformed text yields no limits. Missing fields read as 0.
     */
    internal fun decodeLimits(text: String?): List<Limit> {
        if (text == null) return emptyList()
        return runCatching {
            JSONArray(text).let { json ->
                (0 until json.length()).map {
                    json.getJSONObject(it).let { o -> Limit(o.optInt("minutes"), o.optInt("used"), o.optLong("resets")) }
                }
            }
        }.getOrDefault(emptyList())
    }

    /** The models the current harness offers. */
    fun models(context: Context): List<AgentHarness.Model> {
        val root = LinuxRuntime.rootDir(context.applicationContext)
        return harness.models(root)
    }

    internal fun prefs(context: Context) =
        context.getSharedPreferences("agent", Context.MODE_PRIVATE)

    /** Answer a permission request over the turn's stdin. */
    fun answer(context: Context, approval: Approval, allow: Boolean) {
        // A request already answered or cleared is not removed twice. A second tap therefore
        // writes nothing.
        if (!approvals.remove(approval)) return
        // An approval can come from the lingering session as well as the running turn.
        val t = turn ?: session ?: return
        val line = t.protocol.answer(approval, allow)
        val app = context.applicationContext
        // The harness is captured now, so a later failure names the harness that was asked, even
        // after a switch.
        val harness = harness
        Thread({ runCatching { t.write(listOf(line)) }.onFailure { lost(app, t, harness, it) } }, "agent-approval").start()
        approvalsChanged(app)
    }

    /** A write to the process failed: say so, and take the process down. */
    private fun lost(app: Context, from: Turn, harness: AgentHarness, error: Throwable) {
        Log.w(TAG, "could not write to ${harness.name}", error)
        main.post {
            // The notice is recorded only while the failed process is still the turn or session.
            if (turn != from && session != from) return@post
            record(app, Entry.Notice("Could not write to ${harness.name}: ${error.message ?: error.javaClass.simpleName}"))
        }
        // A wedged turn holds `turn` forever and every send queues into a pipe
        // nothing reads; killing the pipe's writer makes the normal exit path
        // run, so the panel recovers and the next send respawns cleanly.
        AgentProcesses.killTree(from.pid)
        from.process.destroy()
    }

    /** Whether an approval notification is showing. */
    private var approvalNoticed = false

    private fun approvalsChanged(app: Context) {
        if (approvals.isEmpty() && approvalNoticed) {
            approvalNoticed = false
            AgentNotice.clear(app)
        }
    }

    fun send(context: Context, text: String, files: List<String> = emptyList()) {
        val app = context.applicationContext
        val prompt = text.trim()
        // A message with neither text nor files is ignored.
        if (prompt.isEmpty() && files.isEmpty()) return
        cancelResend()
        // A message sent while the reply streams waits in the queue.
        if (state == State.WORKING) {
            queue.add(Queued(prompt, files))
            return
        }
        // When the agent is missing, sends are dropped, not queued.
        if (state != State.IDLE) return
        // The conversation is born with its first message, recording the harness
        // that answers it.
        val id = chat ?: AgentChats.newId(app).also {
            AgentChats.start(AgentChats.file(app, it), harness.id)
            chat = it
            conversation = null
            prefs(app).edit().putString("chat", it).apply()
        }
        val mine = harness
        // Adopt before recording the ask, so the recorded entry names the adopted files.
        val files = AgentAttachments.adopt(app, id, files)
        record(app, Entry.Asked(prompt, files))
        state = State.WORKING
        // Each send bumps the generation. Callbacks compare it to tell a superseded turn's late
        // writes, failures and spawns from the current one.
        val generation = ++turnGeneration
        live = ""
        liveThinking = ""
        turnStarted = SystemClock.elapsedRealtime()
        // The tab can close mid-reply; the service is what keeps the agent alive.
        AgentHostService.start(app)?.let { serviceWarning(app, it) }
        // The prompt the CLI gets lists the attached files with the text.
        val asked = AgentAttachments.prompt(prompt, files)
        turnPlanned = plan && mine.plans
        val options = AgentHarness.Options(
            model,
            turnPlanned,
            BRIEF,
            effort,
            permission,
            workspace(app),
        )
        // Any change to harness, chat, model, plan, effort or permission yields a new key, and the
        // lingering process is not reused. For example, "claude|c1|null|false|high|ask" differs
        // from the same key with "true" for plan.
        val key = "${mine.id}|$id|$model|$turnPlanned|$effort|$permission"
        val conversation = conversation
        // This turn was started by a send, not by background work coming back.
        backgroundTurn = false
        // A new turn starts with no pending approvals.
        approvals.clear()
        approvalsChanged(app)

        val idle = session
        // Reuse the lingering process when it was started with the same settings.
        if (idle != null && sessionKey == key && idle.process.isAlive) {
            main.removeCallbacks(reap)
            turn = idle
            idle.writingGeneration = generation
            // Only a literal "/clear" arms the cost reset. handle resets the tally once that turn
            // finishes without error.
            idle.clearingCosts = asked == "/clear"
            // The write can block (wedged pipe), so it runs off the main thread.
            Thread({
                // A failed write falls back to a fresh spawn, which resumes the
                // conversation.
                val written = runCatching { idle.write(idle.protocol.input(asked, conversation, options, false)) }.isSuccess
                main.post {
                    // The generation is cleared only while it still equals this send's. A newer
                    // send that took over the same process keeps ownership of stdin.
                    idle.writingGeneration?.takeIf { it == generation }?.let { idle.writingGeneration = null }
                    // A newer send, or a dropped or replaced session, makes this result stale.
                    // Whoever superseded it handles the turn from here.
                    if (turnGeneration != generation || session !== idle) return@post
                    // The failed write leaves the process behind: dropSession kills it. `turn` is
                    // cleared so the respawn's publish check finds the slot free.
                    if (!written) {
                        dropSession()
                        turn = null
                        spawn(app, generation, mine, asked, conversation, options, key)
                    } else idle.exitStatus?.let { processExited(app, idle, mine, it) }
                }
            }, "agent-input").start()
        } else {
            dropSession()
            spawn(app, generation, mine, asked, conversation, options, key)
        }
    }

    private fun spawn(
        app: Context,
        generation: Int,
        mine: AgentHarness,
        asked: String,
        conversation: String?,
        options: AgentHarness.Options,
        key: String,
    ) {
        val directory = options.workdir
        val command = mine.turn(asked, conversation, options)
        val protocol = mine.protocol()
        // The id of a new or resumed conversation streamed in updates this. The usage lookup then
        // reads the conversation actually answering.
        var resumed = conversation
        Thread(
            {
                // Preparation steps that fail do not stop the turn.
                runCatching { mine.prepare(LinuxRuntime.rootDir(app)) }
                runCatching { AgentSetup.installHelpers(app) }
                runCatching {
                    LinuxNetworkLinkComponent(app, LinuxRuntime.rootDir(app)).publish()
                }
                val process = try {
                    guest(app, command, directory).start()
                } catch (error: Exception) {
                    Log.w(TAG, "could not start ${mine.name}", error)
                    main.post { if (turnGeneration == generation) finish(app, error.message ?: "could not start") }
                    return@Thread
                }
                val pid = AgentProcesses.pidOf(process)
                val turn = Turn(process, pid, protocol, process.outputStream)
                // Only ClaudeCode gets a cost tracker. Other harnesses pass their usage through
                // unchanged.
                if (mine == ClaudeCode) turn.costs = AgentCostTracker()
                // Reaped if the app dies while it runs.
                OrphanReaper.keep(turn.pid)
                // Publish before the ask goes over the pipe, so a reply that
                // streams in at once finds its turn.
                main.post {
                    // The turn may have been stopped, a newer send may have started, or another
                    // process may already hold the slot. In each case nobody would read this
                    // process, so it is killed rather than published.
                    if (turnGeneration != generation || state != State.WORKING || this.turn != null) {
                        // The turn was stopped or another one holds the slot:
                        // nobody would read this process.
                        AgentProcesses.killTree(turn.pid)
                    }
                    else {
                        this.turn = turn
                        session = turn
                        sessionKey = key
                    }
                }
                // A failed first write takes the process down. Its exit then finishes the turn
                // through the normal path.
                runCatching { turn.write(protocol.input(asked, conversation, options, true)) }.onFailure { lost(app, turn, mine, it) }
                // Kept beside the stream so a failure can be diagnosed after the
                // fact; a debug aid must never break the reply it is logging.
                val log = runCatching {
                    File(app.filesDir, "agent/turn.log").also {
                        it.parentFile?.mkdirs()
                        // The previous log is rotated to turn.log.1, so exactly one earlier turn's
                        // stream is kept. The writer then starts an empty turn.log.
                        it.renameTo(File(app.filesDir, "agent/turn.log.1"))
                    }.bufferedWriter()
                }.getOrNull()
                runCatching {
                process.inputStream.bufferedReader().forEachLine { line ->
                    runCatching { log?.apply { write(line); newLine(); flush() } }
                    // Lines the protocol does not understand are skipped.
                    val event = protocol.parse(line) ?: return@forEachLine
                    if (event.reply.isNotEmpty()) {
                        runCatching { turn.write(event.reply) }.onFailure { lost(app, turn, mine, it) }
                    }
                    event.conversation?.let { id -> resumed = id }
                    // A finished turn reads its usage from the harness's own records,
                    // falling back to what the stream reported.
                    val measured = if (event.entries.any { it is Entry.Finished })
                        runCatching { mine.usage(LinuxRuntime.rootDir(app), resumed) }.getOrNull()
                    else null
                    val need = if (measured == null) event else event.copy(
                        context = measured.context ?: event.context,
                        window = measured.window ?: event.window,
                        limits = measured.limits ?: event.limits,
                    )
                    // Events reach the host only while this process is the current turn or the
                    // lingering session. Output of a dropped process is ignored.
                    main.post { if (this.turn === turn || session === turn) handle(app, turn, need) }
                }
                }
                runCatching { log?.close() }
                // An interrupted wait reports -1 as the exit status.
                val status = runCatching { process.waitFor() }.getOrDefault(-1)
                OrphanReaper.release(turn.pid)
                // A sender still writing to stdin replays the exit itself.
                main.post { if (turn.writingGeneration != null) turn.exitStatus = status else processExited(app, turn, mine, status) }
            },
            "agent-output",
        ).start()
    }

    /** Clear the session and the turn a process exit leaves behind. */
    private fun processExited(app: Context, exited: Turn, mine: AgentHarness, status: Int) {
        // Only the process that exited is cleared. A newer session or turn started since is left
        // alone.
        if (session == exited) {
            session = null
            launchedBackground = false
            main.removeCallbacks(reap)
            AgentHostService.backgroundDone(app)
        }
        if (turn == exited) {
            turn = null
            // finish runs only if the turn is still working. A stopped turn has already cleared
            // `turn`, so its exit finishes nothing.
            if (state == State.WORKING) finish(app, app.getString(R.string.agent_exited, mine.name, status))
        }
    }

    private fun serviceWarning(app: Context, error: Throwable) =
        record(app, Entry.Notice("Unable to keep the agent running in the background: ${error.message ?: error.javaClass.simpleName}"))

    /** The current turn was opened by the lingering session's own output, not by a send. */
    private var backgroundTurn = false
    /** A command of this session was launched to run in the background. */
    private var launchedBackground = false

    /**
     * Clears the background claim and the reap timer even when no session lingers.
     */
    private fun dropSession() {
        main.removeCallbacks(reap)
        launchedBackground = false
        appContext?.let { AgentHostService.backgroundDone(it) }
        val lingering = session ?: return
        session = null
        AgentProcesses.killTree(lingering.pid)
        lingering.process.destroy()
    }

    private fun handle(app: Context, from: Turn, event: AgentEvent) {
        // A background event ends the turn only when that turn was opened by background output.
        // Otherwise it never reaches apply.
        if (event.background) {
            if (backgroundTurn && state == State.WORKING) {
                finish(app, event.backgroundError, usage = event.usage?.let { from.costs?.perTurn(it) ?: it })
            }
            return
        }
        // Output from the lingering session while idle is background work coming
        // back: open a turn for it, or the answer lands in a chat at rest.
        val nothing = event.text == null && event.thinking == null && event.approval == null &&
            event.entries.all { it is Entry.Finished }
        // Only output of the lingering session, while idle, opens a background turn. The reap
        // timer is cancelled so the session is not dropped under it.
        if (!nothing && state == State.IDLE && session === from) {
            main.removeCallbacks(reap)
            backgroundTurn = true
            turn = from
            turnPlanned = false
            state = State.WORKING
            live = ""
            liveThinking = ""
            turnStarted = SystemClock.elapsedRealtime()
            AgentHostService.start(app)?.let { serviceWarning(app, it) }
        }
        val finished = event.entries.filterIsInstance<Entry.Finished>().firstOrNull()
        // A /clear that succeeded starts the cost tally over.
        if (finished != null && state == State.WORKING && from.clearingCosts) {
            if (finished.error == null) from.costs?.reset()
            from.clearingCosts = false
        }
        val resolved = if (finished != null && state == State.WORKING)
            // Usage is resolved only for a finished event in a working turn. Other events keep
            // whatever usage they carry. A cost tracker, when present, turns totals into this
            // turn's share first.
            event.usage?.let { current -> from.costs?.perTurn(current) ?: current }
        else null
        apply(app, if (resolved == null) event else event.copy(usage = turnCost(resolved)))
    }

    /** A harness that reports session totals: subtract what earlier turns already cost. */
    private fun turnCost(usage: Usage): Usage {
        if (!harness.sessionCost) return usage
        val earlier = entries.sumOf { (it as? Entry.Finished)?.usage?.costUsd ?: 0.0 }
        return usage.copy(costUsd = (usage.costUsd - earlier).coerceAtLeast(0.0))
    }

    fun stop(context: Context) {
        val app = context.applicationContext
        val active = turn
        // Cleared first, so the killed process's exit finishes nothing.
        turn = null
        queue.clear()
        // Stopping the turn also stops the Lab build it started.
        if (labFromTurn && lab?.running == true) cancelLabBuild(app)
        if (active != null) {
            AgentProcesses.killTree(active.pid)
            active.process.destroy()
        }
        dropSession()
        // Finishing as stopped posts no notice and sends nothing queued.
        if (state == State.WORKING) finish(app, null, stopped = true)
    }

    fun unqueue(item: Queued) {
        queue.remove(item)
    }

    fun sendNow(context: Context, item: Queued) {
        val app = context.applicationContext
        // An item no longer queued, for example already sent, is ignored.
        if (!queue.remove(item)) return
        // stop() clears the queue; put the rest back and send this one now.
        val remaining = queue.toList()
        // Stopping leaves the state IDLE, so the send below starts a turn rather than queueing.
        stop(app)
        queue.addAll(remaining)
        send(app, item.text, item.files)
    }

    /**
     * Empty the chat so the next message starts fresh, without deleting anything.
     *
     * A chat is born with its first message; until then there is none, and sending
     * one is what creates it.
     */
    fun forget(context: Context) {
        stop(context)
        entries.clear()
        if (chat != null) AgentAttachments.pending.clear()
        chat = null
        conversation = null
        this.context = 0L
        window = 0L
        prefs(context).edit().remove("chat").apply()
        state = if (installed) State.IDLE else State.MISSING
    }

    private fun resumeAfterRestart(app: Context) {
        val handoff = File(app.filesDir, "agent/resume")
        val claimed = File(app.filesDir, "agent/resume.claimed")
        // Renaming claims the handoff, so it is consumed only once.
        if (!handoff.renameTo(claimed)) return
        claimed.delete()
        val labChat = prefs(app).getString("lab_chat", null)
        // The Lab chat is consumed here whether or not it is used below.
        prefs(app).edit().remove("lab_chat").apply()
        // Nothing to resume without an installed agent.
        if (!installed) return
        // A Lab build answers in the chat it was asked from. That chat may have
        // gone: stay put then.
        if (labChat != null && labChat != chat && AgentChats.file(app, labChat).isFile) {
            load(app, labChat)
            prefs(app).edit().putString("chat", labChat).apply()
        }
        // A handoff while the agent was at rest carries no turn to reply to.
        if (labChat != null || interrupted(entries)) {
            send(app, app.getString(R.string.agent_resumed))
        }
    }

    /** Whether a restart handoff is waiting to be resumed. */
    fun resuming(context: Context) = File(context.applicationContext.filesDir, "agent/resume").isFile

    /** A chat that does not end in a result was cut off, for example by a restart. */
    internal fun interrupted(entries: List<Entry>): Boolean =
        entries.isNotEmpty() && entries.last() !is Entry.Finished

    fun guest(
        app: Context,
        command: List<String>,
        workdir: String = "/root",
        connectAdb: Boolean = true,
        fakeRoot: Boolean = false,
    ): ProcessBuilder {
        val adb = AgentAdb.prepare(app)
        val environment = listOf(
            "/usr/bin/env",
            "HOME=/root",
            "PATH=$GUEST_PATH",
            "LANG=C.UTF-8",
            "ADB_SERIAL=${adb.serial}",
            "ADB_VENDOR_KEYS=${adb.vendorKeys}",
            "TALDEVIK_PACKAGE=${app.packageName}",
            "DD_AGENT=1",
            // Guest helpers leave their requests here for the host to pick up.
            "DD_AGENT_INBOX=${File(app.filesDir, "agent").path}",
            "BROWSER=/root/.local/bin/android-open",
            "DD_BROWSER_DISPLAY=${AgentAdb.browserDisplay}",
        )
        // Connects adb first when asked, then runs the command from workdir; a cd
        // that fails keeps the current directory rather than aborting.
        val shell = listOf(
            "/bin/sh",
            "-c",
            (if (connectAdb) "adb start-server >/dev/null 2>&1; adb connect \"\$ADB_SERIAL\" >/dev/null 2>&1; " else "") +
                "cd \"\$1\" 2>/dev/null; shift; exec \"\$@\"",
            "sh",
            workdir,
        )
        val argv = LinuxRuntime.command(
            app,
            null,
            null,
            LinuxRuntime.sharedStorage(app),
            null,
            environment + shell + command,
            fakeRoot,
        )
        // Stderr joins stdout, so the reader sees error output among the protocol lines. The
        // protocol skips what it cannot parse.
        val builder = ProcessBuilder(argv).redirectErrorStream(true)
        // Keep the app's own loader variables out of proot.
        builder.environment().apply {
            remove("LD_PRELOAD")
            remove("LD_AUDIT")
            remove("LD_LIBRARY_PATH")
            put("PROOT_LOADER", LinuxRuntime.prootLoader(app).path)
            put("PROOT_TMP_DIR", LinuxRuntime.prootTempDir(app).path)
            // proot's own library path replaces the app's, and only when it is non-empty.
            LinuxRuntime.prootLibraryPath(app).takeIf { it.isNotEmpty() }?.let {
                put("LD_LIBRARY_PATH", it)
            }
        }
        return builder
    }

    /** Where the agent works: ~/TaldeVik when it exists, else ~. */
    private fun workspace(app: Context): String =
        if (!guestFileExists(app, "/root/TaldeVik")) "/root" else "/root/TaldeVik"

    private fun apply(app: Context, event: AgentEvent) {
        event.conversation?.let { id ->
            if (id != conversation) {
                conversation = id
                chat?.let { AgentChats.appendConversation(AgentChats.file(app, it), id) }
            }
        }
        event.text?.let { live += it }
        event.thinking?.let { liveThinking += it }
        event.resolved?.let { id ->
            approvals.removeAll { it.id == id }
            approvalsChanged(app)
        }
        event.approval?.let {
            // Only a running turn takes approvals, and each only once.
            if (state != State.WORKING || approvals.any { pending -> pending.id == it.id }) return@let
            approvals.add(it)
            approvalNoticed = true
            // The notice reads "tool: detail", dropping whichever part is empty.
            AgentNotice.post(app, AgentNotice.Kind.APPROVAL, listOf(it.tool, it.detail).filter(String::isNotEmpty).joinToString(": "))
        }
        event.context?.let { context = it }
        event.window?.let { window = it }
        event.limits?.let { fresh ->
            limits = (limits.filter { old -> fresh.none { current -> current.minutes == old.minutes } } + fresh).sortedBy { it.minutes }
            prefs(app).edit().putString(limitsKey(harness), encodeLimits(limits)).apply()
        }
        for (entry in event.entries) {
            // Finished goes through finish, which records it with the resolved cost and context.
            // It is not recorded directly.
            if (entry is Entry.Finished) {
                finish(app, entry.error, usage = event.usage)
                continue
            }
            // A whole Said replaces the live text it streamed as. Likewise for Thought.
            if (entry is Entry.Said) live = ""
            if (entry is Entry.Thought) liveThinking = ""
            record(app, entry)
        }
        AgentHostService.update(app)
    }

    private fun finish(app: Context, error: String?, stopped: Boolean = false, usage: Usage? = null) {
        if (state != State.WORKING) return
        turn = null
        approvals.clear()
        approvalsChanged(app)
        val background = backgroundTurn
        backgroundTurn = false
        // The standby may outlive this turn, but never outlive its grace window.
        main.removeCallbacks(reap)
        // Every finished turn restarts the lingering window: the session is dropped LINGER_MS
        // after its last turn.
        if (session != null) main.postDelayed(reap, LINGER_MS)
        // Only a stopped turn keeps its claim on the Lab build it started.
        if (!stopped) labFromTurn = false
        live = ""
        liveThinking = ""
        // The finished entry carries the context last measured.
        val costed = if (context > 0) (usage ?: Usage(0, 0.0, 0, 0)).copy(context = context, window = window) else usage
        state = State.IDLE
        unseen = true
        failed = error != null
        // Commands launched in the background keep the service up until they
        // report back.
        if (session != null && launchedBackground) AgentHostService.waitForBackground(app)
            ?.let { serviceWarning(app, it) }
        else AgentHostService.stop(app)
        // Only a plan-mode turn that finished cleanly is marked planned.
        record(app, Entry.Finished(error, stopped, costed, turnPlanned && !stopped && error == null))
        // A turn that came back with no answer at all is resent once after a
        // short wait.
        val asked = entries.lastOrNull { it is Entry.Asked } as? Entry.Asked
        // The resend happens at most once. retrying stays set through the resent turn, so a second
        // empty answer falls through to the queue and notice.
        if (!stopped && error == null && !background && asked != null && answerless(entries) && !retrying) {
            retrying = true
            // A delayed retry comes from the host, so it can find that the user
            // moved on; sending anyway would put a stale question to work.
            val openChat = chat
            val retry = Runnable {
                resend = null
                // If the chat changed or a turn is running, retrying is cleared instead and
                // nothing is sent.
                if (state == State.IDLE && chat == openChat) send(app, asked.text, asked.files)
                else retrying = false
            }
            main.postDelayed(retry, RETRY_MS)
            resend = retry
            // While a resend is pending, queued messages wait and no end notice is posted.
            return
        }
        retrying = false
        // A message typed during the turn is sent next, even after an error.
        if (!stopped && queue.isNotEmpty()) { val next = queue.removeAt(0); send(app, next.text, next.files) }
        else if (!stopped) notifyEnded(app, error)
    }

    /** Set while an empty turn's resend is pending or running, so it is resent only once. */
    private var retrying = false
    private var resend: Runnable? = null

    private var turnPlanned = false

    /** Wait before resending a turn that came back empty. */
    private const val RETRY_MS = 3000L

    private fun notifyEnded(app: Context, error: String?) {
        val started = entries.indexOfLast { it is Entry.Asked }
        // With no Asked entry, started is -1 and the tail is the whole transcript.
        val tail = entries.subList(started + 1, entries.size)
        // Only the reply to the latest question decides how the notice reads.
        val final = tail.lastOrNull { it is Entry.Said } as? Entry.Said
        val question = final?.let { choices(it.text) }
        val kind = when {
            error != null -> AgentNotice.Kind.FAILED
            question?.options?.isNotEmpty() == true -> AgentNotice.Kind.QUESTION
            else -> AgentNotice.Kind.DONE
        }
        AgentNotice.post(app, kind, error ?: question?.text?.takeIf(String::isNotBlank)?.let(::firstLine).orEmpty())
    }

    private fun cancelResend() {
        val pending = resend ?: return
        main.removeCallbacks(pending)
        resend = null
        retrying = false
    }

    /**
     * Add an entry to the transcript through [AgentChats.merge] and, when a chat
     * is open, append it to the chat's file.
     */
    private fun record(app: Context, entry: Entry) {
        if (!AgentChats.merge(entries, entry)) return
        if (entry is Entry.Used && entry.background) launchedBackground = true
        chat?.let { AgentChats.append(AgentChats.file(app, it), entry) }
    }

    /**
     * True only when everything after the latest Asked ends in a clean Finished and holds no Said,
     * Used or Thought. Notices and Results do not count as an answer. With no Asked at all it is
     * false.
     */
    fun answerless(entries: List<Entry>): Boolean {
        val last = entries.indexOfLast { it is Entry.Asked }
        if (last < 0) return false
        val rest = entries.subList(last + 1, entries.size)
        val finished = rest.lastOrNull() as? Entry.Finished ?: return false
        if (rest.any { it is Entry.Said || it is Entry.Used || it is Entry.Thought }) return false
        return finished.error == null && !finished.stopped
    }

    fun retry(context: Context) {
        val asked = entries.lastOrNull { it is Entry.Asked } as? Entry.Asked ?: return
        // The retry re-sends the files that travelled with the question.
        send(context, asked.text, asked.files)
    }

    /** The tool call of the current turn still waiting for its output. */
    fun running(): Entry.Used? {
        if (state != State.WORKING) return null
        val start = entries.indexOfLast { it is Entry.Asked }
        // When no Asked exists, start is -1 and every Used with no output qualifies.
        return entries.withIndex()
            .lastOrNull { (i, e) -> i > start && e is Entry.Used && e.output == null }
            ?.value as? Entry.Used
    }

    /** The most recent top-level `TodoWrite` input, as written. */
    fun todos(): String? = (entries.lastOrNull { it is Entry.Used && it.tool == "TodoWrite" && it.parent.isEmpty() }
        as? Entry.Used)?.input

    // Polls the requests the guest leaves for the host: once a second while a
    // turn, a Lab build or a setup runs, otherwise every five seconds.
    private fun tick() {
        now = SystemClock.elapsedRealtime()
        appContext?.let {
            claimLabRequest(it)
            claimOpenUrl(it)
            claimDeviceCode(it)
            // The rootfs may finish installing while the tab is open.
            if (!available && state != State.WORKING) available = LinuxRuntime.hasRootfs(it)
            lab = LabProgress.read(LinuxRuntime.rootDir(it))
            AgentHostService.update(it)
        }
        // Any setup in progress also keeps the fast rate.
        val more = state == State.WORKING || lab != null ||
            AgentSetup.status.values.any { it == AgentSetup.Status.WORKING }
        // Reposts itself, so polling never stops once it has started.
        main.postDelayed(::tick, if (more) TICK_MS else IDLE_TICK_MS)
    }

    /** The detached Lab build this host started, and whether a running turn asked for it. */
    private var labProcess: Process? = null
    private var labFromTurn = false

    private fun claimOpenUrl(app: Context) {
        val request = File(app.filesDir, "agent/open-url")
        if (!request.isFile) return
        val claim = File(app.filesDir, "agent/open-url.claimed")
        // A failed rename means another poll claimed the request.
        if (!request.renameTo(claim)) return
        val url = runCatching { claim.readText().trim() }.getOrNull()
        claim.delete()
        // Only http and https addresses are opened. A failure leaves a marker file for the guest.
        if (url != null && (url.startsWith("https://") || url.startsWith("http://")) && !openUrl(app, url))
            runCatching { File(app.filesDir, "agent/open-url.failed").writeText("") }
    }

    /**
     * A sign-in code and the https address to enter it at, written by the guest
     * as one line. Anything less closes the code screen.
     */
    private fun claimDeviceCode(app: Context) {
        val request = File(app.filesDir, "agent/device-code")
        if (!request.isFile) return
        val claim = File(app.filesDir, "agent/device-code.claimed")
        if (!request.renameTo(claim)) return
        // The line is a code, a space, then the address. limit = 2 keeps any further spaces inside
        // the address.
        val parts = runCatching { claim.readText().trim() }.getOrDefault("").split(' ', limit = 2)
        claim.delete()
        // split always returns at least one element, so parts[0] exists. It is empty for an empty
        // file.
        val code = parts[0]
        val url = parts.getOrNull(1)?.takeIf { it.startsWith("https://") }
        if (code.isEmpty() || url == null) {
            DeviceCodeActivity.close()
            return
        }
        // When the code screen cannot be shown, open the address in a browser.
        if (!DeviceCodeActivity.show(app, code, url, AgentAdb.browserDisplay))
            deviceCodeOpened(app, openUrl(app, url))
    }

    fun deviceCodeOpened(app: Context, opened: Boolean) {
        runCatching {
            // The result is written under a temporary name and then renamed, so the guest never
            // reads half a word.
            val result = File(app.filesDir, "agent/device-code.result.part")
            result.writeText(if (opened) "ok" else "failed")
            result.renameTo(File(app.filesDir, "agent/device-code.result"))
        }
    }

    private fun openUrl(app: Context, url: String): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val options = ActivityOptions.makeBasic()
            .setLaunchDisplayId(AgentAdb.browserDisplay)
            .toBundle()
        // The browser display is tried first, then a plain launch. It is false only when both
        // throw.
        val some = app.runCatching {
            startActivity(intent, options)
        }.recoverCatching { app.startActivity(intent) }.exceptionOrNull()
        if (some != null) Log.w(TAG, "could not open a sign-in link: ${some.javaClass.simpleName}")
        return some == null
    }

    private fun claimLabRequest(app: Context) {
        val request = File(app.filesDir, "agent/lab-request")
        if (!request.isFile) return
        val claim = File(app.filesDir, "agent/lab-request.claimed")
        if (!request.renameTo(claim)) return
        val json = runCatching { JSONObject(claim.readText()) }.getOrNull()
        claim.delete()
        val build = json ?: return
        // One detached build at a time.
        if (labProcess?.isAlive == true) return
        // The request carries the exact arguments to replay.
        val args = build.optJSONArray("args")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
        val cwd = build.optString("cwd").ifEmpty { "/root/TaldeVik" }
        // Only an agent's own turn waits for an answer from the build.
        labFromTurn = state == State.WORKING
        // Remembered so a restarted host answers in the chat that asked. See
        // resumeAfterRestart.
        chat?.let { prefs(app).edit().putString("lab_chat", it).apply() }
        // The service keeps the build alive while the tab is gone.
        AgentHostService.setupStarted(app)
        Thread({
            runCatching {
                // The build detaches itself; its output goes to a log in the guest.
                val command = listOf(
                    "sh", "-c",
                    "mkdir -p /root/.cache; DD_LAB_DETACHED=1 exec dd-lab-build \"\$@\" > /root/.cache/dd-lab-build.log 2>&1",
                    "dd-lab-build",
                ) + args
                val spawned = guest(app, command, cwd).start()
                // labProcess is written on the main thread only, where the next claim reads it.
                main.post { labProcess = spawned }
                val pid = AgentProcesses.pidOf(spawned)
                OrphanReaper.keep(pid)
                try {
                    // Closing stdin and draining the output lets the detached launcher exit
                    // without blocking on a full pipe.
                    spawned.outputStream.close()
                    spawned.inputStream.readBytes()
                    spawned.waitFor()
                } finally {
                    OrphanReaper.release(pid)
                }
            }.onFailure { Log.w(TAG, "could not run a Lab build", it) }
            // Always runs, even when the build could not start, so the service's setup count is
            // balanced.
            main.post {
                labProcess = null
                labFromTurn = false
                AgentHostService.setupEnded(app)
            }
        }, "agent-lab-build").start()
    }

    /** Cancel the Lab build the drawer shows. */
    fun cancelLabBuild(context: Context) {
        // With no known build this does nothing.
        val running = lab ?: return
        LabProgress.cancel(LinuxRuntime.rootDir(context.applicationContext), running)
        lab = LabProgress.read(LinuxRuntime.rootDir(context.applicationContext))
    }

    /**
     * One spawned CLI process with its stdin, protocol and per-process bookkeeping. It serves as
     * the running turn, the lingering session, or both.
     */
    internal class Turn(val process: Process, val pid: Int, val protocol: AgentProtocol, val stdin: OutputStream) {
        /** Non-null while a send owns this process's stdin. */
        var writingGeneration: Int? = null

        /** Splits the harness's session totals into per-turn costs. */
        var costs: AgentCostTracker? = null

        var clearingCosts = false

        /** Exit observed while a send still owns stdin; replayed by that sender. */
        var exitStatus: Int? = null

        // Writers may not interleave bytes on the shared pipe, or one of two
        // approval answers lands inside the other and the protocol reads a
        // response for a request it never saw.
        fun write(lines: List<String>): OutputStream = synchronized(this) {
            // Each line is newline-terminated and flushed at once, so the CLI sees it without
            // waiting for more.
            for (line in lines) stdin.write((line + "\n").toByteArray())
            stdin.flush()
            stdin
        }
    }

    /** Drop the lingering session once it is quiet. */
    private val reap = Runnable {
        // The session is never dropped under a running turn.
        if (state != State.WORKING) dropSession()
    }

    /** How long a finished turn's process stays warm for a follow-up: twenty minutes. */
    private const val LINGER_MS = 20 * 60_000L

    private const val CHAT_KEY = "chat"

    /**
     * The chat a turn-started Lab build belongs to. Persisted so a host restarted
     * mid-build still answers the right chat.
     */
    private const val LAB_CHAT_KEY = "lab_chat"

    /** Poll rate while something runs, and while nothing does. */
    private const val TICK_MS = 1_000L
    private const val IDLE_TICK_MS = 5_000L

    private const val OPEN_URL = "agent/open-url"

    /** A sign-in code and its address, from the guest. */
    private const val DEVICE_CODE = "agent/device-code"

    private const val LAB_REQUEST = "agent/lab-request"

    /** Marks that the chat is to be resumed after a restart. */
    private const val RESUME = "agent/resume"

    private const val TURN_LOG = "agent/turn.log"

    /**
     * The guest PATH, so tools in ~/.local/bin and /usr/local resolve without the
     * agent having to source a profile.
     */
    const val GUEST_PATH = "/root/.local/bin:/usr/local/sbin:/usr/local/bin:" +
        "/usr/sbin:/usr/bin:/sbin:/bin"

    /**
     * The agent's standing orders, given with every turn. The durable rules live
     * in its global instructions file; this says where things are.
     */
    internal const val BRIEF =
        "You run inside TaldeVik on the user's handheld, in its Linux userland " +
        "(Ubuntu under proot, aarch64), and the user talks to you from TaldeVik's " +
        "Agent tab, often on a small screen, so keep replies short. " +
        "TaldeVik's rules for working here are in your global instructions file " +
        "(~/.claude/CLAUDE.md or ~/.codex/AGENTS.md); if they are not loaded, read " +
        "/root/.local/share/taldevik/ctl/AGENTS.md before acting on the device. " +
        // A turn's command line holds the user's message, so a pattern match
        // finds the agent itself.
        "Never kill by a command-line pattern (pkill -f, pgrep -f piped to kill): " +
        "your own command line holds the user's message, so the pattern matches you. " +
        "Files the user attaches are listed at the end of their message, under " +
        "/root/.cache/taldevik/attachments. " +
        "To have the user pick between options, end your reply with a fenced code " +
        "block whose language is choices, one short option per line, and end your " +
        "turn: TaldeVik shows them as buttons and sends the one picked as the next " +
        "message. " +
        "To show the user an image (a screenshot, a mockup, a chart), put " +
        "![what it shows](/absolute/path.png) on a line of its own: TaldeVik draws the file in the chat."

    /** TaldeVik's Linux workspace, when it exists. */
    private const val WORKSPACE = "/root/TaldeVik"
}
