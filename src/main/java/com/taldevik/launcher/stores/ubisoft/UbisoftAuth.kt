package com.taldevik.launcher.stores.ubisoft

import com.taldevik.launcher.stores.StoreHosts
import android.content.Context
import android.util.Log
import com.taldevik.launcher.session.SessionFiles
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAccounts
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/** Ubisoft Connect sign-in. The user signs in on the real web page in a WebView; once it reaches
 *  `logged-in.html`, that page's `localStorage` is read and the ticket found there is exchanged
 *  for a session through the `profiles/sessions` endpoint. */
object UbisoftAuth {

    class Session(
        val ticket: String,
        val sessionId: String,
        val profileId: String,
        val userId: String,
        val name: String,
        val expiresAt: Long,
        /** Connect "remember me" token, used to renew the session. */
        val rememberMe: String,
    )

    class Reply(val status: Int, val body: String, val headers: Map<String, String>) {
        val ok: Boolean get() = status in 200..299
    }

    const val SESSIONS = "https://public-ubiservices.ubi.com/v3/profiles/sessions"

    private const val REFRESH_MARGIN_MS = 10 * 60 * 1000L

    private const val TAG = "UbisoftAuth"

    val SIGN_IN_URLS = listOf("https://connect.ubisoft.com", "https://account.ubisoft.com", "https://ubisoft.com")

    /** App id of the web Connect sign-in page. */
    private const val WEB_APP_ID = "YOUR_UBISOFT_WEB_APP_ID"

    /** Genome id of the web Connect sign-in page. */
    private const val WEB_GENOME_ID = "YOUR_UBISOFT_GENOME_ID"
    private val loggedIn = "https://connect.ubisoft.com/logged-in.html?appId=$WEB_APP_ID&lang=en-US&genomeId=$WEB_GENOME_ID"

    val loginUrl = "https://connect.ubisoft.com/login?appId=$WEB_APP_ID&genomeId=$WEB_GENOME_ID&lang=en-US&nextUrl=${
        URLEncoder.encode(loggedIn, "UTF-8")
    }"

    /** True once navigation reaches the page whose storage carries the session. */
    fun isLoggedInPage(url: String) = url.startsWith("https://connect.ubisoft.com/logged-in.html")

    /** Returns the page's sign-in related `localStorage` entries as a JSON string. */
    const val PAGE_SCRIPT =
        "(function(){try{var o={};for(var i=0;i<localStorage.length;i++){" +
            "var k=localStorage.key(i);if(/loginData|rememberMe|lastProfile/i.test(k))o[k]=localStorage.getItem(k);}" +
            "return JSON.stringify(o);}catch(e){return '';}})()"

    private val lock = Any()

    /** Plain request to Ubiservices with the Ubisoft app headers; returns status, body and
     *  lower-cased headers. */
    internal fun request(
        url: String, method: String = "GET", authorization: String? = null,
        sessionId: String? = null, body: String? = null, extra: Map<String, String> = emptyMap(),
    ): Reply {
        val conn = (URL(StoreHosts.url(url)).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 25_000
            setRequestProperty("Ubi-AppId", UbisoftAuth.APP_ID)
            setRequestProperty("Ubi-RequestedPlatformType", "uplay")
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                    "(KHTML, like Gecko) Chrome/122.0.0.0 Safari/537.36",
            )
            if (authorization != null) setRequestProperty("Authorization", authorization)
            if (sessionId != null) setRequestProperty("Ubi-SessionId", sessionId)
            extra.forEach { (k, v) -> setRequestProperty(k, v) }
        }
        return try {
            if (body != null) {
                conn.doOutput = true
                conn.outputStream.use { it.write(body.toByteArray()) }
            }
            val status = conn.responseCode
            // `errorStream` can be null, and the body is then empty.
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.use { String(it.readBytes()) } ?: ""
            // The null key that carries the status line is dropped. Repeated headers are joined
            // with commas.
            val headers = conn.headerFields
                .mapNotNull { (k, v) -> k?.let { it.lowercase() to v } }
                .associate { (k, v) -> k to v.joinToString(",") }
            Reply(status, text, headers)
        } finally {
            // The connection is closed even when the request throws, and the exception still
            // reaches the caller.
            conn.disconnect()
        }
    }

    /** Create a session, echoing `Ubi-Challenge` if the first try comes back challenged. */
    private fun session(authorization: String): Reply {
        val body = JSONObject().put("rememberMe", true).toString()
        val first = request(SESSIONS, "POST", authorization, body = body)
        // The lookup uses lower case because `request` lower-cases every header name.
        val challenge = first.headers["ubi-challenge"] ?: return first
        return request(SESSIONS, "POST", authorization, body = body, extra = mapOf("Ubi-Challenge" to challenge))
    }

    /** Lenient parse of a sessions reply; null when it holds no ticket. */
    internal fun parseSession(body: String, rememberFallback: String = ""): Session? {
        val obj = runCatching { JSONObject(body) }.getOrNull() ?: return null
        // `optString` yields the text "null" for a JSON null, so that counts as no ticket just
        // like an empty string.
        val ticket = obj.optString("ticket").takeIf { it.isNotEmpty() && it != "null" } ?: return null
        return Session(
            ticket = ticket,
            sessionId = obj.optString("sessionId"),
            profileId = obj.optString("profileId"),
            userId = obj.optString("userId"),
            name = obj.optString("nameOnPlatform"),
            expiresAt = parseTime(obj.optString("expiration")),
            rememberMe = obj.optString("rememberMeTicket").takeIf { it.isNotEmpty() && it != "null" } ?: rememberFallback,
        )
    }

    /**
     * An expiration that neither parser accepts becomes one hour from now, for example now +
     * 3,600,000 ms, so the session is not treated as expired at once.
     */
    internal fun parseTime(s: String): Long =
        runCatching { OffsetDateTime.parse(s).toInstant().toEpochMilli() }
            .recoverCatching { Instant.parse(s).toEpochMilli() }
            .getOrElse { System.currentTimeMillis() + 60 * 60_000L }

    /** String values found in the storage dump, descending into nested JSON. */
    internal fun webValues(dump: String): Map<String, String> {
        val found = HashMap<String, String>()
        fun walk(o: Any?) {
            when (o) {
                is JSONObject -> for (k in o.keys()) {
                    val v = o.opt(k)
                    // The first value found for a key wins, and later duplicates are not stored.
                    // Empty strings and non-string values are walked instead, and walking a plain
                    // string does nothing.
                    if (v is String && v.isNotEmpty() && k !in found) {
                        // Values may themselves be JSON, so parse and recurse.
                        val nested = if (v.startsWith("{") || v.startsWith("[")) {
                            runCatching { JSONTokener(v).nextValue() }.getOrNull()
                        } else {
                            null
                        }
                        if (nested != null) walk(nested) else found[k] = v
                    } else {
                        walk(v)
                    }
                }

                is JSONArray -> for (i in 0 until o.length()) walk(o.opt(i))
            }
        }
        // When the dump decodes to a JSON string rather than an object, that string is parsed
        // again so the entries inside it are reached.
        walk(runCatching { JSONTokener(dump).nextValue() }.getOrNull().let {
            if (it is String) runCatching { JSONObject(it) }.getOrNull() else it
        })
        return found
    }

    /** Exchanges the page's `ticket` for a session, falling back to its `rememberMeTicket`.
     *  Returns an error text, or null on success. */
    fun completeWebSignIn(context: Context, dump: String): String? {
        val values = webValues(dump)
        val ticket = values["ticket"]
        val rememberWeb = values["rememberMeTicket"].orEmpty()

        val fromTicket = ticket?.let {
            session("ubi_v1 t=$it").let { reply ->
                parseSession(reply.body, rememberFallback = rememberWeb)
                    ?: run {
                        Log.w(TAG, "ticket exchange: ${reply.status} ${reply.body.take(200)}")
                        null
                    }
            }
        }
        // The remember-me token is tried only when no ticket was found or its exchange gave no
        // session. That fallback reply is not logged.
        val session = fromTicket ?: rememberWeb.takeIf { it.isNotEmpty() }?.let { rm ->
            // Fall back to the remember-me token.
            parseSession(session("rm_v1 t=$rm").body, rememberFallback = rm)
        } ?: return "no ticket"

        // The session is stored before `SessionFiles.ensureUbisoftService` is called.
        save(context, session)
        SessionFiles.ensureUbisoftService(context)
        return null
    }

    private fun save(ctx: Context, s: Session) {
        // An empty name costs one extra network request, and any failure there leaves the name
        // empty.
        val name = s.name.ifEmpty { profileName(s) }
        val payload = JSONObject()
            .put("access_token", s.ticket)
            .put("session_id", s.sessionId)
            .put("profile_id", s.profileId)
            .put("user_id", s.userId)
            .put("display_name", name)
            .put("expires_at", s.expiresAt)
            .put("remember_me", s.rememberMe)
        StoreAccounts.write(ctx.applicationContext, Store.UBISOFT, payload)
    }

    /** Best-effort display name when `/profiles/sessions` didn't provide one. */
    private fun profileName(s: Session): String = runCatching {
        JSONObject(request("https://public-ubiservices.ubi.com/v3/profiles/me", authorization = "ubi_v1 t=${s.ticket}", sessionId = s.sessionId).body)
            .optString("nameOnPlatform")
    }.getOrDefault("")

    fun load(context: Context): Session? {
        val o = StoreAccounts.read(context.applicationContext, Store.UBISOFT) ?: return null
        // A missing `expires_at` reads as 0, so such a session counts as expired and `current`
        // tries to renew it.
        val ticket = o.optString("access_token").takeIf { it.isNotEmpty() } ?: return null
        return Session(ticket, o.optString("session_id"), o.optString("profile_id"),
            o.optString("user_id"), o.optString("display_name"), o.optLong("expires_at"),
            o.optString("remember_me"))
    }

    /** The stored session, renewed through the remember-me token when it is close to expiry. */
    fun current(context: Context): Session? = synchronized(lock) {
        val s = load(context) ?: return@synchronized null
        // Renewal starts only when 10 minutes (600,000 ms) or less remain. Without a remember-me
        // token the stored session is returned as is, even when already expired.
        if (s.expiresAt - System.currentTimeMillis() > REFRESH_MARGIN_MS || s.rememberMe.isEmpty()) return@synchronized s

        // `session` can throw on network errors, so the call is wrapped here, while
        // `completeWebSignIn` lets the exception through.
        val renewed = runCatching { session("rm_v1 t=${s.rememberMe}") }.getOrNull()
            ?.let { parseSession(it.body, rememberFallback = s.rememberMe) }
        if (renewed == null) {
            Log.w(TAG, "remember-me renewal failed")
            // When renewal fails, the stored session is still returned while it has not expired,
            // and null after that.
            return@synchronized if (s.expiresAt > System.currentTimeMillis()) s else null
        }
        // Fill fields missing from the renewed session with the stored ones.
        save(
            context,
            Session(
                renewed.ticket,
                renewed.sessionId,
                renewed.profileId.ifEmpty { s.profileId },
                renewed.userId.ifEmpty { s.userId },
                renewed.name.ifEmpty { s.name },
                renewed.expiresAt,
                renewed.rememberMe,
            )
        )
        // Reading back from storage makes the result match what `save` wrote, including a name
        // fetched from `/profiles/me`.
        load(context)
    }

    fun signOut(context: Context) {
        // Taking the same lock as `current` keeps a sign-out from landing in the middle of a
        // renewal and its save.
        synchronized(lock) {
            StoreAccounts.clear(context.applicationContext, Store.UBISOFT)
        }
    }

    /** App id sent as `Ubi-AppId`. */
    const val APP_ID = "YOUR_UBISOFT_APP_ID"
}
