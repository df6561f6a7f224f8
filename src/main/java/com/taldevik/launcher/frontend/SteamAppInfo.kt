package com.taldevik.launcher.frontend

import android.content.Context
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel

/**
 * Steam's binary KeyValues (shortcuts.vdf, the app entries of appcache/appinfo.vdf) and the
 * app facts read from appinfo.vdf.
 */
object SteamAppInfo {
    /** What appinfo.vdf says of an app. */
    class Info(val appId: Int, val name: String, val type: String)

    private const val MAGIC_28 = 0x07564428
    private const val MAGIC_29 = 0x07564429

    private fun cString(buf: ByteBuffer): String {
        val start = buf.position()
        while (buf.get() != 0.toByte()) { /* to the terminator */ }
        val bytes = ByteArray(buf.position() - start - 1)
        buf.position(start)
        buf.get(bytes)
        buf.get()
        return String(bytes, Charsets.UTF_8)
    }

    /**
     * One binary KeyValues block from [buf]'s position up to its end marker: nested blocks as
     * maps, strings, and numbers. With [strings], keys are indexes into that table (appinfo
     * v29); without it they are inline strings.
     */
    fun readMap(buf: ByteBuffer, strings: List<String>?): Map<String, Any?> {
        val out = LinkedHashMap<String, Any?>()
        while (buf.hasRemaining()) {
            val type = buf.get().toInt() and 0xFF
            if (type == 0x08 || type == 0x0B) break
            val key = if (strings != null) strings.getOrElse(buf.int) { "" } else cString(buf)
            out[key] = when (type) {
                0x00 -> readMap(buf, strings)
                0x01 -> cString(buf)
                0x02, 0x04, 0x06 -> buf.int
                0x03 -> buf.float
                0x07, 0x0A -> buf.long
                0x05 -> cString(buf) // wide strings are not written by Steam any more
                else -> return out
            }
        }
        return out
    }

    private fun stringTable(buf: ByteBuffer, offset: Long): List<String> {
        val save = buf.position()
        buf.position(offset.toInt())
        val count = buf.int
        val table = ArrayList<String>(count)
        repeat(count) { table += cString(buf) }
        buf.position(save)
        return table
    }

    /** The facts of [appId] from [appinfo]; null when the file or the app is not there. */
    @Suppress("UNUSED_PARAMETER")
    fun info(context: Context, appId: Int, appinfo: File): Info? {
        if (!appinfo.isFile) return null
        val buf = RandomAccessFile(appinfo, "r").use { raf ->
            raf.channel.map(FileChannel.MapMode.READ_ONLY, 0, raf.length())
        }.order(ByteOrder.LITTLE_ENDIAN)
        val magic = buf.int
        if (magic != MAGIC_28 && magic != MAGIC_29) return null
        buf.int // universe
        val strings = if (magic == MAGIC_29) stringTable(buf, buf.long) else null
        while (buf.remaining() >= 8) {
            val id = buf.int
            if (id == 0) return null
            val size = buf.int
            val next = buf.position() + size
            if (id == appId) {
                // infoState, lastUpdated, picsToken, sha1, changeNumber, binary sha1
                buf.position(buf.position() + 4 + 4 + 8 + 20 + 4 + 20)
                val root = readMap(buf, strings)
                val app = (root["appinfo"] as? Map<*, *>) ?: root
                val common = app["common"] as? Map<*, *>
                return Info(appId, common?.get("name") as? String ?: "", common?.get("type") as? String ?: "")
            }
            buf.position(next)
        }
        return null
    }
}
