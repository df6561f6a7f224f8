/*
 * Computes lowercase hex digests of a file's contents with SHA-256, SHA-512 or MD5; each public
 * method passes its algorithm name to one helper that streams the file in 64 KiB chunks.
 */
package com.taldevik.launcher.core

import java.io.File
import java.security.MessageDigest

/** Hex digests of files. */
object Hashes {
    @JvmStatic
    fun sha256(file: File): String = digest("SHA-256", file)

    @JvmStatic
    fun sha512(file: File): String = digest("SHA-512", file)

    @JvmStatic
    fun md5(file: File): String = digest("MD5", file)

    private fun digest(algorithm: String, file: File): String {
        val digest = MessageDigest.getInstance(algorithm)
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        // Each byte gives two hex digits, zero-padded, so SHA-256 yields 64 characters and MD5
        // yields 32.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
