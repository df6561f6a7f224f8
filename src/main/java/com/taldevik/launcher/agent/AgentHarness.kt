package com.taldevik.launcher.agent

import java.io.File
import org.json.JSONException

/**
 * A coding agent the launcher can drive. Each carries its [protocol] and the
 * agent-specific details: the binary to drive, what a first-time install pulls,
 * sign-in, and the instructions/skills it grounds on.
 */
interface AgentHarness {
    /**
     * byId matches on this value. An id no harness has resolves to ClaudeCode instead of failing,
     * so renaming an id quietly sends anything holding the old one to ClaudeCode.
     */
    val id: String
    val name: String

    /** The models the picker offers. */
    fun models(rootfs: File): List<Model>

    /**
     * Save an API key for [provider], optionally with a custom [endpoint].
     * [get] is how the key may be checked; the default fails with
     * "Cannot reach <url>". A no-op by default.
     */
    fun saveKey(
        rootfs: File,
        provider: Provider,
        key: String,
        endpoint: String? = null,
        get: (String, String?) -> String = { url, _ -> error("Cannot reach $url") },
    ) {}

    /** Remove the saved key for [provider]. A no-op by default. */
    fun removeKey(rootfs: File, provider: Provider) {}

    /** The providers behind the model picker. Empty by default. */
    val providers: List<Provider> get() = emptyList()

    /** Which providers this agent has keys for. Empty by default. */
    fun keys(rootfs: File): Set<String> = emptySet()

    /** Whether this agent offers free models. */
    val free: Boolean get() = false

    /** Switch to the free models. A no-op by default. */
    fun useFree(rootfs: File) {}

    /**
     * The conversation's token usage. Null when the harness keeps no usage
     * record.
     */
    fun usage(rootfs: File, conversation: String?): AgentEvent? = null

    /** The permission options the chooser offers. */
    val permissions: List<Permission>
    val efforts: List<String>

    /** The binary name this agent runs. */
    val binary: String

    /** Everything a first-time install pulls onto the rootfs, as one script. */
    val install: String

    /** Signed-in providers from the agent's own auth store. */
    val signedIn: List<String>

    /** The commands that sign in. */
    val signIn: List<String>

    /** True when the harness reports a per-session cost. */
    val sessionCost: Boolean get() = false

    /** Where this agent's project instructions file lives. */
    val instructions: String
    val skills: String

    /** True when this agent supports plan mode. */
    val plans: Boolean

    /** Files the agent needs; by default just [binary]. */
    val files: List<String> get() = listOf(binary)

    /** Prepare the rootfs before a turn runs. A no-op by default. */
    @Throws(JSONException::class)
    fun prepare(rootfs: File) {}

    /**
     * Run one turn with [message] in [conversation] and return the
     * tool-permission denials, if any.
     */
    fun turn(message: String, conversation: String?, options: Options): List<String>
    fun protocol(): AgentProtocol

    /** The permission modes, and every harness the launcher knows. */
    companion object {
        /**
         * The permission modes, as plain strings, so a mistyped value is not caught at compile
         * time. Options.permission defaults to ASK.
         */
        const val ASK = "ask"
        const val EDITS = "edits"
        const val AUTO = "auto"
        const val DONT_ASK = "dontask"
        const val FULL = "full"

        /**
         * Order matters to byId: the first harness whose id matches wins, so ids must stay
         * distinct. ClaudeCode also serves as byId's fallback. Read on each use: a harness object
         * that starts first initialises this interface, and a stored list would hold it as null.
         */
        val all: List<AgentHarness> get() = listOf(ClaudeCode, Codex, OpenCode)

        /** An unknown id falls back to Claude Code rather than failing. */
        fun byId(id: String?): AgentHarness = all.firstOrNull { it.id == id } ?: ClaudeCode
    }

    /** One option a permission chooser offers: a stable id plus its label and hint resources. */
    data class Permission(val id: String, val label: Int, val hint: Int)

    /** One model option in the picker: a stable id plus its shown label. */
    data class Model(val id: String, val label: String)

    /**
     * One provider a model picker lists: [keyPage] is where its key comes from,
     * and [custom] marks a provider the user adds themselves.
     */
    data class Provider(val id: String, val name: String, val keyPage: String? = null, val custom: Boolean = false)

    /** Everything a turn hands the agent. */
    data class Options(
        val model: String? = null,
        val plan: Boolean = false,
        val brief: String? = null,
        val effort: String? = null,
        val permission: String = ASK,
        val workdir: String = "/root",
    )
}

// Lines of unchanged context kept on each side of a change in [lineDiff].
private const val DIFF_CONTEXT = 2

const val DENIED = "The user denied this tool call."

/** Wraps `command` so that its stderr goes to `/root/.cache/taldevik/<log>.log` instead of the
 *  output stream. */
fun withoutStderr(
  log:     String,
  command: List<String>,
): List<String> = listOf("/bin/sh", "-c", "mkdir -p /root/.cache/taldevik; exec \"$@\" 2>/root/.cache/taldevik/$log.log", "sh") + command

/** The changed lines of [old] against [new], `-` for removed and `+` for added, with up to
 *  [DIFF_CONTEXT] unchanged lines before and after them. */
fun lineDiff(
  old: String,
  new: String,
): String {
  // An empty string gives no lines at all, not one empty line; the trailing newline is dropped so
  // it doesn't add an empty last line.
  val o = if (old.isEmpty()) emptyList() else old.removeSuffix("\n").lines()
  val n = if (new.isEmpty()) emptyList() else new.removeSuffix("\n").lines()
  var head = 0
  // Length of the common prefix.
  while (head < o.size && head < n.size && o[head] == n[head]) head++
  var tail = 0
  // The common suffix is bounded by the lines left after the prefix, so no line is counted twice.
  // For "a\na" against "a", head is 1 and tail stays 0.
  while (tail < o.size - head && tail < n.size - head && o[o.size - 1 - tail] == n[n.size - 1 - tail]) tail++
  val d = buildList {
    // Example: "a\nb\nc" against "a\nx\nc" gives head 1 and tail 1, so the output is " a", "-b",
    // "+x", " c".
    for (l in o.subList(maxOf(0, head - DIFF_CONTEXT), head)) add(" $l")
    for (l in o.subList(head, o.size - tail)) add("-$l")
    for (l in n.subList(head, n.size - tail)) add("+$l")
    for (l in o.subList(o.size - tail, minOf(o.size, o.size - tail + DIFF_CONTEXT))) add(" $l")
  }
  return d.joinToString("\n")
}

// The first line of [text], cut to 160 characters.
fun firstLine(text: String): String = text.lineSequence().first().take(160)

// The body lines of a patch: for an added or deleted file every line gets its sign; otherwise the
// lines from the first `@@` hunk on, without hunk headers, `\` markers and empty lines.
fun patchLines(
  diff: String,
  kind: String,
): String {
  val lines = diff.removeSuffix("\n").lines()
  return when (kind) {
    "add"    -> lines.joinToString("\n") { "+$it" }
    "delete" -> lines.joinToString("\n") { "-$it" }
    else     -> {
      // Without any `@@` line, all lines are kept.
      val hunks = lines.indexOfFirst { it.startsWith("@@") }.let { if (it >= 0) lines.drop(it) else lines }
      hunks.filter { it.isNotEmpty() && !it.startsWith("@@") && !it.startsWith("\\") }.joinToString("\n")
    }
  }
}

// Unwraps a `/bin/sh -c '...'` (or bash, optionally login) wrapper; any other command is returned as is.
fun shellCommand(command: String): String = SHELL_WRAPPER.find(command)?.groupValues?.get(1)?.replace("'\\''", "'") ?: command

/**
 * DOT_MATCHES_ALL lets a multi-line script inside the quotes match.
 */
private val SHELL_WRAPPER = Regex("^/bin/(?:ba)?sh -l?c '(.*)'$", RegexOption.DOT_MATCHES_ALL)
