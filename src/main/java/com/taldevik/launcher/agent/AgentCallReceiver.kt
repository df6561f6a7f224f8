/*
 * Turns a broadcast into a content-provider call and leaves the result as a file: onReceive checks
 * the extras, then a named thread runs [call] and hands its JSON to [answer]. [call] never throws,
 * since provider errors and a null reply both become error JSON. The answer is written to a
 * ".part" file and then renamed, so a reader waiting for "<id>.json" should not find half an
 * answer.
 */
package com.taldevik.launcher.agent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import java.io.File
import org.json.JSONObject

/**
 * Relays a broadcast call to the app's agent content provider. The work happens
 * on its own thread, and the JSON answer is written to agent-calls/<id>.json in
 * the app's external files dir.
 */
class AgentCallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val method = intent.getStringExtra("method") ?: return
        // The id becomes a file name, so it must be 1 to 64 letters, digits, "_" or "-"; an id
        // like "../x" or an empty one drops the broadcast.
        val id = intent.getStringExtra("id")?.takeIf { it.matches(Regex("[A-Za-z0-9_-]{1,64}")) } ?: return
        val arg = intent.getStringExtra("arg")
        val request = intent.getStringExtra("request")
        val app = context.applicationContext
        Thread({ answer(app, method, id, call(app, method, arg, request)) }, "agent-call-$id").start()
    }

    companion object {
        /**
         * A var, so another function can replace it.
         */
        internal var call: (Context, String, String?, String?) -> String = { context, method, arg, request ->
            try {
                val extras = android.os.Bundle().apply { putString("request", request) }
                // The authority is the package name plus ".agent", and the reply must carry a
                // "json" string.
                context.contentResolver.call("${context.packageName}.agent", method, arg, extras)
                    ?.getString("json")
                    ?: """{"ok":false,"error":{"code":"NO_RESPONSE","message":"no response"}}"""
            } catch (e: Exception) {
                // Uses the exception's class name when its message is null.
                JSONObject()
                    .put("ok", false)
                    .put("error", JSONObject()
                        .put("code", "COMMAND_FAILED")
                        .put("message", e.message ?: e.javaClass.simpleName))
                    .toString()
            }
        }

        private fun answer(context: Context, method: String, id: String, json: String) {
            try {
                val dir = File(context.getExternalFilesDir(null), "agent-calls").apply { mkdirs() }
                File(dir, "$id.json.part").writeText(json)
                File(dir, "$id.json.part").renameTo(File(dir, "$id.json"))
            } catch (e: Exception) {
                Log.w("AgentCallReceiver", "could not write the answer to $method: ${e.message}")
            }
        }
    }
}
