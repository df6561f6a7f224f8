// Stand-in for the guest agent's SteamVR calls (the agent runs inside the guest, which is not
// started here). The app queues each call as `<session root>/agent/calls/<id>.json` and waits for
// `agent/answers/<id>.json` (agent.AgentGuest.call). This stand-in takes the calls of kind "vr"
// and answers them as the agent does: "status" with the driver, installed and running flags;
// "start" and "stop" run SteamVR up or down and answer exitCode 0. Calls of other kinds are left
// for their callers' time-outs. Each vr action taken is recorded in [actions].
package stubs.runtime

import android.content.Context
import com.taldevik.launcher.agent.AgentGuest
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class SteamVrAgentStandIn(context: Context) : AutoCloseable {
    val actions = CopyOnWriteArrayList<String>()
    @Volatile var running = false
    @Volatile private var open = true
    private val base = AgentGuest.dir(context)

    init {
        Thread({
            while (open) {
                File(base, "calls").listFiles { f -> f.name.endsWith(".json") }.orEmpty().forEach(::answer)
                Thread.sleep(10)
            }
        }, "agent-stand-in").apply { isDaemon = true; start() }
    }

    private fun answer(call: File) {
        val request = runCatching { JSONObject(call.readText()) }.getOrNull() ?: return
        if (request.optString("kind") != "vr") return
        val action = request.optString("action")
        actions += action
        when (action) {
            "start" -> running = true
            "stop" -> running = false
        }
        val answer = if (action == "status") {
            JSONObject().put("ok", true).put("driver", true).put("installed", true).put("running", running)
        } else {
            JSONObject().put("ok", true).put("exitCode", 0)
        }
        call.delete()
        val answers = File(base, "answers").apply { mkdirs() }
        val part = File(answers, call.name + ".part").apply { writeText(answer.toString()) }
        part.renameTo(File(answers, call.name))
    }

    override fun close() {
        open = false
    }
}
