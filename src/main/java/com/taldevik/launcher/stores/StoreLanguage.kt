package com.taldevik.launcher.stores

import android.content.Context
import java.util.Locale

/** The language games are installed in. */
object StoreLanguage {
    /** Codes offered when the store lists none. */
    private val FALLBACK = listOf(
        "en-US", "de-DE", "fr-FR", "es-ES", "es-MX", "it-IT", "pt-BR", "pl-PL", "ru-RU",
        "ja-JP", "ko-KR", "zh-CN", "zh-TW", "tr-TR", "nl-NL", "cs-CZ",
    )

    /** Stores whose installs take a language. */
    fun selectable(store: Store): Boolean = store == Store.GOG || store == Store.EPIC

    /** The codes to offer before the store answers. */
    fun fallbackList(store: Store): List<String> = if (selectable(store)) FALLBACK else emptyList()

    /** The app's language, else the device's, as a tag like "en-US". */
    fun preferredCode(context: Context): String {
        val locale = context.resources.configuration.locales.get(0) ?: Locale.getDefault()
        return locale.toLanguageTag().ifEmpty { "en-US" }
    }

    /** The locale for [code], or for [preferredCode] when it is null or blank. */
    fun localeFor(code: String?, context: Context): Locale {
        val tag = code?.takeIf { it.isNotBlank() } ?: preferredCode(context)
        val locale = Locale.forLanguageTag(tag.replace('_', '-'))
        return if (locale.language.isEmpty()) Locale.US else locale
    }

    /**
     * The entry of [available] that best fits [wanted]: the same tag, then the same language,
     * then English, then the first.
     */
    fun pick(available: List<String>, wanted: String): String {
        if (available.isEmpty()) return wanted
        val w = Locale.forLanguageTag(wanted.replace('_', '-'))
        fun norm(s: String) = Locale.forLanguageTag(s.replace('_', '-'))
        return available.firstOrNull { norm(it) == w }
            ?: available.firstOrNull { norm(it).language == w.language }
            ?: available.firstOrNull { norm(it).language == "en" }
            ?: available.first()
    }

    /** "Deutsch (Deutschland)" style name of [code] in its own language, or "" when unknown. */
    fun displayName(code: String): String {
        val locale = Locale.forLanguageTag(code.replace('_', '-'))
        if (locale.language.isEmpty()) return ""
        return locale.getDisplayName(locale).replaceFirstChar { it.uppercase(locale) }
    }
}
