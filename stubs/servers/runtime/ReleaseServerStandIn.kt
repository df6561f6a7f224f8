// Stand-in for the download servers of the Linux runtime and the Windows components (outside
// servers, not rebuilt here). It listens on a loopback port and serves:
//   /runtime/latest.json              the runtime release catalog LinuxRuntimeInstaller reads
//                                     (version, url, sha256, size); point
//                                     LinuxRuntimeInstaller.catalogUrl at [runtimeCatalog]
//   /runtime/rootfs-<version>.tar.gz  the runtime pack: a guest root made on this machine with
//                                     the guest session stand-in (stubs/guest/taldevik-session)
//                                     as /usr/local/bin/taldevik-session
//   /components/releases              the components catalog, shaped as GitHub's release list
//                                     (tag_name, assets[name, size, browser_download_url]);
//                                     point ComponentsManager.catalogUrl at [componentReleases]
//   /components/download/<tag>/<name> a component build added with [addComponent]
//   /desktop/desktop-kde.tar.gz       the desktop pack (DesktopCatalog.desktopUrl, [desktopPack]): the
//                                     lxqt session's start script and session entry
//   /app/manifest.json                the app's update catalog (AppUpdates.manifestUrl, [appManifest]):
//                                     {"releases": [{channel, versionCode, versionName, commit, apk}]}
//   /app/<versionCode>.apk            an app build added with [addAppRelease]
//   /https://<host>/<path>            the Decky hosts, reached through the download-source prefix
//                                     (prefs "download-source": source "custom", prefix [base] + "/"):
//                                     the loader's GitHub release list and binaries with their
//                                     .sha256 ([addDeckyRelease]), the plugin store listing and its
//                                     zips by hash ([addDeckyPlugin]); and the experimental Proton
//                                     builds' GitHub release list ([addProtonRelease], empty until one
//                                     is added), whose assets are served at /proton/download/<tag>/<name>
// Every answer is counted in [hits] by path.
package stubs.runtime

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPOutputStream
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.json.JSONArray
import org.json.JSONObject

class ReleaseServerStandIn(val runtimeVersion: String = "1.0-standin") : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val files = ConcurrentHashMap<String, ByteArray>()
    private val releases = LinkedHashMap<String, MutableList<Pair<String, Int>>>()
    val hits = ConcurrentHashMap<String, Int>()

    val base: String get() = "http://127.0.0.1:${server.address.port}"

    /** The value for LinuxRuntimeInstaller.catalogUrl. */
    val runtimeCatalog: String get() = "$base/runtime/latest.json"

    /** The GitHub-shaped release list of the components. */
    val componentReleases: String get() = "$base/components/releases"

    init {
        val pack = runtimePack()
        files["/runtime/rootfs-$runtimeVersion.tar.gz"] = pack
        files["/runtime/latest.json"] = JSONObject().put("version", runtimeVersion)
            .put("url", "$base/runtime/rootfs-$runtimeVersion.tar.gz")
            .put("sha256", MessageDigest.getInstance("SHA-256").digest(pack).joinToString("") { "%02x".format(it) })
            .put("size", pack.size).toString().toByteArray()
        files["/desktop/desktop-kde.tar.gz"] = tarGz(listOf(
            "./usr/bin/startlxqt" to "#!/bin/sh\necho lxqt-session\n".toByteArray(),
            "./usr/share/xsessions/lxqt.desktop" to "[Desktop Entry]\nName=LXQt\nExec=startlxqt\n".toByteArray(),
        ))
        server.createContext("/") { ex ->
            ex.use {
                val path = it.requestURI.rawPath
                hits.merge(path, 1, Int::plus)
                val routed = path.removePrefix("/").replaceFirst(Regex("^https:/+"), "https://")
                val body = if (path == "/components/releases") releasesJson().toByteArray()
                    else if (routed == PROTON_RELEASES) synchronized(protonReleases) { JSONArray(protonReleases).toString().toByteArray() }
                    else files[path] ?: decky[routed]
                if (body == null) {
                    it.sendResponseHeaders(404, -1)
                } else {
                    it.sendResponseHeaders(200, body.size.toLong())
                    it.responseBody.write(body)
                }
            }
        }
        server.start()
    }

    /** Adds a component build [name] with [data] to release [tag]. */
    fun addComponent(tag: String, name: String, data: ByteArray) {
        files["/components/download/$tag/$name"] = data
        synchronized(releases) { releases.getOrPut(tag) { mutableListOf() } += name to data.size }
    }

    /** The value for DesktopCatalog.desktopUrl. */
    val desktopPack: String get() = "$base/desktop/desktop-kde.tar.gz"

    private val decky = ConcurrentHashMap<String, ByteArray>()
    private val deckyReleases = mutableListOf<JSONObject>()
    private val deckyPlugins = JSONArray()

    /** Adds a Decky loader release [tag] whose `PluginLoader` asset is [binary], newest first. */
    fun addDeckyRelease(tag: String, prerelease: Boolean, binary: ByteArray) {
        val url = "https://github.com/SteamDeckHomebrew/decky-loader/releases/download/$tag/PluginLoader"
        decky[url] = binary
        decky["$url.sha256"] = "${sha256(binary)}  PluginLoader\n".toByteArray()
        synchronized(deckyReleases) {
            deckyReleases.add(0, JSONObject().put("tag_name", tag).put("prerelease", prerelease)
                .put("assets", JSONArray().put(JSONObject().put("name", "PluginLoader").put("browser_download_url", url))))
            decky["https://api.github.com/repos/SteamDeckHomebrew/decky-loader/releases"] = JSONArray(deckyReleases).toString().toByteArray()
        }
    }

    /** Adds a plugin to the Decky store listing, its [zip] served by its hash. */
    fun addDeckyPlugin(name: String, author: String, version: String, zip: ByteArray) {
        val hash = sha256(zip)
        decky["https://cdn.homebrew-store.example/file/steam-deck-homebrew/versions/$hash.zip"] = zip
        synchronized(deckyPlugins) {
            deckyPlugins.put(JSONObject().put("name", name).put("author", author).put("description", "")
                .put("tags", JSONArray()).put("versions", JSONArray().put(JSONObject().put("name", version).put("hash", hash).put("downloads", 0))))
            decky["https://plugins.deckbrew.xyz/plugins"] = deckyPlugins.toString().toByteArray()
        }
    }

    private val protonReleases = mutableListOf<JSONObject>()

    /** Adds an experimental Proton prerelease [tag] whose one asset is [name] with [data], newest first. */
    fun addProtonRelease(tag: String, name: String, data: ByteArray) {
        files["/proton/download/$tag/$name"] = data
        synchronized(protonReleases) {
            protonReleases.add(0, JSONObject().put("tag_name", tag).put("name", tag).put("prerelease", true)
                .put("assets", JSONArray().put(JSONObject().put("name", name).put("size", data.size)
                    .put("browser_download_url", "$base/proton/download/$tag/$name"))))
        }
    }

    /** The value for AppUpdates.manifestUrl. */
    val appManifest: String get() = "$base/app/manifest.json"
    private val appReleases = JSONArray()

    /** Adds an app build of [channel] ("stable", "test", "nightly") with its package [apk] to the catalog. */
    fun addAppRelease(channel: String, versionCode: Int, versionName: String, apk: ByteArray) {
        files["/app/$versionCode.apk"] = apk
        synchronized(appReleases) {
            appReleases.put(JSONObject().put("channel", channel).put("versionCode", versionCode)
                .put("versionName", versionName).put("commit", "c$versionCode")
                .put("apk", JSONObject().put("url", "$base/app/$versionCode.apk").put("sha256", sha256(apk)).put("size", apk.size)))
            files["/app/manifest.json"] = JSONObject().put("releases", appReleases).toString().toByteArray()
        }
    }

    private fun sha256(data: ByteArray) = MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }

    fun releasesJson(): String = synchronized(releases) {
        JSONArray(releases.map { (tag, assets) ->
            JSONObject().put("tag_name", tag).put("assets", JSONArray(assets.map { (name, size) ->
                JSONObject().put("name", name).put("size", size)
                    .put("browser_download_url", "$base/components/download/$tag/$name")
            }))
        }).toString()
    }

    override fun close() = server.stop(0)

    companion object {
        /** The experimental Proton builds' release list (ProtonExtras.releasesForRemoval, project taldevik/proton). */
        private const val PROTON_RELEASES = "https://api.github.com/repos/taldevik/proton/releases"

        /** The guest stand-ins' folder (the build runs in the project folder). */
        val GUEST_STANDINS = File("stubs/guest")

        /** A gzipped tar of [entries] (path to content), files mode 0755. */
        fun tarGz(entries: List<Pair<String, ByteArray>>): ByteArray {
            val bytes = ByteArrayOutputStream()
            TarArchiveOutputStream(GZIPOutputStream(bytes)).use { tar ->
                for ((name, data) in entries) {
                    tar.putArchiveEntry(TarArchiveEntry(name).apply { size = data.size.toLong(); mode = 0x1ed })
                    tar.write(data)
                    tar.closeArchiveEntry()
                }
            }
            return bytes.toByteArray()
        }

        /** The smallest guest root the session needs: /etc, /usr/bin and the session script. */
        fun runtimePack(): ByteArray = tarGz(listOf(
            "./etc/os-release" to "ID=standin\nNAME=\"Guest stand-in\"\n".toByteArray(),
            "./etc/passwd" to "root:x:0:0:root:/root:/bin/sh\n".toByteArray(),
            "./etc/group" to "root:x:0:\n".toByteArray(),
            "./usr/bin/true" to "#!/bin/sh\nexit 0\n".toByteArray(),
            "./root/.profile" to ByteArray(0),
            "./usr/local/bin/taldevik-session" to File(GUEST_STANDINS, "taldevik-session").readBytes(),
        ))
    }
}
