package com.taldevik.launcher.session

import android.content.Context
import android.util.Log
import org.json.JSONObject
import java.io.File

/**
 * The session's event record: one JSON object a line in `events.jsonl` of the session folder, and
 * the phase changes of [SessionState].
 */
object SessionEvents {
    private const val TAG = "SessionEvents"
    private const val FILE = "events.jsonl"
    private val lock = Any()

    /** Starts a new session record: a fresh session folder and id, and the idle phase. */
    fun begin(context: Context, mode: String, label: String) {
        val folder = SessionPaths.begin(context, label)
        // Enhanced diagnostics armed in Setup go with this session.
        EnhancedDiagnostics.consumeInto(context, folder)
        SessionState.sessionId = folder.name
        SessionState.logDirectory = folder
        SessionState.failureCode = null
        SessionState.failureMessage = null
        SessionState.firstFrameSeen = false
        SessionState.phase = SessionPhase.IDLE
        record("session.begin", mapOf("mode" to mode, "label" to label))
    }

    /** Appends [event] with [data] to the current session's record. */
    fun record(event: String, data: Map<String, Any?> = emptyMap()) {
        val line = JSONObject()
            .put("t", System.currentTimeMillis())
            .put("event", event)
            .put("phase", SessionState.phase.name)
        SessionState.sessionId?.let { line.put("session", it) }
        data.forEach { (k, v) -> line.put(k, v ?: JSONObject.NULL) }
        val folder = SessionPaths.current() ?: return
        synchronized(lock) {
            runCatching { File(folder, FILE).appendText(line.toString() + "\n") }
                .onFailure { Log.w(TAG, "could not record $event: $it") }
        }
    }

    /** Moves the session to [phase] and records [event]. */
    fun transition(phase: SessionPhase, event: String, data: Map<String, Any?> = emptyMap()) {
        val from = SessionState.phase
        SessionState.phase = phase
        record(event, data + ("from" to from.name))
    }

    /** Ends the start with failure [code] and the message shown to the user. */
    fun fail(code: String, message: String?) {
        SessionState.failureCode = code
        SessionState.failureMessage = message
        transition(SessionPhase.FAILED, "session.failed", mapOf("code" to code, "message" to message))
    }

    /** Marks the session ready once the guest runs and the first frame has been shown. */
    fun markReadyIfPossible() {
        if (!SessionState.running || !SessionState.firstFrameSeen) return
        when (SessionState.phase) {
            SessionPhase.STARTING_COMPOSITOR, SessionPhase.STARTING_GUEST ->
                transition(SessionPhase.READY, "session.ready")
            else -> Unit
        }
    }
}
