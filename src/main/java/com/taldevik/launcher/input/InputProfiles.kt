/*
 * Reads and writes input profiles through InputLibraries, and keeps a separate store of JSON
 * records in private preferences for the older per-profile format. Selection, lookup, save and
 * reset all go through InputLibraries.read and update. readLegacy instead parses the stored JSON,
 * after a one-time migration from ControllerPrefs that writes the legacy game and desktop records.
 * encode and decode convert an InputAction to and from a JSON object tagged by a type field, and
 * both the legacy reader and writer rely on them. The migrated flag in the store keeps the
 * migration from running twice, including after resetAll.
 */
package com.taldevik.launcher.input

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object InputProfiles {
    /**
     * Selection value that select accepts without it matching any stored profile id.
     */
    const val AUTO = "auto"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("input-profiles", Context.MODE_PRIVATE)

    fun selection(ctx: Context): String = InputLibraries.read(ctx).selected

    /**
     * A concrete id must name an existing profile, otherwise require throws
     * IllegalArgumentException inside the update. Any selection, AUTO included, replaces the
     * selected id and empties the selections map.
     */
    fun select(ctx: Context, id: String) = InputLibraries.update(ctx) { library ->
        if (id != AUTO) require(library.profiles.any { it.id == id })
        library.copy(selected = id, selections = emptyMap())
    }

    fun active(ctx: Context, desktop: Boolean): InputProfile =
        InputLibraries.read(ctx).compileActive(desktop)

    fun read(ctx: Context, id: String): InputProfile = InputLibraries.read(ctx).compile(id)

    /**
     * Starts from the defaults for the id and overlays whatever stored entries survive parsing. An
     * absent, unparsable or wrong-version record therefore yields plain defaults rather than an
     * error.
     */
    internal fun readLegacy(ctx: Context, id: String): InputProfile {
        // Migration runs first so that the legacy game and desktop records exist before they are
        // read.
        migrate(ctx)
        var profile = InputProfile.defaults(id)
        val raw = prefs(ctx).getString("profile.$id", null) ?: return profile
        val root = runCatching { JSONObject(raw) }.getOrNull() ?: return profile
        if (root.optInt("version") != VERSION) return profile
        val bindings = root.optJSONArray("bindings") ?: return profile
        // At most 256 binding entries are read. An entry with an unknown role or control, an
        // undecodable action, or an action not valid for its control is skipped rather than
        // failing the whole profile.
        for (index in 0 until minOf(bindings.length(), 256)) {
            val entry = bindings.optJSONObject(index) ?: continue
            val role = runCatching { InputRole.valueOf(entry.getString("role")) }.getOrNull() ?: continue
            val control = InputControl.fromId(entry.optString("control")) ?: continue
            val actionJson = entry.optJSONObject("action") ?: continue
            val action = decode(actionJson) ?: continue
            if (action.validFor(control)) profile = profile.withBinding(role, control, action)
        }
        // Physical key bindings are capped at 64 entries. Any missing field makes getJSONObject,
        // getString or getInt throw, and runCatching turns that into a skipped entry.
        root.optJSONArray("keys")?.let { keys ->
            val result = (0 until minOf(keys.length(), 64)).mapNotNull { index ->
                runCatching {
                    val entry = keys.getJSONObject(index)
                    val action = decode(entry.getJSONObject("action")) ?: return@mapNotNull null
                    // Key actions must be valid for a button control such as A. A Native action
                    // that redirects to another target is rejected here.
                    if (!action.validFor(InputControl.A) || (action is InputAction.Native && action.target != null)) {
                        return@mapNotNull null
                    }
                    val key = PhysicalInputKey(entry.getString("device"), entry.getString("name"),
                        entry.getInt("keyCode"), entry.getInt("scanCode"))
                    // Blank device names and negative key or scan codes are dropped. Among the
                    // rest, duplicates by device, key code and scan code keep only the first
                    // entry.
                    if (key.device.isBlank() || key.keyCode < 0 || key.scanCode < 0) null
                    else PhysicalInputBinding(key, action)
                }.getOrNull() ?: return@mapNotNull null
            }.distinctBy { Triple(it.key.device, it.key.keyCode, it.key.scanCode) }
            profile = profile.copy(keys = result)
        }
        return profile
    }

    /**
     * Writes the profile back into the library role by role. For each role it takes the preset
     * that the library resolves from the stored profile's binding for that role, and replaces that
     * preset's controls, elements and clicks with the new profile's maps, using empty maps where
     * the profile has none. Physical keys go only on the PHYSICAL preset; every other role gets an
     * empty key list.
     */
    fun save(ctx: Context, profile: InputProfile) = InputLibraries.update(ctx) { library ->
        var updated = library
        val previous = updated.profile(profile.id)
        InputRole.entries.forEach { role ->
            val preset = updated.preset(previous.binding(role))
            updated = updated.withPreset(preset.copy(
                controls = profile.bindings[role] ?: emptyMap(),
                elements = profile.elements[role] ?: emptyMap(),
                keys = if (role == InputRole.PHYSICAL) profile.keys else emptyList(),
                clicks = profile.clicks[role] ?: emptyMap()))
        }
        updated
    }

    /**
     * Serializes the profile to the versioned legacy record stored under "profile." plus the id.
     * require throws if any binding holds an action not valid for its control, and in that case
     * nothing is written.
     */
    private fun saveLegacy(ctx: Context, profile: InputProfile) {
        val bindings = JSONArray()
        profile.bindings.forEach { (role, controls) ->
            controls.forEach { (control, action) ->
                require(action.validFor(control))
                bindings.put(JSONObject().put("role", role.name).put("control", control.id)
                    .put("action", encode(action)))
            }
        }
        val keys = JSONArray()
        profile.keys.forEach { entry -> keys.put(JSONObject()
            .put("device", entry.key.device).put("name", entry.key.name)
            .put("keyCode", entry.key.keyCode).put("scanCode", entry.key.scanCode)
            .put("action", encode(entry.action))) }
        prefs(ctx).edit().putString("profile.${profile.id}", JSONObject().put("version", VERSION)
            .put("id", profile.id).put("bindings", bindings).put("keys", keys).toString()).apply()
    }

    fun reset(ctx: Context, id: String) = InputLibraries.update(ctx) { it.resetProfile(id) }

    fun resetAll(ctx: Context) {
        // Clears every legacy record but writes the migrated flag back, so the next readLegacy
        // does not rebuild records from ControllerPrefs.
        prefs(ctx).edit().clear().putBoolean("migrated", true).apply()
        InputSurfaceLayout.resetAll(ctx)
    }

    private fun migrate(ctx: Context) {
        val store = prefs(ctx)
        if (store.getBoolean("migrated", false)) return
        var game = InputProfile.defaults("game")
        val old = ControllerPrefs.read(ctx)
        // Each old mapping from one control id to another becomes a Native redirect on the PRIMARY
        // role, and the value off becomes Disabled. Unknown ids are skipped, and a mapping of a
        // control to itself adds nothing.
        old.mapping.forEach { (from, to) ->
            val gamepad = InputControl.fromId(from) ?: return@forEach
            val action = if (to == "off") InputAction.Disabled
                         else InputAction.Native(InputControl.fromId(to) ?: return@forEach)
            if (to != from) game = game.withBinding(InputRole.PRIMARY, gamepad, action)
        }
        // The selectSteam flag maps SELECT to a Native GUIDE on the PHYSICAL role. The game record
        // always gets it; the desktop record gets it only when no desktop record exists yet.
        if (old.selectSteam) game = game.withBinding(InputRole.PHYSICAL, InputControl.SELECT, InputAction.Native(InputControl.GUIDE))
        // Existing records are never overwritten, so a profile saved before migration keeps its
        // contents.
        if (!store.contains("profile.game")) saveLegacy(ctx, game)
        if (old.selectSteam && !store.contains("profile.desktop")) {
            saveLegacy(ctx, InputProfile.defaults("desktop")
                .withBinding(InputRole.PHYSICAL, InputControl.SELECT, InputAction.Native(InputControl.GUIDE)))
        }
        store.edit().putBoolean("migrated", true).apply()
    }

    /**
     * A Native without a target writes only its type, and decode reads that back as a Native with
     * a null target. Directions are written as a four-element array in up, right, down, left
     * order, the same order decode reads them.
     */
    internal fun encode(action: InputAction): JSONObject = JSONObject().also { json ->
        when (action) {
            is InputAction.Native -> { json.put("type", "native"); action.target?.let { json.put("target", it.id) } }
            is InputAction.MouseButton -> json.put("type", "button").put("code", action.code)
            is InputAction.Keys -> json.put("type", "keys").put("codes", JSONArray(action.codes))
            is InputAction.Directions -> {
                json.put("type", "directions")
                    .put("codes", JSONArray(listOf(action.up, action.right, action.down, action.left)))
                action.diagonals?.let { json.put("diagonals", JSONArray(it)) }
            }
            is InputAction.Pointer -> json.put("type", "pointer").put("speed", action.speed)
            is InputAction.Scroll -> json.put("type", "scroll").put("speed", action.speed)
                .put("horizontal", action.horizontal)
            is InputAction.Command -> json.put("type", "command").put("command", action.command.name)
            InputAction.Disabled -> json.put("type", "disabled")
        }
    }

    /**
     * Returns null for an unknown type, or when a required field is missing or mistyped. In that
     * case the thrown JSONException, or the IllegalArgumentException from valueOf, is turned into
     * null by runCatching.
     */
    internal fun decode(json: JSONObject): InputAction? = runCatching {
        when (json.getString("type")) {
            // An unknown target makes the whole action invalid.
            "native" -> InputAction.Native(
                if (json.has("target")) InputControl.fromId(json.getString("target")) ?: return@runCatching null
                else null)
            "button" -> InputAction.MouseButton(json.getInt("code"))
            "keys" -> json.getJSONArray("codes").let { array -> InputAction.Keys(List(array.length()) { array.getInt(it) }) }
            "directions" -> json.getJSONArray("codes").let { codes ->
                val diagonals = json.optJSONArray("diagonals")?.let { array -> List(array.length()) { array.getInt(it) } }
                // Fewer than four codes makes getInt throw, so the whole action decodes to null.
                InputAction.Directions(codes.getInt(0), codes.getInt(1), codes.getInt(2), codes.getInt(3), diagonals)
            }
            "pointer" -> InputAction.Pointer(json.getDouble("speed").toFloat())
            "scroll" -> InputAction.Scroll(json.getDouble("speed").toFloat(), json.optBoolean("horizontal"))
            "command" -> InputAction.Command(InputCommand.valueOf(json.getString("command")))
            "disabled" -> InputAction.Disabled
            else -> null
        }
    }.getOrNull()

    /**
     * readLegacy ignores records carrying any other version.
     */
    private const val VERSION = 1
}
