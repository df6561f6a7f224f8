package com.taldevik.launcher.frontend

import org.json.JSONObject

/**
 * Pure JSON encoder/decoder for the Steam "logoPosition" blob.
 *
 *  - pinned position is stored as the Steam enum string (e.g. "BottomLeft");
 *  - width/height are integer percentages clamped to [10,100];
 *  - nVersion is always written as 1.
 *
 * Blob shape: { "nVersion":1, "logoPosition":{ "pinnedPosition":"…",
 * "nWidthPct":N, "nHeightPct":M } }.
 */
object LogoPosition {

    /** One of five preset anchors, stored as Steam's enum string. */
    enum class Pin(val steam: String) {
        UPPER_LEFT("UpperLeft"),
        UPPER_CENTER("UpperCenter"),
        CENTER("CenterCenter"),
        BOTTOM_LEFT("BottomLeft"),
        BOTTOM_CENTER("BottomCenter");

        companion object {
            /**
             * Exact, case-sensitive match; an unknown string yields null.
             */
            fun of(steam: String): Pin? = entries.firstOrNull { it.steam == steam }
        }
    }

    const val MIN_PCT = 10
    const val MAX_PCT = 100
    private const val VERSION = 1
    private const val KEY = "logoPosition"

    /** Default placement: Bottom Left at 50%×50%. */
    val DEFAULT = Value(Pin.BOTTOM_LEFT, 50, 50)

    data class Value(val pin: Pin, val widthPct: Int, val heightPct: Int)

    /** Uniform sizing: same percentage for both axes. */
    fun sized(pin: Pin, size: Int): Value {
        // For example, size 150 gives 100×100.
        val s = size.coerceIn(MIN_PCT, MAX_PCT)
        return Value(pin, s, s)
    }

    /** Encode into [into] under "logoPosition", writing "nVersion" alongside. */
    fun toJson(value: Value, into: JSONObject = JSONObject()): JSONObject {
        // Percentages are written as given; only sized and parse clamp them.
        into.put("nVersion", VERSION)
        into.put(
            KEY,
            JSONObject()
                .put("pinnedPosition", value.pin.steam)
                .put("nWidthPct", value.widthPct)
                .put("nHeightPct", value.heightPct)
        )
        return into
    }

    /** Parse a full writer blob, or null if absent/malformed. */
    fun parse(text: String): Value? = runCatching { parse(JSONObject(text)) }.getOrNull()

    fun parse(json: JSONObject): Value? {
        val obj = json.optJSONObject(KEY) ?: return null
        val pin = Pin.of(obj.optString("pinnedPosition")) ?: return null
        // Presence is checked first because optInt yields 0 for a missing key, which the clamp
        // below would quietly turn into 10%; a missing size rejects the whole blob instead.
        if (!obj.has("nWidthPct") || !obj.has("nHeightPct")) return null
        // Stored values outside the range are clamped, not rejected: 5 reads back as 10, 250 as
        // 100.
        val w = obj.optInt("nWidthPct").coerceIn(MIN_PCT, MAX_PCT)
        val h = obj.optInt("nHeightPct").coerceIn(MIN_PCT, MAX_PCT)
        return Value(pin, w, h)
    }

    /**
     * Drop existing["logoPosition"]; if only nVersion remains (or the object is
     * empty), return null so the whole entry can be deleted.
     */
    fun without(existing: JSONObject): JSONObject? {
        // Mutates the caller's object; a non-null result is that same instance.
        existing.remove(KEY)
        val rest = existing.keys().asSequence().filter { it != "nVersion" }.toList()
        return if (rest.isEmpty()) null else existing
    }
}
