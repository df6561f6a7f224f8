/*
 * Fetches pages of boot-movie posts as JSON, maps them into Post records wrapped in a Page result,
 * and streams a post's video into a file. Every request goes through open, which passes the
 * address through StoreHosts.url and sets 15-second timeouts. The page readers turn any thrown
 * error into Page.Failed, while download and bytes return false or null instead of throwing.
 */
package com.taldevik.launcher.session

import com.taldevik.launcher.stores.StoreHosts
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Reads the community boot-movie repository: pages of posts, their videos and thumbnails. */
object SteamDeckRepo {
    private const val BASE = "https://steamdeckrepo.com/api"
    private const val PER_PAGE = 12
    private const val TIMEOUT_MS = 15_000

    enum class Sort(val key: String) { TRENDING("trending"), DOWNLOADS("downloads"), LIKES("likes"), NEWEST("newest") }

    data class Post(
        val id: String,
        val title: String,
        val author: String,
        val thumbnail: String,
        val video: String,
        val likes: Int,
        val downloads: Int,
        val seconds: Int,
    )

    sealed class Page {
        class Ok(val posts: List<Post>, val last: Int) : Page()
        class Failed(val message: String) : Page()
    }

    /**
     * A page below 1 is sent as 1, and device and query are added URL-encoded only when not blank;
     * for example LIKES, page 0 and blank filters give /posts?sort=likes&page=1&per_page=12.
     */
    private fun url(sort: Sort, device: String, query: String, page: Int): String = buildString {
        append("$BASE/posts?sort=").append(sort.key)
        append("&page=").append(page.coerceAtLeast(1))
        append("&per_page=").append(PER_PAGE)
        if (device.isNotBlank()) append("&device=").append(URLEncoder.encode(device, "UTF-8"))
        if (query.isNotBlank()) append("&q=").append(URLEncoder.encode(query, "UTF-8"))
    }

    /** One page of posts. */
    fun page(sort: Sort, device: String, query: String, page: Int): Page = fetch(sort, device, query, page)

    fun fetch(sort: Sort, device: String, query: String, page: Int): Page = runCatching {
        // A null body from bytes raises "no answer", so a non-2xx status or a network failure ends
        // as Page.Failed.
        val root = JSONObject(String(bytes(url(sort, device, query, page)) ?: error("no answer")))
        // Either a "posts" or a "data" array is accepted; entries that aren't objects are dropped,
        // and missing fields become empty strings or 0.
        val posts = root.optJSONArray("posts") ?: root.optJSONArray("data") ?: error("no posts")
        Page.Ok(
            (0 until posts.length()).mapNotNull { posts.optJSONObject(it) }.map { o ->
                Post(
                    o.optString("id"), o.optString("title"), o.optString("author"),
                    o.optString("thumbnail"), o.optString("video"),
                    o.optInt("likes"), o.optInt("downloads"), o.optInt("duration"),
                )
            },
            root.optInt("last_page", page),
        )
    }.getOrElse { Page.Failed(it.message ?: it.javaClass.simpleName) }

    /** The number of the last page, or null when it can't be read. */
    fun lastPage(sort: Sort, device: String, query: String): Int? =
        (fetch(sort, device, query, 1) as? Page.Ok)?.last

    /** Downloads [post]'s video into [dest]; [onProgress] hears percent. */
    fun download(post: Post, dest: File, onProgress: (Int) -> Unit): Boolean = runCatching {
        val conn = open(post.video)
        try {
            val total = conn.contentLengthLong
            conn.inputStream.use { input ->
                dest.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    var done = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        // Progress is reported only when the server sends a length; 3 MB read of
                        // 12 MB gives 25.
                        if (total > 0) onProgress((done * 100 / total).toInt())
                    }
                }
            }
            true
        } finally {
            // Runs on success and on a thrown error, so the connection is released either way.
            conn.disconnect()
        }
    }.getOrDefault(false)

    /** The body at [url]; null on failure. */
    fun bytes(url: String): ByteArray? = runCatching {
        val conn = open(url)
        try {
            // This return leaves bytes itself with null; the finally block still disconnects.
            if (conn.responseCode !in 200..299) return null
            conn.inputStream.use { it.readBytes() }
        } finally {
            conn.disconnect()
        }
    }.getOrNull()

    private fun open(url: String): HttpURLConnection =
        (URL(StoreHosts.url(url)).openConnection() as HttpURLConnection).apply {
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
        }
}
