/*
 * Resolves download sources for the launcher package, the runtime archive and pinned Debian
 * packages, and checks downloaded files against SHA-256 sums, HTTP ETags and the Debian archive
 * header. launcher() makes one request to a fixed installer URL without following redirects, then
 * reads the version from the target's build path. runtime() fetches a version text file and the
 * published sum file with plain GETs, while the Debian entries carry hashes and sizes fixed in
 * code. The verifiers stream files through MessageDigest in 1 MiB chunks rather than loading them
 * whole. Only constants are kept between calls, and the network helpers turn failures into null
 * instead of throwing.
 */
package com.taldevik.launcher.stores.epic

import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Locale

/// Source definitions and file verifiers for the Epic client prerequisite archive.
///
/// Debian packages are pinned by SHA-256 and served from the Debian mirror or a fixed
/// snapshot date. Steam Runtime is matched against its own published sum file.
object EpicClientSources {
    /**
     * Sent as the User-Agent header by both the redirect probe and the text fetch.
     */
    const val USER_AGENT = "TaldeVik"
    /**
     * Package.urls appends the same pool path to this root and to DEBIAN, so both must end with a
     * slash.
     */
    const val SNAPSHOT =
        "https://snapshot.debian.org/archive/debian/20261101T000000Z/"
    const val DEBIAN = "https://deb.debian.org/debian/"
    const val RUNTIME_FILE =
        "com.valvesoftware.SteamRuntime.Platform-amd64,i386-steamrt4-runtime.tar.gz"

    const val LAUNCHER_FILE = "EpicGamesLauncher-x86_64.deb"
    const val LAUNCHER_URL =
        "https://launcher-public-service-prod06.ol.epicgames.com/launcher/api/installer/download/EpicGamesLauncher-x86_64.deb"
    const val GLES_FILE = "libgles2_1.7.0-1+b2_amd64.deb"
    const val GLES_URL =
        "https://deb.debian.org/debian/pool/main/libg/libglvnd/libgles2_1.7.0-1+b2_amd64.deb"
    const val GLES_SHA256 = "e12c18aa77939d122ee1dea520ba0440b97dc19200b7396e03dff03a3ece74c1"
    /**
     * runtime() appends latest-public-stable/VERSION.txt and then version/SHA256SUMS and
     * version/file to this base, so it must end with a slash.
     */
    const val RUNTIME_BASE =
        "https://repo.steampowered.com/steamrt4/images/"

    /**
     * Accepts 1 to 64 letters, digits, dots, underscores, plus and minus signs; it also admits "."
     * and "..", which launcherVersion rejects separately.
     */
    private val VERSION = Regex("[A-Za-z0-9._+-]{1,64}")
    /**
     * Matches a sum-file line: 64 hex digits, whitespace, an optional * binary marker, then the
     * name, so "<hash> *name.tar.gz" yields the hash and name.tar.gz.
     */
    private val SUM = Regex("^([0-9a-fA-F]{64})\\s+\\*?(.+)$")

    /// Pinned Debian userland packages with their SHA-256 and size.
    val DESKTOP =
        listOf(
            Package("pool/main/a/abseil/libabsl20240722_20240722.0-4_amd64.deb", "78c6d7692890990a27cb1d5bbd95b7bfe47a4183ffafec5b30f689f9b58ec6f7", 491548L),
            Package("pool/main/a/aom/libaom3_3.12.1-1+deb13u1_amd64.deb", "743eec7c94ae30295bc557ebac3dfae948e7390e89a2743c585d56297e9d312e", 1871712L),
            Package("pool/main/a/aspell/libaspell15_0.60.8.1-4_amd64.deb", "8be22785198a4e5de1e2c3a157e8cd99ec7d5843c8ac96a174ec701ba4ac28e2", 337684L),
            Package("pool/main/a/at-spi2-core/libatk-bridge2.0-0t64_2.56.2-1+deb13u2_amd64.deb", "c0fe87ea1bdca2f938eaa8286af5ad38ecd15cf18c6cfb5961d7d46ac3192325", 68516L),
            Package("pool/main/a/at-spi2-core/libatspi2.0-0t64_2.56.2-1+deb13u2_amd64.deb", "65e9c9ecbd820fba2d04104cddd0bad33d256cbdfe0d1cb5365f10e363df2315", 81056L),
            Package("pool/main/liba/libavif/libavif16_1.2.1-1.2_amd64.deb", "ba6c334454d3562560ad583fbe2c998e203b0fc5a0e0e91112ddcd3cff4704bb", 133120L),
            Package("pool/main/libc/libcloudproviders/libcloudproviders0_0.3.6-2_amd64.deb", "a626bb23ed9ebc4bc3ce446b552048de63d76768bf0fb492754965c5ee28a7e4", 29232L),
            Package("pool/main/c/colord/libcolord2_1.4.7-3_amd64.deb", "f11fd3b492781122edf0790f1e1fe24c51a41c67d4bb76cff84a9426c5654fa7", 139204L),
            Package("pool/main/e/enchant-2/libenchant-2-2_2.8.2+dfsg1-3_amd64.deb", "83f208d89db1c48e6ede8a23e8ffa2bcddd4f99427bfd1279201247bbf27ca58", 56756L),
            Package("pool/main/libe/libepoxy/libepoxy0_1.5.10-2_amd64.deb", "4c4c8024f2175086de65bca9fdc3fbb967f2863ebf249d489c66d0c8103dd3a3", 192728L),
            Package("pool/main/libe/libevdev/libevdev2_1.13.4+dfsg-1_amd64.deb", "02e85fb9461b85b23f775d5fcf5a31c55d37bec40b63fd98ca5d3a2763714ae7", 32372L),
            Package("pool/main/f/flite/libflite1_2.2-7_amd64.deb", "5945190970be7d4a1f71fb6f7e3e340ba2675e770605df0754051d617a6c5ee6", 12811404L),
            Package("pool/main/libg/libgav1/libgav1-1_0.19.0-3+b1_amd64.deb", "94010041e59c7a8d2d3d1f5e62afd523f002b7b1caa3189419160b66d71c0195", 352956L),
            Package("pool/main/g/gst-plugins-base1.0/libgstreamer-gl1.0-0_1.26.2-1+deb13u1_amd64.deb", "efacc61acbd44a6a067612e4592b9fe81efdc5011ed4c6cf7afd8ed83c5f834a", 269984L),
            Package("pool/main/g/gst-plugins-base1.0/libgstreamer-plugins-base1.0-0_1.26.2-1+deb13u1_amd64.deb", "a20aedb3f89c162b4859cec37076f4eba54b0bcc7e5cb254a26cc4a877a88a1e", 997404L),
            Package("pool/main/g/gstreamer1.0/libgstreamer1.0-0_1.26.2-2_amd64.deb", "08b463307fbde5496a346b1bb300b465cd22bd326f6f4634f482bf441af28a9b", 1421116L),
            Package("pool/main/g/gtk+3.0/libgtk-3-0t64_3.24.49-3_amd64.deb", "4aa8828f01365f937f3bf69f812c8107ee4c8a2b208ffdd7656e8de5de81d98f", 2768812L),
            Package("pool/main/h/hidapi/libhidapi-hidraw0_0.14.0-1+b2_amd64.deb", "89c546cb55be403ce63fe668baff2515979100a30fa07e2b97de186b9c07f01e", 12664L),
            Package("pool/main/h/hunspell/libhunspell-1.7-0_1.7.2+really1.7.2-10+b4_amd64.deb", "a9427e5220e71f8c04c6c0f87826c6fef98e2bab6994a87d6d82e8a120790ecf", 236980L),
            Package("pool/main/h/highway/libhwy1t64_1.2.0-2+b2_amd64.deb", "540c4ff28255fbfa89468061b722dfc2b773b0c1ecf163a063202482dea5b119", 676044L),
            Package("pool/main/h/hyphen/libhyphen0_2.8.8-7+b2_amd64.deb", "fa9dca7b8cf1381fd52800c44a385c5725a78a88bd705f7c39b1046a5293435e", 30664L),
            Package("pool/main/w/webkit2gtk/libjavascriptcoregtk-4.1-0_2.52.6-1~deb13u1_amd64.deb", "3383ebb3e13f31225c65f41112420be58493a3de112b5993cf5c417cfedc47c8", 7511632L),
            Package("pool/main/j/jpeg-xl/libjxl0.11_0.11.2-0.1~deb13u2_amd64.deb", "cd1ca3a52cb0d8fdce1d994bcbf0663de28c64add1cfe8096639ae8fa9808824", 1133312L),
            Package("pool/main/l/lcms2/liblcms2-2_2.16-2+deb13u2_amd64.deb", "32e53c2002ccea8c60c02779bea0ba49ac132fef702988a30d64af79b6617806", 160264L),
            Package("pool/main/libm/libmanette/libmanette-0.2-0_0.2.12-1_amd64.deb", "98841a467692c46fd1870275113235691ebbfe71a3524f6b2a0fa7e9c33c6e56", 43752L),
            Package("pool/main/o/orc/liborc-0.4-0t64_0.4.41-1_amd64.deb", "5b9afe78be0dd71399c0d4d7e5f26beb6ddf207279997942d8280be1b20bd58c", 189604L),
            Package("pool/main/r/rust-rav1e/librav1e0.7_0.7.1-9+b2_amd64.deb", "d5b1373a8d6905ee4523faf1db7a626dc660e03836ec91b616e57ba386f47eb6", 946396L),
            Package("pool/main/libs/libsecret/libsecret-1-0_0.21.7-1_amd64.deb", "9495b0cc75525fcc1f99288ada6f384d0ae506bc83c5a91865e7d313a8fa42b5", 111224L),
            Package("pool/main/s/svt-av1/libsvtav1enc2_2.3.0+dfsg-1_amd64.deb", "cdaf961c3cc4fe78a19ff18c17d83d813f78a378fdcc4c86ccbb9b54e84ae599", 2489492L),
            Package("pool/main/w/webkit2gtk/libwebkit2gtk-4.1-0_2.52.6-1~deb13u1_amd64.deb", "6471d989a61a56a7801e88e420789aa6b0eaba630a9787365bba8b9576b7ba1c", 24163372L),
            Package("pool/main/libx/libxslt/libxslt1.1_1.1.35-1.2+deb13u3_amd64.deb", "c8e5a745ca3afaa079b01e0c00d80a241101d1ab840407fcd4bb423de3326160", 233128L),
            Package("pool/main/liby/libyuv/libyuv0_0.0.1904.20250204-1_amd64.deb", "1a6827fe94fa5572a032332df7313ed408e9c0ad78f3a1248391bddc6d920ef2", 173700L),
        )

    /**
     * A resolved download; sha256 stays null when no hash is known, as for the launcher, whose
     * version comes only from its redirect path.
     */
    class Source(val url: String, val version: String, val sha256: String? = null)

    /**
     * A pool path relative to the archive root, with the expected lowercase hex SHA-256 and the
     * size in bytes.
     */
    class Package(val path: String, val sha256: String, val size: Long) {
        val file: String get() = path.substringAfterLast('/')
        // Mirror URL first and snapshot URL second, both built from the same pool path.
        val urls: List<String> get() = listOf(DEBIAN + path, SNAPSHOT + path)
    }

    /**
     * Null if the installer URL does not answer with a redirect or the target path has no usable
     * version; the returned URL is the redirect target, not LAUNCHER_URL.
     */
    fun launcher(): Source? {
        val url = redirect(LAUNCHER_URL) ?: return null
        val version = launcherVersion(url) ?: return null
        return Source(url, version)
    }

    /// Extracts the launcher version from the build directory of the redirect location.
    fun launcherVersion(location: String): String? {
        val uri = runCatching { URI(location) }.getOrNull() ?: return null
        // Only HTTPS targets are accepted.
        if (uri.scheme != "https") return null
        // Matches the raw path so percent escapes in the build directory are decoded exactly once
        // below, after the plus is escaped.
        val match = Regex("""/Builds/EGLv2/([^/]+)/Linux/""").find(uri.rawPath ?: return null)
            ?: return null
        val raw = match.groupValues[1]
        val version = runCatching {
            // URLDecoder turns a literal plus into a space, so it is escaped first: a raw segment
            // 1.0+b2 stays 1.0+b2, and a %2B in the raw path also decodes to a plus.
            URLDecoder.decode(raw.replace("+", "%2B"), "UTF-8")
        }.getOrNull() ?: return null
        // The decoded segment must still match VERSION; a decoded slash or space, for example,
        // gives null.
        return version.takeIf { VERSION.matches(it) && it != "." && it != ".." }
    }

    fun runtime(): Source? {
        // Trims the trailing newline, then accepts only a version that passes VERSION and starts
        // with 4.
        val version = text(RUNTIME_BASE + "latest-public-stable/VERSION.txt")?.trim()
            ?.takeIf { VERSION.matches(it) && it.startsWith("4.") } ?: return null
        val sums = text(RUNTIME_BASE + version + "/SHA256SUMS") ?: return null
        // The hash comes from the sum file in the same version directory as the archive URL built
        // below.
        val hash = sha256For(sums, RUNTIME_FILE) ?: return null
        // The file name contains a comma, which is percent-encoded for the URL; no other character
        // is changed.
        val encoding = RUNTIME_FILE.replace(",", "%2C")
        return Source(RUNTIME_BASE + version + "/" + encoding, version, hash)
    }

    /**
     * Every field is a constant, so no network call is made.
     */
    fun gles() = Source(GLES_URL, "1.7.0-1+b2", GLES_SHA256)

    /**
     * Trims each line, matches it against SUM and returns the hash of the first entry whose name
     * equals file exactly, lowercased; null when no line names it.
     */
    fun sha256For(sums: String, file: String): String? = sums.lineSequence()
        .mapNotNull { SUM.find(it.trim()) }
        .firstOrNull { it.groupValues[2].trim() == file }
        ?.groupValues?.get(1)?.lowercase(Locale.ROOT)

    private fun redirect(url: String): String? {
        val connection = try {
            URL(url).openConnection() as HttpURLConnection
        } catch (_: Exception) {
            return null
        }
        return try {
            // Redirects are not followed, so the Location header of the first response can be
            // read.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 20_000
            connection.readTimeout = 20_000
            connection.setRequestProperty("User-Agent", USER_AGENT)
            // Any status outside 3xx, including 200, means there is no redirect target.
            if (connection.responseCode !in 300..399) return null
            val location = connection.getHeaderField("Location") ?: return null
            // A relative Location such as /path is resolved against the request URL into an
            // absolute URL on the same host.
            URI(url).resolve(location).toString()
        } catch (_: Exception) {
            null
        } finally {
            // A failure during cleanup is swallowed so it cannot replace the result already
            // returned.
            runCatching { connection.disconnect() }
        }
    }

    private fun text(url: String): String? {
        val connection = try {
            URL(url).openConnection() as HttpURLConnection
        } catch (_: Exception) {
            return null
        }
        return try {
            connection.connectTimeout = 20_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("User-Agent", USER_AGENT)
            // Only status 200 yields a body.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
            // The whole body is read into memory and decoded as UTF-8.
            connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } catch (_: Exception) {
            null
        } finally {
            runCatching { connection.disconnect() }
        }
    }

    /// True/false for a single part or one of the known multipart sizes; null when the
    /// ETag cannot be decided from the downloaded body.
    fun etagMatches(file: File, etag: String): Boolean? {
        // Accepts an optional W/ prefix and optional quotes around 32 hex digits, optionally
        // followed by a -N part count.
        val match = Regex("^(?:W/)?\"?([0-9a-fA-F]{32})(?:-(\\d+))?\"?$").matchEntire(etag.trim())
            ?: return null
        // Weak ETags are recognised but cannot be decided, so they give null.
        if (etag.trim().startsWith("W/")) return null
        val digest = match.groupValues[1].lowercase(Locale.ROOT)
        val parts = match.groupValues[2].toLongOrNull()
        // Without a part count, the ETag is compared with the MD5 of the whole file.
        if (parts == null) return hex(digest(file, "MD5", 0, file.length())) == digest
        // Each size in MiB becomes bytes and is kept only if it splits the file into exactly the
        // stated count: a 20 MiB file with -3 keeps only 8 MiB, since 20/8 rounds up to 3, while
        // 5, 10 and 15 MiB give 4, 2 and 2.
        val candidates = PART_MIB.map { it shl 20 }
            .filter { ((file.length() + it - 1) / it) == parts }
        // No known part size produces the stated count, so the ETag cannot be checked.
        if (candidates.isEmpty()) return null
        return candidates.any { multipart(file, it) == digest }
    }

    /**
     * Hashes each part with MD5, feeds the raw part digests in order into an outer MD5 and returns
     * that as hex; the last part may be shorter than partSize.
     */
    private fun multipart(file: File, partSize: Long): String {
        val whole = MessageDigest.getInstance("MD5")
        var offset = 0L
        while (offset < file.length()) {
            val end = minOf(file.length(), offset + partSize)
            whole.update(digest(file, "MD5", offset, end))
            offset = end
        }
        return hex(whole.digest())
    }

    fun sha256(file: File): String = hex(digest(file, "SHA-256", 0, file.length()))

    /**
     * Hashes the bytes from start up to but not including end, at most 1 MiB per read; it stops
     * early at end of file, so a range past the file covers only the bytes present.
     */
    private fun digest(
        file: File,
        algorithm: String,
        start: Long,
        end: Long,
    ): ByteArray {
        val digest = MessageDigest.getInstance(algorithm)
        RandomAccessFile(file, "r").use { source ->
            source.seek(start)
            var remaining = end - start
            val buffer = ByteArray(1024 * 1024)
            while (remaining > 0L) {
                val count = source.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                if (count < 0) break
                digest.update(buffer, 0, count)
                remaining -= count.toLong()
            }
        }
        return digest.digest()
    }

    /**
     * Formats each byte as two lowercase hex digits, matching the lowercased hashes compared
     * elsewhere.
     */
    private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    /**
     * The ar archive header followed by the name of the first member, which is how a Debian
     * package begins.
     */
    private val DEB_MAGIC = "!<arch>\ndebian-binary".toByteArray(Charsets.US_ASCII)

    /**
     * False when the file cannot be opened, is shorter than the header or starts with other bytes;
     * readFully throws on short input, and runCatching maps that to false.
     */
    fun isDeb(file: File): Boolean =
        runCatching {
            RandomAccessFile(file, "r").use { source ->
                ByteArray(DEB_MAGIC.size).also(source::readFully).contentEquals(DEB_MAGIC)
            }
        }.getOrDefault(false)

    /**
     * Candidate multipart part sizes in MiB, tried by etagMatches.
     */
    private val PART_MIB = longArrayOf(5, 8, 10, 15, 16, 25, 32, 50, 64, 100, 128, 256, 512)
}
