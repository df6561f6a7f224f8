package com.taldevik.launcher.agent

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldevik.launcher.runtime.LinuxRuntime
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

/**
 * The session's guest agent (`taldevik-agent`), which runs inside the Linux guest next to Steam.
 *
 * Calls go through the folder [dir], which the guest sees as /run/taldevik/agent: a request is
 * written as `calls/<id>.json` and its answer appears as `answers/<id>.json`. The agent reports
 * what happens in the guest (focus, text fields, keyboard requests) as events through the app's
 * agent provider, which hands them to [onEvent]; the fields below are Compose state.
 */
object AgentGuest {
    private const val TAG = "AgentGuest"
    private const val POLL_MS = 20L

    /** Bumped each time the guest asks for the on-screen keyboard. */
    var keyboardRequests by mutableIntStateOf(0)
        private set

    /** Bumped each time the guest dismisses the keyboard. */
    var keyboardDismissals by mutableIntStateOf(0)
        private set

    /** Bumped on each focus change in the guest. */
    var focusRevision by mutableIntStateOf(0)
        private set

    /** The program of the focused game window, or null. */
    var gameProgram by mutableStateOf<String?>(null)
        private set

    /** Whether a text field of the game has focus. */
    var gameTextField by mutableStateOf(false)
        private set

    /** Whether a text field of a desktop program has focus. */
    var desktopTextField by mutableStateOf(false)
        private set

    /** Whether Steam's own keyboard is open. */
    var steamKeyboard by mutableStateOf(false)
        private set

    @Volatile private var lastFocus: JSONObject? = null
    @Volatile private var readyListener: (() -> Unit)? = null
    private val ids = AtomicLong(System.currentTimeMillis())

    /** The folder shared with the guest agent. */
    fun dir(context: Context): File = File(LinuxRuntime.sessionRoot(context.applicationContext), "agent")

    /** [listener] runs (on the caller's thread of [onEvent]) when the agent reports it is ready. */
    fun setReadyListener(listener: (() -> Unit)?) {
        readyListener = listener
    }

    /**
     * Sends [request] to the agent and waits up to [timeoutMs] for its answer. Throws when the
     * agent does not answer in time. [quiet] keeps the call out of the log.
     */
    fun call(context: Context, request: JSONObject, timeoutMs: Long, quiet: Boolean = false): JSONObject {
        val base = dir(context)
        val calls = File(base, "calls").apply { mkdirs() }
        val answers = File(base, "answers").apply { mkdirs() }
        val id = ids.incrementAndGet().toString()
        val answer = File(answers, "$id.json")
        val part = File(calls, "$id.json.part")
        part.writeText(request.toString())
        if (!part.renameTo(File(calls, "$id.json"))) throw IOException("cannot queue the agent call")
        if (!quiet) Log.d(TAG, "call $id: ${request.optString("kind")}")
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (answer.isFile) {
                val text = answer.readText()
                answer.delete()
                return JSONObject(text)
            }
            Thread.sleep(POLL_MS)
        }
        // An unanswered request is withdrawn so the agent does not act on it late.
        File(calls, "$id.json").delete()
        throw IOException("the guest agent did not answer ${request.optString("kind")} in $timeoutMs ms")
    }

    /** Evaluates [expression] in Steam's client. The answer has "ok" and "value". */
    fun steamEval(context: Context, expression: String, timeoutMs: Long): JSONObject =
        call(context, JSONObject().put("kind", "steam-eval").put("expression", expression), timeoutMs, true)

    /** Sets a gamescope console variable; true when the agent applied it. */
    fun setGamescopeConvar(context: Context, name: String, value: Int): Boolean = runCatching {
        call(context, JSONObject().put("kind", "convar").put("name", name).put("value", value), 3_000L)
            .optBoolean("ok")
    }.getOrDefault(false)

    /**
     * The guest's focus: "focusedApp" (a Steam app id, 0 for none) and "focusableApps". Null when
     * the agent is not reachable and has reported none.
     */
    fun focus(context: Context): JSONObject? =
        runCatching { call(context, JSONObject().put("kind", "focus"), 2_000L, true) }
            .onSuccess { lastFocus = it }
            .getOrNull() ?: lastFocus

    /** The Steam app selected in Steam's library, or null. */
    fun selectedSteamAppId(context: Context): Long? =
        call(context, JSONObject().put("kind", "steam-selected"), 3_000L, true)
            .optLong("appId", 0L).takeIf { it > 0 }

    /** The focused Steam app when it is one of [installed]. */
    fun activeSteamAppId(context: Context, installed: Set<Long>): Long? =
        focus(context)?.optLong("focusedApp", 0L)?.let { focusedInstalledSteamAppId(it, installed) }

    fun focusedInstalledSteamAppId(focused: Long, installed: Set<Long>): Long? =
        focused.takeIf { it > 0 && it in installed }

    /** The selected app when it is installed, else [active]. */
    fun selectedOrActiveInstalledSteamAppId(selected: Result<Long?>, active: Long?, installed: Set<Long>): Long? =
        selected.getOrNull()?.takeIf { it in installed } ?: active

    /** Tells the agent whether Steam's keyboard requests go to the app's keyboard. */
    fun routeKeyboard(context: Context, route: Boolean) {
        val app = context.applicationContext
        Thread({
            runCatching { call(app, JSONObject().put("kind", "keyboard-route").put("route", route), 3_000L, true) }
                .onFailure { Log.w(TAG, "keyboard route not sent: ${it.message}") }
        }, "agent-keyboard-route").start()
    }

    /** An event the agent reported; see the class comment. */
    fun onEvent(event: JSONObject) {
        when (event.optString("event")) {
            "ready" -> readyListener?.invoke()
            "keyboard" -> if (event.optBoolean("open", true)) keyboardRequests++ else keyboardDismissals++
            "steam-keyboard" -> steamKeyboard = event.optBoolean("open")
            "focus" -> {
                lastFocus = event
                gameProgram = event.optString("program").takeIf { it.isNotEmpty() }
                focusRevision++
            }
            "text-field" -> when (event.optString("owner")) {
                "game" -> gameTextField = event.optBoolean("focused")
                else -> desktopTextField = event.optBoolean("focused")
            }
            else -> Log.d(TAG, "unknown agent event ${event.optString("event")}")
        }
    }
}
