/*
 * Shows the add-an-app flow on the pages through snapshot state that is always written on the main
 * thread via StoresState.post. add claims the single working slot, then a background thread runs
 * install, which reads an update feed, downloads the AppImage it names, and writes app.json beside
 * it. When the thread ends it clears the slot, records any error and calls refresh. refresh lists
 * the added apps again into items, so a finished add shows up there.
 */
package com.taldevik.launcher.stores

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldevik.launcher.R
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.runtime.UserApps
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * The desktop's user apps as the pages show them: the added apps, and the one add running
 * ([working], its [stage] and [percent]) or the last failure ([lastError]).
 */
object UserAppsState {
    var items: List<UserApps.App> by mutableStateOf(emptyList())
        private set
    /** The name of the app being added, or null when idle. */
    var working: String? by mutableStateOf(null)
        private set
    var stage: String? by mutableStateOf(null)
        private set
    /** The add's completion (0–100), or -1 while unknown. */
    var percent: Int by mutableStateOf(-1)
        private set
    var lastError: String? by mutableStateOf(null)
        private set

    /** Re-reads the added apps. */
    fun refresh(context: Context) {
        val app = context.applicationContext
        Thread({
            // A failing listing gives an empty list, so items is cleared rather than left stale.
            val apps = runCatching { UserApps.list(app) }.getOrDefault(emptyList())
            StoresState.post { items = apps }
        }, "user-apps").start()
    }

    /**
     * Adds the app [request] names, shown as [label] while it runs: its update feed's newest
     * AppImage is downloaded into its own folder under [UserApps.DIR]. One add at a time.
     */
    fun add(context: Context, request: UserApps.Request, label: String) {
        // This check and the state writes after it run on the caller's thread before the worker
        // starts, so a second add is turned away even before the download begins.
        if (working != null) return
        val app = context.applicationContext
        working = label
        stage = null
        percent = -1
        lastError = null
        Thread({
            // Success maps to null; any throw inside install, including the cast of a non-feed
            // source, becomes its message or, when it has none, its class name.
            val error = runCatching { install(app, request) }.fold({ null }, { it.message ?: it.javaClass.simpleName })
            StoresState.post {
                working = null
                stage = null
                percent = -1
                lastError = error?.let { app.getString(R.string.user_apps_failed) + ": " + it }
            }
            // This runs after the post is queued, so the new app is listed whether the add
            // succeeded or not.
            refresh(app)
        }, "user-apps-add").start()
    }

    private fun install(app: Context, request: UserApps.Request) {
        val feed = (request.source as UserApps.Source.Feed).url
        StoresState.post { stage = app.getString(R.string.user_apps_checking_updates) }
        // The path regex reads the first line that starts with "path:", skips an optional quote,
        // and takes everything up to the next quote or whitespace.
        val yml = StoreNet.get(feed) ?: error(app.getString(R.string.user_apps_download_failed))
        // electron-builder's latest-linux.yml: the AppImage under `path:`.
        val path = Regex("""(?m)^path:\s*['"]?([^'"\s]+)""").find(yml)?.groupValues?.get(1)
            ?: error(app.getString(R.string.user_apps_download_failed))
        // A relative path is resolved against the feed's folder: for a feed ending in
        // "dir/latest-linux.yml" and the path "X.AppImage", the URL becomes "dir/X.AppImage".
        val url = if (path.startsWith("http")) path else feed.substringBeforeLast('/') + "/" + path
        // Each run of characters that are not lowercase letters or digits becomes one dash, and
        // dashes at the ends are trimmed: "My App 2!" gives "my-app-2". A name with no letters or
        // digits gives "app".
        val key = request.name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifEmpty { "app" }
        val dir = File(LinuxRuntime.rootDir(app), UserApps.DIR.removePrefix("/") + "/" + key).apply { mkdirs() }
        val file = File(dir, path.substringAfterLast('/'))
        StoresState.post { stage = app.getString(R.string.user_apps_downloading) }
        val conn = URL(StoreHosts.url(url)).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 20_000
            conn.readTimeout = 60_000
            if (conn.responseCode !in 200..299) error(app.getString(R.string.user_apps_download_failed))
            val total = conn.contentLengthLong
            // The download goes to a ".part" file that is renamed only once the stream ends, so
            // the final name never holds a partial file.
            val tmp = File(file.path + ".part")
            conn.inputStream.use { input ->
                tmp.outputStream().use { out ->
                    val buf = ByteArray(256 * 1024)
                    var done = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        if (total > 0) {
                            // For example, 256 KiB done of 1 MiB gives 25. Without a known length,
                            // percent stays at -1.
                            val pct = (done * 100 / total).toInt()
                            StoresState.post { percent = pct }
                        }
                    }
                }
            }
            if (!tmp.renameTo(file)) error(app.getString(R.string.user_apps_download_failed))
        } finally {
            conn.disconnect()
        }
        // The second argument grants execute permission to every user, not only the owner.
        file.setExecutable(true, false)
        // The launch arguments use the guest path under UserApps.DIR rather than the host folder
        // under the runtime root.
        val guestDir = "${UserApps.DIR}/$key"
        File(dir, "app.json").writeText(
            JSONObject()
                .put("name", request.name)
                .put("kind", UserApps.Kind.APPIMAGE.name)
                .put("icon", request.icon.orEmpty())
                .put("args", JSONArray(listOf(guestDir, "$guestDir/${file.name}")))
                .put("feed", feed)
                .toString(),
        )
    }
}
