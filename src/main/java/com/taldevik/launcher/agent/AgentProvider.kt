package com.taldevik.launcher.agent

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Process
import com.taldevik.launcher.session.SessionService
import com.taldevik.launcher.session.SessionState
import org.json.JSONObject

/**
 * The `<package>.agent` provider: the entry point for calls from the guest agent (relayed by
 * [AgentCallReceiver]) and from the app's other processes. Every answer is a Bundle whose "json"
 * holds `{"ok": true, ...}` or `{"ok": false, "error": {"code", "message"}}`.
 *
 * Methods: "event" (an agent event in the "request" extra, see [AgentGuest.onEvent]), "state"
 * (the session's state), "stop" (stops the session), and, while [AgentAccess] allows them, the
 * commands of [AgentStores] ("xodus", "cloud", "library") and [AgentNative] ("native"), each
 * with its request in the "request" extra; an [AgentException] answers with its own code.
 */
class AgentProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val app = context!!.applicationContext
        val json = if (Binder.getCallingUid() != Process.myUid()) {
            failure("FORBIDDEN", "calls are taken from this app only")
        } else try {
            when (method) {
                "event" -> {
                    val request = extras?.getString("request") ?: arg ?: return bundle(failure("BAD_REQUEST", "no event"))
                    AgentGuest.onEvent(JSONObject(request))
                    JSONObject().put("ok", true)
                }
                "state" -> JSONObject().put("ok", true).put(
                    "session",
                    JSONObject()
                        .put("phase", SessionState.phase.name)
                        .put("running", SessionState.running)
                        .put("suspended", SessionState.suspended)
                        .put("mode", SessionState.mode)
                        .put("sessionId", SessionState.sessionId ?: JSONObject.NULL),
                )
                "stop" -> {
                    SessionService.stop(app)
                    JSONObject().put("ok", true)
                }
                // The store and native commands, which the developer-tools switch allows.
                "xodus", "cloud", "library", "native" -> {
                    AgentAccess.requireCommands(app)
                    val request = JSONObject(extras?.getString("request") ?: arg ?: "{}")
                    when (method) {
                        "xodus" -> AgentStores.xodus(app, request)
                        "cloud" -> AgentStores.cloud(app, request)
                        "library" -> AgentStores.library(app, request)
                        else -> AgentNative.run(app, request, (request.optDouble("timeout", 120.0) * 1000).toLong())
                    }
                }
                else -> failure("UNKNOWN_METHOD", "no method $method")
            }
        } catch (e: AgentException) {
            failure(e.code, e.message ?: e.code)
        } catch (e: Exception) {
            failure("COMMAND_FAILED", e.message ?: e.javaClass.simpleName)
        }
        return bundle(json)
    }

    private fun bundle(json: JSONObject) = Bundle().apply { putString("json", json.toString()) }

    private fun failure(code: String, message: String): JSONObject =
        JSONObject().put("ok", false).put("error", JSONObject().put("code", code).put("message", message))

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
