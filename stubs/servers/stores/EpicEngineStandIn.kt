// Stand-in for the Epic Games part of the native store engine libstores (an outside library, not
// rebuilt here), set as StoresNative.engine. It answers the engine calls the Epic library and
// achievements make, from a folder on this machine, <root>:
//   account.json                      {"access_token", "account_id"}
//   games/<app name>/record.json      the owned record (appName, namespace, catalogItemId)
//   games/<app name>/details.json     the catalogue details (title, developer…)
//   games/<app name>/achievements.json  the game's achievements (id, name, description, hidden)
//   games/<app name>/unlocked.txt     the ids the account has unlocked, one a line
// Every call checks the access token; achievements are read by the game's namespace.
package stubs.stores

import com.taldevik.launcher.stores.StoresNative
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class EpicEngineStandIn(private val root: File) : StoresNative.Engine {
    private val account get() = JSONObject(File(root, "account.json").readText())

    private fun games(): List<File> = File(root, "games").listFiles().orEmpty().filter { it.isDirectory }.sortedBy { it.name }

    private fun record(dir: File) = JSONObject(File(dir, "record.json").readText())

    override fun call(engine: String, op: String, request: String): String? {
        if (engine != "epic") return null
        val req = JSONObject(request)
        if (req.optString("accessToken") != account.getString("access_token")) return JSONObject().put("error", "invalid_token").put("signIn", true).toString()
        return when (op) {
            "library.owned" -> JSONObject().put("records", JSONArray(games().map { record(it) })).toString()
            "catalog.details" -> games().firstOrNull { record(it).optString("catalogItemId") == req.optString("catalogItemId") }
                ?.let { JSONObject().put("details", JSONObject(File(it, "details.json").readText())).toString() }
                ?: JSONObject().put("error", "not_found").toString()
            "achievements" -> {
                val dir = games().firstOrNull { record(it).optString("namespace") == req.optString("namespace") }
                    ?: return JSONObject().put("error", "not_found").toString()
                if (req.optString("accountId") != account.getString("account_id")) return JSONObject().put("error", "wrong_account").toString()
                val unlocked = File(dir, "unlocked.txt").takeIf { it.isFile }?.readLines().orEmpty().map { it.trim() }.toSet()
                val all = JSONArray(File(dir, "achievements.json").readText())
                JSONObject().put("list", JSONArray((0 until all.length()).map { i ->
                    val a = JSONObject(all.getJSONObject(i).toString())
                    a.put("unlocked", a.optString("id") in unlocked)
                })).toString()
            }
            else -> JSONObject().put("error", "unknown op $op").toString()
        }
    }

    override fun fetch(engine: String, op: String, request: String): ByteArray? = null

    override fun install(engine: String, request: String, listener: Any): Long = 0L

    override fun cancel(engine: String, handle: Long) = Unit
}
