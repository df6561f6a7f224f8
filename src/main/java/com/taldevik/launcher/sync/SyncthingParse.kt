/*
 * Turns raw Syncthing REST JSON into SyncFolder and SyncPendingFolder models and into lists of
 * display names. deviceNames builds the device-ID-to-name map that folder and pendingFolders use
 * to label peers. unreadableStatus supplies a status object that folder reads as an error state
 * with one error.
 */
package com.taldevik.launcher.sync

import org.json.JSONArray
import org.json.JSONObject

/**
 * Pure, android-free helpers that turn raw Syncthing REST payloads into small models.
 */
internal object SyncthingParse {

    /** Per-folder status reporting an error, for when the real status can't be read. */
    fun unreadableStatus(): JSONObject = JSONObject().put("state", "error").put("errors", 1)

    /**
     * A true blocked forces paused to true whatever the config says. A null status gives an empty
     * state and zero byte counts. Errors add the two counters, so errors 2 and pullErrors 3 give
     * 5.
     */
    fun folder(config: JSONObject, status: JSONObject?, blocked: Boolean, names: Map<String, String>): SyncFolder {
        val id = config.getString("id")
        val label = config.optString("label").ifEmpty { id }
        // Device IDs missing from names are dropped rather than shown raw, so this device, which
        // deviceNames leaves out, never appears.
        val devices = config.optJSONArray("devices")
            ?.let { list -> (0 until list.length()).mapNotNull { names[list.getJSONObject(it).optString("deviceID")] } }
            .orEmpty()
        return SyncFolder(
            id = id,
            label = label,
            path = config.optString("path"),
            paused = blocked || config.optBoolean("paused"),
            blocked = blocked,
            state = status?.optString("state").orEmpty(),
            globalBytes = status?.optLong("globalBytes") ?: 0L,
            needBytes = status?.optLong("needBytes") ?: 0L,
            errors = (status?.optInt("errors") ?: 0) + (status?.optInt("pullErrors") ?: 0),
            sharedWith = devices,
        )
    }

    /** Map of Syncthing deviceID -> display name for every device other than this one. */
    fun deviceNames(devices: JSONArray, myId: String): Map<String, String> =
        (0 until devices.length())
            .map { devices.getJSONObject(it) }
            .filter { it.getString("deviceID") != myId }
            .associate { dev -> dev.getString("deviceID") to dev.optString("name").ifEmpty { dev.getString("deviceID").take(7) } }

    /**
     * Each top-level key is a device ID. A missing or empty name falls back to the ID's first 7
     * characters.
     */
    fun pendingDevices(json: JSONObject): List<String> =
        json.keys().asSequence().map { id ->
            json.optJSONObject(id)?.optString("name").orEmpty().ifEmpty { id.take(7) }
        }.toList()

    /**
     * Yields one entry per folder and offering-device pair, so a folder offered by two devices
     * gives two entries. A folder with no offeredBy gives none.
     */
    fun pendingFolders(json: JSONObject, names: Map<String, String>): List<SyncPendingFolder> =
        json.keys().asSequence().flatMap { folderId ->
            val from = json.getJSONObject(folderId).optJSONObject("offeredBy") ?: JSONObject()
            from.keys().asSequence().map { deviceId ->
                SyncPendingFolder(folderId, from.getJSONObject(deviceId).optString("label").ifEmpty { folderId },
                    names[deviceId] ?: deviceId.take(7), deviceId)
            }
        }.toList()
}
