package com.taldevik.launcher.core

import android.content.Context
import android.content.SharedPreferences
import java.net.InetSocketAddress
import java.net.Proxy

/**
 * Where downloads go: straight to the URL ("direct"), through a chosen mirror ("mirror"), through
 * a user prefix ("custom"), or the direct URL first and then every mirror ("auto", the default).
 * An optional HTTP proxy ("host:port") applies to all of them. [init] loads the choice once at app
 * start, so [Downloader] can ask without a context.
 */
object DownloadSource {
    /** A mirror that serves a URL when the URL is appended to its [prefix]. */
    data class Mirror(val host: String, val prefix: String)

    /** The known mirrors. None ships with the app; a mirror needs its host and URL prefix here. */
    val MIRRORS: List<Mirror> = emptyList()

    private const val PREFS = "download-source"
    private var prefs: SharedPreferences? = null

    /** The route that last worked in "auto" mode, tried first next time; null after a failure. */
    @Volatile private var preferred: String? = null

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    /** Drops the source, mirror, prefix and proxy choices. */
    fun reset(context: Context) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit()
        preferred = null
    }

    /** One saved choice: "source", "mirror", "prefix" or "proxy". */
    fun get(context: Context, key: String, default: String): String =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, default) ?: default

    fun set(context: Context, key: String, value: String) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value.trim()).apply()
        preferred = null
    }

    private fun source(): String = prefs?.getString("source", "auto") ?: "auto"

    /** The URLs to try for [url], in order. */
    fun candidates(url: String): List<String> {
        val source = source()
        val routes = when (source) {
            "direct" -> listOf(url)
            "mirror" -> {
                val host = prefs?.getString("mirror", null)
                val mirror = MIRRORS.firstOrNull { it.host == host } ?: MIRRORS.firstOrNull()
                listOfNotNull(mirror?.let { it.prefix + url }, url)
            }
            "custom" -> {
                val prefix = prefs?.getString("prefix", null).orEmpty()
                if (prefix.isEmpty()) listOf(url) else listOf(prefix + url, url)
            }
            else -> listOf(url) + MIRRORS.map { it.prefix + url }
        }
        // In auto mode the route that worked last goes first.
        val first = preferred ?: return routes
        val index = routes.indexOfFirst { route -> routeOf(route, url) == first }
        return if (source != "auto" || index <= 0) routes
        else listOf(routes[index]) + routes.filterIndexed { i, _ -> i != index }
    }

    /** Remembers the route of [candidate], which just served a download. */
    fun succeeded(candidate: String) {
        preferred = MIRRORS.firstOrNull { candidate.startsWith(it.prefix) }?.prefix ?: ""
    }

    /** Every candidate failed: the next download starts from the direct URL again. */
    fun failed() {
        preferred = null
    }

    private fun routeOf(candidate: String, url: String): String =
        if (candidate == url) "" else candidate.removeSuffix(url)

    /** The configured HTTP proxy, or null to connect directly. */
    fun httpProxy(): Proxy? {
        val value = prefs?.getString("proxy", null)?.trim().orEmpty()
        val host = value.substringBeforeLast(':', "")
        val port = value.substringAfterLast(':', "").toIntOrNull() ?: return null
        if (host.isEmpty() || port !in 1..65535) return null
        return Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, port))
    }
}
