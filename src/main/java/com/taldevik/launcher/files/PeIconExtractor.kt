package com.taldevik.launcher.files

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The icon of a Windows program (.exe/.dll): the largest image of its first icon group, read from
 * the PE resource section and decoded as the .ico (or PNG) it was built from.
 */
object PeIconExtractor {
    private const val RT_ICON = 3
    private const val RT_GROUP_ICON = 14

    private class Section(val virtualAddress: Int, val virtualSize: Int, val rawOffset: Int)

    /** The decoded icon, or null when the file has none or isn't a PE image. */
    fun extract(file: File): Bitmap? {
        val data = RandomAccessFile(file, "r").use { raf ->
            if (raf.length() > 256L * 1024 * 1024) return null
            ByteArray(raf.length().toInt()).also { raf.readFully(it) }
        }
        val b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        if (data.size < 64 || b.getShort(0).toInt() != 0x5A4D) return null
        val pe = b.getInt(0x3C)
        if (pe < 0 || pe + 24 > data.size || b.getInt(pe) != 0x00004550) return null
        val sectionCount = b.getShort(pe + 6).toInt() and 0xffff
        val optionalSize = b.getShort(pe + 20).toInt() and 0xffff
        val optional = pe + 24
        val magic = b.getShort(optional).toInt() and 0xffff
        val dataDirs = optional + if (magic == 0x20b) 112 else 96
        val resourceRva = b.getInt(dataDirs + 2 * 8)
        if (resourceRva == 0) return null
        val sections = (0 until sectionCount).map { i ->
            val s = optional + optionalSize + i * 40
            Section(b.getInt(s + 12), b.getInt(s + 8), b.getInt(s + 20))
        }
        fun offset(rva: Int): Int {
            val s = sections.firstOrNull { rva >= it.virtualAddress && rva < it.virtualAddress + maxOf(it.virtualSize, 1) }
                ?: return -1
            return rva - s.virtualAddress + s.rawOffset
        }
        val root = offset(resourceRva)
        if (root < 0) return null

        // Entries of a resource directory: (id or -1 for a name, offset relative to the root, isDirectory).
        fun entries(dir: Int): List<Triple<Int, Int, Boolean>> {
            val named = b.getShort(dir + 12).toInt() and 0xffff
            val ids = b.getShort(dir + 14).toInt() and 0xffff
            return (0 until named + ids).map { i ->
                val e = dir + 16 + i * 8
                val name = b.getInt(e)
                val target = b.getInt(e + 4)
                Triple(if (name < 0) -1 else name, target and 0x7fffffff, target < 0)
            }
        }
        // The first data leaf under a directory (first language).
        fun leaf(rel: Int, isDir: Boolean): ByteArray? {
            var r = rel
            var d = isDir
            while (d) {
                val first = entries(root + r).firstOrNull() ?: return null
                r = first.second
                d = first.third
            }
            val entry = root + r
            val at = offset(b.getInt(entry))
            val size = b.getInt(entry + 4)
            if (at < 0 || size <= 0 || at + size > data.size) return null
            return data.copyOfRange(at, at + size)
        }
        val types = entries(root)
        val groups = types.firstOrNull { it.first == RT_GROUP_ICON && it.third } ?: return null
        val icons = types.firstOrNull { it.first == RT_ICON && it.third } ?: return null
        val group = entries(root + groups.second).firstOrNull() ?: return null
        val groupData = leaf(group.second, group.third) ?: return null
        val g = ByteBuffer.wrap(groupData).order(ByteOrder.LITTLE_ENDIAN)
        val count = g.getShort(4).toInt() and 0xffff
        // GRPICONDIRENTRY: width, height, colors, reserved, planes, bitCount, bytesInRes, id (14 bytes).
        val best = (0 until count).map { 6 + it * 14 }.filter { it + 14 <= groupData.size }.maxByOrNull { e ->
            val w = (g.get(e).toInt() and 0xff).let { if (it == 0) 256 else it }
            w * 64 + (g.getShort(e + 6).toInt() and 0xffff)
        } ?: return null
        val iconId = g.getShort(best + 12).toInt() and 0xffff
        val icon = entries(root + icons.second).firstOrNull { it.first == iconId } ?: return null
        val image = leaf(icon.second, icon.third) ?: return null
        if (image.size > 8 && image[0] == 0x89.toByte() && image[1] == 'P'.code.toByte()) {
            return BitmapFactory.decodeByteArray(image, 0, image.size)
        }
        // Rebuild a one-image .ico around the DIB so the platform decoder reads it.
        val ico = ByteArrayOutputStream()
        val header = ByteBuffer.allocate(22).order(ByteOrder.LITTLE_ENDIAN)
        header.putShort(0).putShort(1).putShort(1)
        header.put(groupData, best, 8)
        header.putInt(image.size).putInt(22)
        ico.write(header.array())
        ico.write(image)
        val bytes = ico.toByteArray()
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }
}
