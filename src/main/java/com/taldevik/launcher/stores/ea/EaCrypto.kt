package com.taldevik.launcher.stores.ea

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom

/** The digests and random values the EA sign-in and queries use. */
object EaCrypto {
    fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

    /** Lowercase hex. */
    fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    /** URL-safe base64 without padding or line breaks. */
    fun base64Url(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    /** [n] random bytes. */
    fun random(n: Int): ByteArray = ByteArray(n).also { SecureRandom().nextBytes(it) }
}
