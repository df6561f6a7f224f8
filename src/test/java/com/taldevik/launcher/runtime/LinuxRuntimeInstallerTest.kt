/*
 * Checks the runtime installer against packs served from a local HttpServer. A pack whose catalog
 * digest differs must be refused, with the error text set and no installed runtime or cached
 * download left behind. A reinstall must keep files already under the home, skip an entry reaching
 * outside the root, and turn a tar hard link into a file with its target's content. Each test
 * builds a gzipped tar in memory, serves it beside a catalog JSON, and reads the release through
 * fetchRelease.
 */
package com.taldevik.launcher.runtime

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.archivers.tar.TarConstants
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.zip.GZIPOutputStream

@RunWith(RobolectricTestRunner::class)
class LinuxRuntimeInstallerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Set by serve and stopped with no delay after each test.
     */
    private var server: HttpServer? = null

    @After
    fun stop() {
        server?.stop(0)
    }

    /** A gzipped tar of [files] (name to content; a content starting with "->" is a hard link). */
    private fun pack(vararg files: Pair<String, String>): ByteArray {
        val bytes = ByteArrayOutputStream()
        TarArchiveOutputStream(GZIPOutputStream(bytes)).use { tar ->
            for ((name, content) in files) {
                // Link entries carry no data; linkName holds the target path that follows the
                // "->".
                if (content.startsWith("->")) {
                    tar.putArchiveEntry(TarArchiveEntry(name, TarConstants.LF_LINK).apply { linkName = content.removePrefix("->") })
                } else {
                    val data = content.toByteArray()
                    // 0x1ed is octal 0755, so each regular file is readable and executable by all
                    // and writable by its owner.
                    tar.putArchiveEntry(TarArchiveEntry(name).apply { size = data.size.toLong(); mode = 0x1ed })
                    tar.write(data)
                }
                tar.closeArchiveEntry()
            }
        }
        return bytes.toByteArray()
    }

    /**
     * Lowercase hex, two digits per byte, 64 characters for a SHA-256 digest.
     */
    private fun sha256(data: ByteArray) = MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }

    /** Serves [pack] and a catalog naming it (with [sha256]) on a loopback server; returns the release read from it. */
    private fun serve(pack: ByteArray, sha256: String = sha256(pack)): LinuxRuntimeInstaller.Release {
        // Port 0 lets the system pick a free loopback port, which is read back from the server's
        // address.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server = http
        val base = "http://127.0.0.1:${http.address.port}"
        // The catalog gives version 2.1, the pack's URL, its digest and its size in bytes.
        val catalog = JSONObject().put("version", "2.1").put("url", "$base/rootfs.tar.gz")
            .put("sha256", sha256).put("size", pack.size).toString().toByteArray()
        for ((path, body) in listOf("/latest.json" to catalog, "/rootfs.tar.gz" to pack)) {
            http.createContext(path) { ex ->
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
        }
        http.start()
        LinuxRuntimeInstaller.catalogUrl = "$base/latest.json"
        // A null release fails the test here rather than later.
        return LinuxRuntimeInstaller.fetchRelease()!!
    }

    private val basePack = arrayOf("./etc/os-release" to "ID=test\n", "./usr/bin/hello" to "#!/bin/sh\n")

    @Test
    fun aPackWhoseDigestDoesNotMatchIsRejected() {
        // The catalog names a digest other than the pack's own, and install must report a checksum
        // mismatch.
        val release = serve(pack(*basePack), sha256 = "0".repeat(64))
        assertFalse(LinuxRuntimeInstaller.install(context, release, null))
        assertEquals("checksum mismatch", LinuxRuntimeInstaller.installError())
        assertFalse(LinuxRuntime.isInstalled(context))
        // The failed download leaves no runtime-2.1.pack in the cache.
        assertFalse(File(context.cacheDir, "runtime-2.1.pack").exists())
    }

    @Test
    fun aReinstallKeepsTheHomeSkipsEscapingEntriesAndCopiesHardLinks() {
        val home = File(LinuxRuntime.rootDir(context), "root/.local/share/Steam/keep.txt")
        home.parentFile!!.mkdirs()
        home.writeText("mine")
        // The extra entries are one whose path climbs out of the root and a hard link from
        // usr/bin/hi to usr/bin/hello.
        val release = serve(pack(*basePack, "./../escape.txt" to "out", "./usr/bin/hi" to "->./usr/bin/hello"))

        assertTrue(LinuxRuntimeInstaller.install(context, release, null))
        assertEquals("mine", home.readText())
        assertEquals("#!/bin/sh\n", File(LinuxRuntime.rootDir(context), "usr/bin/hi").readText())
        // Nothing from the escaping entry is written into filesDir.
        assertFalse(File(context.filesDir, "escape.txt").exists())
    }
}
