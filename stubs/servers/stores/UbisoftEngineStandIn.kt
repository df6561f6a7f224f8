// Stand-in for the Ubisoft part of the native store engine libstores (an outside library, not
// rebuilt here), set as StoresNative.engine. It answers the engine calls UbisoftNative makes from
// the same folder UbisoftStandIn serves, <root>:
//   account.json                        the session ("session_ticket", "session_id", "profile_id")
//   products/<product id>/product.json  an owned product record (productId, spaceId, productType,
//                                       configuration, manifest)
//   products/<product id>/<manifest>/…  the files of that manifest's build
//   cloud/<product id>/slots/<name>     the cloud slots UbisoftStandIn keeps
// Every call checks the session. "owned" lists the product records; "cloud-urls" signs slot
// addresses on UbisoftStandIn (through StoreHosts) for an owned product; install copies the
// manifest's files into the request's folder on its own thread.
package stubs.stores

import com.taldevik.launcher.stores.StoreHosts
import com.taldevik.launcher.stores.StoresNative
import com.taldevik.launcher.stores.amazon.AmazonNative
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

class UbisoftEngineStandIn(private val root: File) : StoresNative.Engine {
    private val account get() = JSONObject(File(root, "account.json").readText())
    private val handles = AtomicLong()
    private val cancels = HashMap<Long, AtomicBoolean>()

    private fun products(): List<JSONObject> = File(root, "products").listFiles().orEmpty().sortedBy { it.name }
        .mapNotNull { File(it, "product.json").takeIf { f -> f.isFile }?.let { f -> JSONObject(f.readText()) } }

    private fun inSession(req: JSONObject) = req.optString("ticket") == account.getString("session_ticket") &&
        req.optString("sessionId") == account.getString("session_id")

    private fun error(what: String) = JSONObject().put("error", what).toString()

    override fun call(engine: String, op: String, request: String): String? {
        if (engine != "ubisoft") return null
        val req = JSONObject(request)
        if (!inSession(req)) return error("invalid session")
        return when (op) {
            "owned" -> JSONObject().put("games", JSONArray(products())).toString()
            "cloud-urls" -> {
                val product = req.optLong("productId")
                if (products().none { it.optLong("productId") == product }) return error("not owned")
                val items = req.getJSONArray("items")
                JSONObject().put("requests", JSONArray((0 until items.length()).map { i ->
                    val name = items.getJSONObject(i).getString("name")
                    val path = "/v1/profiles/${account.getString("profile_id")}/slots/$product/$name"
                    JSONObject().put("url", StoreHosts.url("https://public-ubiservices.ubi.com$path?sig=${UbisoftStandIn.sign(account, path)}"))
                })).toString()
            }
            else -> error("unknown op $op")
        }
    }

    override fun fetch(engine: String, op: String, request: String): ByteArray? = null

    override fun install(engine: String, request: String, listener: Any): Long {
        if (engine != "ubisoft") return 0L
        val req = JSONObject(request)
        val events = listener as AmazonNative.InstallListener
        val from = File(root, "products/${req.optLong("productId")}/${req.optString("manifest")}")
        if (!inSession(req) || req.optString("manifest").isEmpty() || !from.isDirectory) {
            return 0L.also { events.onComplete(false, false, "the manifest could not be read", "") }
        }
        val handle = handles.incrementAndGet()
        val stop = AtomicBoolean().also { synchronized(cancels) { cancels[handle] = it } }
        Thread({
            val files = copyBuild(from, File(req.getString("folder")), stop, events::onSizes, events::onProgress)
                ?: return@Thread events.onComplete(false, true, "", "")
            events.onComplete(true, false, "", JSONObject().toString())
        }, "ubisoft-engine-standin").start()
        return handle
    }

    override fun cancel(engine: String, handle: Long) {
        synchronized(cancels) { cancels[handle] }?.set(true)
    }
}
