// Stand-in for the Amazon Games part of the native store engine libstores (an outside library, not
// rebuilt here), set as StoresNative.engine. It answers the engine calls AmazonNative makes from a
// folder on this machine, <root>:
//   account.json                   {"code", "access_token", "refresh_token", "device_serial", "display_name"}
//   games/<product id>/entitlement.json   the entitlement (productId, entitlementId, title, art…)
//   games/<product id>/<version>/…        the build's files; the highest version is the one offered
// auth.signIn trades the redirect's openid.oa2.authorization_code for the tokens; the library and
// download calls check the access token; install copies the build's files into gameDir on its own
// thread, reporting progress, and completes with the launch program and the size.
package stubs.stores

import com.taldevik.launcher.stores.StoresNative
import com.taldevik.launcher.stores.amazon.AmazonNative
import java.io.File
import java.net.URLDecoder
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

class AmazonEngineStandIn(private val root: File) : StoresNative.Engine {
    private val account get() = JSONObject(File(root, "account.json").readText())
    private val handles = AtomicLong()
    private val cancels = HashMap<Long, AtomicBoolean>()

    private fun games(): List<JSONObject> = File(root, "games").listFiles().orEmpty().sortedBy { it.name }
        .mapNotNull { File(it, "entitlement.json").takeIf { f -> f.isFile }?.let { f -> JSONObject(f.readText()) } }

    private fun build(productId: String): File? =
        File(root, "games/$productId").listFiles()?.filter { it.isDirectory }?.maxByOrNull { it.name }

    private fun error(what: String) = JSONObject().put("error", what).toString()

    override fun call(engine: String, op: String, request: String): String? {
        if (engine != "amazon") return null
        val req = JSONObject(request)
        val acc = account
        val signedIn = req.optString("accessToken") == acc.getString("access_token")
        return when (op) {
            "auth.config" -> JSONObject().put("startUrl", "https://www.amazon.com/ap/signin?openid.return_to=https://www.amazon.com/ap/maplanding")
                .put("redirectPrefix", "https://www.amazon.com/ap/maplanding").put("webViewUserAgent", "AGSLauncher/1.0.0").toString()
            "auth.signIn" -> {
                val code = req.optString("redirectUrl").substringAfter('?', "").split('&')
                    .firstOrNull { it.startsWith("openid.oa2.authorization_code=") }?.substringAfter('=')?.let { URLDecoder.decode(it, "UTF-8") }
                if (code != acc.getString("code")) error("invalid_grant")
                else JSONObject().put("access_token", acc.getString("access_token")).put("refresh_token", acc.getString("refresh_token"))
                    .put("device_serial", acc.getString("device_serial")).put("client_id", "standin")
                    .put("expires_at", System.currentTimeMillis() + 3_600_000L).put("display_name", acc.getString("display_name")).toString()
            }
            "auth.refresh" -> if (req.optString("refreshToken") != acc.getString("refresh_token")) error("invalid_grant")
                else JSONObject().put("access_token", acc.getString("access_token")).put("expires_at", System.currentTimeMillis() + 3_600_000L).toString()
            "auth.deregister" -> JSONObject().toString()
            "library.entitlements" -> if (!signedIn || req.optString("deviceSerial") != acc.getString("device_serial")) error("unauthorized")
                else JSONObject().put("games", JSONArray(games())).put("total", games().size).toString()
            "download.lookup" -> {
                val game = games().firstOrNull { it.optString("entitlementId") == req.optString("entitlementId") }
                val version = game?.let { build(it.getString("productId")) }
                if (!signedIn || version == null) error("not_entitled")
                else JSONObject().put("downloadUrl", "https://gds.amazon.com/${game.getString("productId")}").put("versionId", version.name).toString()
            }
            else -> error("unknown op $op")
        }
    }

    override fun fetch(engine: String, op: String, request: String): ByteArray? = null

    override fun install(engine: String, request: String, listener: Any): Long {
        val req = JSONObject(request)
        val events = listener as AmazonNative.InstallListener
        val handle = handles.incrementAndGet()
        val stop = AtomicBoolean().also { synchronized(cancels) { cancels[handle] = it } }
        Thread({
            val product = req.optString("downloadUrl").substringAfterLast('/')
            val from = File(root, "games/$product/${req.optString("versionId")}")
            if (req.optString("accessToken") != account.getString("access_token") || !from.isDirectory) {
                return@Thread events.onComplete(false, false, "the build could not be read", "")
            }
            val files = copyBuild(from, File(req.getString("gameDir")), stop, events::onSizes, events::onProgress)
                ?: return@Thread events.onComplete(false, true, "", "")
            val total = files.sumOf { it.length() }
            val exe = files.map { it.relativeTo(from).path }.firstOrNull { it.endsWith(".exe", true) }.orEmpty()
            events.onComplete(true, false, "", JSONObject().put("launchExe", exe).put("totalBytes", total).toString())
        }, "amazon-engine-standin").start()
        return handle
    }

    override fun cancel(engine: String, handle: Long) {
        synchronized(cancels) { cancels[handle] }?.set(true)
    }
}
