// Stand-in for the guest agent (part of the Linux runtime pack, not rebuilt here). The app queues
// requests as session/agent/calls/<id>.json and waits for answers/<id>.json (agent.AgentGuest).
// It answers, from the guest state a test sets:
//   "focus"       {"focusedApp": [focusedApp], "focusableApps": [focusedApp]} (0 for none)
//   "steam-eval"  the Steam client calls it knows: SteamClient.Apps.GetMyAchievementsForApp('<appid>')
//                 gives {"ok": true, "value": the client's answer as JSON text} from [achievements]
//                 (Steam's achievement records per app); any other expression {"ok": false}
//   "steam-selected" {"appId": [selectedApp]}, the app selected in Steam's library (0 for none)
//   "convar"      sets the gamescope console variable "name" to "value" in [convars]: {"ok": true}
//   "keyboard-route" keeps "route" (Steam's keyboard requests go to the app's keyboard) in
//                 [keyboardRoute]: {"ok": true}
//   anything else {"ok": false}
package stubs.runtime

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class AgentStandIn(private val dir: File) : AutoCloseable {
    @Volatile var focusedApp = 0L
    @Volatile var selectedApp = 0L
    @Volatile var keyboardRoute: Boolean? = null
    val convars = ConcurrentHashMap<String, Int>()
    val achievements = ConcurrentHashMap<Long, JSONArray>()
    @Volatile private var open = true
    private val achievementsCall = Regex("GetMyAchievementsForApp\\('(\\d+)'\\)")

    init {
        Thread({
            val calls = File(dir, "calls")
            val answers = File(dir, "answers")
            while (open) {
                calls.listFiles { f -> f.name.endsWith(".json") }?.forEach { call ->
                    val request = runCatching { JSONObject(call.readText()) }.getOrNull()
                    if (request != null && call.delete()) {
                        answers.mkdirs()
                        val part = File(answers, call.name + ".part")
                        part.writeText(answer(request).toString())
                        part.renameTo(File(answers, call.name))
                    }
                }
                Thread.sleep(20)
            }
        }, "agent-stand-in").apply { isDaemon = true; start() }
    }

    private fun answer(request: JSONObject): JSONObject = when (request.optString("kind")) {
        "focus" -> JSONObject().put("focusedApp", focusedApp).put("focusableApps", JSONArray().put(focusedApp))
        "steam-eval" -> achievementsCall.find(request.optString("expression"))?.groupValues?.get(1)?.toLong()
            ?.let { app -> achievements[app] }
            ?.let { list ->
                val value = JSONObject().put("result", 1).put("data", JSONObject().put("rgAchievements", list))
                JSONObject().put("ok", true).put("value", value.toString())
            } ?: JSONObject().put("ok", false)
        "steam-selected" -> JSONObject().put("appId", selectedApp)
        "convar" -> {
            convars[request.optString("name")] = request.optInt("value")
            JSONObject().put("ok", true)
        }
        "keyboard-route" -> {
            keyboardRoute = request.optBoolean("route")
            JSONObject().put("ok", true)
        }
        else -> JSONObject().put("ok", false)
    }

    override fun close() {
        open = false
    }
}
