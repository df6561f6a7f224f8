package com.taldevik.launcher.session

import android.database.sqlite.SQLiteDatabase
import java.io.File
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * The Steam client's web sign-in, for pages opened outside it: the cookies of Steam's own
 * browser (CEF) for the Steam web hosts, read from a copy of its cookie database.
 */
object SteamWebLogin {
    private val HOSTS = listOf("steamcommunity.com", "store.steampowered.com", "help.steampowered.com")

    /**
     * The cookies the Steam client of [arch] holds, one [WebCookie] per host. [scratch] receives
     * the copied database. Empty when the client never signed in.
     */
    fun read(rootfs: File, arch: String?, scratch: File): List<WebCookie> {
        val steam = File(rootfs, if (arch == "x86_64") "root/.taldevik-x64/.local/share/Steam" else "root/.local/share/Steam")
        val source = listOf("config/htmlcache/Default/Cookies", "config/htmlcache/Cookies")
            .map { File(steam, it) }.firstOrNull { it.isFile } ?: return emptyList()
        scratch.mkdirs()
        val copy = File(scratch, "Cookies")
        source.copyTo(copy, overwrite = true)
        File(source.path + "-journal").takeIf { it.isFile }?.copyTo(File(copy.path + "-journal"), overwrite = true)
        val byHost = LinkedHashMap<String, MutableList<String>>()
        try {
            SQLiteDatabase.openDatabase(copy.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                db.rawQuery("SELECT host_key, name, value, encrypted_value FROM cookies", null).use { c ->
                    while (c.moveToNext()) {
                        val hostKey = c.getString(0).orEmpty().trimStart('.')
                        val host = HOSTS.firstOrNull { hostKey == it || it.endsWith(".$hostKey") } ?: continue
                        val value = c.getString(2).orEmpty().ifEmpty { decrypt(c.getBlob(3)) ?: "" }
                        if (value.isEmpty()) continue
                        byHost.getOrPut(host) { mutableListOf() } += "${c.getString(1)}=$value"
                    }
                }
            }
        } finally {
            copy.delete()
            File(copy.path + "-journal").delete()
        }
        return byHost.map { (host, pairs) -> WebCookie(host, pairs.joinToString("; ")) }
    }

    /** Chromium's Linux cookie encryption without a keyring: "v10" + AES-128-CBC under the fixed default key. */
    private fun decrypt(blob: ByteArray?): String? {
        if (blob == null || blob.size <= 3 || String(blob, 0, 3) != "v10") return null
        return runCatching {
            val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(PBEKeySpec("peanuts".toCharArray(), "saltysalt".toByteArray(), 1, 128)).encoded
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(ByteArray(16) { ' '.code.toByte() }))
            String(cipher.doFinal(blob, 3, blob.size - 3))
        }.getOrNull()
    }
}
