package com.taldevik.launcher.agent

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * The saved chats: one JSONL transcript each, under `agent/chats`, named by the time it
 * started. The first line records which harness ran it, a `conversation` line may follow,
 * and every line after is one [AgentHost.Entry] in the encoding [encode] writes and
 * [decode] reads back.
 *
 * [read] runs each persisted line back through [merge], the same rules that fold entries
 * onto a live transcript.
 */
object AgentChats {
    /**
     * A 30000-character output is clipped to "…\n" plus its last 24000 characters, 24002 in all.
     */
    private const val MAX_OUTPUT = 24000

    /**
     * updated is the file's modification time, which orders the list, not the id.
     */
    data class Chat(val id: String, val harness: String, val title: String, val updated: Long)

    /** What a transcript records: its harness, the optional conversation key and the entries. */
    class Loaded(val harness: String?, val conversation: String?, val entries: List<AgentHost.Entry>)

    fun dir(context: Context) = File(context.filesDir, "agent/chats")
    fun file(context: Context, id: String) = File(dir(context), "$id.jsonl")

    /**
     * The id for a chat starting now: the current time in milliseconds, bumped past any id
     * already taken in the directory.
     */
    fun newId(context: Context): String {
        var ms = System.currentTimeMillis()
        /**
         * This bumps by one millisecond until the name is free. If 1000.jsonl exists, the id
         * becomes 1001.
         */
        while (file(context, "$ms").exists()) ms += 1
        return "$ms"
    }

    // --- query --------------------------------------------------------------------------

    /** The saved chats, newest first. */
    fun list(context: Context): List<Chat> = dir(context)
        .listFiles { f -> f.name.endsWith(".jsonl") }.orEmpty()
        .mapNotNull { f ->
            val chat = read(f)
            // A transcript without a user turn has no title and stays out of the list.
            val title = chat.entries.firstNotNullOfOrNull { (it as? AgentHost.Entry.Asked)?.text }
                ?: return@mapNotNull null
            // A transcript with no harness line counts as ClaudeCode.id.
            Chat(f.name.removeSuffix(".jsonl"), chat.harness ?: ClaudeCode.id,
                title.lineSequence().first().take(120), f.lastModified())
        }
        .sortedByDescending { it.updated }

    /** [chats] filtered by title or by the dialogue in their transcripts. */
    fun search(context: Context, chats: List<Chat>, query: String): List<Chat> {
        val needle = query.trim()
        // A blank or whitespace-only query returns every chat unfiltered.
        if (needle.isEmpty()) return chats
        // The title is checked first to avoid reading the file. It holds at most 120 characters of
        // the first line, so the transcript is still searched.
        return chats.filter { chat ->
            chat.title.contains(needle, true) || read(file(context, chat.id))
                .entries.any { matches(it, needle) }
        }
    }

    /** Dialogue text and nothing else. */
    internal fun matches(entry: AgentHost.Entry, query: String) = when (entry) {
        is AgentHost.Entry.Asked -> entry.text.contains(query, true)
        is AgentHost.Entry.Said -> entry.text.contains(query, true)
        else -> false
    }

    /** Attached files go with the chat. */
    fun delete(context: Context, id: String) {
        file(context, id).delete()
        // Attachments live in a directory named by the chat id.
        File(AgentAttachments.hostDir(context), id).deleteRecursively()
    }

    // --- write --------------------------------------------------------------------------

    fun start(file: File, harness: String) {
        file.parentFile?.mkdirs()
        // writeText replaces any existing content, so starting a chat resets its file to the
        // header line alone.
        file.writeText(JSONObject().put("harness", harness).toString() + "\n")
    }

    /**
     * A failed write comes back as a failed Result instead of throwing.
     */
    fun appendConversation(file: File, conversation: String) =
        runCatching { file.appendText(JSONObject().put("conversation", conversation).toString() + "\n") }

    fun append(file: File, entry: AgentHost.Entry) =
        runCatching { file.appendText(encode(entry) + "\n") }

    /**
     * Moves the legacy single transcript into a new saved chat and returns that chat's id;
     * null when there is no legacy transcript.
     */
    fun migrate(context: Context, harness: String, conversation: String?): String? {
        val legacy = File(context.filesDir, "agent/transcript.jsonl")
        if (!legacy.isFile) return null
        val target = file(context, newId(context))
        // The header goes first and the conversation second, ahead of the legacy lines, in the
        // order read expects.
        start(target, harness)
        if (conversation != null) appendConversation(target, conversation)
        target.appendText(legacy.readText())
        // The legacy file is deleted only after appendText returns. If the copy throws, it stays
        // in place.
        legacy.delete()
        return target.name.removeSuffix(".jsonl")
    }

    /** The shape [read] decodes back. */
    internal fun encode(entry: AgentHost.Entry): String = when (entry) {
        is AgentHost.Entry.Asked -> JSONObject().put("asked", entry.text).also {
            // An empty file list is not written. optJSONArray then gives null and orEmpty restores
            // the empty list.
            if (entry.files.isNotEmpty()) it.put("files", JSONArray(entry.files))
        }
        is AgentHost.Entry.Said -> JSONObject().put("said", entry.text)
        is AgentHost.Entry.Notice -> JSONObject().put("notice", entry.text)
        is AgentHost.Entry.Thought -> JSONObject().put("thought", entry.text)
        is AgentHost.Entry.Used -> JSONObject()
            .put("used", entry.tool).put("detail", entry.detail)
            .put("id", entry.id).put("input", entry.input)
            .apply { if (entry.parent.isNotEmpty()) put("parent", entry.parent) }
            .also { o -> entry.output?.let { o.put("output", it).put("failed", entry.failed) } }
        is AgentHost.Entry.Result -> JSONObject()
            .put("result", entry.id).put("output", entry.output).put("failed", entry.failed)
        is AgentHost.Entry.Finished -> JSONObject().put("finished", true)
            .put("error", entry.error ?: JSONObject.NULL)
            .put("stopped", entry.stopped)
            .apply { if (entry.planned) put("planned", true) }
            .also { o -> entry.usage?.let { o.put("ms", it.durationMs).put("cost", it.costUsd)
                .put("in", it.inputTokens).put("out", it.outputTokens)
                // 0 means no context was reported; it is omitted rather than written.
                .apply { if (it.context > 0) put("ctx", it.context).put("win", it.window) }
            } }
    }.toString()

    // --- read ---------------------------------------------------------------------------

    /**
     * The transcript replayed through [merge]. Unparseable lines are skipped: a truncated
     * tail loses one line, not the chat.
     */
    internal fun read(file: File): Loaded {
        var harness: String? = null
        var conversation: String? = null
        val entries = mutableListOf<AgentHost.Entry>()
        // A missing or unreadable file yields whatever was collected so far. With nothing read,
        // that is a null harness, a null conversation and no entries.
        runCatching {
            file.forEachLine { line ->
                val o = runCatching { JSONObject(line) }.getOrNull() ?: return@forEachLine
                when {
                    // Header lines are matched by key before decode. A later harness or
                    // conversation line overrides an earlier one.
                    o.has("harness") -> harness = o.getString("harness")
                    o.has("conversation") -> conversation = o.getString("conversation")
                    else -> decode(o)?.let { merge(entries, it) }
                }
            }
        }
        return Loaded(harness, conversation, entries)
    }

    /** One persisted line back to its entry; null for a line of no known kind. */
    private fun decode(o: JSONObject): AgentHost.Entry? = when {
        o.has("asked") -> AgentHost.Entry.Asked(o.getString("asked"),
            o.optJSONArray("files")?.let { a -> List(a.length()) { a.getString(it) } }.orEmpty())
        o.has("said") -> AgentHost.Entry.Said(o.getString("said"))
        o.has("notice") -> AgentHost.Entry.Notice(o.getString("notice"))
        o.has("thought") -> AgentHost.Entry.Thought(o.getString("thought"))
        // Output stays null unless the key was written, and encode writes it only for a card that
        // has output.
        o.has("used") -> AgentHost.Entry.Used(o.optString("id"), o.getString("used"),
            o.optString("detail"), o.optString("input"),
            if (o.has("output")) o.optString("output") else null, o.optBoolean("failed"),
            o.optString("parent"))
        o.has("result") -> AgentHost.Entry.Result(o.getString("result"),
            o.optString("output"), o.optBoolean("failed"))
        // A missing or JSON-null error both decode to null. Usage exists only when "ms" was
        // written, and an omitted ctx or win reads back as 0.
        o.has("finished") -> AgentHost.Entry.Finished(
            if (o.isNull("error")) null else o.optString("error"), o.optBoolean("stopped"),
            if (o.has("ms")) AgentHost.Usage(o.optLong("ms"), o.optDouble("cost", 0.0),
                o.optLong("in"), o.optLong("out"),
                o.optLong("ctx"), o.optLong("win")) else null,
            o.optBoolean("planned"))
        else -> null
    }

    // --- persist ------------------------------------------------------------------------

    /**
     * Fold [entry] onto [entries]. Only the turn since the last [AgentHost.Entry.Asked] is open:
     *
     * - a [AgentHost.Entry.Used] whose id already has a card in the open turn replaces it;
     * - a [AgentHost.Entry.Result] completes the open [AgentHost.Entry.Used] with its id, and
     *   is dropped (returning false) when there is none;
     * - everything else appends.
     */
    fun merge(entries: MutableList<AgentHost.Entry>, entry: AgentHost.Entry): Boolean {
        // The open turn starts at its question: a match must lie after it.
        val turn = entries.indexOfLast { it is AgentHost.Entry.Asked }
        // An empty id never replaces a card. Such a card always appends.
        if (entry is AgentHost.Entry.Used && entry.id.isNotEmpty()) {
            val open = entries.indexOfLast { it is AgentHost.Entry.Used && it.id == entry.id }
            // A match at or before turn belongs to a closed turn. The card is then appended as
            // new, and that closed card stays as it was.
            if (open > turn) { entries[open] = entry; return true }
        }
        if (entry !is AgentHost.Entry.Result) {
            entries += entry
            return true
        }
        // A result folds into the card that ran it, never into a closed turn.
        val open = entry.id.takeIf { it.isNotEmpty() }?.let { id ->
            entries.indexOfLast { it is AgentHost.Entry.Used && it.id == id }
        } ?: -1
        // Both sides can be -1: with no question yet, turn is -1, so a result with no matching
        // card (open -1) is still dropped.
        if (open <= turn) return false
        // open > turn ≥ -1, so open came from indexOfLast matching a Used and the cast holds.
        val used = entries[open] as AgentHost.Entry.Used
        // Only the output carried by a Result is clipped here.
        entries[open] = used.copy(output = clip(entry.output), failed = entry.failed)
        return true
    }

    /** Keeps the last [MAX_OUTPUT] characters of a long output, marked as cut. */
    fun clip(output: String): String =
        if (output.length > MAX_OUTPUT) "\u2026\n" + output.takeLast(MAX_OUTPUT) else output
}
