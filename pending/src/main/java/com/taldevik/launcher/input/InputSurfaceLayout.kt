package com.taldevik.launcher.input

import android.content.Context
import androidx.core.content.edit
import org.json.JSONArray
import org.json.JSONObject

object InputSurfaceLayout {
    private fun prefs(context: Context) = context.getSharedPreferences("input-surfaces", Context.MODE_PRIVATE)

    /** Drops all legacy layout blobs. */
    fun resetAll(context: Context) {
        // Clears the stored layouts of every profile in this file, not just one.
        prefs(context).edit { clear() }
    }

    /** Uses a conventional two-stick + face-button landmark shape. */
    fun defaults(): List<InputSurfaceElement> = listOf(
        InputSurfaceElement(InputControl.LEFT_PAD, .02f, .02f, .46f, .65f),
        InputSurfaceElement(InputControl.RIGHT_PAD, .52f, .02f, .46f, .65f),
        InputSurfaceElement(InputControl.A, .02f, .72f, .20f, .25f),
        InputSurfaceElement(InputControl.B, .26f, .72f, .20f, .25f),
        InputSurfaceElement(InputControl.SELECT, .52f, .72f, .20f, .25f),
        InputSurfaceElement(InputControl.START, .76f, .72f, .22f, .25f),
    )

    /**
     * Unlike readLegacy, a missing layout gives an empty list, not defaults.
     */
    fun read(context: Context, profile: String, role: InputRole = InputRole.SECONDARY): List<InputSurfaceElement> =
        InputLibraries.read(context).layout(profile, role)?.elements.orEmpty()

    internal fun hasLegacy(context: Context, profile: String): Boolean = prefs(context).contains(profile)

    internal fun readLegacy(context: Context, profile: String): List<InputSurfaceElement> {
        // A missing profile gives defaults, and so does any parse or version failure below, never
        // a partial list.
        val raw = prefs(context).getString(profile, null) ?: return defaults()
        return runCatching {
            val root = JSONObject(raw)
            require(root.getInt("version") == 1)
            val items = root.getJSONArray("elements")
            buildList {
                // At most 28 entries, the same cap saveLegacy writes. Non-object items, unknown
                // controls and absent or non-numeric coordinates are skipped, and distinctBy then
                // keeps the first element per control.
                for (index in 0 until minOf(items.length(), 28)) {
                    val item = items.optJSONObject(index) ?: continue
                    val control = InputControl.fromId(item.optString("control")) ?: continue
                    val box = listOf("x", "y", "w", "h").map { item.optDouble(it, Double.NaN).toFloat() }
                    if (box.all(Float::isFinite))
                        add(InputSurfaceElement(control, box[0], box[1], box[2], box[3]).bounded())
                }
            }.distinctBy { it.control }
        }.getOrElse { defaults() }
    }

    fun save(context: Context, profile: String, layout: List<InputSurfaceElement>) {
        // Only an existing secondary layout is updated; otherwise the library stays as it is.
        InputLibraries.update(context) { library ->
            val existing = library.layout(profile, InputRole.SECONDARY) ?: return@update library
            library.withLayout(existing.copy(elements = layout.map(InputSurfaceElement::bounded)))
        }
    }

    internal fun saveLegacy(context: Context, profile: String, layout: List<InputSurfaceElement>) {
        val encoded = JSONArray()
        // Deduplicating before take(28) keeps up to 28 distinct controls even when duplicates
        // exist.
        layout.distinctBy { it.control }.take(28).forEach { element ->
            val bounded = element.bounded()
            encoded.put(JSONObject()
                .put("control", bounded.control.id)
                .put("x", bounded.x.toDouble())
                .put("y", bounded.y.toDouble())
                .put("w", bounded.width.toDouble())
                .put("h", bounded.height.toDouble()))
        }
        // readLegacy requires version 1; any other value makes it fall back to defaults.
        prefs(context).edit { putString(profile, JSONObject().put("version", 1).put("elements", encoded).toString()) }
    }
}
