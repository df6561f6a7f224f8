package com.taldevik.launcher.session

import android.content.Context
import android.util.Log
import androidx.core.content.edit
import com.taldevik.launcher.core.GameEnvironment
import com.taldevik.launcher.core.TextureFiltering
import com.taldevik.launcher.input.DeckPanel
import com.taldevik.launcher.input.PadBridge
import com.taldevik.launcher.input.SteamControllerBle
import com.taldevik.launcher.runtime.UserApps
import org.json.JSONObject

object SessionPrefs {
    fun gameTextureFiltering(context: Context): Map<String, GameTextureFiltering> {
        // Stored text that does not parse gives an empty object, so bad data reads as "no choices"
        // instead of throwing.
        val json = runCatching {
            JSONObject(prefs(context).getString("gameTextureFiltering", null) ?: "{}")
        }.getOrDefault(JSONObject())
        return buildMap {
            for (scope in json.keys()) {
                if (!GameEnvironment.validScope(scope)) continue
                val obj = json.optJSONObject(scope) ?: continue
                val anisotropy = obj.optInt("anisotropy").takeIf {
                    // has() is checked because optInt gives 0 for a missing key. Without it, an
                    // absent value could pass as a real choice.
                    obj.has("anisotropy") && it in TextureFiltering.ANISOTROPY
                }
                val lodBias = obj.optString("lodBias").takeIf {
                    // Same reason as anisotropy: optString gives "" for a missing key, so has()
                    // must be checked first.
                    obj.has("lodBias") && it in TextureFiltering.LOD_BIAS
                }
                // A scope with no valid value left is dropped, so readers never see an all-null
                // entry.
                if (anisotropy == null && lodBias == null) continue
                put(scope, GameTextureFiltering(anisotropy, lodBias))
            }
        }
    }

    fun setGameTextureAnisotropy(context: Context, scope: String, value: Int?) {
        // Null clears the field. An out-of-range value throws before anything is read or written.
        require(value == null || value in TextureFiltering.ANISOTROPY)
        updateGameTextureFiltering(context, scope) {
            it.copy(anisotropy = value)
        }
    }

    fun setGameTextureLodBias(context: Context, scope: String, choice: String?) {
        require(choice == null || choice in TextureFiltering.LOD_BIAS)
        updateGameTextureFiltering(context, scope) {
            it.copy(lodBias = choice)
        }
    }

    fun clearGameTextureFiltering(context: Context, scope: String) {
        require(GameEnvironment.validScope(scope))
        val choices = gameTextureFiltering(context).toMutableMap()
        // Clearing an unknown scope writes and publishes nothing.
        if (choices.remove(scope) == null) return
        saveGameTextureFiltering(context, choices)
        publishGameEnvironment(context)
    }

    private fun updateGameTextureFiltering(
        context: Context,
        scope: String,
        change: (GameTextureFiltering) -> GameTextureFiltering,
    ) {
        require(GameEnvironment.validScope(scope))
        val choices = gameTextureFiltering(context).toMutableMap()
        // A scope with no entry starts from all-null values before the change is applied.
        val updated = change(choices[scope] ?: GameTextureFiltering())
        // Clearing both fields removes the scope entirely, so the stored JSON never keeps empty
        // objects.
        if (updated.anisotropy == null && updated.lodBias == null) {
            choices.remove(scope)
        } else {
            choices[scope] = updated
        }
        // apply() updates the in-memory preferences at once, so later reads see the new map even
        // before the disk write finishes.
        saveGameTextureFiltering(context, choices)
        publishGameEnvironment(context)
    }

    private fun saveGameTextureFiltering(
        context: Context,
        choices: Map<String, GameTextureFiltering>,
    ) {
        val json = JSONObject()
        for ((scope, choice) in choices) {
            val object_ = JSONObject()
            choice.anisotropy?.let { object_.put("anisotropy", it) }
            choice.lodBias?.let { object_.put("lodBias", it) }
            json.put(scope, object_)
        }
        prefs(context).edit()
            .putString("gameTextureFiltering", json.toString())
            .apply()
    }

    private fun publishGameEnvironment(context: Context) {
        try {
            GameEnvironmentStore.publish(context)
        } catch (error: Throwable) {
            Log.e("GameEnvironment", "Could not update game environment", error)
        }
    }

    // Preference key mode for a preset: `run` shares Steam's keys.
    fun prefMode(mode: String): String = if (mode == "run") "steam" else mode

    /**
     * `run` uses LXQt's keys only when the program is one UserApps launches and an LXQt resolution
     * was chosen in either orientation. Otherwise it uses Steam's keys.
     */
    fun displayMode(context: Context, mode: String, program: String?): String = when {
        mode != "run" || !UserApps.launches(program) -> prefMode(mode)
        resolutionChosen(context, "lxqt") ||
            resolutionChosen(context, "lxqt", portrait = true) -> "lxqt"
        else -> prefMode(mode)
    }

    fun showGlassesShortcut(context: Context) = prefs(context).getBoolean("showGlassesShortcut", true)

    fun setShowGlassesShortcut(context: Context, show: Boolean) {
        prefs(context).edit().putBoolean("showGlassesShortcut", show).apply()
    }

    fun pipAutoEnter(context: Context) = prefs(context).getBoolean("pipAutoEnter", true)

    fun setPipAutoEnter(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean("pipAutoEnter", enabled).apply()
    }

    fun unfoldedControls(context: Context) = prefs(context).getBoolean("unfoldedControls", false)

    /**
     * The built-in pad is counted only in steam mode.
     */
    fun controlsBelowWanted(
        context: Context,
        mode: String,
        width: Int,
        height: Int,
        pip: Boolean = false,
    ): Boolean = SessionDisplay.unfoldedControlsWanted(
        unfoldedControls(context),
        SessionDisplay.foldable(context),
        PadBridge.anyControllerConnected() || SteamControllerBle.connected,
        unfoldedControlsWithController(context),
        mode == "steam" && builtinPad(context),
        pip,
        width,
        height,
        context.resources.configuration.smallestScreenWidthDp,
    )

    fun setUnfoldedControls(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean("unfoldedControls", enabled).apply()
    }

    fun unfoldedControlsWithController(context: Context) =
        prefs(context).getBoolean("unfoldedControlsWithController", false)

    fun setUnfoldedControlsWithController(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean("unfoldedControlsWithController", enabled).apply()
    }

    // ---- Gamepad surfaces ----
    fun gamepadSurface(context: Context, right: Boolean): String =
        prefs(context).getString(if (right) "gamepadRight" else "gamepadLeft", null)
            ?: if (right) "trackpad" else "stick"

    // ---- Deck panel ----
    fun deckPanel(context: Context): DeckPanel =
        DeckPanel.from(prefs(context).getString("deckPanel", null))

    fun setDeckPanel(context: Context, panel: DeckPanel) {
        prefs(context).edit().putString("deckPanel", panel.id).apply()
    }

    // ---- Per-preset suspend policy ----
    // One of auto, native (Steam only), manual or never. The legacy "downloads" value reads
    // as auto; unknown values fall back to manual.
    fun suspendPolicy(context: Context, mode: String): String {
        // The defaults differ: "native" for steam, "manual" for every other mode, including `run`.
        val stored = prefs(context).getString(
            "suspendPolicy.${prefMode(mode)}",
            if (mode == "steam") "native" else "manual",
        )
        val valid = stored
            ?.let { if (it == "downloads") "auto" else it }
            ?.takeIf { it in setOf("auto", "native", "manual", "never") }
            ?: return "manual"
        return when {
            // `run` shares Steam's key, so a stored "native" read for `run` falls back to auto.
            valid == "native" && mode != "steam" -> "auto"
            else -> valid
        }
    }

    fun setSuspendPolicy(context: Context, mode: String, policy: String) {
        // An unsupported policy is saved as manual. "native" is accepted only for steam.
        val value = policy.takeIf {
            it in setOf("auto", "manual", "never") || (it == "native" && mode == "steam")
        } ?: "manual"
        val preferences = prefs(context)
        val key = "suspendPolicy.${prefMode(mode)}"
        // The old value is read before the edit, so the legacy "downloads" migration still sees
        // it.
        val previous = preferences.getString(key, null)
        preferences.edit {
            // The legacy "downloads" policy moves into the dedicated background-downloads toggle.
            if (mode == "steam" && previous == "downloads") {
                putBoolean("steamDownloadsInBackground", true)
            }
            putString(key, value)
        }
    }

    // Whether the Decky ZIP warning has been seen.
    fun deckyZipWarningSeen(context: Context) =
        prefs(context).getBoolean("deckyZipWarningSeen", false)

    fun setDeckyZipWarningSeen(context: Context) =
        prefs(context).edit().putBoolean("deckyZipWarningSeen", true).apply()

    fun lowStorageWarning(context: Context) = prefs(context).getBoolean("lowStorageWarning", true)

    fun setLowStorageWarning(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean("lowStorageWarning", on).apply()
    }

    fun slowUsbWarningOff(context: Context) = prefs(context).getBoolean("slowUsbWarningOff", false)

    fun setSlowUsbWarningOff(context: Context) =
        prefs(context).edit().putBoolean("slowUsbWarningOff", true).apply()

    fun slowUsbDismissed(context: Context): Set<String> =
        prefs(context).getStringSet("slowUsbDismissed", null)?.toSet() ?: emptySet()

    fun setSlowUsbDismissed(context: Context, keys: Set<String>) =
        prefs(context).edit().putStringSet("slowUsbDismissed", keys.toSet()).apply()

    fun steamDownloadsInBackground(context: Context): Boolean {
        val preferences = prefs(context)
        // A legacy "downloads" policy still counts as enabled until it is migrated.
        return preferences.getBoolean("steamDownloadsInBackground", false) ||
            preferences.getString("suspendPolicy.steam", null) == "downloads"
    }

    fun setSteamDownloadsInBackground(context: Context, enabled: Boolean) {
        val preferences = prefs(context)
        preferences.edit {
            putBoolean("steamDownloadsInBackground", enabled)
            // The legacy value must be rewritten. Otherwise the check above would keep reporting
            // true after the toggle is turned off.
            if (preferences.getString("suspendPolicy.steam", null) == "downloads") {
                putString("suspendPolicy.steam", "auto")
            }
        }
    }

    // ---- Game storage ----
    fun gameStorage(context: Context) = prefs(context).getString("gameStorage", "") ?: ""

    fun gameStorageLabel(context: Context) = prefs(context).getString("gameStorageLabel", "SD Card") ?: "SD Card"

    fun setGameStorage(context: Context, path: String, label: String) {
        prefs(context).edit().putString("gameStorage", path).putString("gameStorageLabel", label).apply()
    }

    // ---- Steam libraries ----
    fun steamLibraries(context: Context): String = prefs(context).getString("steamLibraries", "") ?: ""

    fun setSteamLibraries(context: Context, json: String) {
        prefs(context).edit().putString("steamLibraries", json).apply()
    }

    /**
     * Returns 1 when no id has been stored yet.
     */
    fun steamLibraryNextId(context: Context) = prefs(context).getInt("steamLibraryNextId", 1)

    fun setSteamLibraryNextId(context: Context, id: Int) {
        prefs(context).edit().putInt("steamLibraryNextId", id).apply()
    }

    /**
     * The own limit applies only when it is positive and black frame insertion is off. Example: 40
     * with 120f gives 40f, but with insertion on, or with a limit of 0, it gives 120f.
     */
    fun layerFrameRate(ownLimit: Int, refreshHz: Float, blackFrameInsertion: Boolean): Float =
        if (ownLimit > 0 && !blackFrameInsertion) ownLimit.toFloat() else refreshHz

    data class GameTextureFiltering(
        val anisotropy: Int? = null,
        val lodBias: String? = null,
    )

    data class Pen(val mode: String = "mouse", val button: String = "right")

    class LegacyTabSwitches(
        val touched: Boolean,
        val stores: Boolean,
        val soundtracks: Boolean,
        val agent: Boolean,
    )
}
