package com.taldevik.launcher.update

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.taldevik.launcher.core.Downloader
import com.taldevik.launcher.core.FileUtils
import java.io.File
import org.json.JSONObject

/**
 * The app's own update catalog: stable releases, nightly builds and test builds of pull requests.
 * The catalog is a JSON manifest (`{"releases": [...]}`); the user follows one channel (and for
 * test builds one PR), and [offer] says whether the followed release differs from this build.
 */
object AppUpdates {
    @Volatile internal var manifestUrl = "https://releases.example/download/app/manifest.json"

    enum class Channel { STABLE, TEST, NIGHTLY }

    /** What the followed release means for this build. */
    enum class Offer { NONE, UPDATE, SWITCH, OLDER }

    class Apk(val url: String, val sha256: String, val size: Long)

    class Release(
        val channel: Channel,
        val versionCode: Int,
        val versionName: String,
        /** The pull request of a test build, else 0. */
        val pr: Int,
        val commit: String,
        val title: String,
        val apk: Apk?,
    )

    class Manifest(val releases: List<Release>)

    /** The followed channel, and the PR when it is [Channel.TEST]. */
    data class Follow(val channel: Channel, val pr: Int = 0)

    /** This build: [ciBuild] when it came from the release pipeline; [updatable] when it may replace itself. */
    class Installed(
        val versionCode: Int,
        val versionName: String,
        val pr: Int,
        val commit: String,
        val ciBuild: Boolean,
        val updatable: Boolean,
    )

    private const val PREFS = "app-updates"
    @Volatile private var app: Context? = null
    @Volatile private var me: Installed = Installed(0, "", 0, "", false, false)

    /** Reads this build's record; called once at app start. */
    fun init(context: Context) {
        val appContext = context.applicationContext
        app = appContext
        val pm = appContext.packageManager
        val info = runCatching { pm.getPackageInfo(appContext.packageName, 0) }.getOrNull()
        val meta = runCatching {
            pm.getApplicationInfo(appContext.packageName, PackageManager.GET_META_DATA).metaData
        }.getOrNull()
        val code = if (info == null) 0 else if (Build.VERSION.SDK_INT >= 28) info.longVersionCode.toInt() else @Suppress("DEPRECATION") info.versionCode
        val ci = meta?.getBoolean("taldevik.ci", false) ?: false
        me = Installed(
            versionCode = code,
            versionName = info?.versionName.orEmpty(),
            pr = meta?.getInt("taldevik.pr", 0) ?: 0,
            commit = meta?.getString("taldevik.commit").orEmpty(),
            ciBuild = ci,
            updatable = ci,
        )
    }

    fun installed(): Installed = me

    private fun cache(context: Context) = File(context.filesDir, "updates/manifest.json")

    /** Fetches the catalog (falling back to the last copy) and returns it. */
    fun refresh(context: Context): Manifest {
        val fresh = Downloader.downloadString(manifestUrl)
        val text = if (fresh != null && runCatching { JSONObject(fresh) }.isSuccess) {
            FileUtils.writeString(cache(context), fresh)
            fresh
        } else FileUtils.readString(cache(context))
        return parse(text)
    }

    internal fun parse(text: String?): Manifest {
        val array = runCatching { JSONObject(text ?: "{}").optJSONArray("releases") }.getOrNull()
            ?: return Manifest(emptyList())
        val releases = (0 until array.length()).mapNotNull { i ->
            runCatching {
                val r = array.getJSONObject(i)
                Release(
                    channel = Channel.valueOf(r.getString("channel").uppercase()),
                    versionCode = r.getInt("versionCode"),
                    versionName = r.optString("versionName"),
                    pr = r.optInt("pr"),
                    commit = r.optString("commit"),
                    title = r.optString("title"),
                    apk = r.optJSONObject("apk")?.let { Apk(it.getString("url"), it.getString("sha256"), it.optLong("size")) },
                )
            }.getOrNull()
        }
        return Manifest(releases)
    }

    /** The followed channel; a test build's PR that left the catalog falls back to stable. */
    fun follow(context: Context, manifest: Manifest): Follow {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val channel = runCatching { Channel.valueOf(p.getString("channel", null) ?: "") }.getOrElse {
            if (me.pr > 0) Channel.TEST else Channel.STABLE
        }
        val pr = p.getInt("pr", me.pr)
        if (channel == Channel.TEST && manifest.releases.isNotEmpty() &&
            manifest.releases.none { it.channel == Channel.TEST && it.pr == pr }
        ) return Follow(Channel.STABLE)
        return Follow(channel, if (channel == Channel.TEST) pr else 0)
    }

    /** Keeps [follow] as the followed channel (and PR). */
    fun setFollow(context: Context, follow: Follow) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("channel", follow.channel.name).putInt("pr", follow.pr).apply()
    }

    /** The newest release of the followed channel (and PR). */
    fun release(manifest: Manifest, follow: Follow): Release? = manifest.releases
        .filter { it.channel == follow.channel && (follow.channel != Channel.TEST || it.pr == follow.pr) }
        .maxByOrNull { it.versionCode }

    fun offer(manifest: Manifest, follow: Follow, installed: Installed): Offer {
        val release = release(manifest, follow) ?: return Offer.NONE
        val sameLine = release.pr == installed.pr
        return when {
            !sameLine -> Offer.SWITCH
            release.commit.isNotEmpty() && release.commit == installed.commit -> Offer.NONE
            release.versionCode > installed.versionCode -> Offer.UPDATE
            release.versionCode < installed.versionCode -> Offer.OLDER
            else -> Offer.NONE
        }
    }

    /** Why [release] cannot be installed over [installed], or null when it can. */
    fun installBlock(release: Release, installed: Installed): String? = when {
        !installed.updatable -> "this build does not update itself"
        release.apk == null -> "the release has no APK yet"
        // Android refuses a lower version code over an installed app.
        release.versionCode < installed.versionCode -> "the release is older than this build"
        else -> null
    }
}
