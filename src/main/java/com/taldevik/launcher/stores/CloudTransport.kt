package com.taldevik.launcher.stores

import java.io.File
import java.io.IOException
import java.util.zip.DataFormatException
import org.json.JSONException

/**
 * The transport that cloud save files are listed, read and written through.
 */
interface CloudTransport {
    /** The remote's files. */
    @Throws(NoCloudSaves::class, IOException::class, JSONException::class)
    fun list(): List<CloudFile>

    /** Downloads a remote file, returning its bytes and a time value. */
    @Throws(IOException::class, DataFormatException::class, JSONException::class)
    fun get(file: CloudFile): Pair<ByteArray, Long>

    /** Uploads [files] with their modified times; returns a time per uploaded file. */
    @Throws(CloudChanged::class)
    fun put(files: Map<String, ByteArray>, modifiedMs: Map<String, Long> = emptyMap()): Map<String, Long>

    /** Whether the transport provides content digests. */
    val contentDigests: Boolean get() = true

    /** Fetches further details for [file]; does nothing by default. */
    @Throws(IOException::class)
    fun details(file: CloudFile) {}

    /** Uploads [files] read from disk and returns each uploaded file's time joined with its content MD5. */
    @Throws(CloudChanged::class)
    fun putFiles(files: Map<String, File>, modifiedMs: Map<String, Long> = emptyMap()): Map<String, CloudPut> {
        val bytes = files.mapValues { (_, f) -> f.readBytes() }
        val md5s = bytes.mapValues { (_, b) -> md5Hex(b) }
        return put(bytes, modifiedMs)
            .mapValues { (name, ms) -> CloudPut(ms, md5s.getValue(name)) }
    }

    /** Deletes [file] remotely; false if it wasn't deleted. */
    fun deleted(file: CloudFile): Boolean = false

    /** Looks up the committed remote file named [name], or null when there is none. */
    fun committed(name: String): CloudFile? = null

    /** Whether [name] should be synced. */
    fun wants(name: String): Boolean = true
}
