// Stand-in for the Rockstar Games Launcher services (ROS, rgl-prod.ros.rockstargames.com), an
// outside server not rebuilt here; mounted by StoreServerStandIn under its StoreHosts base. It
// answers the sign-in method RockstarAuth calls, from <root>/account.json
// {"code", "ticket", "rockstar_id", "nickname"}:
//   POST /launcher/11/launcherservices/auth.asmx/CreateTicketScAuthToken2 (form: scAuthToken,
//   platformName, fingerprint): the account's ticket and RockstarAccount when scAuthToken is the
//   code the sign-in page gave; else Status 0 with an Error, as the services do.
//   POST /launcher/11/launcherservices/app.asmx/GetAppsAndPackages (form: ticket): the account's
//   apps (with their branches) and packages from <root>/owned.json {"apps": [{"id", "name",
//   "title_id", "branches": [{"id", "name", "build_id", "default", "access_token"}]}], "packages":
//   [{"title", "isFeatured"}]}, when the ticket is the account's; else Status 0 with an Error.
package stubs.stores

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

class RockstarStandIn(private val root: File) {
    fun attach(server: HttpServer) {
        server.createContext("/rgl-prod.ros.rockstargames.com/launcher/11/launcherservices/auth.asmx/CreateTicketScAuthToken2") { ex ->
            ex.use { ticket(it) }
        }
        server.createContext("/rgl-prod.ros.rockstargames.com/launcher/11/launcherservices/app.asmx/GetAppsAndPackages") { ex ->
            ex.use { apps(it) }
        }
    }

    private fun form(ex: HttpExchange) = ex.requestBody.readBytes().toString(Charsets.UTF_8).split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun xml(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun apps(ex: HttpExchange) {
        val account = JSONObject(File(root, "account.json").readText())
        if (ex.requestMethod != "POST" || form(ex)["ticket"] != account.getString("ticket")) {
            return send(ex, "<Status>0</Status><Error Code=\"AuthenticationFailed\" CodeEx=\"Ticket\"/>")
        }
        val owned = File(root, "owned.json").takeIf { it.isFile }?.let { JSONObject(it.readText()) } ?: JSONObject()
        val apps = owned.optJSONArray("apps") ?: JSONArray()
        val packages = owned.optJSONArray("packages") ?: JSONArray()
        val body = StringBuilder("<Status>1</Status><Result><Apps>")
        for (i in 0 until apps.length()) {
            val app = apps.getJSONObject(i)
            body.append("<App Id=\"${xml(app.getString("id"))}\" Name=\"${xml(app.getString("name"))}\" TitleId=\"${xml(app.optString("title_id"))}\"><Branches>")
            val branches = app.optJSONArray("branches") ?: JSONArray()
            for (j in 0 until branches.length()) {
                val b = branches.getJSONObject(j)
                body.append("<Branch Id=\"${xml(b.getString("id"))}\" Name=\"${xml(b.optString("name"))}\" BuildId=\"${xml(b.optString("build_id"))}\" " +
                    "IsDefault=\"${b.optBoolean("default")}\"><AccessToken>${xml(b.optString("access_token"))}</AccessToken></Branch>")
            }
            body.append("</Branches></App>")
        }
        body.append("</Apps><Packages>")
        for (i in 0 until packages.length()) body.append("<Package><PackageJson>${xml(packages.getJSONObject(i).toString())}</PackageJson></Package>")
        send(ex, body.append("</Packages></Result>").toString())
    }

    private fun ticket(ex: HttpExchange) {
        val form = ex.requestBody.readBytes().toString(Charsets.UTF_8).split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val account = JSONObject(File(root, "account.json").readText())
        if (ex.requestMethod != "POST" || form["scAuthToken"] != account.getString("code") ||
            form["platformName"] != "pcros" || form["fingerprint"].isNullOrEmpty()
        ) {
            return send(ex, "<Status>0</Status><Error Code=\"AuthenticationFailed\" CodeEx=\"ScAuthToken\"/>")
        }
        send(
            ex,
            "<Status>1</Status><Ticket>${account.getString("ticket")}</Ticket><RockstarAccount>" +
                "<RockstarId>${account.getString("rockstar_id")}</RockstarId><Nickname>${account.getString("nickname")}</Nickname>" +
                "</RockstarAccount>",
        )
    }

    private fun send(ex: HttpExchange, body: String) {
        val bytes = "<?xml version=\"1.0\" encoding=\"utf-8\"?><Response>$body</Response>".toByteArray()
        ex.responseHeaders.add("Content-Type", "text/xml; charset=utf-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
