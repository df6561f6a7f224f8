package com.taldevik.launcher.session

import java.util.Locale

/**
 * Derives the LANG for a launched desktop from the user's current locale.
 *
 * The result is the full `lang_REGION.UTF-8` form, or [DEFAULT] when the
 * language has no known region.
 *
 * [regions] is the fallback region for each supported language.
 *
 * Two languages get special handling:
 *  - `es` with the Latin American Steam language keeps a two-letter system
 *    country other than US, and otherwise uses MX.
 *  - `zh` picks its region through [chineseRegion], from the script first and
 *    the country second.
 */
object DesktopLocale {
    /** C locale with a UTF-8 codeset — the portable fallback baseline. */
    const val DEFAULT = "C.UTF-8"

    /**
     * Fallback region for each supported language. A language missing from this map makes lang()
     * return DEFAULT, unless it is es with the latam Steam language or zh.
     */
    private val regions = mapOf(
        "en" to "US", "id" to "ID", "ms" to "MY", "cs" to "CZ",
        "da" to "DK", "de" to "DE", "es" to "ES", "fr" to "FR",
        "it" to "IT", "hu" to "HU", "nl" to "NL", "nb" to "NO",
        "pl" to "PL", "pt" to "PT", "ro" to "RO", "fi" to "FI",
        "sv" to "SE", "vi" to "VN", "tr" to "TR", "el" to "GR",
        "bg" to "BG", "ru" to "RU", "uk" to "UA", "ar" to "EG",
        "hi" to "IN", "th" to "TH", "ja" to "JP", "ko" to "KR",
        "zh" to "CN",
    )

    /** System countries kept as-is for each language. A system region
     *  outside this set falls back to [regions]. */
    private val systemRegions = mapOf(
        "en" to setOf("US", "GB", "AU", "CA", "IN", "NZ", "IE", "ZA", "SG"),
        "fr" to setOf("FR", "CA", "BE", "CH", "LU"),
        "de" to setOf("DE", "AT", "CH", "LU"),
        "it" to setOf("IT", "CH"),
        "nl" to setOf("NL", "BE"),
        "pt" to setOf("PT", "BR"),
        "sv" to setOf("SE", "FI"),
        "ar" to setOf("EG", "SA", "AE", "MA", "DZ", "TN", "JO", "KW", "IQ"),
    )

    /** Traditional-Chinese regions; without a script they resolve to TW. */
    private val traditionalRegions = setOf("TW", "HK", "MO")

    fun lang(locale: Locale): String {
        val language = when (locale.language) {
            "in" -> "id"   // Android's legacy ISO code -> modern CLDR.
            "nn", "no" -> "nb" // Norwegian variants use the Bokmål locale.
            else -> locale.language
        }
        // Example: es-AR stays es_AR. es-US, a missing country and the three-character "419" all
        // become es_MX.
        val country = if (language == "es" && SteamLanguage.forLocale(locale) == "latam") {
            locale.country.takeIf { it.length == 2 && it != "US" } ?: "MX"
        } else if (language == "zh") {
            chineseRegion(locale)
        } else {
            // Example: en-GB keeps en_GB.UTF-8, en-DE falls back to en_US.UTF-8, and an unlisted
            // language such as "xx" returns DEFAULT.
            locale.country.takeIf { it in systemRegions[language].orEmpty() }
                ?: regions[language]
                ?: return DEFAULT
        }
        // Example: Locale("pt", "BR") gives "pt_BR.UTF-8".
        return "${language}_${country}.UTF-8"
    }

    /** Picks the Chinese region: an explicit script wins (Simplified -> CN,
     *  Traditional -> TW, or HK when the country is HK). Without a script,
     *  HK stays HK, other Traditional regions become TW and the rest CN. */
    private fun chineseRegion(locale: Locale): String = when {
        // The script is checked before the country, so zh-Hans-HK resolves to CN and zh-Hant-MO to
        // TW.
        locale.script == "Hans" -> "CN"
        locale.script == "Hant" -> if (locale.country == "HK") "HK" else "TW"
        locale.country == "HK" -> "HK" // a region that can only mean Traditional.
        locale.country in traditionalRegions -> "TW"
        else -> "CN"
    }

    /**
     * The LANGUAGE fallback chain for [locale]: the `lang_REGION` form, then
     * its bare language. English keeps only the region form, and `zh_HK`
     * falls back to `zh_TW` before `zh`. Null for the `C` baseline.
     */
    fun language(locale: Locale): String? {
        // Examples: de_AT.UTF-8 gives "de_AT:de", en_GB gives "en_GB", and zh_HK gives
        // "zh_HK:zh_TW:zh".
        val tag = lang(locale)
        if (tag == DEFAULT) return null
        val region = tag.removeSuffix(".UTF-8")
        val bare = region.substringBefore('_')
        val bareIsEnglish = bare == "en"
        val chain = when {
            bareIsEnglish -> region
            region == "zh_HK" -> "$region:zh_TW:zh"
            else -> "$region:$bare"
        }
        return chain
    }
}
