/*
 * Connects the launcher to the opencode command-line agent. It manages provider keys in auth.json
 * and a custom server entry in opencode.json, writing both through temporary files and rolling
 * back the config if the key cannot be saved. It parses the cached `opencode models --verbose`
 * output into model choices, and maps each permission mode to rules passed to `opencode acp` in an
 * environment variable. Protocol drives one JSON-RPC conversation with that process: input queues
 * config options and the prompt, and parse matches each response to the one pending request. That
 * moves through initialize, session new or resume, set_config_option and prompt, and turns
 * streamed updates into text, thinking, tool cards, approvals and a final entry.
 */
package com.taldevik.launcher.agent

import com.taldevik.launcher.R
import java.io.File
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.json.JSONArray
import org.json.JSONObject

/**
 * The OpenCode harness, driven over ACP (`opencode acp`). Keys live in
 * opencode's auth.json; a custom server is TaldeVik's own entry in
 * opencode.json.
 */
object OpenCode : AgentHarness {
    override val id = "opencode"
    override val name = "OpenCode"
    /**
     * Absolute because turn hands it to /usr/bin/env as the program to run; the constant file
     * paths at the end of the object have no leading slash, since the Kotlin code joins them to a
     * rootfs directory and the signedIn shell line adds the slash itself.
     */
    override val binary = "/root/.opencode/bin/opencode"
    override val skills = "root/.config/opencode/skills"
    override val instructions = "root/.config/opencode/AGENTS.md"
    override val install = "curl -fsSL https://opencode.ai/install | bash -s -- --no-modify-path"

    // The model list goes to a temporary file and is moved in only once
    // it is complete, so a reader never sees it half written.
    override val signedIn = listOf(
        "sh", "-c",
        "mkdir -p /${MODELS.substringBeforeLast('/')}; $binary models --verbose > /$MODELS.$$ 2>/dev/null " +
            "&& mv -f /$MODELS.$$ /$MODELS; rm -f /$MODELS.$$; " +
            // Signed in when auth.json holds a key, free models were chosen,
            // or the custom server is configured.
            "grep -q '\"type\"' /$AUTH 2>/dev/null || " +
            "[ -e /$FREE ] || grep -q '\"taldevik\"' /$CONFIG 2>/dev/null",
    )

    /**
     * Order matters: signIn opens the first entry's key page, keys() reports ids in this order,
     * and listModels looks up display names here by providerID. The custom entry's id must equal
     * CUSTOM, because saveKey uses provider.id in auth.json but CUSTOM in opencode.json.
     */
    override val providers = listOf(
        AgentHarness.Provider("opencode", "OpenCode Zen", keyPage = "https://opencode.ai/auth"),
        AgentHarness.Provider("ollama-cloud", "Ollama Cloud", keyPage = "https://ollama.com/settings/keys"),
        AgentHarness.Provider("openrouter", "OpenRouter", keyPage = "https://openrouter.ai/settings/keys"),
        AgentHarness.Provider("openai", "OpenAI", keyPage = "https://platform.openai.com/api-keys"),
        AgentHarness.Provider("anthropic", "Anthropic", keyPage = "https://console.anthropic.com/settings/keys"),
        AgentHarness.Provider("google", "Gemini", keyPage = "https://aistudio.google.com/apikey"),
        AgentHarness.Provider("taldevik", "Other server", custom = true),
    )
    /**
     * The `!!` requires the first provider to have a keyPage; a custom entry, which has none,
     * placed first would throw when the object is initialised.
     */
    override val signIn = listOf("/root/.local/bin/android-open", providers.first().keyPage!!)
    override val free = true
    override val plans = true
    /**
     * Sent unchanged as the "effort" config option in Protocol.input.
     */
    override val efforts = listOf("low", "medium", "high")

    // A `provider/model` id line opens each entry of `opencode models --verbose`.
    private val MODEL_ID = Regex("""^[\w.-]+/\S+$""")

    /**
     * The ids are the values rules() understands: "full" and "edits" are matched by name, and
     * "ask", like any other string, falls into its last branch.
     */
    override val permissions = listOf(
        AgentHarness.Permission("ask", R.string.agent_permission_ask,
            R.string.agent_permission_ask_hint),
        AgentHarness.Permission("edits", R.string.agent_permission_edits,
            R.string.agent_permission_edits_hint),
        AgentHarness.Permission("full", R.string.agent_permission_full,
            R.string.agent_permission_full_hint),
    )
    /**
     * Protocol reports the cost figure from the latest usage_update as costUsd when a prompt
     * finishes.
     */
    override val sessionCost = true

    /**
     * A provider counts as keyed when auth.json has an entry under its id, and the custom one also
     * counts when opencode.json holds the custom provider block, even with no key. A missing or
     * unparseable file counts as no keys. Example: auth.json with "openai" and a config with
     * provider.taldevik gives {"openai", "taldevik"}; auth entries for ids not in providers are
     * ignored.
     */
    override fun keys(rootfs: File): Set<String> {
        val auth = runCatching { JSONObject(File(rootfs, AUTH).readText()) }.getOrNull()
        // False when the file is missing or unreadable, or when it has no "provider" object.
        val ours = runCatching { JSONObject(File(rootfs, CONFIG).readText()).optJSONObject("provider") }
            .getOrNull()?.has(CUSTOM) == true
        return providers.filter { (auth?.has(it.id) == true) || (it.custom && ours) }
            .map { it.id }.toSet()
    }

    /** An empty key removes the provider from auth.json. For the custom
     * server the models are fetched from it and written into opencode.json
     * before the key goes into auth.json; if the key cannot be written,
     * the config is put back. */
    override fun saveKey(
        rootfs: File, provider: AgentHarness.Provider, key: String,
        endpoint: String?, get: (path: String, authorization: String?) -> String,
    ) {
        // A blank or whitespace-only key becomes null, which removes the entry below instead of
        // storing an empty key.
        val typed = key.trim().ifEmpty { null }
        val store = File(rootfs, AUTH)
        val auth = readJson(store)
        // This `"type"` field is what the signedIn shell check greps for in auth.json.
        if (typed != null) auth.put(provider.id, JSONObject().put("type", "api").put("key", typed))
        else auth.remove(provider.id)
        // Only auth.json changes for built-in providers; opencode.json is left alone.
        if (!provider.custom) {
            writeJson(store, auth, secret = true)
            return
        }
        // Normalised first, so the fetch below and the stored baseURL use the same address.
        val server = endpoint(endpoint.orEmpty())
        val config = File(rootfs, CONFIG)
        // Kept as raw text, so a rollback restores the exact earlier file; null means there was
        // none, and a rollback then deletes the file.
        val before = config.takeIf { it.exists() }?.readText()
        val cfg = readJson(config)
        // The model list is fetched before anything is written, so a failing get or an empty list
        // (checked next) leaves both files as they were; the in-memory auth change is simply
        // dropped.
        val models = modelIds(get("$server/models", typed))
        check(models.isNotEmpty()) { "No models at $server" }
        if (!cfg.has("\$schema")) cfg.put("\$schema", "https://opencode.ai/config.json")
        // The existing provider block is reused, so other providers configured in opencode.json
        // keep their entries.
        val block = cfg.optJSONObject("provider") ?: JSONObject().also { cfg.put("provider", it) }
        block.put(CUSTOM, JSONObject()
            .put("npm", "@ai-sdk/openai-compatible")
            .put("name", runCatching { URI(server).host }.getOrNull() ?: provider.name)
            .put("options", JSONObject().put("baseURL", server))
            .put("models", JSONObject().apply { models.forEach { put(it, JSONObject().put("name", it)) } }))
        // The config is written before the key, so if writing the key fails, the config step below
        // can be undone.
        writeJson(config, cfg)
        try {
            writeJson(store, auth, secret = true)
        } catch (failure: Exception) {
            // The server config must not outlive a key that was never written.
            runCatching {
                // Restores the earlier text, or deletes a config this call created.
                if (before != null) writeFile(config, before) else Files.deleteIfExists(config.toPath())
            }.exceptionOrNull()?.let {
                // Both messages go into the error when the rollback also fails, with the
                // key-writing failure kept as its cause.
                throw IllegalStateException(
                    "The server config could not be put back (${it.message}): ${failure.message}", failure)
            }
            // After a successful rollback, the original failure reaches the caller unchanged.
            throw failure
        }
    }

    /** Drops the provider's key from auth.json and, for the custom server,
     * its entry in opencode.json; everything else in the files stays. */
    override fun removeKey(rootfs: File, provider: AgentHarness.Provider) {
        // Only existing files are edited, because editJson would otherwise create one holding an
        // empty object.
        if (File(rootfs, AUTH).exists())
            editJson(File(rootfs, AUTH), secret = true) { it.remove(provider.id) }
        if (provider.custom && File(rootfs, CONFIG).exists())
            // The file is rewritten with two-space indentation even when it has no custom entry to
            // remove.
            editJson(File(rootfs, CONFIG)) { it.optJSONObject("provider")?.remove(CUSTOM) }
    }

    // The typed server address: trimmed, http:// when no scheme is given,
    // and /v1 appended when it has no path.
    internal fun endpoint(typed: String): String {
        var url = typed.trim().trimEnd('/')
        if ("://" !in url) url = "http://$url"
        // Throws IllegalArgumentException, which saveKey passes to its caller before any file is
        // touched.
        require(url.substringAfter("://").isNotEmpty()) { "No server address" }
        // Any path at all counts, so "host/api" keeps its path and gets no /v1.
        return if (url.substringAfter("://").contains('/')) url else "$url/v1"
    }

    /** The ids a server reports: a body may wrap the JSON in anything, and
     * the first brace to the last is sliced out rather than trusted in shape. */
    internal fun modelIds(body: String): List<String> {
        // A body with no braces becomes an empty string, which fails to parse below and yields no
        // ids.
        val json = body.substring(body.indexOf('{').coerceAtLeast(0),
            body.lastIndexOf('}') + 1)
        // A body that does not parse or has no "data" array yields an empty list, which saveKey
        // turns into its "No models" error.
        val data = runCatching { JSONObject(json).optJSONArray("data") }.getOrNull()
            ?: return emptyList()
        // Items that are not objects or lack an id are skipped; duplicates are dropped and
        // first-seen order is kept. Example: ids "a", "a", "" give ["a"].
        return (0 until data.length()).mapNotNull { data.optJSONObject(it)?.optString("id")?.takeIf { it.isNotEmpty() } }
            .distinct()
    }

    /**
     * A missing file reads as an empty object, but a file that exists and is not valid JSON
     * throws, and that reaches the callers of saveKey and removeKey.
     */
    private fun readJson(file: File) = if (file.exists()) JSONObject(file.readText()) else JSONObject()

    /**
     * Read, change in memory, then replace the whole file through writeFile.
     */
    private fun editJson(file: File, secret: Boolean = false, edit: (JSONObject) -> Unit) {
        val json = readJson(file)
        edit(json)
        writeJson(file, json, secret)
    }

    /**
     * Two-space indented JSON with a trailing newline.
     */
    private fun writeJson(file: File, json: JSONObject, secret: Boolean = false) =
        writeFile(file, json.toString(2) + "\n", secret)

    /**
     * A file opened mid-write shows either its old content or its new content, never a mix.
     */
    private fun writeFile(file: File, text: String, secret: Boolean = false) {
        file.parentFile?.mkdirs()
        // The temporary file sits in the same directory so the move stays on one filesystem, which
        // ATOMIC_MOVE needs; otherwise the move throws instead of copying.
        val temp = File(file.parentFile, ".${file.name}.tmp")
        try {
            temp.writeText(text)
            // Read access is first cleared for everyone and then given back to the owner only, on
            // the temporary file, so the secret never sits at its final path with wider read
            // access.
            if (secret) {
                temp.setReadable(false, false)
                temp.setReadable(true, true)
            }
            // Moved in whole, so a reader never sees a half-written file.
            Files.move(temp.toPath(), file.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } finally {
            // After a successful move the temporary file is gone and this does nothing; after a
            // failure it removes the leftover.
            temp.delete()
        }
    }

    /**
     * Only the file's existence matters: signedIn tests it with `[ -e ]`, so the text written is
     * never read back.
     */
    override fun useFree(rootfs: File) {
        val file = File(rootfs, FREE)
        file.parentFile?.mkdirs()
        file.writeText("Free OpenCode Zen models, chosen in TaldeVik's agent setup.\n")
    }

    /**
     * Replaced as a whole immutable object, so a thread calling models sees a matching modified
     * time, model list and context windows together.
     */
    @Volatile
    private var listed: Listed? = null
    /**
     * windows maps a model id to its context length from limit.context; only models with a
     * positive limit appear.
     */
    private class Listed(val modified: Long, val models: List<AgentHarness.Model>,
        val windows: Map<String, Long>)

    /**
     * An empty list when the cache file is missing or cannot be parsed.
     */
    override fun models(rootfs: File) =
        listed(rootfs)?.models.orEmpty()

    /** The parsed model list, cached until the file changes. */
    private fun listed(rootfs: File): Listed? {
        val file = File(rootfs, MODELS)
        /**
         * lastModified returns 0 for a missing file, which means no list at all.
         */
        val modified = file.lastModified().takeIf { it > 0 } ?: return null
        /**
         * The cache is keyed only on the file's modification time, so an unchanged file is not
         * parsed again.
         */
        listed?.takeIf { it.modified == modified }?.let { return it }
        /**
         * A failed parse returns null and keeps the earlier cache entry, so the next call tries
         * again.
         */
        return runCatching { listModels(file.readText()) }.getOrNull()
            ?.let { (models, windows) -> Listed(modified, models, windows).also { listed = it } }
    }

    /** Parses `opencode models --verbose`: each model id line is followed
     * by its JSON record, which ends at a lone `}`. Deprecated models are
     * left out. */
    internal fun listModels(output: String): Pair<List<AgentHarness.Model>, Map<String, Long>> {
        // Example: the lines "p/m", "{", a name line `"name": "M"` and a providerID line
        // `"providerID": "x"`, then "}" give a model labelled "M · x", since "x" is not a known
        // provider id. Text before the first id line is skipped, and a record left open at the end
        // of the output is dropped.
        val models = mutableListOf<AgentHarness.Model>()
        val windows = mutableMapOf<String, Long>()
        var id: String? = null
        val record = StringBuilder()
        for (line in output.lineSequence()) {
            if (id == null) {
                // Outside a record, only a line that matches MODEL_ID as a whole starts one; every
                // other line is skipped.
                if (line.matches(MODEL_ID)) id = line.trim()
                continue
            }
            // The record collects every line after the id, from the opening brace on.
            record.appendLine(line)
            // Only a line that is exactly "}" ends the record, so an indented closing brace of a
            // nested object does not.
            if (line != "}") continue
            // A record that does not parse is dropped, but the reset below still runs.
            val meta = runCatching { JSONObject(record.toString()) }.getOrNull()
            if (meta != null && meta.optString("status") != "deprecated") {
                // Zen and the custom server get no provider suffix; others
                // show their display name, or the raw id when unknown.
                val provider = meta.optString("providerID")
                    .let { if (it == "opencode" || it == "taldevik") "" else providers.find { p -> p.id == it }?.name ?: it }
                // With no "name" in the record, the id itself is the label.
                val label = meta.optString("name").takeIf(String::isNotEmpty) ?: id
                models.add(AgentHarness.Model(id, if (provider.isEmpty()) label else "$label · $provider"))
                // optLong gives 0 when the limit is missing, and the positive filter then leaves
                // that model out of windows.
                meta.optJSONObject("limit")?.optLong("context")?.takeIf { it > 0 }
                    ?.let { windows[id] = it }
            }
            // Reset after every record, kept or not, so the next id line starts a new one.
            id = null
            record.setLength(0)
        }
        // Model order follows the command's output.
        return models to windows
    }

    // The permission rules for each mode, passed to opencode in
    // OPENCODE_PERMISSION.
    internal fun rules(permission: String): JSONObject {
        // Tools that prompt for approval in both the "edits" and "ask" modes; only "full" allows
        // them.
        val shell = listOf("bash", "webfetch", "websearch", "codesearch")
        // Example: "edits" gives edit allowed, and bash, webfetch, websearch and codesearch set to
        // ask; "full" allows every tool through "*".
        return when (permission) {
            "full" -> JSONObject().put("*", "allow")
            "edits" -> JSONObject().put("edit", "allow").apply { shell.forEach { put(it, "ask") } }
            else -> JSONObject().put("edit", "ask").apply { shell.forEach { put(it, "ask") } }
        }
    }

    /** Runs `opencode acp` with the permission rules of this turn; stderr
     * stays out of the stream. */
    override fun turn(message: String, conversation: String?, options: AgentHarness.Options) =
        withoutStderr("opencode", listOf("/usr/bin/env",
            "OPENCODE_PERMISSION=${rules(options.permission)}", binary, "acp"))

    /**
     * A new Protocol for each call, since the object keeps per-conversation state.
     */
    override fun protocol(): AgentProtocol = Protocol()

    /**
     * Keeps at most one request in flight: each response is matched to pending and handled by
     * stage, and that handling often produces the next request as its reply.
     */
    class Protocol : AgentProtocol {
        // JSON-RPC ids start at 1 and go up by one with each request sent.
        private var next = 1
        // Id of the one request whose response is awaited; responses with any other id are
        // ignored.
        private var pending = -1
        // What the pending request was, which decides how its response is handled; IDLE means no
        // turn is in progress.
        private var stage = Stage.IDLE
        // Builders of request params that still need the session id: config options first, the
        // prompt last.
        private val queue = ArrayDeque<(session: String) -> JSONObject>()
        // Set when advance takes the prompt off the queue, meaning the session has had its options
        // applied; failed clears it.
        private var configured = false
        // The session id from session/new or session/resume, reported as the conversation of each
        // event.
        private var session: String? = null
        // Conversation to resume; when null, the SESSION step asks for a new session.
        private var resume: String? = null
        // Working directory sent with session/new or session/resume; input replaces it before a
        // handshake.
        private var cwd = "/root"
        // configId of the request advance built last; it is empty for the prompt. A failed CONFIG
        // step uses it to decide whether to end the turn.
        private var configuring = ""
        // Time the prompt was sent, used for the reported duration.
        private var started = 0L

        override fun input(
            message: String,
            conversation: String?,
            options: AgentHarness.Options,
            started: Boolean,
        ): List<String> {
            // Example: brief "B" and message "M" give "B\n\nM" in a new conversation; when
            // resuming, only "M" is sent.
            val prompt: (String) -> JSONObject = { session ->
                JSONObject().put("sessionId", session).put("prompt", JSONArray()
                    .put(JSONObject().put("type", "text")
                        // The brief only goes with a new conversation.
                        .put("text", options.brief?.takeIf { conversation == null }
                            ?.let { "$it\n\n$message" } ?: message)))
            }
            // A configured session that is still running takes the prompt directly.
            val session = session
            // On this path model, effort and mode are not sent again, so the session keeps its
            // earlier settings.
            if (!started && session != null && configured) {
                queue.clear()
                return listOf(send(Stage.PROMPT, "session/prompt", prompt(session)))
            }
            // Rebuilt on every call, so entries left from an earlier turn never run after this
            // one.
            queue.clear()
            options.model?.let { model -> queue.add { session ->
                JSONObject().put("sessionId", session).put("configId", "model").put("value", model) } }
            options.effort?.let { effort -> queue.add { session ->
                JSONObject().put("sessionId", session).put("configId", "effort").put("value", effort) } }
            // Every turn states the mode, so turning plan off reaches a
            // session left in plan mode.
            queue.add { session ->
                JSONObject().put("sessionId", session).put("configId", "mode")
                    .put("value", if (options.plan) "plan" else "build") }
            // Last, so advance sends it with Stage.PROMPT once the queue is empty. The mode entry
            // is always queued, so at least one set_config_option comes before it.
            queue.add(prompt)
            // An existing session that lost its configuration, e.g. after failed, skips the
            // handshake and starts the config chain at once. Example: model set, effort null gives
            // set_config_option for model, then for mode, then the prompt.
            if (!started && session != null) return listOf(advance(session))
            // Otherwise the full handshake runs: resume and cwd are stored here and read when the
            // initialize response arrives.
            this.resume = conversation
            cwd = options.workdir
            return listOf(send(Stage.INIT, "initialize",
                JSONObject().put("protocolVersion", 1).put("clientCapabilities", JSONObject())))
        }

        private enum class Stage { INIT, SESSION, CONFIG, PROMPT, IDLE }

        private val said = StringBuilder()
        private val thought = StringBuilder()
        private val names = mutableMapOf<String, String>()
        private val used = mutableMapOf<String, AgentHost.Entry.Used>()
        private var cost = 0.0

        // Every outgoing request passes through here, so stage and pending always describe the
        // same request.
        private fun send(stage: Stage, method: String, params: JSONObject): String {
            this.stage = stage
            pending = next++
            if (stage == Stage.PROMPT) started = System.currentTimeMillis()
            return JSONObject().put("jsonrpc", "2.0").put("id", pending)
                .put("method", method).put("params", params).toString()
        }

        /** Sends the next queued request: config options first, then the prompt. */
        private fun advance(session: String): String {
            // The queue must not be empty; input always queues the mode and the prompt, and once
            // the prompt is sent the stage leaves CONFIG, so nothing calls this again.
            val params = queue.removeFirst()(session)
            configuring = params.optString("configId")
            // True exactly when the request being built is the prompt.
            configured = queue.isEmpty()
            return if (queue.isNotEmpty())
                send(Stage.CONFIG, "session/set_config_option", params)
            else send(Stage.PROMPT, "session/prompt", params)
        }

        /** Allow means allow once. */
        override fun answer(approval: AgentHost.Approval, allow: Boolean) =
            JSONObject(approval.payload).put("jsonrpc", "2.0")
                .put("result", JSONObject().put("outcome", JSONObject()
                    .put("outcome", "selected").put("optionId", if (allow) "once" else "reject")))
                .toString()

        override fun parse(line: String): AgentEvent? {
            // Lines that are not JSON, such as other output, are ignored.
            val message = runCatching { JSONObject(line) }.getOrNull() ?: return null
            val method = message.optString("method")
            val params = message.optJSONObject("params") ?: JSONObject()
            // Responses carry no method; requests from opencode carry both an id and a method;
            // notifications without an id are handled only when they are session updates.
            return when {
                method.isEmpty() -> response(message)
                message.has("id") -> request(message.get("id"), method, params)
                method == "session/update" -> update(params.optJSONObject("update") ?: return null)
                else -> null
            }
        }

        private fun response(message: JSONObject): AgentEvent? {
            // A response without an id reads as -1 and is dropped once any request has been sent.
            val id = message.optInt("id", -1)
            if (id != pending) return null
            // The more specific data.message wins over the top-level message, with "error" as the
            // last fallback.
            val error = message.optJSONObject("error")?.let {
                it.optJSONObject("data")?.optString("message")?.takeIf(String::isNotEmpty)
                    ?: it.optString("message").ifEmpty { "error" }
            }
            val result = message.optJSONObject("result") ?: JSONObject()
            return when (stage) {
                Stage.INIT -> {
                    // A failed initialize ends the turn; otherwise the session is resumed or
                    // created in cwd with no MCP servers.
                    if (error != null) failed(error)
                    else AgentEvent(reply = listOf(if (resume != null)
                        send(Stage.SESSION, "session/resume", JSONObject()
                            .put("sessionId", resume).put("cwd", cwd).put("mcpServers", JSONArray()))
                    else send(Stage.SESSION, "session/new",
                        JSONObject().put("cwd", cwd).put("mcpServers", JSONArray()))))
                }
                Stage.SESSION -> {
                    // A resumed session may answer without an id; the one
                    // asked for is kept then.
                    val id = result.optString("sessionId").ifEmpty { resume }
                    // The turn ends when there is an error or no session id at all.
                    if (error != null || id.isNullOrEmpty()) failed(error ?: "no session")
                    else {
                        session = id
                        AgentEvent(conversation = id, reply = listOf(advance(id)))
                    }
                }
                // A failed model or effort still moves on to the next queued request.
                Stage.CONFIG -> {
                    // Only a mode that cannot be set ends the turn; other
                    // options that fail are passed over.
                    if (error != null && configuring == "mode") failed(error)
                    else AgentEvent(reply = listOf(advance(session ?: return null)))
                }
                Stage.PROMPT -> {
                    // Set to IDLE first, so a repeated response for this id matches no stage.
                    stage = Stage.IDLE
                    val sessionId = session
                    val entries = flush()
                    val usage = result.optJSONObject("usage")
                    // A refusal ends the turn like an error.
                    val stop = error ?: when (result.optString("stopReason")) {
                        "refusal" -> "refused"
                        else -> null
                    }
                    // Input tokens add the cache reads and output tokens add the thought tokens.
                    // Example: 100 input, 400 cached, 50 output, 20 thought give 500 and 70.
                    // Duration runs from when the prompt was sent.
                    AgentEvent(
                        conversation = sessionId,
                        entries = entries + AgentHost.Entry.Finished(stop),
                        usage = AgentHost.Usage(
                            durationMs = System.currentTimeMillis() - started,
                            costUsd = cost,
                            inputTokens = usage?.optLong("inputTokens")?.plus(
                                usage.optLong("cachedReadTokens") ?: 0L) ?: 0L,
                            outputTokens = (usage?.optLong("outputTokens") ?: 0L) +
                                (usage?.optLong("thoughtTokens") ?: 0L),
                        ),
                    )
                }
                // No turn in progress, so nothing to report.
                Stage.IDLE -> null
            }
        }

        /** Ends the turn with an error; the next input configures the
         * session again. */
        private fun failed(error: String): AgentEvent {
            stage = Stage.IDLE
            // With configured false, the next input takes the full config chain, either straight
            // from advance when a session exists or after a new handshake.
            configured = false
            return AgentEvent(conversation = session,
                entries = flush() + AgentHost.Entry.Finished(error))
        }

        // Answers any request other than a permission request at once with JSON-RPC's
        // method-not-found error code, so opencode is not left waiting.
        private fun request(id: Any?, method: String, params: JSONObject): AgentEvent {
            // Only the id is kept, with its type as sent; answer later builds the reply on this
            // same payload so it carries the matching id.
            val payload = JSONObject().put("id", id).toString()
            return if (method != "session/request_permission") AgentEvent(reply = listOf(
                JSONObject(payload).put("jsonrpc", "2.0").put("error",
                    JSONObject().put("code", -32601).put("message", "TaldeVik cannot answer $method")).toString()))
            else {
                val call = params.optJSONObject("toolCall") ?: JSONObject()
                val input = call.optJSONObject("rawInput") ?: JSONObject()
                // Prefers the title recorded when the tool call began, then the call's kind.
                val name = names[call.optString("toolCallId")] ?: call.optString("kind")
                // Shell commands become "Bash", input with parentDir becomes "External directory",
                // and input with a diff becomes "Edit"; anything else shows its raw input as
                // indented JSON under the tool's capitalised name.
                val approval = if (call.optString("kind") == "execute") AgentHost.Approval(
                    id.toString(), "Bash", firstLine(input.optString("command")), input.optString("command"), payload)
                else if (input.has("parentDir")) AgentHost.Approval(
                    id.toString(), "External directory", input.optString("parentDir"),
                    listOf(input.optString("parentDir"), input.optString("command"))
                        .filter(String::isNotEmpty).joinToString("\n\n"), payload)
                else if (input.has("diff")) AgentHost.Approval(
                    id.toString(), "Edit", input.optString("filepath"),
                    "${input.optString("filepath")}\n${patchLines(input.optString("diff"), "")}", payload)
                else AgentHost.Approval(id.toString(), toolName(name),
                    call.optString("title"), input.toString(2), payload)
                // What was said so far is shown before the question.
                AgentEvent(conversation = session,
                    entries = flush(),
                    approval = approval)
            }
        }

        // Text and thinking chunks are streamed at once and also buffered, so flush can place the
        // whole passage before the next tool card, approval or finish.
        private fun update(u: JSONObject): AgentEvent? = when (u.optString("sessionUpdate")) {
            "agent_message_chunk" -> piece(u)?.let {
                said.append(it)
                AgentEvent(conversation = session, text = it)
            }
            "agent_thought_chunk" -> piece(u)?.let {
                thought.append(it)
                AgentEvent(conversation = session, thinking = it)
            }
            "tool_call", "tool_call_update" -> AgentEvent(conversation = session,
                entries = flush() + tool(u))
            "usage_update" -> {
                // The session's running cost, as opencode reports it.
                u.optJSONObject("cost")?.optDouble("amount")?.takeIf { !it.isNaN() }?.let { cost = it }
                // Zero or missing counts become null, so no context figure is reported.
                AgentEvent(conversation = session,
                    context = u.optLong("used").takeIf { it > 0 },
                    window = u.optLong("size").takeIf { it > 0 })
            }
            else -> null
        }

        // Only text content counts, and an empty text gives no event.
        private fun piece(u: JSONObject): String? {
            val content = u.optJSONObject("content")
            return if (content?.optString("type") == "text") content.optString("text").takeIf(String::isNotEmpty) else null
        }

        // Thinking comes before speech, both trimmed; the buffers are cleared even when nothing
        // was emitted.
        private fun flush(): List<AgentHost.Entry> = listOfNotNull(
            thought.toString().trim().takeIf(String::isNotEmpty)?.let { AgentHost.Entry.Thought(it) },
            said.toString().trim().takeIf(String::isNotEmpty)?.let { AgentHost.Entry.Said(it) },
        ).also { thought.clear(); said.clear() }

        // A tool_call records its title, and later updates for the same id reuse it as the tool's
        // name.
        private fun tool(u: JSONObject): List<AgentHost.Entry> {
            val call = u.optString("toolCallId")
            if (u.optString("sessionUpdate") == "tool_call") names[call] = u.optString("title")
            // An empty rawInput counts as no input.
            val input = u.optJSONObject("rawInput")?.takeIf { it.length() > 0 }
            // An update without input keeps the card already built for the call.
            val entry = if (input == null && used[call] != null) used[call]!!
                        else tool(call, names[call].orEmpty(), input ?: JSONObject())
            // The latest card is stored, so a later update without input shows the same card.
            used[call] = entry
            val output = u.optJSONObject("rawOutput")
            // A completed call gets a result entry after its card; a failed one always gets an
            // error result; any other status yields only the card.
            return when (u.optString("status")) {
                "completed" -> {
                    // Marked as an error only when exit is a nonzero number, e.g. 1; 0 or a
                    // missing value counts as success.
                    val exit = output?.optJSONObject("metadata")?.opt("exit")
                    val result = output?.optString("output")?.takeIf(String::isNotEmpty) ?: content(u)
                    listOf(entry, AgentHost.Entry.Result(call, result, exit is Number && exit.toInt() != 0))
                }
                "failed" -> {
                    val error = output?.optString("error")?.takeIf(String::isNotEmpty) ?: content(u)
                    listOf(entry, AgentHost.Entry.Result(call, error, true))
                }
                else -> listOf(entry)
            }
        }

        // Joins the text of each content item, one per line, with "" when there is no content
        // array.
        private fun content(u: JSONObject): String {
            val content = u.optJSONArray("content") ?: return ""
            return (0 until content.length()).mapNotNull {
                content.optJSONObject(it)?.optJSONObject("content")?.optString("text")
            }.joinToString("\n")
        }
    }

    /**
     * Example: "grep" gives "Grep", and an empty name gives "Tool".
     */
    private fun toolName(name: String) = name.replaceFirstChar { it.uppercase() }.ifEmpty { "Tool" }

    private fun tool(id: String, name: String, input: JSONObject): AgentHost.Entry.Used {
        val path = input.optString("filePath")
        return when (name) {
            "write" -> {
                val content = input.optString("content")
                // A new file is shown as a diff from empty text to its whole content.
                AgentHost.Entry.Used(id, "Write", path, "$path\n${lineDiff("", content)}")
            }
            "edit" -> {
                val old = input.optString("oldString")
                val new = input.optString("newString")
                AgentHost.Entry.Used(id, "Edit", path, "$path\n${lineDiff(old, new)}")
            }
            "bash" -> {
                val command = input.optString("command")
                // The header uses the command passed through firstLine; the body keeps the full
                // command.
                AgentHost.Entry.Used(id, "Bash", firstLine(command), input.optString("command"))
            }
            "todowrite" -> AgentHost.Entry.Used(id, "TodoWrite", "", todos(input.optJSONArray("todos")))
            else -> AgentHost.Entry.Used(id, toolName(name), detail(input),
                if (input.length() != 0) input.toString(2) else "")
        }
    }

    /** The first non-empty field worth showing beside a tool's name. */
    private fun detail(input: JSONObject) = listOf("filePath", "path", "pattern", "url",
        "query", "description", "prompt", "command").firstNotNullOfOrNull {
            // Fields are tried in list order, so input with both path "src" and pattern "foo"
            // shows "src".
            input.optString(it).takeIf(String::isNotEmpty)?.let(::firstLine) }.orEmpty()

    /** One checklist line per todo, marked by its status. */
    private fun todos(list: JSONArray?): String =
        (0 until (list?.length() ?: 0)).mapNotNull {
            // Items that are not objects are skipped. Example: completed "A", in_progress "B",
            // pending "C" give "[x] A", "[~] B", "[ ] C" on separate lines.
            val todo = list?.optJSONObject(it) ?: return@mapNotNull null
            "${when (todo.optString("status")) { "completed" -> "[x]"; "in_progress" -> "[~]"; else -> "[ ]" }} ${todo.optString("content")}"
        }.joinToString("\n")

    /**
     * Paths from here on are relative to rootfs.
     */
    private const val AUTH = "root/.local/share/opencode/auth.json"
    private const val CONFIG = "root/.config/opencode/opencode.json"
    /**
     * Key of the custom server's block in opencode.json. The signedIn check greps for it, and
     * listModels shows its models without a provider suffix.
     */
    private const val CUSTOM = "taldevik"
    /**
     * Marker file for free models; signedIn counts its existence as signed in.
     */
    private const val FREE = "root/.config/opencode/.taldevik-free"
    /**
     * Written by the signedIn shell line and parsed by listed, which re-reads it only when its
     * modification time changes.
     */
    private const val MODELS = "root/.cache/taldevik/opencode-models"
}
