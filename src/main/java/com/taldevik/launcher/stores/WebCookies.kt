package com.taldevik.launcher.stores

import android.net.Uri
import android.webkit.CookieManager

/**
 * Turns a CookieManager.getCookie() header into `name=; Max-Age=0; Path=…; Secure`
 * strings that expire each cookie for every given path, both host-only and with
 * `Domain=` set to [domain] (and to the host when it lies under [domain]).
 */
object WebCookies {

    /** One expiring cookie string per cookie name, path and domain variant. */
    fun expired(
        header: String?,
        domain: String,
        paths: List<String>,
        host: String? = null,
    ): List<String> {
        // The host becomes a second Domain= variant only when it ends with domain; a null host
        // adds none.
        val domains = listOfNotNull(domain, host?.takeIf { it.endsWith(domain) })
        // A null header gives no cookies. For "a=1; b=2; a=3", two paths and two domains, names a
        // and b give 6 strings each.
        return (header ?: "").split(';')
            .map { it.substringBefore('=').trim() }
            .filter(String::isNotEmpty)
            .distinct()
            .flatMap { name ->
                paths.flatMap { p ->
                    listOf("$name=; Max-Age=0; Path=$p; Secure") +
                        domains.map { d -> "$name=; Max-Age=0; Path=$p; Secure; Domain=$d" }
                }
            }
    }

    /** Expires the cookies of every url, then flushes and reports how many were written. */
    fun expire(urls: List<String>, domain: String, paths: List<String>, done: (Int) -> Unit) {
        val cookieManager = CookieManager.getInstance()
        val sets = urls.flatMap { url ->
            expired(cookieManager.getCookie(url), domain, paths, Uri.parse(url).host)
                .map { url to it }
        }
        // With nothing to set, no callback ever fires, so done is called here.
        if (sets.isEmpty()) { done(0); return }
        var remaining = sets.size
        for ((url, spec) in sets) {
            cookieManager.setCookie(url, spec) {
                // Counts down the callbacks so flush and done run once, after the last cookie is
                // written.
                if (--remaining == 0) { cookieManager.flush(); done(sets.size) }
            }
        }
    }
}
