package com.taldevik.launcher.session

import android.content.Context
import android.content.SharedPreferences
import com.taldevik.launcher.R
import com.taldevik.launcher.core.GameEnvironment
import com.taldevik.launcher.core.TextureFiltering
import com.taldevik.launcher.gpu.Cardboard
import com.taldevik.launcher.gpu.ScreenEffects
import org.json.JSONObject

// This file is an excerpt of the SessionPrefs class. It holds the part that reads and writes
// screen effects, cardboard, upscaler and texture filtering settings kept in shared preferences.
// Members used here and declared in other parts of the class:
//   private fun prefs(context: Context): SharedPreferences
//   fun canonicalUpscaler(mode: Int): Int
//   fun upscaler(context: Context): Int
//   fun setUpscaler(context: Context, mode: Int)
//   fun gameTextureFiltering(context: Context): Map<String, GameTextureFiltering>
//   private fun publishGameEnvironment(context: Context)
//   class GameTextureFiltering
object SessionPrefs {
    private const val KEY_SCREEN_EFFECTS = "screenEffects"
    private const val KEY_SCREEN_EFFECTS_PROFILE = "screenEffects.activeProfile"
    private const val KEY_SCREEN_EFFECTS_PROFILES = "screenEffects.profiles"
    private const val KEY_UPSCALER_GAME_OVERRIDES = "upscaler.gameOverrides"

    // Initialized together with the rest of the class.
    val textureAnisotropyChoices: List<Pair<Int, String>>
    val textureLodBiasChoices: List<Pair<String, String>>

    fun activeScreenEffectsProfileId(context: Context): String? =
        prefs(context).getString(KEY_SCREEN_EFFECTS_PROFILE, null)?.takeIf { it.isNotBlank() }

    fun setActiveScreenEffectsProfile(context: Context, profileId: String?) {
        // A null id is stored as an empty string instead of removing the key; the reader treats a
        // blank value as no active profile.
        prefs(context).edit().putString(KEY_SCREEN_EFFECTS_PROFILE, profileId.orEmpty()).apply()
    }

    fun screenEffects(context: Context): ScreenEffects {
        // A missing or unparseable value reads as OFF.
        val stored = prefs(context).getString(KEY_SCREEN_EFFECTS, null) ?: return ScreenEffects.OFF
        return runCatching { ScreenEffects.decode(JSONObject(stored)) }.getOrDefault(ScreenEffects.OFF)
    }

    fun screenEffects(context: Context, profileId: String?): ScreenEffects {
        // A blank id, a missing profile or unparseable profiles JSON falls back to the global
        // effects. A profile that exists but fails to decode yields OFF.
        if (profileId.isNullOrBlank()) return screenEffects(context)
        val stored = prefs(context).getString(KEY_SCREEN_EFFECTS_PROFILES, null)
        val json = stored?.let {
            runCatching { JSONObject(it).optJSONObject(profileId) }.getOrNull()
        } ?: return screenEffects(context)
        return runCatching { ScreenEffects.decode(json) }.getOrDefault(ScreenEffects.OFF)
    }

    fun setScreenEffects(context: Context, effects: ScreenEffects) {
        prefs(context).edit().putString(KEY_SCREEN_EFFECTS, effects.encode().toString()).apply()
    }

    fun setScreenEffects(context: Context, profileId: String?, effects: ScreenEffects) {
        if (profileId.isNullOrBlank()) {
            setScreenEffects(context, effects)
            return
        }
        val p = prefs(context)
        // If the stored profiles JSON cannot be parsed, this starts from an empty object, so the
        // write below drops every other profile.
        val profiles = runCatching { JSONObject(p.getString(KEY_SCREEN_EFFECTS_PROFILES, null) ?: "{}") }
            .getOrDefault(JSONObject())
        val encoded = effects.encode()
        // Keep a per-profile upscaler stored alongside the previous effects.
        profiles.optJSONObject(profileId)?.takeIf { it.has("upscaler") }?.let {
            encoded.put("upscaler", it.optInt("upscaler"))
        }
        profiles.put(profileId, encoded)
        p.edit().putString(KEY_SCREEN_EFFECTS_PROFILES, profiles.toString()).apply()
    }

    private fun gameUpscalerOverrides(context: Context): JSONObject {
        return runCatching {
            JSONObject(prefs(context).getString(KEY_UPSCALER_GAME_OVERRIDES, null) ?: "{}")
        }.getOrElse { JSONObject() }
    }

    private fun legacyScreenEffectsUpscaler(context: Context, profileId: String): Int? =
        runCatching {
            val profiles = JSONObject(prefs(context).getString(KEY_SCREEN_EFFECTS_PROFILES, null) ?: "{}")
            val profile = profiles.optJSONObject(profileId) ?: return@runCatching null
            if (!profile.has("upscaler")) return@runCatching null
            // Negative or non-numeric values count as no stored upscaler.
            val raw = profile.optInt("upscaler", -1)
            if (raw >= 0) raw else null
        }.getOrNull()?.let { canonicalUpscaler(it) }

    private fun clearLegacyScreenEffectsUpscaler(context: Context, profileId: String) {
        val p = prefs(context)
        val profiles = runCatching {
            JSONObject(p.getString(KEY_SCREEN_EFFECTS_PROFILES, null) ?: "{}")
        }.getOrNull() ?: return
        val profile = profiles.optJSONObject(profileId) ?: return
        if (!profile.has("upscaler")) return
        profile.remove("upscaler")
        // A profile left empty is dropped, and the key is removed once no profiles remain. After
        // that, screenEffectsProfileIds no longer lists the id.
        if (profile.length() == 0) profiles.remove(profileId)
        val edit = p.edit()
        if (profiles.length() == 0) edit.remove(KEY_SCREEN_EFFECTS_PROFILES)
        else edit.putString(KEY_SCREEN_EFFECTS_PROFILES, profiles.toString())
        edit.apply()
    }

    /**
     * Negative stored overrides do not count. A legacy "upscaler" field under the "game:" profile
     * still counts as an override.
     */
    fun hasGameUpscalerOverride(context: Context, gameId: String): Boolean =
        if (gameId.isBlank()) false
        else (gameUpscalerOverrides(context).has(gameId) && gameUpscalerOverrides(context).optInt(gameId, -1) >= 0) ||
            legacyScreenEffectsUpscaler(context, "game:$gameId") != null

    fun setGameUpscaler(context: Context, gameId: String, mode: Int) {
        if (gameId.isBlank()) return
        val overrides = gameUpscalerOverrides(context)
        overrides.put(gameId, canonicalUpscaler(mode))
        prefs(context).edit().putString(KEY_UPSCALER_GAME_OVERRIDES, overrides.toString()).apply()
        // The legacy "upscaler" field under "game:<id>" is removed so only the per-game override
        // remains. The two writes are applied separately.
        clearLegacyScreenEffectsUpscaler(context, "game:$gameId")
    }

    fun clearGameUpscaler(context: Context, gameId: String) {
        if (gameId.isBlank()) return
        val p = prefs(context)
        val overrides = gameUpscalerOverrides(context)
        if (overrides.has(gameId)) {
            overrides.remove(gameId)
            val edit = p.edit()
            if (overrides.length() == 0) edit.remove(KEY_UPSCALER_GAME_OVERRIDES)
            else edit.putString(KEY_UPSCALER_GAME_OVERRIDES, overrides.toString())
            edit.apply()
        }
        clearLegacyScreenEffectsUpscaler(context, "game:$gameId")
    }

    fun hasScreenEffectsUpscalerOverride(context: Context, profileId: String?): Boolean {
        if (profileId.isNullOrBlank()) return false
        // "game:" ids are answered from the per-game override store, which also checks the legacy
        // field under the same id.
        if (profileId.startsWith("game:")) return hasGameUpscalerOverride(context, profileId.removePrefix("game:"))
        return legacyScreenEffectsUpscaler(context, profileId) != null
    }

    fun screenEffectsUpscaler(context: Context, profileId: String?): Int {
        if (profileId.isNullOrBlank()) return upscaler(context)
        if (profileId.startsWith("game:")) {
            val gameId = profileId.removePrefix("game:")
            val overrides = gameUpscalerOverrides(context)
            if (overrides.has(gameId)) {
                val raw = overrides.optInt(gameId, -1)
                // A negative value means no override and falls through to the legacy field and
                // then the global upscaler.
                if (raw >= 0) return canonicalUpscaler(raw)
            }
        }
        // Lookup order is the per-game override, then the profile's own "upscaler" field, then the
        // global upscaler. For "game:abc" with override 2 this returns canonicalUpscaler(2);
        // without it, the "game:abc" profile field is used if present.
        return legacyScreenEffectsUpscaler(context, profileId) ?: upscaler(context)
    }

    fun setScreenEffectsUpscaler(context: Context, profileId: String?, mode: Int) {
        if (profileId.isNullOrBlank()) {
            setUpscaler(context, mode)
            return
        }
        if (profileId.startsWith("game:")) {
            setGameUpscaler(context, profileId.removePrefix("game:"), mode)
            return
        }
        val p = prefs(context)
        val profiles = runCatching { JSONObject(p.getString(KEY_SCREEN_EFFECTS_PROFILES, null) ?: "{}") }
            .getOrDefault(JSONObject())
        // With no stored profile, the entry starts from the effects that id currently resolves to,
        // usually the global ones, so saving only an upscaler does not reset the visible effects.
        val encoded = profiles.optJSONObject(profileId) ?: screenEffects(context, profileId).encode()
        encoded.put("upscaler", canonicalUpscaler(mode))
        profiles.put(profileId, encoded)
        p.edit().putString(KEY_SCREEN_EFFECTS_PROFILES, profiles.toString()).apply()
    }

    fun screenEffectsProfileIds(context: Context): Set<String> {
        val profiles = runCatching {
            JSONObject(prefs(context).getString(KEY_SCREEN_EFFECTS_PROFILES, null) ?: "{}")
        }.getOrDefault(JSONObject())
        return profiles.keys().asSequence().toSet()
    }

    /**
     * For a blank id this checks whether global effects were ever stored, even as OFF.
     */
    fun hasScreenEffectsOverride(context: Context, profileId: String?): Boolean =
        if (profileId.isNullOrBlank()) prefs(context).contains(KEY_SCREEN_EFFECTS)
        else screenEffectsProfileIds(context).contains(profileId)

    fun resetScreenEffectsProfile(context: Context, profileId: String?) {
        // OFF is stored explicitly rather than removed, so the profile still counts as an override
        // and keeps its upscaler field.
        setScreenEffects(context, profileId, ScreenEffects.OFF)
    }

    fun deleteScreenEffectsProfile(context: Context, profileId: String?) {
        if (profileId.isNullOrBlank()) return
        val p = prefs(context)
        val profiles = runCatching {
            JSONObject(p.getString(KEY_SCREEN_EFFECTS_PROFILES, null) ?: "{}")
        }.getOrDefault(JSONObject())
        // The per-game upscaler is cleared even when no effects profile is stored under this id.
        if (profileId.startsWith("game:")) clearGameUpscaler(context, profileId.removePrefix("game:"))
        if (!profiles.has(profileId)) return
        profiles.remove(profileId)
        val edit = p.edit()
        if (profiles.length() == 0) edit.remove(KEY_SCREEN_EFFECTS_PROFILES)
        else edit.putString(KEY_SCREEN_EFFECTS_PROFILES, profiles.toString())
        edit.apply()
    }

    private const val KEY_CARDBOARD = "cardboard"
    private const val KEY_CARDBOARD_SAVED_SOURCE = "cardboardSourceBeforeSteamVr"

    fun cardboard(context: Context): Cardboard {
        val stored = prefs(context).getString(KEY_CARDBOARD, null) ?: return Cardboard.OFF
        return runCatching { Cardboard.decode(JSONObject(stored)) }.getOrDefault(Cardboard.OFF)
    }

    fun setCardboard(context: Context, cardboard: Cardboard) {
        prefs(context).edit().putString(KEY_CARDBOARD, cardboard.encode().toString()).apply()
    }

    // -1 when no source has been saved.
    fun cardboardSourceBeforeSteamVr(context: Context): Int =
        prefs(context).getInt(KEY_CARDBOARD_SAVED_SOURCE, -1)

    fun setCardboardSourceBeforeSteamVr(context: Context, source: Int) {
        prefs(context).edit().putInt(KEY_CARDBOARD_SAVED_SOURCE, source).apply()
    }

    fun sessionPrefs(context: Context): SharedPreferences = prefs(context)

    /** Texture Filtering choices as (value, label) pairs, with the 0 entry labelled as off. */
    fun textureAnisotropyChoices(context: Context): List<Pair<Int, String>> =
        textureAnisotropyChoices.map { (v, l) ->
            v to if (v == 0) context.getString(R.string.frame_gen_off) else l
        }

    /** Texture Filtering LOD-bias choices as (value, label) pairs. */
    fun textureLodBiasChoices(context: Context): List<Pair<String, String>> =
        textureLodBiasChoices.map { (v, l) ->
            v to when (v) {
                "0" -> context.getString(R.string.frame_gen_off)
                "auto" -> context.getString(R.string.sprefs_lod_bias_auto)
                else -> l
            }
        }

    private const val KEY_TEXTURE_ANISOTROPY = "textureAnisotropy"
    private const val KEY_TEXTURE_LOD_BIAS = "textureLodBias"

    fun textureAnisotropy(context: Context): Int =
        prefs(context).let { p ->
            val v = p.getInt(KEY_TEXTURE_ANISOTROPY, 0)
            // Values outside TextureFiltering.ANISOTROPY read as 0. The setter stores values
            // unchecked, so this getter is where they are limited.
            if (v in TextureFiltering.ANISOTROPY) v else 0
        }

    fun setTextureAnisotropy(context: Context, value: Int) {
        prefs(context).edit().putInt(KEY_TEXTURE_ANISOTROPY, value).apply()
        // apply() updates the in-memory preferences at once, so the published environment sees the
        // new value.
        publishGameEnvironment(context)
    }

    /**
     * Values outside TextureFiltering.LOD_BIAS read as "0".
     */
    fun textureLodBias(context: Context): String =
        prefs(context).getString(KEY_TEXTURE_LOD_BIAS, null)
            ?.takeIf { it in TextureFiltering.LOD_BIAS }
            ?: "0"

    fun setTextureLodBias(context: Context, choice: String) {
        prefs(context).edit().putString(KEY_TEXTURE_LOD_BIAS, choice).apply()
        publishGameEnvironment(context)
    }

    /** Texture Filtering override for one scope; defaults when none is stored. */
    fun gameTextureFiltering(context: Context, scope: String): GameTextureFiltering {
        // An invalid scope throws IllegalArgumentException instead of returning defaults.
        require(GameEnvironment.validScope(scope))
        return gameTextureFiltering(context)[scope] ?: GameTextureFiltering()
    }
}
