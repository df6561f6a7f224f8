package com.taldevik.launcher.agent

import com.taldevik.launcher.R
import com.taldevik.launcher.agent.AgentHarness.Permission
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Claude Code coding-agent harness. Only this object knows Claude Code's stream-json protocol:
 * [turn] builds its command line, and [protocol] writes its input frames and turns its output
 * frames into [AgentEvent]s.
 *
 * Its frames in:
 *   {"type":"user","message":{"role":"user","content":[{"type":"text","text":"…"}]}}
 *   {"type":"control_response","response":{"subtype":"success","request_id":"…",
 *    "response":{"behavior":"allow","updatedInput":{…}}}}
 *
 * Its frames out, that [parse] turns into [AgentEvent]s:
 *   {"type":"assistant","session_id":"…","message":{"content":[          — each text, thinking and
 *        {"type":"text","text":"…"},                                       tool_use block becomes the
 *        {"type":"tool_use","id":"…","name":"…","input":{…}}]}             matching AgentHost.Entry, in order
 *   {"type":"user","message":{"content":[{"type":"tool_result",           — each becomes a Result entry
 *        "tool_use_id":"…","content":"<output>","is_error":false}]}}
 *   {"type":"result","session_id":"…","result":"…","is_error":false}       — the turn's end: a Finished entry,
 *                                                                       its usage and its context window. A result
 *                                                                       carrying origin.kind="task-notification" (a
 *                                                                       background task's event) carries only usage
 *                                                                       and its error, marked [AgentEvent.background].
 *   {"type":"stream_event",…}                                             — partial text and thinking
 *   {"type":"rate_limit_event",…}                                         — the usage windows
 *   {"type":"control_cancel_request","request_id":"…"}                    — withdraws a pending control_request
 *
 * A control_request asking to use a tool becomes an [AgentEvent.approval] the host surfaces as a
 * permission; every other control request is ignored. Any other frame only reports its session.
 */
object ClaudeCode : AgentHarness {

    override val id = "claude"
    override val name = "Claude Code"
    /** Where the installer puts the native binary inside the distro. */
    override val binary = "/root/.local/bin/claude"
    override val install = "curl -fsSL https://claude.ai/install.sh | bash"
    /** Signed in when `auth status` reports logged in. */
    override val signedIn = listOf("sh", "-c", "$binary auth status | grep -q '\"loggedIn\": true'")
    /** Signs in with a Claude account. */
    override val signIn = listOf(binary, "auth", "login", "--claudeai")

    /** Claude has its own plan mode; the flag that selects it is [turn]'s concern. */
    override val plans = true

    override val efforts = listOf("low", "medium", "high", "xhigh", "max")

    override val skills = "root/.claude/skills"

    override val instructions = "root/.claude/CLAUDE.md"

    override val permissions = listOf(
        Permission("ask", R.string.agent_permission_ask, R.string.agent_permission_ask_hint),
        Permission("edits", R.string.agent_permission_edits, R.string.agent_permission_edits_hint),
        Permission("auto", R.string.agent_permission_auto, R.string.agent_permission_auto_hint),
        Permission("dontask", R.string.agent_permission_dont_ask, R.string.agent_permission_dont_ask_hint),
        Permission("full", R.string.agent_permission_full, R.string.agent_permission_full_hint),
    )

    /** The same tiers as a `--permission-mode`; which one the user chose is [turn]'s concern. */
    private val MODES = mapOf(
        "ask" to "manual",
        "edits" to "acceptEdits",
        "auto" to "auto",
        "dontask" to "dontAsk",
        "full" to "bypassPermissions",
    )

    /**
     * Turns off Claude's co-author trailer and commit/PR attribution in its settings, unless the
     * settings already say something about them; a settings file that doesn't parse is left alone.
     */
    override fun prepare(rootfs: File) {
        val file = File(rootfs, "root/.claude/settings.json")
        val settings = if (file.exists()) {
            // A settings file that exists but can't be read or parsed ends the method here, so it
            // is never overwritten.
            runCatching { JSONObject(file.readText()) }.getOrNull() ?: return
        } else {
            JSONObject()
        }
        var changed = false
        // Each key is added only when absent, so a value the user set, even true, is kept.
        if (!settings.has("includeCoAuthoredBy")) {
            settings.put("includeCoAuthoredBy", false)
            changed = true
        }
        if (!settings.has("attribution")) {
            settings.put("attribution", JSONObject().put("commit", "").put("pr", ""))
            changed = true
        }
        // The file is rewritten only when a key was added, so a file that already has both keeps
        // its formatting. A failed write is swallowed and the settings stay as they were.
        if (changed) {
            runCatching {
                // The settings directory may not exist yet on a fresh distro.
                file.parentFile?.mkdirs()
                file.writeText(settings.toString(2) + "\n")
            }
        }
    }

    /** A fixed list of model aliases; the context window comes from the result frames. */
    override fun models(rootfs: File) = listOf(
        AgentHarness.Model("opus", "Opus"),
        AgentHarness.Model("sonnet", "Sonnet"),
        AgentHarness.Model("haiku", "Haiku"),
    )

    /**
     * A turn's command line: `stream-json` in on stdin and out of stdout, with `--verbose` and the
     * partial messages; then the permission mode, model, effort, extra system prompt and the
     * session to resume.
     */
    override fun turn(message: String, conversation: String?, options: AgentHarness.Options): List<String> = buildList {
        add(binary)
        addAll(listOf("-p", "--input-format", "stream-json", "--output-format", "stream-json", "--verbose", "--include-partial-messages"))
        // Plan mode has priority over the permission tier; otherwise the tier maps to a mode.
        val mode = if (options.plan) "plan" else MODES[options.permission] ?: "manual"
        addAll(listOf("--permission-mode", mode))
        // Approve-everything has no questions, so no prompt tool either.
        if (mode != "plan" && mode != "bypassPermissions") add("--permission-prompt-tool=stdio")
        options.model?.let { addAll(listOf("--model", it)) }
        options.effort?.let { addAll(listOf("--effort", it)) }
        options.brief?.let { addAll(listOf("--append-system-prompt", it)) }
        // With no conversation the turn starts a new session; its id comes back in the frames'
        // session_id.
        conversation?.let { addAll(listOf("--resume", it)) }
    }

    /** The user's message as one stream-json frame. */
    fun input(message: String): String = JSONObject()
        .put("type", "user")
        .put("message", JSONObject()
            .put("role", "user")
            .put("content", JSONArray().put(JSONObject().put("type", "text").put("text", message))))
        .toString()

    override fun protocol(): AgentProtocol = object : AgentProtocol {
        // Every turn is one user frame; the rest of the turn is on the command line.
        override fun input(message: String, conversation: String?, options: AgentHarness.Options, started: Boolean): List<String> =
            listOf(this@ClaudeCode.input(message))
        override fun parse(line: String) = this@ClaudeCode.parse(line)
        override fun answer(approval: AgentHost.Approval, allow: Boolean) = this@ClaudeCode.answer(approval, allow)
    }

    /**
     * The user's answer to an earlier can_use_tool control_request, sent back under the request's
     * id. Allowing echoes the tool input back as `updatedInput`.
     */
    internal fun answer(approval: AgentHost.Approval, allow: Boolean): String {
        val response = if (allow) {
            JSONObject().put("behavior", "allow")
                .put("updatedInput", runCatching { JSONObject(approval.payload) }.getOrDefault(JSONObject()))
        } else {
            JSONObject().put("behavior", "deny")
                .put("message", "The user denied this tool call.")
        }
        return JSONObject()
            .put("type", "control_response")
            .put(
                "response",
                JSONObject()
                    .put("subtype", "success")
                    .put("request_id", approval.id)
                    .put("response", response),
            )
            .toString()
    }

    /**
     * Parse one stdout line into the [AgentEvent] it carries. A `control_request` asking to use a
     * tool becomes an event carrying its [AgentEvent.approval]; a `control_cancel_request` withdraws
     * one. Claude's other control requests and lines that aren't JSON are `null`.
     */
    fun parse(line: String): AgentEvent? {
        val frame = runCatching { JSONObject(line) }.getOrNull() ?: return null
        // A missing session_id reads as an empty string, and so as no conversation.
        val conversation = frame.optString("session_id").ifEmpty { null }
        // Empty, or JSON null read as text, means the frame is not a subagent's.
        val parent = frame.optString("parent_tool_use_id").takeUnless { it.isEmpty() || it == "null" }
        when (frame.optString("type")) {
            "control_request" -> {
                val request = frame.optJSONObject("request") ?: return null
                // Control requests other than can_use_tool get no event at all, not even a session
                // report.
                if (request.optString("subtype") != "can_use_tool") return null
                val input = request.optJSONObject("input") ?: JSONObject()
                return AgentEvent(
                    approval = AgentHost.Approval(
                        frame.optString("request_id"),
                        request.optString("tool_name"),
                        detail(input),
                        fullInput(request.optString("tool_name"), input),
                        input.toString(),
                    ),
                )
            }
            "control_cancel_request" -> return AgentEvent(resolved = frame.optString("request_id"))
            // Partial text and thinking of the main session; a subagent's deltas are dropped.
            "stream_event" -> {
                if (parent != null) return null
                // Only content_block_delta events carry text; other stream events such as block
                // starts and stops are dropped.
                val event = frame.optJSONObject("event")?.takeIf { it.optString("type") == "content_block_delta" } ?: return null
                val delta = event.optJSONObject("delta") ?: return null
                return when (delta.optString("type")) {
                    "text_delta" -> AgentEvent(conversation = conversation, text = delta.optString("text"))
                    "thinking_delta" -> AgentEvent(conversation = conversation, thinking = delta.optString("thinking"))
                    else -> null
                }
            }
            // Once per turn: its end, its usage and the context window it ran in.
            "result" -> {
                val usage = AgentHost.Usage(
                    durationMs = frame.optLong("duration_ms"),
                    costUsd = frame.optDouble("total_cost_usd", 0.0),
                    // Fresh, cache-read and cache-created input together.
                    inputTokens = frame.optJSONObject("usage")?.let { it.optLong("input_tokens") + it.optLong("cache_read_input_tokens") + it.optLong("cache_creation_input_tokens") } ?: 0,
                    outputTokens = frame.optJSONObject("usage")?.optLong("output_tokens") ?: 0,
                )
                // A background task's event arrives in the same frame kind, told apart by its origin:
                // it carries only usage and its error, if any, and does not finish the turn.
                if (frame.optJSONObject("origin")?.optString("kind") == "task-notification") {
                    // No Finished entry here, so a background task's report never ends the turn in
                    // progress.
                    return AgentEvent(
                        conversation = conversation,
                        usage = usage,
                        background = true,
                        backgroundError = if (frame.optBoolean("is_error")) frame.optString("result").ifEmpty { frame.optString("subtype") } else null,
                    )
                }
                return AgentEvent(
                    conversation = conversation,
                    entries = listOf(AgentHost.Entry.Finished(
                        error = if (frame.optBoolean("is_error")) frame.optString("result").ifEmpty { frame.optString("subtype") } else null,
                    )),
                    window = window(frame.optJSONObject("modelUsage")),
                    usage = usage,
                )
            }
            "user" -> {
                val parts = frame.optJSONObject("message")?.optJSONArray("content")
                    ?: return conversation?.let { AgentEvent(conversation = it) }
                val results = buildList {
                    for (i in 0 until parts.length()) {
                        parts.optJSONObject(i)?.takeIf { it.optString("type") == "tool_result" }?.let { part ->
                            add(AgentHost.Entry.Result(
                                id = part.optString("tool_use_id"),
                                output = resultText(part.opt("content")),
                                failed = part.optBoolean("is_error"),
                            ))
                        }
                    }
                }
                // Frames with no tool_result parts still yield an event with an empty entry list
                // and the session.
                return AgentEvent(entries = results, conversation = conversation)
            }
            "rate_limit_event" -> return AgentEvent(conversation = conversation, limits = limits(frame.optJSONObject("rate_limit_info")))
            "assistant" -> {
                val content = frame.optJSONObject("message")?.optJSONArray("content") ?: JSONArray()
                val parts = buildList {
                    for (i in 0 until content.length()) {
                        add(when (val part = content.optJSONObject(i)) {
                            // Parts that aren't objects become null here and are dropped by
                            // filterNotNull below, which keeps the others in their frame order.
                            null -> null
                            else -> when (part.optString("type")) {
                                // A subagent's thinking and text stay internal.
                                "thinking" -> if (parent == null) part.optString("thinking").trim().ifEmpty { null }?.let { AgentHost.Entry.Thought(it) } else null
                                "text" -> if (parent == null) {
                                    part.optString("text").trim().ifEmpty { null }?.let { AgentHost.Entry.Said(it) }
                                } else {
                                    null
                                }
                                // A subagent's tools ride out tagged with their parent.
                                "tool_use" -> {
                                    val input = part.optJSONObject("input")
                                    AgentHost.Entry.Used(
                                        id = part.optString("id"),
                                        tool = part.optString("name"),
                                        detail = detail(input),
                                        input = fullInput(part.optString("name"), input),
                                        parent = parent ?: "",
                                        // A tool run in the background, or the Monitor tool.
                                        background = input?.optBoolean("run_in_background") == true || part.optString("name") == "Monitor",
                                    )
                                }
                                else -> null
                            }
                        })
                    }
                }.filterNotNull()
                // What the main session's request weighed: input side plus output.
                return AgentEvent(
                    entries = parts,
                    conversation = conversation,
                    context = frame.optJSONObject("message")?.optJSONObject("usage")?.let {
                        // For example, 10 + 2000 + 300 input and 50 output give 2360. A total of 0
                        // or a subagent's frame gives null, so neither resets the main count.
                        it.optLong("input_tokens") + it.optLong("cache_read_input_tokens") + it.optLong("cache_creation_input_tokens") + it.optLong("output_tokens")
                    }?.takeIf { it > 0 }?.takeIf { parent == null },
                )
            }
        }
        // Any other frame type, and the cases above that fall through, report only the session, or
        // null without one.
        return conversation?.let { AgentEvent(conversation = it) }
    }

    /**
     * The usage windows of the stream's `rate_limit_info`: window length in minutes, percent used,
     * and when it resets. Only the windows in [WINDOW_MINUTES] are read; `null` when none is there.
     */
    internal fun limits(info: JSONObject?): List<AgentHost.Limit>? {
        val windows = info?.optJSONObject("unifiedWindows") ?: return null
        return buildList {
            for ((key, minutes) in WINDOW_MINUTES) {
                val window = windows.optJSONObject(key) ?: continue
                // Utilization is a fraction turned into a truncated percent: 0.427 gives 42. A
                // missing resetsAt reads as 0.
                add(AgentHost.Limit(minutes, (window.optDouble("utilization", 0.0) * 100).toInt(), window.optLong("resetsAt")))
            }
        }.ifEmpty { null }
    }

    /** The context window of the model that cost the most this turn, if it reported one. */
    private fun window(models: JSONObject?): Long? = models?.keys()
        ?.asSequence()
        ?.mapNotNull { models.optJSONObject(it) }
        ?.maxByOrNull { it.optDouble("costUSD", 0.0) }
        ?.optLong("contextWindow")
        ?.takeIf { it > 0 }

    /**
     * 300 is 5 × 60 and 10080 is 7 × 24 × 60. mapOf keeps this order, so the five-hour window is
     * listed first.
     */
    private val WINDOW_MINUTES = mapOf("five_hour" to 300, "seven_day" to 10080)

    /** A tool_result's content as text: a string as is, or the text parts of an array joined by lines. */
    private fun resultText(content: Any?): String = when (content) {
        is String -> content
        is JSONArray -> (0 until content.length()).mapNotNull {
            // Parts of other types are skipped, and an image stands as a placeholder because it
            // has no text.
            when (content.optJSONObject(it)?.optString("type")) {
                "text" -> content.optJSONObject(it)?.optString("text")
                "image" -> "[image]"
                else -> null
            }
        }.joinToString("\n")
        else -> content?.takeIf { it != JSONObject.NULL }?.toString().orEmpty()
    }

    /** A pill's second line: the input, first line only, in whatever field the tool keeps it in. */
    private fun detail(input: JSONObject?): String {
        if (input == null) return ""
        // The first non-empty field in this order wins, so a Bash call with both a command and a
        // description shows the command.
        return listOf("command", "file_path", "pattern", "url", "query", "description", "prompt")
            .firstNotNullOfOrNull { input.optString(it).ifEmpty { null } }
            ?.let { firstLine(it) } ?: ""
    }

    /** What the expandable pill shows beyond its detail: the input whole, and edits as a diff. */
    internal fun fullInput(tool: String, input: JSONObject?): String = if (input == null) "" else when (tool) {
        "Bash" -> input.optString("command")
        "Edit" -> "${input.optString("file_path")}\n" + lineDiff(input.optString("old_string"), input.optString("new_string"))
        "Write" -> "${input.optString("file_path")}\n" + lineDiff("", input.optString("content"))
        "TodoWrite" -> todos(input.optJSONArray("todos"))
        else -> input.toString(2)
    }

    /** The todo list as checkbox lines. */
    private fun todos(list: org.json.JSONArray?) = buildList {
        // Only completed and in_progress have their own marks; any other status, or none, shows as
        // an open box.
        for (i in 0 until (list?.length() ?: 0)) list?.optJSONObject(i)?.let { todo ->
            add((if (todo.optString("status") == "completed") "[x]" else if (todo.optString("status") == "in_progress") "[~]" else "[ ]") + " " + todo.optString("content"))
        }
    }.joinToString("\n")
}
