package com.taldevik.launcher.core

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList
import java.util.Locale

/**
 * The app language the user chose in Settings, overriding the system language.
 *
 * TaldeVik ships 33 languages. By default an Android app follows the system
 * language and its resources come straight from `res/values-<locale>/`. Letting
 * the user pick a language that is not their system language needs a small
 * override: the choice is stored here and applied to the [Context] used for
 * rendering. The chosen tag is a [supported] entry (a BCP-47 language, optionally
 * with a region — `en`, `pt-BR`, `zh-CN`) or [SYSTEM] to follow the device.
 *
 * This is separate from [AppUiPrefs], which holds orientation and scale rather
 * than the language.
 */
object AppLanguage {
    private const val PREFS = "language"
    private const val KEY = "app_language"

    /** The sentinel for "follow the system language". */
    const val SYSTEM = ""

    /**
     * Every language tag a stored choice may hold, in the order listed.
     * Traditional Chinese has two tags: [supportedTag] folds HK / MO locales onto
     * `zh-HK` and other `zh-Hant` / TW locales onto `zh-TW`.
     */
    val supported = listOf(
        "en", "id", "ms", "cs", "da", "de", "es", "es-419", "fr", "it", "hu", "nl",
        "nb", "pl", "pt-BR", "pt-PT", "ro", "fi", "sv", "vi", "tr", "el", "bg", "ru",
        "uk", "ar", "hi", "th", "ja", "ko", "zh-CN", "zh-TW", "zh-HK",
    )

    /** Latin-American Spanish region codes, which fold onto `es-419` (the rest → `es`). */
    private val LATIN_AMERICA = setOf(
        "419", "AR", "BO", "BR", "BZ", "CL", "CO", "CR", "CU", "DO", "EC", "GT",
        "HN", "MX", "NI", "PA", "PE", "PR", "PY", "SV", "US", "UY", "VE",
    )

    /** The language tag the user chose, or [SYSTEM] to follow the device. A stored tag that is not in [supported] falls back to [SYSTEM]. */
    fun chosen(context: Context): String {
        val stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, SYSTEM) ?: SYSTEM
        // A stored tag no longer in supported, or any other stray value, reads as SYSTEM.
        return stored.takeIf { it in supported } ?: SYSTEM
    }

    /** Store the choice and apply its locale to the default locale and the application resources. */
    fun setChosen(context: Context, tag: String) {
        // An unlisted tag resets the choice to SYSTEM instead of being saved.
        val safe = tag.takeIf { it in supported } ?: SYSTEM
        // commit writes synchronously, so the choice is on disk before the locale is switched.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, safe).commit()

        // SYSTEM resolves through system(), which prefers the cached device locale, because the
        // current configuration may already carry an earlier override.
        val locale = if (safe.isEmpty()) system(context) else Locale.forLanguageTag(safe)
        // Locale.setDefault changes the process-wide default used by formatting, not only these
        // resources.
        Locale.setDefault(locale)
        val app = context.applicationContext
        @Suppress("DEPRECATION")
        app.resources.updateConfiguration(
            Configuration(app.resources.configuration).apply { setLocales(LocaleList(locale)) },
            app.resources.displayMetrics,
        )
    }

    /** The device's own first language locale — what "Default" follows when the user has not chosen an override. */
    fun system(context: Context): Locale =
        cachedSystem ?: context.resources.configuration.locales[0] ?: Locale.getDefault()

    /** The resolved effective locale (the override, or the system default). Default to the system language when unset. */
    fun effective(context: Context): Locale {
        val chosen = chosen(context)
        return if (chosen.isNotEmpty()) Locale.forLanguageTag(chosen) ?: system(context) else system(context)
    }

    // Cache the device's own language (NOT the override-applied one) the first
    // time we see a context, so AUTO can always follow the system even after the
    // user locks the UI to a fixed language.
    @Volatile private var cachedSystem: Locale? = null

    /** Capture the device's own language from a raw base context, before any wrapping can override it. */
    fun noteSystem(base: Context) {
        // Only the first call stores a locale; later device changes reach the cache through
        // systemChanged.
        if (cachedSystem == null) cachedSystem = base.resources.configuration.locales[0]
    }

    /**
     * Wrap an activity base [Context] with the chosen locale, so every `getString`,
     * `getResources`, and `LayoutInflater` resolves to the chosen language.
     * Returns [base] unchanged when the device language is followed.
     */
    fun wrap(base: Context): Context {
        // Cache the system locale before updateConfiguration pollutes it with an override.
        noteSystem(base)
        val chosenTag = chosen(base)
        // Following the device means no override, and the default locale is left alone.
        if (chosenTag.isEmpty()) return base
        val locale = Locale.forLanguageTag(chosenTag)
        Locale.setDefault(locale)
        // Returns a new context carrying the locale; base keeps its own configuration.
        return base.createConfigurationContext(language(locale))
    }

    /** Apply the chosen locale to an activity as an override configuration; does nothing when the device language is followed. */
    fun applyTo(activity: Activity, base: Context) {
        noteSystem(base)
        val chosenTag = chosen(base)
        if (chosenTag.isEmpty()) return
        val locale = Locale.forLanguageTag(chosenTag)
        Locale.setDefault(locale)
        // applyOverrideConfiguration only works before the activity first uses its resources,
        // because ContextThemeWrapper throws afterwards, so this must run early in the activity's
        // setup.
        activity.applyOverrideConfiguration(language(locale))
    }

    /** Call from [Activity.onConfigurationChanged]: keep the device's OWN (non-overridden) language cached, so AUTO never falls back to a stale or overridden value after the system locale changes. */
    fun systemChanged(config: Configuration) {
        // A null first entry leaves the cached locale as it was.
        config.locales[0]?.let { cachedSystem = it }
    }

    /**
     * A blank Configuration where only the locale is meant to differ. wrap passes it to
     * createConfigurationContext, and applyTo uses it as the override.
     */
    private fun language(locale: Locale) =
        Configuration().apply {
            fontScale = 0f          // 0 leaves the font scale unset, so only the locale is overridden
            setLocales(LocaleList(locale))
        }

    // ---- Language names, derived from a locale ----
    //
    // supportedTag collapses a device/chosen locale onto the shipped tag,
    // or returns null when the language is not in the shipped list.
    // displayName returns a native (autonym) name for it, e.g.
    // "Português (Brasil)" for a pt-BR locale.
    fun supportedTag(locale: Locale): String? = when (locale.language) {
        // Direct matches against the supported set.
        "en" -> "en"
        "vi" -> "vi"
        "ja" -> "ja"
        "ko" -> "ko"
        "th" -> "th"
        "zh" -> when {
            // Order matters. Script Hans is checked first, so zh-Hans-HK gives zh-CN. HK/MO come
            // next, so zh-Hant-HK gives zh-HK. Then Hant or TW gives zh-TW, and a bare zh falls to
            // zh-CN.
            locale.script == "Hans" -> "zh-CN"
            locale.country == "HK" || locale.country == "MO" -> "zh-HK"
            locale.script == "Hant" || locale.country == "TW" -> "zh-TW"
            else -> "zh-CN"
        }
        "pt" -> if (locale.country.isEmpty() || locale.country == "BR") "pt-BR" else "pt-PT"
        "fr" -> "fr"
        "ro" -> "ro"
        "de" -> "de"
        "hi" -> "hi"
        "pl" -> "pl"
        "nb" -> "nb"
        "cs" -> "cs";          "el" -> "el";          "ar" -> "ar"
        "bg" -> "bg";          "hu" -> "hu";          "nl" -> "nl"
        "ru" -> "ru";          "fi" -> "fi";          "sv" -> "sv"
        "da" -> "da";          "it" -> "it";          "tr" -> "tr"
        "uk" -> "uk"        // Ukrainian
        "id", "in" -> "id"  // "in" is Android's legacy code for Indonesian

        "es" -> if (locale.country in LATIN_AMERICA) "es-419" else "es"
        "ms" -> "ms"

        else -> null // not a shipped language
    }

    /**
     * A name for [locale] in its own language: the autonym from [nativeName] for a
     * shipped language, otherwise the locale's own display language with its first
     * letter capitalized.
     */
    fun displayName(locale: Locale): String {
        val tag = supportedTag(locale)
        return if (tag != null) {
            nativeName(tag)
        } else {
            // An unshipped language such as "sw" is named in its own display language, with the
            // first letter titlecased by that locale's rules.
            locale.getDisplayLanguage(locale).replaceFirstChar { it.titlecase(locale) }
        }
    }

    /** The language name for a shipped tag as its autonym. */
    fun nativeName(tag: String): String = when (tag) {
        "en" -> "English"
        "id" -> "Bahasa Indonesia"
        "ms" -> "Bahasa Melayu"
        "cs" -> "Čeština"
        "da" -> "Dansk"
        "de" -> "Deutsch"
        "es" -> "Español (España)"
        "es-419" -> "Español (Latinoamérica)"
        "fr" -> "Français"
        "it" -> "Italiano"
        "hu" -> "Magyar"
        "nl" -> "Nederlands"
        "nb" -> "Norsk bokmål"
        "pl" -> "Polski"
        "pt-BR" -> "Português (Brasil)"
        "pt-PT" -> "Português (Portugal)"
        "ro" -> "Română"
        "fi" -> "Suomi"
        "sv" -> "Svenska"
        "vi" -> "Tiếng Việt"
        "tr" -> "Türkçe"
        "el" -> "Ελληνικά"
        "bg" -> "Български"
        "ru" -> "Русский"
        "uk" -> "Українська"
        "ar" -> "العربية"
        "hi" -> "हिन्दी"
        "th" -> "ไทย"
        "ja" -> "日本語"
        "ko" -> "한국어"
        "zh-CN" -> "简体中文"
        "zh-TW" -> "繁體中文（台灣）"
        "zh-HK" -> "繁體中文（香港）"
        else -> Locale.forLanguageTag(tag).getDisplayName(Locale.forLanguageTag(tag))
    }
}
