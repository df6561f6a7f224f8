package com.taldevik.launcher.stores.gog

import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/** Checks of what is already on disk, so maintenance only fetches what differs. */
object GogEstimate {
    /** Whether the [size] bytes of [file] from [offset] have the MD5 [md5]. */
    fun range(file: File, offset: Long, size: Long, md5: String): Boolean {
        if (offset < 0 || size < 0 || offset + size > file.length()) return false
        val digest = MessageDigest.getInstance("MD5")
        RandomAccessFile(file, "r").use { raf ->
            raf.seek(offset)
            val buf = ByteArray(256 * 1024)
            var left = size
            while (left > 0) {
                val n = raf.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                if (n < 0) return false
                digest.update(buf, 0, n)
                left -= n
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }.equals(md5, ignoreCase = true)
    }
}

/** The array's object entries; entries of other types are skipped. */
internal fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }
