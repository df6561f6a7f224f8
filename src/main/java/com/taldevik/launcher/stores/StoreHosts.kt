package com.taldevik.launcher.stores

/**
 * The one setting every store client reads its web addresses through. Unset (the default), an
 * address is used as written. When the system property `taldevik.stores.base` holds a base
 * address (for example a stand-in server on this machine, "http://localhost:8080"), every store
 * address `https://host/path?q` is sent to `<base>/host/path?q` instead, so one server can answer
 * for all store hosts.
 */
object StoreHosts {
    const val PROPERTY = "taldevik.stores.base"

    /** The base address in force, or null to use the real hosts. */
    @Volatile
    var base: String? = System.getProperty(PROPERTY)?.trim()?.trimEnd('/')?.ifEmpty { null }

    /** [url] as it should be requested. */
    fun url(url: String): String {
        val b = base ?: return url
        val rest = when {
            url.startsWith("https://") -> url.removePrefix("https://")
            url.startsWith("http://") -> url.removePrefix("http://")
            else -> return url
        }
        return "$b/$rest"
    }
}
