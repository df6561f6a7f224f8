package com.taldevik.launcher.session

import android.content.Context
import android.util.AtomicFile
import android.util.Log

import java.io.File

import kotlin.text.Charsets

import org.json.JSONArray
import org.json.JSONObject

/**
 * Local state behind the Enhanced diagnostics profile.
 *
 * A one-shot preference arms the next session. When a session folder consumes
 * it, the folder is recorded as active together with its activation time, and
 * an informational manifest is written into the folder.
 */
internal object EnhancedDiagnostics {
    const val MANIFEST_FILE = "enhanced-diagnostics.json"

    private const val ARMED = "enhancedDiagnosticsNext"
    private const val ACTIVE_RECORDS = "enhancedDiagnosticsActiveSessions"
    private const val SCHEMA = 1

    fun isArmed(context: Context): Boolean = prefs(context).getBoolean(ARMED, false)

    fun setArmed(context: Context, armed: Boolean): Boolean =
        prefs(context).edit().putBoolean(ARMED, armed).commit()

    /**
     * Whether [folder] is a recorded enhanced session folder.
     */
    fun isActive(context: Context, folder: File?): Boolean = activeAt(context, folder) != null

    /**
     * Whether the current session folder is a recorded enhanced one.
     */
    internal fun isCurrentSessionActive(context: Context): Boolean =
        isActive(context, SessionPaths.current())

    /**
     * activeAt returns non-null only for a non-null folder, so the assertion holds here.
     */
    fun manifest(context: Context, folder: File?): JSONObject? =
        activeAt(context, folder)?.let { buildManifest(folder!!, it) }

    /**
     * Creates the informational manifest and consumes the armed start for one
     * valid session folder. Returns whether that folder is enhanced.
     */
    @Synchronized
    internal fun consumeInto(context: Context, folder: File): Boolean {
        // When not armed, this only reports an existing record. A second call for an already
        // consumed folder returns true and does not rewrite the manifest.
        if (!isArmed(context)) return isActive(context, folder)
        // Returning here leaves the armed preference set for a later valid folder.
        if (!folder.isDirectory) return false
        val activatedAt = System.currentTimeMillis()
        // If the commit fails, the preference stays armed and no manifest is written.
        if (!activateAndConsume(context, folder, activatedAt)) return false

        // The active record has already consumed this explicit start, so this
        // file is only informational.
        val file = AtomicFile(File(folder, MANIFEST_FILE))
        val payload = buildManifest(folder, activatedAt)
        val stream = try {
            file.startWrite()
        } catch (error: Exception) {
            Log.w(TAG, "could not start the informational enhanced diagnostics manifest", error)
            // The record is already committed, so manifest failures still report the folder as
            // enhanced.
            return true
        }
        try {
            stream.write("$payload\n".toByteArray(Charsets.UTF_8))
            file.finishWrite(stream)
        } catch (error: Exception) {
            // failWrite discards the partial write and leaves any earlier manifest in place.
            file.failWrite(stream)
            Log.w(TAG, "could not write the informational enhanced diagnostics manifest", error)
        }
        return true
    }

    /**
     * This uses the same lock as consumeInto, so the read-modify-write steps on the records never
     * interleave.
     */
    @Synchronized
    internal fun clearRecordFor(context: Context, folder: File) {
        removeRecord(context, folder)
    }

    private fun buildManifest(folder: File, activatedAt: Long): JSONObject =
        JSONObject()
            .put("schema", SCHEMA)
            .put("profile", "enhanced")
            .put("sessionId", folder.name)
            .put("activatedAtEpochMs", activatedAt)
            .put("exportBundlesBounded", true)
            .put("rawCaptureByteBounded", false)
            .put(
                "rawCaptureLimitation",
                "Game and component diagnostics may grow until the session ends",
            )
            .put(
                "collectorsRequested",
                JSONArray(
                    listOf(
                        "session", "graphics", "games", "processes",
                        "audio", "network", "components",
                    ),
                ),
            )

    private fun activeAt(context: Context, folder: File?): Long? {
        val key = trustedPath(context, folder) ?: return null
        // Long.MIN_VALUE marks a missing key. optLong also returns it for a value that is not
        // numeric.
        val recorded = records(context).optLong(key, Long.MIN_VALUE)
        return recorded.takeIf { it != Long.MIN_VALUE }
    }

    private fun activateAndConsume(context: Context, folder: File, activatedAt: Long): Boolean {
        val key = trustedPath(context, folder) ?: return false
        val records = records(context)
        // The keys are copied to a list before any removal, so the map is not changed while keys()
        // iterates it. Records for folders that no longer exist are pruned here.
        for (stored in records.keys().asSequence().toList()) {
            if (!File(stored).isDirectory) records.remove(stored)
        }
        records.put(key, activatedAt)
        // Consuming the preference and recording the active folder are one durable
        // decision. If either local write fails, the explicit start remains prepared.
        return prefs(context).edit()
            .putString(ACTIVE_RECORDS, records.toString())
            .putBoolean(ARMED, false)
            .commit()
    }

    private fun removeRecord(context: Context, folder: File) {
        // Unlike trustedPath, this does not check the folder's location. Any record whose key
        // equals the canonical path is removed.
        val key = runCatching { folder.canonicalPath }.getOrNull() ?: return
        val records = records(context)
        if (!records.has(key)) return
        records.remove(key)
        saveRecords(context, records)
    }

    /**
     * Only a session folder whose canonical form sits directly under the log directory yields a
     * key. Symlinks are resolved first, and the canonical path becomes the record key.
     */
    private fun trustedPath(context: Context, folder: File?): String? {
        if (folder == null || !SessionPaths.isSessionFolder(folder)) return null
        return runCatching {
            val canonical = folder.canonicalFile
            val parent = canonical.parentFile ?: return null
            val root = SessionFiles.logDirectory(context).canonicalFile
            canonical.path.takeIf { parent == root }
        }.getOrNull()
    }

    private fun records(context: Context): JSONObject {
        val text = prefs(context).getString(ACTIVE_RECORDS, null)
        // Missing or unparsable stored JSON is treated as an empty record set.
        return runCatching { JSONObject(text ?: "{}") }.getOrNull() ?: JSONObject()
    }

    private fun saveRecords(context: Context, records: JSONObject): Boolean =
        prefs(context).edit().putString(ACTIVE_RECORDS, records.toString()).commit()

    private fun prefs(context: Context) =
        context.getSharedPreferences("session", Context.MODE_PRIVATE)

    private const val TAG = "EnhancedDiagnostics"
}
