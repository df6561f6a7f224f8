/*
 * Talks to the Ubisoft cloud-save service for one product on behalf of a signed-in session. entity
 * looks up the product's cloud record by name and parses its slot table into Slot objects. upload
 * and download move zlib-compressed file bytes through URLs returned by the native library via
 * signed, while update separately PUTs a rewritten slot table at the record's current revision.
 * The companion holds the name, compression, marker and version helpers those paths share.
 */
package com.taldevik.launcher.stores.ubisoft

import android.os.Build
import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.zip.Inflater
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Ubisoft Connect cloud-save protocol.
 *
 * Finds a title's cloud record, moves slot files through signed URLs handed out
 * by the native library, and rewrites the record's slot table.
 */
class UbisoftCloud(
    private val session: UbisoftAuth.Session,
    val product: Long,
) : UbisoftSlots {

    /**
     * Rebuilt from session.ticket on every read, so each request uses whatever ticket the session
     * holds at that moment.
     */
    private val authorization: String
        get() = "ubi_v1 t=${session.ticket}"

    /** The cloud record holding this title's slots, or null when none exists for it. */
    override fun entity(): Entity? {
        // The name filter goes to the server, but the reply is still matched by exact name below.
        val url =
            "https://public-ubiservices.ubi.com/v1/profiles/${session.profileId}/entities?name=${entityName(product)}"
        val reply = UbisoftAuth.request(
            url = url,
            authorization = authorization,
            sessionId = session.sessionId,
        )
        // A non-OK reply throws, so a null result only means that the lookup succeeded and found
        // no record.
        if (!reply.ok) error("Ubisoft cloud saves answered ${reply.status}")
        // A reply without an "entities" array counts as no record.
        val entities = JSONObject(reply.body).optJSONArray("entities") ?: return null
        // Skips non-object entries and takes the first whose name equals entityName(product); for
        // product 42 that is "upcCloudSaveUplayId_42".
        return (0 until entities.length()).mapNotNull { entities.optJSONObject(it) }
            .firstOrNull { it.optString("name") == entityName(product) }
            ?.let(::Entity)
    }

    /** Deflates [data] and uploads it as [slot] through a signed URL. */
    override fun upload(slot: String, data: ByteArray) {
        // The digest and the declared size both describe the compressed bytes, because those are
        // the bytes the PUT sends.
        val compressed = deflate(data)
        val md5 = Base64.encodeToString(
            MessageDigest.getInstance("MD5").digest(compressed),
            Base64.NO_WRAP,
        )

        // The declared size and MD5 are passed to the native library along with the slot name when
        // it is asked for the signed PUT target.
        val request = JSONArray().put(JSONObject().put("name", slot).put("size", compressed.size).put("md5", md5))
        // single throws unless exactly one target comes back for the one requested item.
        val target = signed("put", request).single()

        val connection = (URL(target.getString("url")).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000
            readTimeout = 60000
            requestMethod = "PUT"
            doOutput = true
            // The body length is fixed to compressed.size, so the write below must send exactly
            // that many bytes.
            setFixedLengthStreamingMode(compressed.size)
            setRequestProperty("Content-MD5", md5)
        }
        try {
            connection.outputStream.use { it.write(compressed) }
            // Any status outside 200..299 throws, so upload returns normally only on a success
            // reply.
            if (connection.responseCode !in 200..299) {
                error("Ubisoft cloud save upload answered ${connection.responseCode}")
            }
        } finally {
            connection.disconnect()
        }
    }

    /** Writes [slots] into [entity]'s record at its current revision. */
    override fun update(entity: Entity, slots: JSONArray) {
        // The record is rebuilt from its string form, so the changes below leave entity.json
        // untouched; a missing "obj" starts from an empty object.
        val record = entity.json.optJSONObject("obj")
        // Only slots, timestamp (Unix seconds as a string) and pc_name are replaced; every other
        // field of the old record is carried over.
        val body = (record?.toString() ?.let { JSONObject(it) } ?: JSONObject())
            .put("slots", slots)
            .put("timestamp", (System.currentTimeMillis() / 1000).toString())
            .put("pc_name", Build.MODEL ?: "Android")

        // The envelope repeats the entity's name, spaceId and tags and sends its revision, which
        // is read from entity.json.
        val envelope = JSONObject()
            .put("revision", entity.revision)
            .put("name", entity.json.optString("name"))
            .put("type", "cloudSave")
            .put("spaceId", entity.json.optString("spaceId"))
            .put("tags", entity.json.optJSONArray("tags") ?: JSONArray())
            .put("obj", body)

        val reply = UbisoftAuth.request(
            url = "https://public-ubiservices.ubi.com/v1/profiles/entities/${entity.id}",
            method = "PUT",
            authorization = authorization,
            sessionId = session.sessionId,
            body = envelope.toString(),
        )
        if (!reply.ok) error("Ubisoft cloud save record answered ${reply.status}")
    }

    /** Returns the inflated save for [slot], or null when it does not exist. */
    override fun download(slot: String): ByteArray? {
        // A GET request names only the slot; size and MD5 are sent only for uploads.
        val request = JSONArray().put(JSONObject().put("name", slot))
        val target = signed("get", request).single()

        val connection = (URL(target.getString("url")).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000
            readTimeout = 60000
        }
        try {
            // A 404 from the signed URL means the slot has no file, so null is returned instead of
            // throwing.
            if (connection.responseCode == 404) return null
            if (connection.responseCode !in 200..299) {
                error("Ubisoft cloud save download answered ${connection.responseCode}")
            }
            // The body is inflated straight from the stream, so the MAX_SAVE limit applies during
            // the download.
            return connection.inputStream.use(::inflate)
        } finally {
            connection.disconnect()
        }
    }

    /** One slot of a cloud record. */
    class Slot(val id: Int, val filename: String, val hash: String, val size: Long, val modifiedMs: Long)

    /** A cloud record with [slots]; the whole [json] is kept so updates can rewrite it intact. */
    class Entity(val json: JSONObject) {
        /**
         * Entity fields are computed from json on each access; opt getters give "" or 0 when a key
         * is missing.
         */
        val id: String get() = json.optString("entityId")
        val revision: Int get() = json.optInt("revision")
        val slots: List<Slot>
            get() {
                val list = json.optJSONObject("obj")?.optJSONArray("slots") ?: JSONArray()
                return (0 until list.length()).mapNotNull { list.optJSONObject(it) }.map {
                    Slot(
                        it.optInt("id"),
                        it.optString("filename"),
                        it.optString("hash"),
                        it.optLong("size"),
                        UbisoftAuth.parseTime(it.optString("lastModified")),
                    )
                }
            }
    }

    companion object {
        // The most a single save may inflate to.
        private const val MAX_SAVE: Long = 256L shl 20

        /**
         * Only lowercase hex matches, which is the form freshMark produces.
         */
        private val MARK = Regex("[0-9a-f]{32}")

        /** The 32-character marker a save carries right after its first 8 bytes, or null. */
        internal fun mark(save: ByteArray): String? {
            // Needs at least 40 bytes: 8 skipped plus 32 for the marker.
            if (save.size < 8 + 32) return null
            // ISO-8859-1 turns each byte into exactly one character, so the 32 bytes always give a
            // 32-character string.
            val candidate = String(save, 8, 32, Charsets.ISO_8859_1)
            return candidate.takeIf(MARK::matches)
        }

        fun entityName(product: Long) = "upcCloudSaveUplayId_$product"

        /** A fresh marker: 32 lowercase hex characters. */
        internal fun freshMark(): String =
            java.util.UUID.randomUUID().toString().replace("-", "")

        /** Deflate at level 9, zlib-wrapped. */
        internal fun deflate(data: ByteArray): ByteArray {
            // The Deflater default is used, which writes the zlib header and trailer.
            val deflater = java.util.zip.Deflater(java.util.zip.Deflater.BEST_COMPRESSION)
            deflater.setInput(data); deflater.finish()
            // The output buffer starts at half the input plus 64 bytes and grows as needed.
            val out = ByteArrayOutputStream(data.size / 2 + 64)
            val buffer = ByteArray(65536)
            // end runs in finally so the native deflater is released even when a write throws.
            try { while (!deflater.finished()) out.write(buffer, 0, deflater.deflate(buffer)) }
            finally { deflater.end() }
            return out.toByteArray()
        }

        /**
         * Inflates by draining what comes out and checking how much there is,
         * failing once the output would pass [MAX_SAVE].
         */
        internal fun inflate(data: ByteArray): ByteArray = inflate(ByteArrayInputStream(data))

        internal fun inflate(input: java.io.InputStream): ByteArray {
            val inflater = Inflater()
            val out = ByteArrayOutputStream(65536)
            val buffer = ByteArray(65536)
            val block = ByteArray(65536)
            try {
                // Input is fed one 64 KiB block at a time, and output is drained after each step
                // until the zlib stream ends.
                while (!inflater.finished()) {
                    if (inflater.needsInput()) {
                        val n = input.read(block)
                        // End of input before the stream finishes throws instead of returning
                        // partial data.
                        if (n < 0) error("Ubisoft cloud save is truncated")
                        inflater.setInput(block, 0, n)
                        continue
                    }
                    if (inflater.needsDictionary()) error("Ubisoft cloud save is truncated")
                    val produced = inflater.inflate(buffer)
                    // The check runs before each write; MAX_SAVE is 256 shl 20 = 268,435,456
                    // bytes, so output that would pass that size throws.
                    if (out.size().toLong() + produced > MAX_SAVE)
                        error("Ubisoft cloud save is too large")
                    out.write(buffer, 0, produced)
                }
                return out.toByteArray()
            } finally {
                inflater.end()
            }
        }

        /** A slot version token: `"{size}:{modifiedMs}:{hash}"`. */
        internal fun version(slot: Slot): String = "${slot.size}:${slot.modifiedMs}:${slot.hash}"
    }

    /** The signed targets for [items], as the native library hands them out. */
    private fun signed(method: String, items: JSONArray): List<JSONObject> {
        // A null answer from the native call means no targets can be obtained, and it throws.
        val answer = UbisoftNative.call(
            op = "cloud-urls",
            request = JSONObject()
                .put("ticket", session.ticket)
                .put("sessionId", session.sessionId)
                .put("productId", product)
                .put("method", method)
                .put("items", items),
        ) ?: error("Ubisoft cloud saves are unavailable")
        // A non-empty "error" string in the answer is rethrown with that text as the message.
        val failure = answer.optString("error")
        if (failure.isNotEmpty()) error(failure)
        // getJSONArray throws if "requests" is missing, and each entry must be an object.
        val list = answer.getJSONArray("requests")
        return (0 until list.length()).map { list.getJSONObject(it) }
    }
}
