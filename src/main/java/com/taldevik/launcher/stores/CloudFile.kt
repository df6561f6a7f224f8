package com.taldevik.launcher.stores

import java.io.IOException
import java.security.MessageDigest

/**
 * One remote cloud save file: its name relative to the game's save location, its modified
 * time (-1 when unknown), its content hash when the remote gives one, and a download link
 * when the remote hands one out with the listing.
 */
class CloudFile(
    val name: String,
    var modifiedMs: Long,
    var hash: String? = null,
    val readLink: String? = null,
) {
    /** The hash under its GOG name: the MD5 of the stored body. */
    var md5: String?
        get() = hash
        set(value) { hash = value }

    override fun toString(): String = "CloudFile($name, $modifiedMs, $hash)"
}

/** What one upload left: the remote time of the file and the MD5 of its content. */
class CloudPut(val modifiedMs: Long, val md5: String)

/** The remote has no cloud saves for this game or client. */
class NoCloudSaves : IOException("cloud saves are not enabled for this game")

/** The remote changed under an upload: [done] are uploaded (with their times), [remaining] are not. */
class CloudChanged(val done: Map<String, Long>, val remaining: List<String>) :
    IOException("the cloud saves changed during the upload (${done.size} done, ${remaining.size} left)")

/** The lowercase hex MD5 of [bytes]. */
fun md5Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

@JvmName("md5HexOf")
fun ByteArray.md5Hex(): String = md5Hex(this)
