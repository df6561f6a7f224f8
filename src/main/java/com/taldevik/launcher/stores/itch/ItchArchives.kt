package com.taldevik.launcher.stores.itch

import java.io.File
import java.util.Locale

/** Recognises downloaded archives by their first bytes, falling back to the file name. */
object ItchArchives {
    private val ARCHIVES = setOf("zip", "rar", "7z", "tar", "gz", "xz", "bz2")

    /**
     * "zip", "rar", "7z", "tar", "gz", "xz", "bz2" or "exe" for [file] (named [filename] by the
     * store); "" for anything else.
     */
    fun kind(file: File, filename: String): String {
        val head = ByteArray(512)
        val n = runCatching { file.inputStream().use { it.read(head) } }.getOrDefault(-1)
        fun starts(vararg bytes: Int) = n >= bytes.size && bytes.indices.all { head[it] == bytes[it].toByte() }
        when {
            starts(0x50, 0x4B, 0x03, 0x04) || starts(0x50, 0x4B, 0x05, 0x06) -> return "zip"
            starts(0x52, 0x61, 0x72, 0x21, 0x1A, 0x07) -> return "rar"
            starts(0x37, 0x7A, 0xBC, 0xAF, 0x27, 0x1C) -> return "7z"
            starts(0x1F, 0x8B) -> return "gz"
            starts(0xFD, 0x37, 0x7A, 0x58, 0x5A, 0x00) -> return "xz"
            starts(0x42, 0x5A, 0x68) -> return "bz2"
            starts(0x4D, 0x5A) -> return "exe"
            n >= 262 && String(head, 257, 5, Charsets.US_ASCII) == "ustar" -> return "tar"
        }
        val name = filename.lowercase(Locale.ROOT)
        return when {
            name.endsWith(".zip") -> "zip"
            name.endsWith(".rar") -> "rar"
            name.endsWith(".7z") -> "7z"
            name.endsWith(".tar") -> "tar"
            name.endsWith(".tar.gz") || name.endsWith(".tgz") || name.endsWith(".gz") -> "gz"
            name.endsWith(".tar.xz") || name.endsWith(".xz") -> "xz"
            name.endsWith(".tar.bz2") || name.endsWith(".bz2") -> "bz2"
            name.endsWith(".exe") -> "exe"
            else -> ""
        }
    }

    /**
     * The one archive inside [dir] worth unpacking next (an unpacked download that held only
     * another archive), or null. Installers (.exe) are not archives here.
     */
    fun inner(dir: File): File? {
        val files = dir.walkTopDown().maxDepth(2).filter { it.isFile }.toList()
        return files.filter { kind(it, it.name) in ARCHIVES }.maxByOrNull { it.length() }
    }
}
