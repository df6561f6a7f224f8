package com.taldevik.launcher.session

import java.util.Locale

/** Steam's name for the language of a locale, as its client and store use it. */
object SteamLanguage {
    /** Latin American Spanish: every Spanish region but Spain. */
    fun forLocale(locale: Locale): String = when (locale.language) {
        "es" -> if (locale.country.isEmpty() || locale.country == "ES") "spanish" else "latam"
        "pt" -> if (locale.country == "BR") "brazilian" else "portuguese"
        "zh" -> if (locale.country in setOf("TW", "HK", "MO") || locale.script == "Hant") "tchinese" else "schinese"
        "en" -> "english"
        "de" -> "german"
        "fr" -> "french"
        "it" -> "italian"
        "ja" -> "japanese"
        "ko" -> "koreana"
        "ru" -> "russian"
        "pl" -> "polish"
        "tr" -> "turkish"
        "uk" -> "ukrainian"
        "nl" -> "dutch"
        "sv" -> "swedish"
        "da" -> "danish"
        "fi" -> "finnish"
        "nb", "no", "nn" -> "norwegian"
        "cs" -> "czech"
        "hu" -> "hungarian"
        "ro" -> "romanian"
        "el" -> "greek"
        "bg" -> "bulgarian"
        "th" -> "thai"
        "vi" -> "vietnamese"
        "in", "id" -> "indonesian"
        "ar" -> "arabic"
        else -> "english"
    }
}
