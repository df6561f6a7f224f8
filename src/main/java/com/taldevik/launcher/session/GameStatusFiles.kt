package com.taldevik.launcher.session

import java.io.File
import java.util.Locale

import org.json.JSONObject

/** Reads best-effort live game summaries: the War Thunder local API and the Elite Dangerous on-disk status file. */
object GameStatusFiles {

    const val WAR_THUNDER_STATE = "http://127.0.0.1:8111/state"
    const val WAR_THUNDER_ROWS = 12

    /** Flattens the War Thunder /state JSON to scalar (key, value) rows, or empty when the API says the data are invalid. */
    internal fun warThunder(json: String): List<Pair<String, String>> {
        val o = JSONObject(json)
        // A missing "valid" flag counts as invalid.
        if (!o.optBoolean("valid", false)) return emptyList()
        return o.keys().asSequence()
            .filter { it != "valid" }
            .mapNotNull { k ->
                val v = o.opt(k) as? Number ?: return@mapNotNull null
                // Whole numbers print without a decimal and others with one, so 3.0 gives "3" and
                // 2.345 gives "2.3". Locale.US keeps the dot as the separator.
                k to (if (v.toDouble() % 1.0 == 0.0) v.toLong().toString()
                else String.format(Locale.US, "%.1f", v.toDouble()))
            }
            .toList()
    }

    /** Elite Dangerous's live game state, as read from its Status.json. */
    data class Elite(
        val fuelMain: Double?,
        val fuelReserve: Double?,
        val cargo: Double?,
        val pips: List<Int>?,
        val legal: String?,
        val balance: Long?,
    )

    private const val ELITE_APP = "359320"
    private const val ELITE_STATUS =
        "pfx/drive_c/users/steamuser/Saved Games/Frontier Developments/Elite Dangerous/Status.json"

    /** The first existing Elite Dangerous Status.json across the known Steam library folders, or null. */
    fun eliteStatusFile(runtimeRoot: File, mounts: Map<String, File>): File? {
        val libs = (SteamDownloadMonitor.manifests(runtimeRoot, mounts).mapNotNull { it.parentFile } +
            SteamDownloadMonitor.STEAM_HOMES.map { File(runtimeRoot, "$it/steamapps") })
            .distinct()
        return libs.map { File(it, "compatdata/$ELITE_APP/$ELITE_STATUS") }
            .firstOrNull { it.isFile }
    }

    /** Parses Status.json; null when it carries none of fuel, pips, cargo or balance. */
    internal fun elite(json: String): Elite? {
        val o = JSONObject(json)
        val fuel = o.optJSONObject("Fuel")
        val pipsArr = o.optJSONArray("Pips")
        // A non-numeric pip entry reads as 0.
        val pips = pipsArr?.let { arr -> (0 until arr.length()).map { arr.optInt(it) } }
        if (fuel == null && pips == null && !o.has("Cargo") && !o.has("Balance")) return null
        return Elite(
            fuelMain = fuel?.optDouble("FuelMain")?.takeUnless { it.isNaN() },
            fuelReserve = fuel?.optDouble("FuelReservoir")?.takeUnless { it.isNaN() },
            cargo = o.optDouble("Cargo").takeUnless { it.isNaN() },
            pips = pips,
            legal = o.optString("LegalState").ifEmpty { null },
            balance = if (o.has("Balance")) o.optLong("Balance") else null,
        )
    }

}
