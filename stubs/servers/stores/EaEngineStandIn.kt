// Stand-in for the EA part of the native store engine libstores (an outside library, not rebuilt
// here), set as StoresNative.engine. It answers the engine calls EaNative makes (EaSizes,
// EaInstaller, EaCloud) from a folder on this machine, <root>:
//   account.json                  {"access_token"}
//   builds/<host>/<path>/…        the files of the build at https://<host>/<path> (a download URL)
//   cloud/<content id>/<name>     the account's cloud saves of a game (written by uploads)
// zip.size and install read the build a download URL names; install copies its files into
// gameDir on its own thread. The cloud calls check the access token; cloud.read takes the link
// cloud.list handed out.
package stubs.stores

import com.taldevik.launcher.stores.StoresNative
import com.taldevik.launcher.stores.amazon.AmazonNative
import java.io.File
import java.util.Base64
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

class EaEngineStandIn(private val root: File) : StoresNative.Engine {
    private val handles = AtomicLong()
    private val cancels = HashMap<Long, AtomicBoolean>()

    /** The build folder of a download URL, or null for one that names none. */
    private fun build(url: String): File? = File(root, "builds/" + url.substringAfter("://", "")).takeIf {
        it.isDirectory && it.canonicalPath.startsWith(File(root, "builds").canonicalPath + File.separator)
    }

    private fun files(dir: File) = dir.walkTopDown().filter { it.isFile }.toList()

    private fun cloud(contentId: String): File? = File(root, "cloud/$contentId").takeIf { contentId.isNotEmpty() && '/' !in contentId && contentId != ".." }

    private fun error(what: String) = JSONObject().put("error", what).toString()

    override fun call(engine: String, op: String, request: String): String? {
        if (engine != "ea") return null
        val req = JSONObject(request)
        if (op == "zip.size") return build(req.optString("url"))?.let { b -> JSONObject().put("totalBytes", files(b).sumOf { it.length() }).toString() } ?: error("not_found")
        if (op == "cloud.read") return File(root, req.optString("url")).takeIf { it.isFile && it.canonicalPath.startsWith(File(root, "cloud").canonicalPath) }
            ?.let { JSONObject().put("data", Base64.getEncoder().encodeToString(it.readBytes())).toString() } ?: error("not_found")
        if (req.optString("accessToken") != JSONObject(File(root, "account.json").readText()).getString("access_token")) return error("invalid_token")
        val dir = cloud(req.optString("contentId")) ?: return error("no_cloud_saves")
        return when (op) {
            "cloud.list" -> JSONObject().put("files", JSONArray(dir.takeIf { it.isDirectory }?.let(::files).orEmpty().map { f ->
                JSONObject().put("name", f.relativeTo(dir).path).put("modified", f.lastModified())
                    .put("md5", java.security.MessageDigest.getInstance("MD5").digest(f.readBytes()).joinToString("") { "%02x".format(it) })
                    .put("readLink", f.relativeTo(root).path)
            })).toString()
            "cloud.write" -> {
                val file = File(dir, req.getString("name")).takeIf { it.canonicalPath.startsWith(dir.canonicalPath + File.separator) } ?: return error("bad_name")
                file.parentFile!!.mkdirs()
                file.writeBytes(Base64.getDecoder().decode(req.getString("data")))
                file.setLastModified(req.optLong("modified", System.currentTimeMillis()))
                JSONObject().put("modified", file.lastModified()).toString()
            }
            else -> error("unknown op $op")
        }
    }

    override fun fetch(engine: String, op: String, request: String): ByteArray? = null

    override fun install(engine: String, request: String, listener: Any): Long {
        if (engine != "ea") return 0L
        val req = JSONObject(request)
        val events = listener as AmazonNative.InstallListener
        val from = build(req.optString("url")) ?: return 0L.also { events.onComplete(false, false, "the build could not be read", "") }
        val handle = handles.incrementAndGet()
        val stop = AtomicBoolean().also { synchronized(cancels) { cancels[handle] = it } }
        Thread({
            val files = copyBuild(from, File(req.getString("gameDir")), stop, events::onSizes, events::onProgress)
                ?: return@Thread events.onComplete(false, true, "", "")
            val total = files.sumOf { it.length() }
            events.onComplete(true, false, "", JSONObject().put("totalBytes", total).toString())
        }, "ea-engine-standin").start()
        return handle
    }

    override fun cancel(engine: String, handle: Long) {
        synchronized(cancels) { cancels[handle] }?.set(true)
    }
}
