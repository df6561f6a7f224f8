package com.taldevik.launcher.session

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/** Game reference links for the dock: resolved through Wikidata, plus verified direct guesses. */
object GameLinks {
  enum class Kind { WIKI, STRATEGYWIKI, PCGAMINGWIKI, GAMEFAQS, IGN, HOWLONGTOBEAT, MAPGENIE }

  data class Link(
    val kind: Kind,
    val url: String,
  )

  data class Search(
    val id: String,
    val url: String,
  )

  val TIERS = listOf("platinum", "gold", "silver", "bronze", "borked")

  internal fun sparql(appId: Long) = ("" + appId + "").trimIndent()

  /** SPARQL bindings json -> links, in a fixed dock order. */
  internal fun parse(json: String): List<Link> {
    val rows = JSONObject(json).optJSONObject("results")?.optJSONArray("bindings") ?: return emptyList()
    val values = HashMap<String, MutableList<String>>()
    for (i in 0 until rows.length()) {
      val row = rows.optJSONObject(i) ?: continue
      for (key in row.keys()) {
        val value = row.optJSONObject(key)?.optString("value").orEmpty()
        if (value.isNotEmpty()) {
          values.getOrPut(key) { mutableListOf() }.let { if (value !in it) it += value }
        }
      }
    }
    val fandomId = Regex("")
    // Fandom ids without a '.' are preferred.
    val fandom =
      values["fandom"]
        ?.filter { fandomId.matches(it) }
        ?.let { ids -> ids.firstOrNull { '.' !in it } ?: ids.firstOrNull() }
    fun first(key: String) = values[key]?.firstOrNull()
    return listOfNotNull(
      fandom?.let { id ->
        if ('.' in id) {
          id
            .split(*charArrayOf(), limit = 2)
            .let { (page, domain) ->
              Link(Kind.WIKI, "https://$domain.fandom.com/$page/")
            }
        } else {
          Link(Kind.WIKI, "https://$id.fandom.com/")
        }
      },
      first("")?.let { Link(Kind.STRATEGYWIKI, "https://strategywiki.org/wiki/" + path(it)) },
      first("")?.let { Link(Kind.PCGAMINGWIKI, "" + path(it)) },
      first("")?.takeIf { it.all(Char::isDigit) }?.let { Link(Kind.GAMEFAQS, "" + it + "-") },
      first("")?.let { Link(Kind.IGN, "" + path(it)) },
      first("")
        ?.takeIf { it.all(Char::isDigit) }
        ?.let { Link(Kind.HOWLONGTOBEAT, "https://howlongtobeat.com/game/$it") },
    )
  }

  private fun path(id: String) = id.replace(' ', '_')

  /** Wikidata's links merged with the verified direct guesses. */
  internal fun direct(
    name: String,
    found: List<Link>,
    exists: (String) -> Boolean,
    strategyWiki: (String) -> String?,
  ): List<Link> = merge(found, discover(name, found, exists, strategyWiki))

  /** A direct IGN guess replaces Wikidata's; other guesses only fill kinds Wikidata lacked. */
  internal fun merge(
    found: List<Link>,
    extra: List<Link>,
  ): List<Link> =
    found.filterNot { it.kind == Kind.IGN && extra.any { e -> e.kind == Kind.IGN } } +
      extra.filter { e ->
        if (e.kind == Kind.IGN) true else found.none { it.kind == e.kind }
      }

  /** Direct guesses at guide sites from the name's slugs, each checked through [exists]. */
  internal fun discover(
    name: String,
    found: List<Link>,
    exists: (String) -> Boolean,
    strategyWiki: (String) -> String?,
  ): List<Link> {
    val missing = found.map { it.kind }.toSet()
    val slugs = slugs(name)
    // An IGN slug Wikidata already had is tried first.
    val ignSlug = found.firstOrNull { it.kind == Kind.IGN }?.url?.substringAfter("/games/", "")?.takeIf { it.isNotEmpty() }
    return listOfNotNull(
      slugs
        .map { "https://mapgenie.io/$it" }
        .firstOrNull(exists)
        ?.let { Link(Kind.MAPGENIE, it) },
      (listOfNotNull(ignSlug) + slugs)
        .distinct()
        .map { "" + it }
        .firstOrNull(exists)
        ?.let { Link(Kind.IGN, it) },
      // Fandom subdomains are tried without hyphens, only when Wikidata had no wiki.
      if (Kind.WIKI !in missing) {
        slugs
          .map { it.replace("-", "") }
          .distinct()
          .firstOrNull { "https://$it.fandom.com/api.php?action=query&meta=siteinfo&format=json".let(exists) }
          ?.let { Link(Kind.WIKI, "https://$it.fandom.com/") }
      } else {
        null
      },
      // Searched by the part of the name before any colon.
      if (Kind.STRATEGYWIKI !in missing) {
        strategyWiki(name.split(":").first().trim())?.let { Link(Kind.STRATEGYWIKI, it) }
      } else {
        null
      },
    )
  }

  /** The url of the opensearch result whose title matches `title`, ignoring case. */
  internal fun parseOpenSearch(
    json: String,
    title: String,
  ): String? =
    runCatching {
      val array = JSONArray(json)
      val titles = array.getJSONArray(1)
      val urls = array.getJSONArray(3)
      (0 until titles.length()).firstOrNull { titles.getString(it).equals(title, ignoreCase = true) }?.let { urls.getString(it) }
    }.getOrNull()

  internal fun slugs(name: String): List<String> {
    fun slug(value: String) =
      value
        .lowercase()
        .replace("&", "and")
        .replace(Regex(""), "")
        .replace(Regex(""), "-")
        .trim(*charArrayOf())
    return listOf(name, Regex("").split(name, 2).first())
      .map(::slug)
      .filter { it.isNotEmpty() }
      .distinct()
  }

  private val BROWSER =
    "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36"

  // Null when the request failed or the server erred; a Boolean is a real answer.
  private fun exists(url: String): Boolean? =
    runCatching {
      val connection = URL(url).openConnection() as HttpURLConnection
      connection.instanceFollowRedirects = false
      connection.connectTimeout = 6_000
      connection.readTimeout = 6_000
      connection.setRequestProperty("User-Agent", BROWSER)
      try {
        connection.responseCode.takeIf { it < 500 }?.let { it in 200..399 }
      } finally {
        connection.disconnect()
      }
    }.getOrNull()

  /** StrategyWiki's page for a title or null; a failure means the question went unanswered. */
  private fun strategyWikiSearch(title: String) =
    runCatching {
      parseOpenSearch(
        get(
          "https://strategywiki.org/w/api.php?action=opensearch&namespace=0&limit=5&format=json" +
            "&search=" + java.net.URLEncoder.encode(title, "UTF-8"),
        ),
        title,
      )
    }

  private const val CACHE_MS = 7L * 24 * 60 * 60 * 1000

  /** The full dock links for one game, its verified direct guesses included. */
  fun links(
    context: android.content.Context,
    appId: Long,
    name: String? = null,
  ): List<Link> {
    val cache = java.io.File(context.cacheDir, "game-links/$appId.json")
    val cached = cache.takeIf { it.isFile && System.currentTimeMillis() - it.lastModified() < CACHE_MS }?.runCatching { readText() }?.getOrNull()
    val sparqlJson = cached ?: runCatching {
      get("https://query.wikidata.org/sparql?format=json&query=" + java.net.URLEncoder.encode(sparql(appId), "UTF-8"))
    }.getOrNull()?.also { fetched ->
      cache.runCatching {
        parentFile?.mkdirs()
        writeText(fetched)
      }
    }
    val sparqlAnswered = sparqlJson != null
    var found = (sparqlJson ?: cache.runCatching { readText() }.getOrNull())
      ?.let { runCatching { parse(it) }.getOrNull() }
      .orEmpty()
    // Without a PCGamingWiki link from Wikidata, one is built from the app id.
    if (found.none { it.kind == Kind.PCGAMINGWIKI }) {
      found = found + Link(Kind.PCGAMINGWIKI, "" + appId)
    }
    // Direct guesses need a name.
    if (name.isNullOrBlank()) return found
    val direct = java.io.File(context.cacheDir, "game-links/$appId-direct-v3.json")
    val directCached = direct.takeIf { it.isFile && System.currentTimeMillis() - it.lastModified() < CACHE_MS }
    directCached?.runCatching { readLinks(readText()) }?.getOrNull()?.let { return merge(found, it) }

    // A failed network read must not pin the outcome: cache only genuine answers.
    var complete = sparqlAnswered
    val result = discover(
      name = name,
      found = found,
      exists = { url -> exists(url).also { if (it == null) complete = false } == true },
      strategyWiki = { title -> strategyWikiSearch(title).also { if (it.isFailure) complete = false }.getOrNull() },
    )
    if (complete) {
      direct.runCatching {
        parentFile?.mkdirs()
        writeText(writeLinks(result))
      }
    }
    return merge(found, result)
  }

  internal fun writeLinks(links: List<Link>): String =
    JSONArray(links.map { JSONObject().put("kind", it.kind.name).put("url", it.url) }).toString()

  internal fun readLinks(json: String): List<Link> =
    JSONArray(json).let { array ->
      (0 until array.length()).map { array.getJSONObject(it) }.map {
        Link(Kind.valueOf(it.getString("kind")), it.getString("url"))
      }
    }

  /** ProtonDB's rating tier for a Steam app (platinum/gold/silver/bronze/borked), or null. */
  fun protonTier(appId: Long): String? =
    runCatching {
      parseTier(get("https://www.protondb.com/api/v1/reports/summaries/$appId.json"))
    }.getOrNull()

  /** Null when the tier is absent or not a known one. */
  internal fun parseTier(json: String) = JSONObject(json).optString("tier").takeIf { it in TIERS }

  /** Searches by name: YouTube always, GameFAQs only without a GameFAQs link. */
  fun searches(
    name: String,
    found: List<Link>,
  ): List<Search> {
    val encoded = java.net.URLEncoder.encode(name, "UTF-8")
    return listOfNotNull(
      Search("youtube", "https://m.youtube.com/results?search_query=$encoded+walkthrough"),
      if (found.any { it.kind == Kind.GAMEFAQS }) {
        null
      } else {
        Search("", "https://gamefaqs.gamespot.com/search?game=$encoded")
      },
    )
  }

  private fun get(url: String): String {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.connectTimeout = 10_000
    connection.readTimeout = 15_000
    connection.setRequestProperty("User-Agent", "TaldeVik (bottom screen guides)")
    connection.setRequestProperty("Accept", "application/sparql-results+json, application/json")
    return try {
      if (connection.responseCode != 200) throw java.io.IOException("HTTP ${connection.responseCode}")
      connection.inputStream.bufferedReader().use { it.readText() }
    } finally {
      connection.disconnect()
    }
  }
}
