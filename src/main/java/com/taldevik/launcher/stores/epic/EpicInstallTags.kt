package com.taldevik.launcher.stores.epic

import java.util.Locale
import org.json.JSONObject

/**
 * Per-locale install tags and the launch locale token, as reported by the native layer's "locale" call.
 */
object EpicInstallTags {
    private class Answer(val locale: Locale, val tags: List<String>, val launchLocale: String)
    @Volatile private var last: Answer? = null

    /** Asks the native layer, reusing the cached answer while the locale stays the same. */
    private fun answer(locale: Locale): Answer? {
        // One cached answer only: asking for a different locale replaces it, so alternating
        // locales calls the native layer each time.
        last?.takeIf { it.locale == locale }?.let { return it }
        // A null reply is not cached, so the next call asks again.
        val raw = EpicNative.call("locale", JSONObject().put("language", locale.language).put("region", locale.country))
            ?: return null
        // A missing tags array gives an empty list, and blank entries are dropped.
        val tags = raw.optJSONArray("tags")?.let { arr -> List(arr.length()) { arr.optString(it) } }
            ?.filter { it.isNotEmpty() } ?: emptyList()
        // "en" is the fallback when the native layer gives no launch locale.
        val launchLocale = raw.optString("launchLocale", "en").ifEmpty { "en" }
        // Concurrent callers may both query; the last write wins.
        return Answer(locale, tags, launchLocale).also { last = it }
    }

    /** [locale]'s install tags; empty when the native layer has none. */
    fun tagsFor(locale: Locale): List<String> = answer(locale)?.tags ?: emptyList()

    /** [locale]'s launch locale token; "en" when the native layer has none. */
    fun launchLocale(locale: Locale): String = answer(locale)?.launchLocale ?: "en"

    /** The install tags for the device locale. */
    @JvmStatic
    fun tagsForDevice(): List<String> = tagsFor(Locale.getDefault())

    /** The launch locale token for the device locale. */
    fun launchLocale(): String = launchLocale(Locale.getDefault())
}
