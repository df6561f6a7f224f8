package com.taldevik.launcher.gpu

import com.taldevik.launcher.core.FileUtils
import java.io.File
import org.json.JSONObject

/** Edits to SteamVR's `steamvr.vrsettings` that let it start again after a crash. */
object SteamVrRecoverySettings {
    /**
     * SteamVR's safe mode blocks the headset driver that crashed it; this lifts every such block.
     * Returns whether the file changed. Throws when the file can't be read as JSON.
     */
    fun unblockHeadset(settings: File): Boolean {
        if (!settings.isFile) return false
        val json = JSONObject(settings.readText())
        var changed = false
        for (key in json.keys().asSequence().toList()) {
            if (!key.startsWith("driver_")) continue
            val driver = json.optJSONObject(key) ?: continue
            if (driver.optBoolean("blocked_by_safe_mode")) {
                driver.put("blocked_by_safe_mode", false)
                changed = true
            }
        }
        json.optJSONObject("steamvr")?.let { steamvr ->
            if (steamvr.optBoolean("enableSafeMode")) {
                steamvr.put("enableSafeMode", false)
                changed = true
            }
        }
        if (changed) FileUtils.writeString(settings, json.toString(3))
        return changed
    }
}
