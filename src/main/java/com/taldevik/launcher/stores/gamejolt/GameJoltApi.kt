/*
 * Builds Game Jolt site-api requests over HttpURLConnection and wraps each reply in a
 * GameJoltAnswer. The helpers get, post, overview, search and browse all go through send. send
 * passes the full URL through StoreHosts.url, sets the headers, writes any form body, reads a
 * size-capped reply and parses it as JSON. Any exception during the exchange gives code 0 with a
 * null json, so callers can check ok without catching anything. pageUrl only builds a link and
 * sends no request.
 */
package com.taldevik.launcher.stores.gamejolt

import com.taldevik.launcher.stores.StoreHosts
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import org.json.JSONObject

// Thin client for Game Jolt's site-api. Every request goes to gamejolt.com/site-api,
// optionally authenticated with the session cookie string.
object GameJoltApi {
  const val SITE = "https://gamejolt.com"
  private const val BASE = "$SITE/site-api"
  const val LOGIN = "$SITE/login"

  fun get(path: String, cookies: String = ""): GameJoltAnswer = send("GET", path, cookies, null)

  fun post(path: String, cookies: String = "", body: String = ""): GameJoltAnswer =
    send("POST", path, cookies, body)

  // The game-overview payload for a game id.
  fun overview(gameId: String, cookies: String): GameJoltAnswer =
    get("/web/discover/games/overview/$gameId", cookies)

  // Keyword search, one result page at a time.
  fun search(query: String, page: Int, cookies: String): GameJoltAnswer =
    get("/web/search/games?q=${URLEncoder.encode(query, "UTF-8")}&page=$page", cookies)

  // Paged discovery/browse listing; queryString is appended as-is.
  fun browse(queryString: String, cookies: String): GameJoltAnswer =
    get("/web/discover/games?$queryString", cookies)

  // The public web page of a game.
  fun pageUrl(slug: String, id: String) = "$SITE/games/$slug/$id"

  private const val MAX_BYTES = 6_000_000

  // Reads the stream as UTF-8, stopping after MAX_BYTES.
  private fun readBounded(input: InputStream): String {
    val out = ByteArrayOutputStream()
    val buf = ByteArray(16 * 1024)
    while (out.size() < MAX_BYTES) {
      // The requested length shrinks as the cap nears. With 5,990,000 bytes already buffered, only
      // 10,000 more are asked for, so out never grows past MAX_BYTES.
      val n = input.read(buf, 0, minOf(buf.size, MAX_BYTES - out.size()))
      if (n < 0) break
      out.write(buf, 0, n)
    }
    return out.toString(Charsets.UTF_8.name())
  }

  private fun send(method: String, path: String, cookies: String, body: String?): GameJoltAnswer {
    var conn: HttpURLConnection? = null
    return try {
      conn = (URL(StoreHosts.url("$BASE$path")).openConnection() as HttpURLConnection).apply {
        setConnectTimeout(25000)
        setReadTimeout(25000)
        requestMethod = method
        setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Safari/537.36")
        setRequestProperty("Accept", "application/json")
        if (cookies.isNotBlank()) setRequestProperty("Cookie", cookies)
        if (body != null) {
          doOutput = true
          setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        }
      }
      // The body has to be written before responseCode is read, because reading the code completes
      // the request.
      if (body != null) conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
      val code = conn.responseCode
      // 2xx and 3xx replies read the normal stream and 4xx or 5xx replies read errorStream.
      // errorStream can be null, which leaves text null.
      val text = (if (code in 200..399) conn.inputStream else conn.errorStream)?.use {
        readBounded(it)
      }
      // An empty body, or one that is not a JSON object, gives a null json, but the status code is
      // still kept.
      GameJoltAnswer(code, runCatching { JSONObject(text.orEmpty()) }.getOrNull())
    } catch (e: Exception) {
      // Code 0 is outside 200..299, so ok is false for any failed exchange.
      GameJoltAnswer(0, null)
    } finally {
      // disconnect runs on every path, including failures, and runCatching stops it from throwing
      // over the returned answer.
      runCatching { conn?.disconnect() }
    }
  }
}
