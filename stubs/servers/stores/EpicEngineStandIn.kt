// Stand-in for the Epic Games part of the native store engine libstores (an outside library, not
// rebuilt here), set as StoresNative.engine. It answers the engine calls the Epic library and
// achievements make, from a folder on this machine, <root>:
//   account.json                      {"access_token", "account_id"}
//   games/<app name>/record.json      the owned record (appName, namespace, catalogItemId)
//   games/<app name>/details.json     the catalogue details (title, developer…)
//   games/<app name>/achievements.json  the game's achievements (id, name, description, hidden)
//   games/<app name>/unlocked.txt     the ids the account has unlocked, one a line
//   games/<app name>/attributes.json  the catalogue's custom attributes by name (CloudSaveFolder…)
//   games/<app name>/builds/<version>/…  the build's files; the highest version is the one offered
//   cloud/<account id>/<app name>/…   the account's cloud saves of the game (written by uploads)
// Every call but the sign-in ones and launch.args checks the access token; achievements are read by the game's
// namespace. auth.signIn trades the redirect's code (account.json "code") for the tokens,
// auth.refresh the refresh token; install copies the offered build into gameDir on its own thread.
// Cloud links are the files' paths under <root>, read by fetch and written by send.
package stubs.stores

import com.taldevik.launcher.stores.StoresNative
import com.taldevik.launcher.stores.epic.EpicNative
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

class EpicEngineStandIn(private val root: File) : StoresNative.Engine {
    private val account get() = JSONObject(File(root, "account.json").readText())

    private fun games(): List<File> = File(root, "games").listFiles().orEmpty().filter { it.isDirectory }.sortedBy { it.name }

    private fun record(dir: File) = JSONObject(File(dir, "record.json").readText())

    override fun call(engine: String, op: String, request: String): String? {
        if (engine != "epic") return null
        val req = JSONObject(request)
        open(op, req)?.let { return it.toString() }
        if (req.optString("accessToken") != account.getString("access_token")) return JSONObject().put("error", "invalid_token").put("signIn", true).toString()
        val game = games().firstOrNull { it.name == req.optString("appName") }
        return when (op) {
            "build.info" -> game?.let(::build)?.let { JSONObject().put("info", JSONObject().put("appName", game.name).put("buildVersion", it.name)) }
                ?.toString() ?: JSONObject().put("error", "not_owned").toString()
            "catalog.attribute" -> games().firstOrNull { record(it).optString("catalogItemId") == req.optString("catalogItemId") }
                ?.let { File(it, "attributes.json") }?.takeIf { it.isFile }?.let { JSONObject(it.readText()) }
                ?.takeIf { it.has(req.optString("name")) }?.let { JSONObject().put("value", it.getString(req.optString("name"))).toString() }
                ?: JSONObject().put("unknown", true).toString()
            "cloud.list" -> {
                val dir = cloud(req) ?: return JSONObject().put("error", "not_owned").toString()
                JSONObject().put("files", JSONArray(dir.walkTopDown().filter { it.isFile }.map { f ->
                    JSONObject().put("name", f.relativeTo(dir).path).put("modified", f.lastModified())
                        .put("hash", md5(f.readBytes())).put("readLink", f.relativeTo(root).path)
                }.toList())).toString()
            }
            "cloud.writeLinks" -> {
                val dir = cloud(req) ?: return JSONObject().put("error", "not_owned").toString()
                val names = req.getJSONArray("names")
                JSONObject().put("links", JSONObject((0 until names.length()).associate { names.getString(it) to File(dir, names.getString(it)).relativeTo(root).path })).toString()
            }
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

    /** The calls that need no access token (sign-in, launch arguments); null for the others. */
    private fun open(op: String, req: JSONObject): JSONObject? {
        val acc = account
        val tokens = JSONObject().put("access_token", acc.getString("access_token")).put("refresh_token", acc.optString("refresh_token"))
            .put("account_id", acc.getString("account_id")).put("display_name", acc.optString("display_name"))
            .put("expires_at", System.currentTimeMillis() + 3_600_000L)
        return when (op) {
            "auth.config" -> JSONObject().put("startUrl", "https://www.epicgames.com/id/login?redirectUrl=https%3A%2F%2Fwww.epicgames.com%2Fid%2Fapi%2Fredirect")
                .put("redirectPrefix", "https://www.epicgames.com/id/api/redirect").put("webViewUserAgent", "EpicGamesLauncher")
            "auth.codeFromPage" -> JSONObject().put("code", req.optString("text").substringAfter("code=", "").substringBefore('&'))
            "auth.signIn" -> if (req.optString("code") == acc.optString("code")) tokens else JSONObject().put("error", "invalid_grant")
            "auth.refresh" -> if (req.optString("refreshToken") == acc.optString("refresh_token")) tokens else JSONObject().put("error", "invalid_grant")
            "locale" -> JSONObject().put("tags", JSONArray()).put("launchLocale", req.optString("language").ifEmpty { "en" })
            "launch.args" -> JSONObject().put("args", JSONArray().put("-AUTH_TYPE=exchangecode").put("-epicapp=${req.optString("appName")}")
                .put("-epicuserid=${req.optString("accountId")}").put("-epiclocale=${req.optString("locale")}"))
            else -> null
        }
    }

    /** The highest build of a game folder. */
    private fun build(dir: File): File? = File(dir, "builds").listFiles()?.filter { it.isDirectory }?.maxByOrNull { it.name }

    /** The account's cloud folder of the owned game the request names. */
    private fun cloud(req: JSONObject): File? {
        if (req.optString("accountId") != account.getString("account_id")) return null
        return games().firstOrNull { it.name == req.optString("appName") }?.let { File(root, "cloud/${req.optString("accountId")}/${it.name}") }
    }

    /** A cloud link's file: a path inside <root>/cloud. */
    private fun linked(request: String): File? = File(root, JSONObject(request).optString("url")).takeIf {
        it.canonicalPath.startsWith(File(root, "cloud").canonicalPath + File.separator)
    }

    private fun md5(bytes: ByteArray) = java.security.MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

    override fun fetch(engine: String, op: String, request: String): ByteArray? =
        if (engine == "epic" && op == "cloud.read") linked(request)?.takeIf { it.isFile }?.readBytes() else null

    override fun send(engine: String, op: String, request: String, body: ByteArray): String? {
        if (engine != "epic" || op != "cloud.write") return null
        val file = linked(request) ?: return JSONObject().put("error", "bad_link").toString()
        file.parentFile?.mkdirs()
        file.writeBytes(body)
        return JSONObject().toString()
    }

    private val handles = AtomicLong()
    private val cancels = HashMap<Long, AtomicBoolean>()

    override fun install(engine: String, request: String, listener: Any): Long {
        if (engine != "epic") return 0L
        val req = JSONObject(request)
        val events = listener as EpicNative.InstallListener
        val info = req.getJSONObject("info")
        val from = File(root, "games/${info.optString("appName")}/builds/${info.optString("buildVersion")}")
        if (!from.isDirectory) return 0L.also { events.onComplete(false, false, "no such build", "") }
        val handle = handles.incrementAndGet()
        val stop = AtomicBoolean().also { synchronized(cancels) { cancels[handle] = it } }
        Thread({
            val files = copyBuild(from, File(req.getString("gameDir")), stop, events::onSizes, events::onProgress)
                ?: return@Thread events.onComplete(false, true, "", "")
            val total = files.sumOf { it.length() }
            val exe = files.map { it.relativeTo(from).path }.firstOrNull { it.endsWith(".exe", true) }.orEmpty()
            events.onComplete(true, false, "", JSONObject().put("launchExe", exe).put("buildVersion", from.name)
                .put("deploymentId", "standin-${from.name}").put("diskBytes", total).toString())
        }, "epic-engine-standin").start()
        return handle
    }

    override fun cancel(engine: String, handle: Long) {
        synchronized(cancels) { cancels[handle] }?.set(true)
    }
}
