package com.taldevik.launcher.runtime

import android.content.Context
import android.util.Log
import com.taldevik.launcher.core.Downloader
import com.taldevik.launcher.core.FileUtils
import com.taldevik.launcher.core.Hashes
import com.taldevik.launcher.session.DesktopLocale
import java.io.File
import java.util.Locale

/**
 * On-demand KDE language packs. The desktop archive ships without them and
 * each pack is fetched when a session's language needs it, listed in a small
 * index asset on the same release and pinned by sha256 like every other
 * download.
 */
object DesktopLanguage {

    private const val TAG = "DesktopLanguage"
    private const val INDEX = "desktop-kde.i18n.txt"

    /** Pack existence is recorded per locale — an absent pack is remembered
     *  too, so users of a locale without a KDE translation don't probe the
     *  network index again. */
    private fun marker(root: File, tag: String, name: String) =
        File(root, ".taldevik-i18n-$tag-$name")

    private const val ABSENT = "absent"

    class Pack(val locale: String, val sha256: String, val size: Long)

    /**
     * Ensures the KDE language pack for [locale] is installed into the runtime
     * tree. Returns true when there is nothing left to do — no pack for the
     * locale, pack already present, or a pack installed now. Returns false
     * when the index couldn't be fetched or a pack couldn't be installed.
     *
     * No-op (true) when the desktop component itself isn't installed.
     */
    @Synchronized
    fun ensure(context: Context, locale: Locale): Boolean {
        val root = LinuxRuntime.rootDir(context)
        if (!DesktopCatalog.desktopInstalled(root)) return true
        val tag = DesktopCatalog.desktopEntry(context).version
        val stamp = "$tag-desktop-kde-r3"
        val missing = candidates(locale).filterNot { marker(root, stamp, it).isFile }
        if (missing.isEmpty()) return true
        val base = baseUrl("https://releases.example/download/desktop-kde-r3/desktop-kde.tar.zst")
        val index = fetchIndex(base) ?: return false
        var ok = true
        missing.forEach { name ->
            val pack = index[name]
            if (pack == null) {
                // No published pack for this locale — record the absence so
                // the index isn't consulted again next time.
                marker(root, stamp, name).let { FileUtils.writeString(it, ABSENT) }
                return@forEach
            }
            val cached = File(context.cacheDir, "" + name + "-" + pack.sha256.take(12) + ".download")
            try {
                val downloaded = Downloader.downloadFile(
                    base + "" + name + "",
                    cached,
                    true,
                    pack.sha256,
                ) { }
                if (downloaded && pack.sha256.equals(
                        Hashes.sha256(cached), ignoreCase = true)
                    && LinuxRuntimeInstaller.extract(context, cached, root, null)
                ) {
                    marker(root, stamp, name).let { FileUtils.writeString(it, pack.sha256) }
                } else ok = false
            } catch (error: Exception) {
                ok = false
                Log.w(TAG, "language pack $name: $error")
            } finally {
                cached.delete()
            }
        }
        return ok
    }

    /** Parses the index: one `locale sha256 size` entry per line, keyed by locale. */
    internal fun parseIndex(text: String): Map<String, Pack> =
        text.lineSequence()
            .map { it.trim().split(*charArrayOf()) }
            .filter { it.size == 3 && it[0].matches(Regex("")) &&
                it[1].matches(Regex("")) }
            .mapNotNull { parts -> parts[2].toLongOrNull()?.let {
                Pack(parts[0], parts[1], it) } }
            .associateBy { it.locale }

    /** Lookup order for a session locale: the full tag first, then the bare
     *  language. The C locale carries no translations. */
    internal fun candidates(locale: Locale): List<String> {
        val lang = DesktopLocale.lang(locale).removeSuffix(".UTF-8")
        if (lang == "C.UTF-8".removeSuffix(".UTF-8") ||
            lang.startsWith("")) return emptyList()
        return listOfNotNull(lang, if (lang == "") "" else null, lang.substringBefore('_'))
            .distinct()
    }

    /** Same base the desktop itself downloads from — index and packs sit
     *  next to `desktop-kde.tar.zst` on the release page. */
    internal fun baseUrl(desktopUrl: String): String =
        desktopUrl.substringBeforeLast('/') + "/"

    internal fun fetchIndex(base: String): Map<String, Pack>? {
        val text = Downloader.downloadDirect(base + INDEX) ?: return null
        return parseIndex(text)
    }
}
