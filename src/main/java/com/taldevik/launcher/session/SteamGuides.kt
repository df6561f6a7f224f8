package com.taldevik.launcher.session

import android.text.Html
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale

/**
 * Steam Workshop guides for a game, read from the community's top-rated guide
 * list, plus the reading position kept per game.
 */
object SteamGuides {

    /** One guide from the community list. */
    class Guide(
        val id: String,
        val title: String,
        val author: String,
        val summary: String,
        /** Preview image URL, if the list shows one. */
        val preview: String?,
        /** Star rating; 0 when none was found. */
        val stars: Int,
    ) {
        /**
         * The digits-only id that parse takes from ID keeps this URL matching GUIDE_URL, so
         * savePlace accepts it.
         */
        val url: String get() = "https://steamcommunity.com/sharedfiles/filedetails/?id=$id"
    }

    /** Guide tags the list can be filtered by. */
    val TAGS = listOf(
        "Walkthroughs", "Achievements", "Secrets", "Maps or Levels",
    )

    /** Android language codes to Steam's language names. */
    private val LANGUAGES = mapOf(
        "en" to "english", "de" to "german", "fr" to "french", "it" to "italian",
        "es" to "spanish", "pt" to "portuguese", "ru" to "russian",
        "pl" to "polish", "ja" to "japanese", "ko" to "koreana", "tr" to "turkish",
        "uk" to "ukrainian", "nl" to "dutch", "sv" to "swedish", "da" to "danish",
        "fi" to "finnish", "nb" to "norwegian", "no" to "norwegian",
        "cs" to "czech", "hu" to "hungarian", "ro" to "romanian", "bg" to "bulgarian",
        "el" to "greek", "th" to "thai", "vi" to "vietnamese",
        "id" to "indonesian", "in" to "indonesian", "ar" to "arabic",
    )

    /**
     * Steam's language name for [locale]. Traditional and simplified Chinese,
     * Brazilian Portuguese and Latin American Spanish are told apart; unknown
     * languages fall back to English.
     */
    internal fun language(locale: Locale): String {
        val tag = locale.toLanguageTag()
        return when {
            // The Traditional check must come before the plain "zh" case below; otherwise zh-TW,
            // zh-HK, zh-MO and zh-Hant tags would map to "schinese".
            tag.startsWith("zh-Hant") || (locale.country in setOf("TW", "HK", "MO") && locale.language == "zh") ->
                "tchinese"
            locale.language == "zh" -> "schinese"
            locale.language == "pt" && locale.country == "BR" -> "brazilian"
            // Spanish with any country but Spain, such as es-MX, maps to "latam". Bare "es" and
            // es-ES fall through to "spanish".
            locale.language == "es" && locale.country.isNotEmpty() && locale.country != "ES" -> "latam"
            else -> LANGUAGES[locale.language] ?: "english"
        }
    }

    /**
     * The game's top-rated guides, filtered by [tag] and [language] when given.
     * An empty list in [language] is fetched again without the language filter;
     * null when the list couldn't be loaded.
     */
    fun list(
        appId: Long,
        cookies: String?,
        tag: String? = null,
        language: String? = language(Locale.getDefault()),
    ): List<Guide>? {
        val filtered = fetch(appId, cookies, tag, language)
        // The unfiltered fetch runs only when a language filter was used and the page loaded
        // empty. A failed load (null) is returned as is and never retried.
        return if (language != null && filtered != null && filtered.isEmpty()) fetch(appId, cookies, tag, null)
            else filtered
    }

    /**
     * Any exception here, from a bad URL, a timeout or a read error, ends as null rather than an
     * empty list.
     */
    private fun fetch(appId: Long, cookies: String?, tag: String?, language: String?): List<Guide>? = runCatching {
        val conn = URL(listUrl(appId, tag, language)).openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000; conn.readTimeout = 15_000
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) TaldeVik")
        // A null or empty cookie string sends no Cookie header.
        cookies?.takeIf { it.isNotEmpty() }?.let { conn.setRequestProperty("Cookie", it) }
        try {
            // The finally block still disconnects on this early return.
            if (conn.responseCode != 200) return@runCatching null
            parse(conn.inputStream.bufferedReader().use { it.readText() })
        } finally { conn.disconnect() }
    }.getOrNull()

    /** The top-rated guide list URL, with [tag] and [language] added as required
     *  tags when given. */
    internal fun listUrl(appId: Long, tag: String?, language: String? = null): String =
        "https://steamcommunity.com/app/$appId/guides/" +
            "?browsefilter=toprated&browsesort=toprated" +
            listOfNotNull(tag, language).joinToString("") {
                "&requiredtags%5B%5D=" + URLEncoder.encode(it, "UTF-8")
            }

    /**
     * Guides from a list page, one per collection container. Containers without
     * an id or a title are skipped.
     */
    internal fun parse(html: String): List<Guide> {
        // Each chunk runs up to the next container, so the regexes below see only that guide's
        // markup. drop(1) discards the page text before the first container.
        val guides = html.split("class=\"workshopItemCollectionContainer\"").drop(1).mapNotNull { block ->
            val id = ID.find(block)?.groupValues?.get(1) ?: return@mapNotNull null
            // A title that is blank once tags are stripped counts as missing, and the guide is
            // skipped.
            val title = TITLE.find(block)?.groupValues?.get(1)?.text()?.takeIf { it.isNotEmpty() }
                ?: return@mapNotNull null
            // A missing author or summary becomes "", and missing stars become 0. The preview URL
            // is HTML-unescaped, so "&amp;" turns back into "&".
            Guide(
                id = id,
                title = title,
                author = AUTHOR.find(block)?.groupValues?.get(1)?.text().orEmpty(),
                summary = SUMMARY.find(block)?.groupValues?.get(1)?.text().orEmpty(),
                preview = PREVIEW.find(block)?.groupValues?.get(1)?.let { Html.fromHtml(it, 0).toString() },
                stars = STARS.find(block)?.groupValues?.get(1)?.toIntOrNull() ?: 0,
            )
        }
        // A guide listed more than once keeps its first position.
        return guides.distinctBy { it.id }
    }

    // --- Per-game reading position ------------------------------------------

    class Place(val url: String, val scroll: Float)

    private const val PREFS = "steam_guides"

    /** Where [game]'s reader was — null when nothing is saved, or the saved URL
     *  isn't a guide. */
    fun place(context: android.content.Context, game: String): Place? {
        val p = context.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE)
        // Keys are prefixed with the game name, so each game keeps its own URL and scroll.
        val url = p.getString("$game.url", null) ?: return null
        if (!isGuide(url)) return null
        // A URL saved without a scroll reads back as 0.
        return Place(url, p.getFloat("$game.scroll", 0f))
    }

    /** Saves [game]'s reading position. Only guide URLs are kept; the scroll is
     *  clamped to 0..1. */
    fun savePlace(context: android.content.Context, game: String, url: String, scroll: Float) {
        if (!isGuide(url)) return
        context.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE).edit()
            .putString("$game.url", url)
            .putFloat("$game.scroll", scroll.coerceIn(0f, 1f))
            .apply()
    }

    fun clear(context: android.content.Context, game: String) {
        context.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE).edit()
            .remove("$game.url").remove("$game.scroll").apply()
    }

    internal fun isGuide(url: String): Boolean = GUIDE_URL.matches(url)

    /**
     * The whole string must match. For example, "...?id=123#intro" passes, but
     * "...?id=123&l=german" and http links do not.
     */
    private val GUIDE_URL = Regex("https://steamcommunity\\.com/sharedfiles/filedetails/\\?id=\\d+(#[\\w-]*)?")
    private val ID = Regex("filedetails/\\?id=(\\d+)")
    private val TITLE = Regex("class=\"workshopItemTitle\">(.*?)</div>", RegexOption.DOT_MATCHES_ALL)
    private val AUTHOR = Regex("class=\"workshopItemAuthorName\">(.*?)</span>", RegexOption.DOT_MATCHES_ALL)
    private val SUMMARY = Regex("class=\"workshopItemShortDesc\">(.*?)</div>", RegexOption.DOT_MATCHES_ALL)
    private val PREVIEW = Regex("class=\"workshopItemPreviewImage\" src=\"([^\"]+)\"")
    /**
     * One digit only, so stars range from 0 to 9.
     */
    private val STARS = Regex("/(\\d)-star\\.png")

    /**
     * Decodes entities, strips tags and collapses whitespace runs. For example, " A\n  B " becomes
     * "A B".
     */
    private fun String.text(): String = Html.fromHtml(this, 0).toString().trim().replace(Regex("\\s+"), " ")
}
