// Stand-in for the Microsoft Store catalogue the Xbox store reads (XboxCatalog through StoreNet), an
// outside server not rebuilt here; mounted by StoreServerStandIn under its StoreHosts base.
// displaycatalog.mp.microsoft.com/v7.0/products?bigIds=ID,ID&market=XX&languages=...: the products
// of those ids found in <root>/products/<ID>.json (DisplayCatalog product records: ProductId,
// ProductType, LocalizedProperties with the title and Images, DisplaySkuAvailabilities with the
// packages), as {"Products": [...]}; unknown ids are left out. A request without bigIds or a
// two-letter market is refused with 400, as the catalogue does.
package stubs.stores

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

class XboxStandIn(private val root: File) {
    fun attach(server: HttpServer) {
        server.createContext("/displaycatalog.mp.microsoft.com/v7.0/products") { ex -> ex.use { products(it) } }
    }

    private fun products(ex: HttpExchange) {
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val ids = query["bigIds"].orEmpty().split(',').filter { it.isNotBlank() }
        if (ids.isEmpty() || query["market"]?.matches(Regex("[A-Z]{2}")) != true) {
            return send(ex, 400, JSONObject().put("Message", "bigIds and market are required"))
        }
        val found = ids.mapNotNull { id -> File(root, "products/${id.uppercase()}.json").takeIf { it.isFile }?.let { JSONObject(it.readText()) } }
        send(ex, 200, JSONObject().put("Products", JSONArray(found)))
    }

    private fun send(ex: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
