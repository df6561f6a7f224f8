// Stand-in for the Rockstar Games Launcher services (ROS, rgl-prod.ros.rockstargames.com), an
// outside server not rebuilt here; mounted by StoreServerStandIn under its StoreHosts base. It
// answers the sign-in method RockstarAuth calls, from <root>/account.json
// {"code", "ticket", "rockstar_id", "nickname"}:
//   POST /launcher/11/launcherservices/auth.asmx/CreateTicketScAuthToken2 (form: scAuthToken,
//   platformName, fingerprint): the account's ticket and RockstarAccount when scAuthToken is the
//   code the sign-in page gave; else Status 0 with an Error, as the services do.
package stubs.stores

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.URLDecoder
import org.json.JSONObject

class RockstarStandIn(private val root: File) {
    fun attach(server: HttpServer) {
        server.createContext("/rgl-prod.ros.rockstargames.com/launcher/11/launcherservices/auth.asmx/CreateTicketScAuthToken2") { ex ->
            ex.use { ticket(it) }
        }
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
