// Stand-in for the Steam part of the native store engine libstores (an outside library, not
// rebuilt here), set as StoresNative.engine. It answers the engine calls SteamEngine and
// SteamInstallJob make from a folder on this machine, <root>:
//   account.json                 {"user"}: the account the client's registry must name to sign in
//   apps/<app id>/app.json       an owned app (appId, name, type, installDir, buildId)
//   apps/<app id>/build/…        the app's files
// signIn reads the client's registry.vdf (its AutoLoginUser must be the account's user); library
// and plan need a signed-in session; install copies the build into
// <game library>/steamapps/common/<installDir> on its own thread and writes the app's manifest;
// uninstall removes both.
package stubs.stores

import com.taldevik.launcher.stores.StoresNative
import com.taldevik.launcher.stores.steam.SteamInstallListener
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

class SteamEngineStandIn(private val root: File) : StoresNative.Engine {
    @Volatile private var signedIn = false
    private val handles = AtomicLong()
    private val cancels = HashMap<Long, AtomicBoolean>()

    private fun app(appId: Int): JSONObject? = File(root, "apps/$appId/app.json").takeIf { it.isFile }?.let { JSONObject(it.readText()) }

    private fun ok() = JSONObject().put("ok", true)
    private fun failure(error: String) = JSONObject().put("ok", false).put("error", error).toString()

    override fun call(engine: String, op: String, request: String): String? {
        if (engine != "steam") return null
        val req = JSONObject(request)
        return when (op) {
            "signIn" -> {
                val user = File(req.optString("registry")).takeIf { it.isFile }?.readLines()
                    ?.firstOrNull { "\"AutoLoginUser\"" in it }?.substringAfter("\"AutoLoginUser\"")?.trim()?.trim('"')
                signedIn = user != null && user == JSONObject(File(root, "account.json").readText()).optString("user")
                if (signedIn) ok().toString() else failure("sign-in refused: no saved logon for this account")
            }
            "signOut" -> { signedIn = false; ok().toString() }
            "library" -> if (!signedIn) failure("not signed in") else ok().put("games", JSONArray(
                File(root, "apps").listFiles().orEmpty().mapNotNull { it.name.toIntOrNull()?.let(::app) })).toString()
            "plan" -> {
                val app = app(req.optInt("appId")) ?: return failure("not owned")
                if (!signedIn) return failure("not signed in")
                val size = File(root, "apps/${req.optInt("appId")}/build").walkTopDown().filter { it.isFile }.sumOf { it.length() }
                ok().put("installDir", app.optString("installDir")).put("downloadBytes", size).put("installBytes", size)
                    .put("buildId", app.optString("buildId")).put("linuxBuild", false).toString()
            }
            "uninstall" -> {
                val library = File(req.optString("gameLibraryHost"), "steamapps")
                val app = app(req.optInt("appId")) ?: return failure("unknown app")
                File(library, "common/${app.optString("installDir")}").deleteRecursively()
                File(library, "appmanifest_${req.optInt("appId")}.acf").delete()
                ok().toString()
            }
            else -> failure("unknown op $op")
        }
    }

    override fun fetch(engine: String, op: String, request: String): ByteArray? = null

    override fun install(engine: String, request: String, listener: Any): Long {
        if (engine != "steam") return 0L
        val req = JSONObject(request)
        val events = listener as SteamInstallListener
        val appId = req.optInt("appId")
        val app = app(appId)
        if (!signedIn || app == null) return 0L.also { events.onComplete(false, failure(if (app == null) "not owned" else "not signed in")) }
        val handle = handles.incrementAndGet()
        val stop = AtomicBoolean().also { synchronized(cancels) { cancels[handle] = it } }
        Thread({
            val from = File(root, "apps/$appId/build")
            val library = File(req.getString("gameLibraryHost"), "steamapps")
            val files = from.walkTopDown().filter { it.isFile }.toList()
            val total = files.sumOf { it.length() }
            var done = 0L
            for (f in files) {
                if (stop.get()) return@Thread events.onComplete(false, failure("cancelled"))
                f.copyTo(File(library, "common/${app.optString("installDir")}/${f.relativeTo(from).path}"), overwrite = true)
                done += f.length()
                events.onProgress(done, total, "downloading")
            }
            File(library, "appmanifest_$appId.acf").writeText(
                "\"AppState\"\n{\n\t\"appid\"\t\t\"$appId\"\n\t\"name\"\t\t\"${app.optString("name")}\"\n" +
                    "\t\"installdir\"\t\t\"${app.optString("installDir")}\"\n\t\"buildid\"\t\t\"${app.optString("buildId")}\"\n" +
                    "\t\"StateFlags\"\t\t\"4\"\n\t\"SizeOnDisk\"\t\t\"$total\"\n}\n")
            events.onComplete(true, ok().toString())
        }, "steam-engine-standin").start()
        return handle
    }

    override fun cancel(engine: String, handle: Long) {
        synchronized(cancels) { cancels[handle] }?.set(true)
    }
}
