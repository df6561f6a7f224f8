package com.taldevik.launcher.gpu

import android.content.Context
import com.taldevik.launcher.core.FileUtils
import java.io.File
import org.json.JSONObject

/**
 * An installed driver pair: its display ([android]) and runtime ([linux]) driver ids, kept in
 * `files/drivers/bundles/<id>/bundle.json`. One bundle may be active.
 */
class DriverBundle(
    val id: String,
    val name: String,
    val version: String,
    val android: String,
    val linux: String,
) {
    companion object {
        private const val PREFS = "drivers"
        private const val ACTIVE = "activeBundle"

        private fun dir(context: Context) = File(context.filesDir, "drivers/bundles")

        private fun read(file: File): DriverBundle? = FileUtils.readString(file)?.let { text ->
            runCatching {
                val json = JSONObject(text)
                DriverBundle(
                    json.getString("id"), json.optString("name"), json.optString("version"),
                    json.optString("android"), json.optString("linux"),
                )
            }.getOrNull()
        }

        /** Every installed bundle. */
        fun installed(context: Context): List<DriverBundle> =
            dir(context).listFiles { f -> f.isDirectory }.orEmpty().mapNotNull { read(File(it, "bundle.json")) }

        /** The active bundle, or null when the drivers were picked one by one (or not at all). */
        fun active(context: Context): DriverBundle? {
            val id = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(ACTIVE, null) ?: return null
            return read(File(dir(context), "$id/bundle.json"))
        }

        /** The bundle that holds [driver] as its runtime ([linux]) or display driver. */
        fun containing(context: Context, driver: String, linux: Boolean): DriverBundle? =
            installed(context).firstOrNull { if (linux) it.linux == driver else it.android == driver }
    }
}
