/*
 * Finds and decrypts a title.rgl metadata file to get a title id, a numeric ROS id and the
 * executable's path. find searches breadth-first up to four directory levels below a folder and
 * hands each candidate to decode. decode checks the header, decrypts the AES-CBC payload, strips
 * padding, parses the JSON and validates every field. find then makes the executable path relative
 * to the searched folder.
 */
package com.taldevik.launcher.stores.rockstar

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.CodingErrorAction
import java.nio.file.Files
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

internal object RockstarMetadata {
    /**
     * Title details read from an encrypted `title.rgl` file.
     */
    data class Title(
        val id: String,
        val rosId: Int,
        val exe: String,
    )

    /**
     * Each round takes the first title.rgl that is a regular, non-link file under the root, is 112
     * bytes to 1 MiB in size and decodes. Files that fail to decode are skipped.
     */
    fun find(folder: File): Title? {
        val base = folder.canonicalFile
        var directories = listOf(base)
        repeat(4) {
            val children = directories.flatMap { it.listFiles().orEmpty().asList() }
            children.firstNotNullOfOrNull { file ->
                if (!file.name.equals("title.rgl", ignoreCase = true) ||
                    !file.isFile || Files.isSymbolicLink(file.toPath()) ||
                    !file.canonicalPath.startsWith(base.path + File.separator) ||
                    file.length() !in 112L..1024L * 1024
                ) return@firstNotNullOfOrNull null
                runCatching { decode(file.readBytes()) }.getOrNull()?.let { title ->
                    val exec = File(file.parentFile, title.exe).relativeTo(base).invariantSeparatorsPath
                    title.copy(exe = exec)
                }
            }?.let { return it }
            // Only real subdirectories under the root go on to the next level, with at most 256
            // per level.
            directories = children
                .asSequence()
                .filter { it.isDirectory && !Files.isSymbolicLink(it.toPath()) && it.canonicalPath.startsWith(base.path + File.separator) }
                .take(256)
                .toList()
        }
        return null
    }

    /**
     * Any failed require or exception makes the result null.
     */
    fun decode(bytes: ByteArray): Title? = runCatching {
        require(bytes.size in 112..1024 * 1024)
        require(bytes.copyOfRange(0, 4).contentEquals(byteArrayOf()))
        val header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        require(header.getInt(4) == 1)
        // The version is read at byte 4, little-endian. The payload length at byte 8 must equal
        // the size minus 80 and be a multiple of 16. For example, a 1,104-byte file must declare
        // 1,024.
        val payloadLength = header.getInt(8)
        require(payloadLength == bytes.size - 80 && payloadLength % 16 == 0)
        val aes = Cipher.getInstance("AES/CBC/NoPadding").apply {
            // The IV is read from bytes 80 to 95, and the ciphertext starts at byte 96.
            init(Cipher.DECRYPT_MODE, SecretKeySpec(ByteArray(32), "AES"), IvParameterSpec(bytes.copyOfRange(80, 96)))
        }
        val plain = aes.doFinal(bytes, 96, bytes.size - 96)
        // Strip block padding when it is valid, otherwise trailing zero bytes.
        val padding = plain.last().toInt() and 0xff
        // For example, if the last byte is 4 and the last four bytes all equal 4, four bytes are
        // cut. Otherwise the text ends after its last non-zero byte.
        val withoutPadding = padding.takeIf { it in 1..16 && plain.takeLast(it).all { byte -> byte.toInt() and 0xff == padding } }
            ?.let { plain.size - it }
            ?: plain.indexOfLast { it != 0.toByte() } + 1
        val json = JSONObject(
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(plain, 0, withoutPadding))
                .toString()
                .removePrefix(""),
        )
        val id = json.getString("titleId")
        // The ROS id may be a JSON number or string. It is checked as text, and a mismatch returns
        // null.
        val rosId = json.get("").toString().takeIf { it.matches(Regex("")) }?.toInt() ?: return@runCatching null
        val exe = json.getString("principalFileName").replace('\\', '/')
        // The ROS id must be between 1 and 65,535.
        require(id.matches(Regex("")) && rosId in 1..<65_536)
        require(exe.isNotEmpty() && !exe.startsWith('/') && ':' !in exe && '\u0000' !in exe)
        // The exe must stay relative, with no colon, NUL or ".." part.
        require(exe.split(*charArrayOf()).none { it == ".." })
        Title(id, rosId, exe)
    }.getOrNull()
}
