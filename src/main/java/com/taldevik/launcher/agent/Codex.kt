/*
 * Describes one agent harness: where its two binaries live, the shell script that installs them,
 * the sign-in commands, which models to offer (read from a cache file under the rootfs), and how a
 * turn is launched as an `app-server` process. The nested Protocol is a per-session state machine.
 * input() emits JSON-RPC request lines, parse() turns each line read back into an AgentEvent, and
 * answer() builds approval replies. Until the handshake is done, the thread open request and the
 * turn parameters are held back and then released one response at a time. File-change items are
 * staged by item id from item/started, through approval, to item/completed.
 */
package com.taldevik.launcher.agent

import com.taldevik.launcher.R
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** The catalogue entry for Codex CLI, driven through `codex app-server`. */
object Codex : AgentHarness {
    /**
     * HOST is the second binary fetched by the install loop, and files reports it alongside
     * binary.
     */
    private const val HOST = "/root/.local/bin/codex-code-mode-host"

    override val id = "codex"
    override val name = "Codex"
    override val binary = "/root/.local/bin/codex"
    /**
     * Unlike binary, this path and instructions have no leading slash, which is the same form
     * models() resolves against the rootfs directory.
     */
    override val skills = "root/.codex/skills"
    override val instructions = "root/.codex/AGENTS.md"
    /**
     * With set -e, the first failing command aborts the script. The release listing is fetched
     * once, and for each of the two names the first matching aarch64 musl tarball URL is pulled
     * out of it, unpacked into /tmp and installed as an executable under /root/.local/bin.
     */
    override val install = """
        set -e
        release=${'$'}(curl -fsSL https://api.github.com/repos/openai/codex/releases/latest)
        mkdir -p /root/.local/bin
        for name in codex codex-code-mode-host; do
          url=${'$'}(printf '%s' "${'$'}release" | grep -o "https://[^\"]*/${'$'}name-aarch64-unknown-linux-musl.tar.gz" | head -1)
          echo "Downloading ${'$'}name"
          curl -fsSL "${'$'}url" | tar -xz -C /tmp
          install -m755 /tmp/${'$'}name-aarch64-unknown-linux-musl /root/.local/bin/${'$'}name
        done
        """.trimIndent()
    override val signedIn = listOf("/root/.local/bin/codex", "login", "status")
    override val signIn = listOf("/root/.local/bin/codex", "login")
    /**
     * An effort chosen from this list is sent as the "effort" field of turn/start, and only when
     * Options carries one.
     */
    override val efforts = listOf("low", "medium", "high")
    /**
     * input() maps only the id "full" to approvalPolicy "never". Every other id, this "ask"
     * included, becomes "untrusted".
     */
    override val permissions = listOf(
        AgentHarness.Permission("ask", R.string.agent_permission_ask, R.string.agent_permission_ask_hint),
        AgentHarness.Permission("full", R.string.agent_permission_full, R.string.agent_permission_full_hint))
    override val plans = false

    /**
     * A getter, so the list is rebuilt from binary and HOST on each access.
     */
    override val files: List<String> get() = listOf(binary, HOST)

    // Models come from Codex's own cache file.
    override fun models(rootfs: File): List<AgentHarness.Model> = runCatching {
        // runCatching turns a missing cache file or malformed JSON into an empty list rather than
        // an exception.
        val catalogue = JSONObject(File(rootfs, "root/.codex/models_cache.json").readText())
        val array = catalogue.optJSONArray("models") ?: JSONArray()
        (0 until array.length()).mapNotNull { i ->
            val m = array.optJSONObject(i) ?: return@mapNotNull null
            // The slug is preferred over id, and an entry with neither is dropped. For example,
            // {"slug":"a"} with no display_name becomes Model("a", "a"), while
            // {"id":"b","visibility":"hide"} is skipped by the check below.
            val id = m.optString("slug").ifEmpty { m.optString("id") }.takeIf { it.isNotEmpty() }
                ?: return@mapNotNull null
            // Only models Codex itself lists are offered.
            if (m.has("visibility") && m.optString("visibility") != "list") return@mapNotNull null
            AgentHarness.Model(id, m.optString("display_name").ifEmpty { id })
        }
    }.getOrDefault(emptyList())

    /**
     * The message, conversation and options are not on the command line; they reach the running
     * process through Protocol.input().
     */
    override fun turn(message: String, conversation: String?, options: AgentHarness.Options): List<String> = withoutStderr("codex", listOf(binary, "app-server"))

    override fun protocol(): AgentProtocol = Protocol()

    /** One Edit card per changed file: the path, then its diff. */
    private fun fileEntries(id: String, changes: JSONArray): List<AgentHost.Entry.Used> =
        (0 until changes.length()).mapNotNull { i ->
            val change = changes.optJSONObject(i) ?: return@mapNotNull null
            // An absent path becomes an empty string, so the card still appears with a blank
            // title.
            val path = change.optString("path")
            // The "$id#$i" ids match the Result ids built on item/completed for a fileChange,
            // which pairs each card with its outcome.
            AgentHost.Entry.Used("$id#$i", "Edit", path,
                path + "\n" + patchLines(change.optString("diff"), change.optJSONObject("kind")?.optString("type") ?: ""))
        }

    /** The primary and secondary rate-limit windows, or null when neither is reported. */
    internal fun rateLimits(snapshot: JSONObject?): List<AgentHost.Limit>? {
        // Only the two named windows are read. For example,
        // {"primary":{"windowDurationMins":300,"usedPercent":42.7}} yields one Limit(300, 42, 0),
        // because toInt truncates and a missing resetsAt reads as 0.
        if (snapshot == null) return null
        return listOf("primary", "secondary").mapNotNull { key ->
            snapshot.optJSONObject(key)?.let {
                AgentHost.Limit(it.optInt("windowDurationMins"),
                    it.optDouble("usedPercent", 0.0).toInt(), it.optLong("resetsAt"))
            }
        }.takeIf { it.isNotEmpty() }
    }

    /**
     * A null array gives an empty list, and blank entries are dropped.
     */
    private fun strings(list: JSONArray?): List<String> =
        (0 until (list?.length() ?: 0)).mapNotNull { i ->
            list?.optString(i)?.takeIf { !it.isBlank() }
        }

    /**
     * Objects and arrays are indented by two spaces, and JSON null becomes an empty string rather
     * than the text "null".
     */
    private fun pretty(value: Any): String = when {
        value is JSONObject -> value.toString(2)
        value is JSONArray -> value.toString(2)
        value == JSONObject.NULL -> ""
        else -> value.toString()
    }

    /** app-server's JSON-RPC, mapped onto TaldeVik's events. */
    class Protocol : AgentProtocol {
        /**
         * Each outgoing request takes the next id, and the fields below record which id belongs to
         * which request so response() can tell them apart.
         */
        private var next = 1
        private var initializing = -1            // the `initialize` handshake's id
        private var opening = -1                 // thread/start or thread/resume
        private var starting = -1                // turn/start
        private var initialized = false
        private var thread: String? = null
        private var turnId = ""                  // current turn — the plan's id derives from it
        private var openRequest: String? = null  // the thread open request, held until initialize answers
        private var waiting: JSONObject? = null  // the turn input, held
        private val changes = LinkedHashMap<String, JSONArray>() // item id → fileChange.changes
        /**
         * Summed from each usage update's "last" figures, reset on turn/started and reported on
         * turn/completed.
         */
        private var inputTokens = 0L
        private var outputTokens = 0L

        /** Starts a turn on the known thread, or opens the thread first (after the initialize
         * handshake if that has not happened yet) and holds the turn input until it answers. */
        override fun input(message: String, conversation: String?, options: AgentHarness.Options, started: Boolean): List<String> {
            // The text goes in as a single input item with empty text_elements. Model and effort
            // are added only when set.
            val params = JSONObject()
                .put("input", JSONArray().put(JSONObject()
                    .put("type", "text").put("text", message).put("text_elements", JSONArray())))
                .apply { options.model?.let { put("model", it) } }
                .apply { options.effort?.let { put("effort", it) } }
            // Copied to a local so the null check below smart-casts.
            val thread = thread
            // When started is true, a thread open is sent even if a thread is already known. It is
            // a resume when conversation is given and a new thread otherwise.
            if (started || thread == null) {
                val request = JSONObject()
                    .put("approvalPolicy", if (options.permission == "full") "never" else "untrusted")
                    .put("sandbox", "danger-full-access")
                    .apply { options.model?.let { put("model", it) } }
                    // Settings' system prompt.
                    .apply { options.brief?.let { put("developerInstructions", it) } }
                conversation?.let { request.put("threadId", it) }
                // The turn parameters wait here until the open request's response supplies a
                // thread id.
                waiting = params
                // Before the handshake, two ids are used. Starting from next = 1, opening gets 1,
                // initializing gets 2, and the later turn/start gets 3.
                opening = next++
                val line = JSONObject().put("id", opening)
                    .put("method", if (conversation != null) "thread/resume" else "thread/start")
                    .put("params", request).toString()
                // Once initialized, the open request goes out at once. Otherwise only initialize
                // is sent now.
                if (initialized) return listOf(line)
                openRequest = line                           // answered off initialize's result
                initializing = next++
                return listOf(JSONObject().put("id", initializing).put("method", "initialize")
                    .put("params", JSONObject()
                        .put("clientInfo", JSONObject().put("name", "taldevik")
                            .put("title", "TaldeVik").put("version", "1"))
                        .put("capabilities", JSONObject.NULL))
                    .toString())
            }
            // With a known thread and started false, the turn starts straight away.
            return listOf(startTurn(params.put("threadId", thread)))
        }

        private fun startTurn(params: JSONObject): String {
            // Recorded so that response() can report an error for this turn/start.
            starting = next++
            return JSONObject().put("id", starting).put("method", "turn/start")
                .put("params", params).toString()
        }

        /** Answers the server's approval request with the user's decision. */
        override fun answer(approval: AgentHost.Approval, allow: Boolean): String =
            JSONObject(approval.payload).put("result",
                JSONObject().put("decision", if (allow) "accept" else "decline")).toString()

        override fun parse(line: String): AgentEvent? {
            // A line that is not a JSON object yields no event.
            val o = runCatching { JSONObject(line) }.getOrNull() ?: return null
            val method = o.optString("method")
            if (method.isEmpty()) return response(o)
            val params = o.optJSONObject("params") ?: JSONObject()
            // An incoming `id` is a server request — something must be answered.
            if (o.has("id")) return request(o.get("id"), method, params)
            return notification(method, params)
        }

        /** Replies to the client's own requests: the handshake, the thread open and the turn
         * start. Every failure is reported with its message. */
        private fun response(o: JSONObject): AgentEvent? {
            // A response without an id reads as -1.
            val id = o.optInt("id", -1)
            // Null when there is no error object; an error with an empty message becomes "error".
            val error = o.optJSONObject("error")?.optString("message")?.ifEmpty { "error" }
            // On success, the reply sends the `initialized` notification before the held open
            // request, in that order. With nothing held, no event is produced.
            if (id == initializing) {
                if (error != null) return AgentEvent(entries = listOf(AgentHost.Entry.Finished(error)))
                initialized = true
                val pending = openRequest ?: return null
                openRequest = null
                return AgentEvent(reply = listOf(
                    JSONObject().put("method", "initialized").toString(), pending))
            }
            if (id == opening) {
                if (error != null) return AgentEvent(entries = listOf(AgentHost.Entry.Finished(error)))
                // A result without a thread id produces no event and leaves the turn input held.
                val opened = o.optJSONObject("result")?.optJSONObject("thread")
                    ?.optString("id")?.takeIf { it.isNotEmpty() } ?: return null
                thread = opened
                // With no held input, only the conversation id is reported.
                val deferred = waiting ?: return AgentEvent(conversation = opened)
                waiting = null
                return AgentEvent(conversation = opened, reply = listOf(startTurn(deferred.put("threadId", opened))))
            }
            // A successful turn/start and responses with any other id produce nothing.
            if (id == starting && error != null) return AgentEvent(entries = listOf(AgentHost.Entry.Finished(error)))
            return null
        }

        /**
         * Each approval carries {"id": id} as its payload, which answer() later extends with the
         * decision.
         */
        private fun request(id: Any, method: String, params: JSONObject) = when (method) {
            "item/commandExecution/requestApproval" -> {
                val shell = shellCommand(params.optString("command"))
                // The reason, when given, follows the command as a second paragraph.
                val why = params.optString("reason").takeUnless { it.isEmpty() || it == "null" }
                AgentEvent(approval = AgentHost.Approval(id.toString(), "Shell", firstLine(shell),
                    listOfNotNull(shell, why).joinToString("\n\n"), JSONObject().put("id", id).toString()))
            }
            "item/fileChange/requestApproval" -> {
                // The changes staged by item/started are looked up by itemId. An unseen item gives
                // an empty summary and body, and the summary is capped at 400 characters.
                val staged = changes[params.optString("itemId")] ?: JSONArray()
                val files = (0 until staged.length()).mapNotNull { staged.optJSONObject(it) }
                AgentEvent(approval = AgentHost.Approval(id.toString(), "Edit", files.joinToString(", ") { it.optString("path") }.take(400),
                    files.joinToString("\n\n") { it.optString("path") +
                        "\n" + patchLines(it.optString("diff"), it.optJSONObject("kind")?.optString("type") ?: "") },
                    JSONObject().put("id", id).toString()))
            }
            // Any other server request is refused as an unknown method.
            else -> AgentEvent(reply = listOf(JSONObject().put("id", id)
                .put("error", JSONObject().put("code", -32601)
                    .put("message", "TaldeVik cannot answer $method")).toString()))
        }

        private fun notification(method: String, params: JSONObject): AgentEvent? {
            // A notification without an item gets an empty one, so id reads as "".
            val item = params.optJSONObject("item") ?: JSONObject()
            val id = item.optString("id")
            return when (method) {
                "thread/started" -> AgentEvent(conversation = params.optJSONObject("thread")
                    ?.optString("id")?.takeIf { it.isNotEmpty() } ?: return null)
                "turn/started" -> {
                    // The plan's TodoWrite id derives from the turn id; token accounting
                    // resets with the turn.
                    turnId = params.optJSONObject("turn")?.optString("id") ?: ""
                    inputTokens = 0; outputTokens = 0
                    null
                }
                "turn/plan/updated" -> AgentEvent(
                    entries = listOf(plan(params.optJSONArray("plan"))))
                "thread/tokenUsage/updated" -> {
                    // Token counts accumulate from "last" on every update. Two updates with last
                    // inputTokens of 100 and 50 leave inputTokens at 150. Context and window are
                    // reported only when positive.
                    val usage = params.optJSONObject("tokenUsage") ?: return null
                    val last = usage.optJSONObject("last")
                    inputTokens += last?.optLong("inputTokens") ?: 0L
                    outputTokens += last?.optLong("outputTokens") ?: 0L
                    AgentEvent(
                        context = last?.optLong("totalTokens")?.takeIf { it > 0 },
                        window = usage.optLong("modelContextWindow").takeIf { it > 0 })
                }
                "serverRequest/resolved" -> {
                    // A pending server request was settled without our answer.
                    AgentEvent(resolved = params.opt("requestId")?.toString())
                }
                "item/agentMessage/delta" -> AgentEvent(text = params.optString("delta"))
                "item/reasoning/textDelta", "item/reasoning/summaryTextDelta" ->
                    AgentEvent(thinking = params.optString("delta"))
                "item/started" -> when (item.optString("type")) {
                    "commandExecution" -> {
                        val shell = shellCommand(item.optString("command"))
                        AgentEvent(entries = listOf(AgentHost.Entry.Used(
                            id, "Shell", firstLine(shell), shell)))
                    }
                    "fileChange" -> {
                        val staged = item.optJSONArray("changes") ?: JSONArray()
                        // Kept for the approval request and for item/completed, which may arrive
                        // without its own changes.
                        changes[id] = staged
                        // An item without changes produces no event.
                        fileEntries(id, staged).takeIf { it.isNotEmpty() }?.let { AgentEvent(entries = it) }
                    }
                    "webSearch" -> AgentEvent(entries = listOf(AgentHost.Entry.Used(
                        id, "Search", item.optString("query"), item.optString("query"))))
                    "mcpToolCall" -> AgentEvent(entries = listOf(AgentHost.Entry.Used(
                        id, item.optString("tool").ifEmpty { "Tool" }, item.optString("server"),
                        item.opt("arguments")?.let(::pretty) ?: "")))
                    else -> null
                }
                "item/completed" -> when (item.optString("type")) {
                    "agentMessage" -> item.optString("text").trim()
                        .takeIf { it.isNotEmpty() }?.let {
                            // Blank messages produce no Said entry.
                            AgentEvent(entries = listOf(AgentHost.Entry.Said(it)))
                        }
                    "reasoning" -> (strings(item.optJSONArray("summary")) +
                        strings(item.optJSONArray("content"))).joinToString("\n\n").trim()
                        .takeIf { it.isNotEmpty() }?.let { AgentEvent(entries = listOf(AgentHost.Entry.Thought(it))) }
                    "webSearch" -> AgentEvent(entries = listOf(AgentHost.Entry.Result(id, "", false)))
                    "mcpToolCall" -> {
                        // A result object is shown pretty-printed. Failing that, the error's
                        // message is used, and failing both, the body is empty.
                        val body = item.optJSONObject("result")?.let(::pretty)
                            ?: item.optJSONObject("error")?.optString("message").orEmpty()
                        AgentEvent(entries = listOf(AgentHost.Entry.Result(
                            id, body, item.optString("status") == "failed")))
                    }
                    "fileChange" -> {
                        // The completion's own changes take precedence, and the staged copy is
                        // removed either way. Each change gets a Result whose id matches its card.
                        // When the status is not "completed", that status becomes the body and the
                        // result is flagged as an error.
                        val staged = item.optJSONArray("changes") ?: changes[id] ?: JSONArray()
                        changes.remove(id)
                        val completed = item.optString("status") == "completed"
                        (0 until staged.length()).map {
                            AgentHost.Entry.Result("${id}#$it", if (completed) "" else item.optString("status"), !completed) }
                            .takeIf { it.isNotEmpty() }?.let { AgentEvent(entries = it) }
                    }
                    "commandExecution" -> {
                        val status = item.optString("status")
                        // isNull is also true for a missing key, so an absent exit code counts as
                        // 0. For example, status "completed" with exitCode 2 is still flagged as
                        // an error.
                        val exit = if (item.isNull("exitCode")) 0 else item.optInt("exitCode")
                        val output = (if (item.isNull("aggregatedOutput")) "" else item.optString("aggregatedOutput")).let {
                            // A declined command without output gets a standard explanation.
                            if (status == "declined") it.ifEmpty { "The user denied this tool call." } else it
                        }
                        AgentEvent(entries = listOf(AgentHost.Entry.Result(
                            id, output, status != "completed" || exit != 0)))
                    }
                    else -> null
                }
                // A failed turn carries its error message.
                "turn/completed" -> {
                    // A failed turn without an error message reports "turn failed". Any other
                    // status leaves fault null.
                    val turn = params.optJSONObject("turn") ?: JSONObject()
                    val fault = if (turn.optString("status") == "failed")
                        turn.optJSONObject("error")?.optString("message")?.ifEmpty { "turn failed" } ?: "turn failed"
                    else null
                    // A missing durationMs counts as 0. The second Usage value is always 0.0, and
                    // the token totals come from the usage updates of this turn.
                    AgentEvent(
                        entries = listOf(AgentHost.Entry.Finished(fault)),
                        usage = AgentHost.Usage(
                            if (turn.isNull("durationMs")) 0L else turn.optLong("durationMs"),
                            0.0, inputTokens, outputTokens))
                }
                // Account limits, in their native shape.
                "account/rateLimits/updated" -> rateLimits(params.optJSONObject("rateLimits"))?.let {
                    // An event is produced only when at least one window is reported.
                    AgentEvent(limits = it) }
                else -> null
            }
        }

        /** app-server's plan items dress as a TodoWrite checklist under an id derived from the
         * current turn. */
        private fun plan(steps: JSONArray?): AgentHost.Entry.Used {
            // Steps that are not objects are skipped. For example, {"step":"Write
            // tests","status":"inProgress"} becomes "[~] Write tests", and any status other than
            // completed or inProgress is shown as "[ ]".
            val todos = (0 until (steps?.length() ?: 0)).mapNotNull { steps?.optJSONObject(it) }
                .joinToString("\n") {
                    val mark = when (it.optString("status")) {
                        "completed" -> "[x]"
                        "inProgress" -> "[~]"
                        else -> "[ ]"
                    }
                    "$mark ${it.optString("step")}"
                }
            return AgentHost.Entry.Used("$turnId-todo", "TodoWrite", "", todos, "")
        }

    }

}
