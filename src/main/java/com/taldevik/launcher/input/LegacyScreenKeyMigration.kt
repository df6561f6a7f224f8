/*
 * Moves screen-key settings from the controller preferences into the input library as layouts,
 * binding presets and profiles. snapshot serialises the old keys to a JSON string, and clean
 * deletes them. migrate parses each saved key set from that string, converts every key into a
 * surface element paired with an action, and adds one profile per set. merge appends the shown
 * imported set to the active primary layouts, and pin re-applies bounded() to imported elements;
 * migrate and merge end with validate().
 */
package com.taldevik.launcher.input

import android.content.Context
import android.hardware.display.DisplayManager
import android.util.DisplayMetrics
import android.view.Display
import androidx.core.content.edit
import org.json.JSONException
import org.json.JSONObject

object LegacyScreenKeyMigration {
    const val BACKUP = "legacy-screen-keys-backup"
    const val MERGED = "legacy-screen-keys-merged"
    /**
     * The first group gets index 0, and it is the plain "screenKeys" set whenever that is
     * non-blank, so this id names that set's imported layout and bindings.
     */
    private const val SHOWN = "migrated.screenkeys.0"

    /**
     * Selects the same keys as clean, and returns null rather than an empty JSON object when none
     * of them exist.
     */
    fun snapshot(context: Context) = ControllerPrefs.prefs(context).all.filterKeys { key ->
        key == "screenKeys" || key == "screenKeysShown" || key.startsWith("screenLayout.")
    }.takeIf { it.isNotEmpty() }?.let(::JSONObject)?.toString()

    /**
     * Deletes everything snapshot captures, so it must run only after that snapshot has been
     * stored somewhere.
     */
    fun clean(context: Context) {
        val preferences = ControllerPrefs.prefs(context)
        preferences.edit {
            preferences.all.keys.filter { key ->
                key == "screenKeys" || key == "screenKeysShown" || key.startsWith("screenLayout.")
            }.forEach { remove(it) }
        }
    }

    @Throws(JSONException::class)
    fun migrate(context: Context, library: InputLibrary, raw: String): InputLibrary {
        val old = JSONObject(raw)
        // Real metrics cover the full panel including system bars; when the default display is
        // unavailable the resource metrics are used instead.
        val display = context.getSystemService(DisplayManager::class.java)?.getDisplay(Display.DEFAULT_DISPLAY)
        val metrics = DisplayMetrics().also {
            if (display == null) it.setTo(context.resources.displayMetrics) else display.getRealMetrics(it)
        }
        val style = ControllerPrefs.read(context).let {
            InputSurfaceStyle(tint = it.tint, opacity = it.opacity)
        }
        var next = library
        // The plain set comes first, then named layouts in sorted key order, so the same input
        // always gets the same indices. For example, "screenLayout.Racing" becomes "Racing
        // (imported)", and a bare "screenLayout." becomes "Screen keys (imported)"; names are cut
        // to 80 characters.
        val groups = buildList {
            old.optString("screenKeys").takeIf(String::isNotBlank)?.let { add("Screen keys (imported)" to it) }
            old.keys().asSequence().filter { it.startsWith("screenLayout.") }.sorted().forEach { key ->
                add((key.removePrefix("screenLayout.").ifBlank { "Screen keys" } + " (imported)").take(80) to old.getString(key))
            }
        }
        groups.forEachIndexed { index, (name, text) ->
            val id = "migrated.screenkeys.$index"
            // Skipping ids that already exist makes a repeated migration add nothing twice.
            if (next.profiles.any { it.id == id }) return@forEachIndexed
            val converted = convert(context, text, metrics.widthPixels, metrics.heightPixels, metrics.density)
            // A set with no keys gets no profile but still uses up its index.
            if (converted.isEmpty()) return@forEachIndexed
            val layout = SavedInputLayout("$id.layout", name, converted.map { (element, _) ->
                element.bounded()
            }, style = style, screen = InputLayoutScreen.MAIN,
                aspect = (metrics.widthPixels.coerceAtLeast(1).toFloat() / metrics.heightPixels.coerceAtLeast(1)).coerceIn(0.05f, 20f))
            val bindings = SavedInputBindings("$id.bindings", name, false, layout.id,
                elements = converted.associate { (element, action) -> element.id to action })
            // Each new profile copies the base and parts of the original library's steam profile
            // and replaces only the PRIMARY part.
            val base = library.profile(library.steam)
            next = next.withLayout(layout).withPreset(bindings)
                .withProfile(SavedInputProfile(id, name, base.base,
                    base.parts + (InputRole.PRIMARY to InputPart(bindings.id, layout.id))))
        }
        return next.validate()
    }

    @Throws(JSONException::class)
    fun merge(library: InputLibrary, raw: String): InputLibrary {
        val old = JSONObject(raw)
        // A missing "screenKeysShown" counts as shown.
        if (!old.optBoolean("screenKeysShown", true) || old.optString("screenKeys").isBlank()) return library
        val imported = library.layouts.firstOrNull { it.id == "$SHOWN.layout" } ?: return library
        val importedActions = library.bindings.firstOrNull { it.id == "$SHOWN.bindings" }?.elements.orEmpty()
        var result = library
        // Both flag values may resolve to the same part, and distinct keeps that part from being
        // merged twice.
        listOf(false, true).map { library.activePart(it, InputRole.PRIMARY) }.distinct().forEach { part ->
            val layout = result.layouts.firstOrNull { it.id == part.layout } ?: return@forEach
            val actions = result.preset(part.bindings)
            // Only editable layouts bound to their own preset, and never twice.
            if (!layout.editable || actions.layoutId != layout.id ||
                layout.elements.any { old -> imported.elements.any { it.id == old.id } }
            ) {
                return@forEach
            }
            // Merging is skipped when the combined layout would exceed 64 elements.
            if (layout.elements.size + imported.elements.size > 64) return@forEach
            // On an id clash the layout's own actions win, because the right-hand map of +
            // overrides the left.
            val merged = actions.copy(elements = imported.elements.mapNotNull { element ->
                importedActions[element.id]?.let { element.id to it }
            }.toMap() + actions.elements)
            result = result
                .withLayout(layout.copy(elements = layout.elements + imported.elements))
                .withPreset(merged)
        }
        return result.validate()
    }

    /**
     * Migrated layouts re-bound every "imported:" element. Other layouts re-bound one only when
     * the shown layout has an element with the same id, kind and name.
     */
    fun pin(library: InputLibrary): InputLibrary {
        val imported = library.layouts.firstOrNull { it.id == "$SHOWN.layout" }?.elements.orEmpty()
        return library.copy(layouts = library.layouts.map { layout ->
            val migrated = layout.id.startsWith("migrated.screenkeys.")
            layout.copy(elements = layout.elements.map { element ->
                if (!element.id.startsWith("imported:")) return@map element
                if (!migrated && imported.none { old -> old.id == element.id && old.kind == element.kind && old.name == element.name }) return@map element
                element.bounded()
            })
        })
    }

    internal fun convert(context: Context, raw: String, width: Int, height: Int, density: Float) =
        convert(context, parse(raw), width, height, density)

    /**
     * Field 0 holds key codes and field 1 holds x, y and scale. Fields 2 to 4 are unescaped text,
     * and field 5 is opacity (default 1). Field 6 is the shape (default 0), field 7 enables toggle
     * only when it is "1", and field 8 enables labels unless it is "0". Malformed numbers or a
     * wrong field count throw.
     */
    internal fun parse(raw: String): List<LegacyScreenKey> = raw.split("").filter(String::isNotBlank).map { entry ->
        val fields = entry.split("")
        require(fields.size >= 2) { "Invalid legacy screen key" }
        val codes = fields[0].split("").map(String::toInt)
        val axes = fields[1].split(",").map(String::toFloat)
        require(axes.size == 3)
        val (x, y, scale) = axes
        LegacyScreenKey(codes, x, y, scale, fields.unescape(2), fields.unescape(3), fields.unescape(4),
            fields.getOrNull(5)?.toFloatOrNull() ?: 1f,
            fields.getOrNull(6)?.toIntOrNull() ?: 0, fields.getOrNull(7) == "1", fields.getOrNull(8) != "0")
    }

    /**
     * A missing field yields an empty string.
     */
    private fun List<String>.unescape(index: Int) = getOrNull(index).orEmpty()
        .replace("", ",").replace("", ":").replace("", ";").replace("%25", "%")

    internal fun convert(
        context: Context, keys: List<LegacyScreenKey>, width: Int, height: Int, density: Float,
    ): List<Pair<InputSurfaceElement, InputAction>> = keys.mapIndexed { index, key ->
        require(key.codes.all { it in 0..255 } && key.size.isFinite() && key.x.isFinite() && key.y.isFinite())
        val kind = when (key.shape) {
            4 -> InputElementKind.TRIGGER
            5 -> InputElementKind.DPAD
            6 -> InputElementKind.STICK
            else -> InputElementKind.BUTTON
        }
        val label = key.text.ifEmpty { key.glyph }.ifEmpty {
            key.codes.filter { it != 0 }.joinToString("+") { context.pcKeyLabel(it) }
        }.ifBlank { "Button" }.take(80)
        // An icon is used only for a single code that has one, and only when the key has no text
        // or glyph.
        val icon = key.codes.singleOrNull()?.takeIf {
            InputButtonIcons.has(it) && key.text.isEmpty() && key.glyph.isEmpty()
        } ?: 0
        // Size is clamped to 24..140 and scaled by density; size 60 at density 2.75 gives 165 px.
        val basePixels = key.size.coerceIn(24f, 140f) * density
        // Width relative to height, wider for longer text labels.
        val minimumSize = when (key.shape) {
            2 -> 1f
            4 -> 1.7f
            5, 6 -> 1.15f
            else -> if (key.image.isEmpty() && icon == 0) (1.05f + label.length * .55f).coerceIn(1.7f, 4.6f) else 1.15f
        }
        // Continuing the example on a 2400×1080 screen, the width is 165 × 3.25 / 2400 ≈ 0.223 and
        // the height is 165 / 1080 ≈ 0.153.
        val elementWidth = (basePixels * minimumSize / width.coerceAtLeast(1)).coerceIn(.03f, 1f)
        val elementHeight = (basePixels / height.coerceAtLeast(1)).coerceIn(.03f, 1f)
        // The key's x and y mark its centre. With x = 0.95, the left edge would be about 0.838,
        // which is clamped to 1 − 0.223 ≈ 0.777 so the element stays on screen.
        val element = InputSurfaceElement(kind.control, (key.x - elementWidth / 2).coerceIn(0f, 1f - elementWidth),
            (key.y - elementHeight / 2).coerceIn(0f, 1f - elementHeight), elementWidth, elementHeight,
            "imported:$index", kind, label, false,
            toggle = key.toggle && kind != InputElementKind.DPAD && kind != InputElementKind.STICK,
            icon = icon, image = key.image, opacity = key.opacity.coerceIn(0.2f, 1f),
            buttonShape = when (key.shape) {
                0 -> com.taldevik.launcher.input.InputButtonShape.PILL
                2 -> com.taldevik.launcher.input.InputButtonShape.CIRCLE
                3 -> com.taldevik.launcher.input.InputButtonShape.RECTANGLE
                else -> com.taldevik.launcher.input.InputButtonShape.ROUNDED
            },
            showLabel = key.labels).bounded()
        // DPAD reads directions from codes 0 to 3. STICK reads its main directions from even
        // indices 0 to 6 and passes the odd indices 1 to 7 as the extra list. Missing codes become
        // 0.
        val action = when (kind) {
            InputElementKind.DPAD -> InputAction.Directions(key.codes.getOrElse(0) { 0 }, key.codes.getOrElse(1) { 0 },
                key.codes.getOrElse(2) { 0 }, key.codes.getOrElse(3) { 0 })
            InputElementKind.STICK -> InputAction.Directions(key.codes.getOrElse(0) { 0 }, key.codes.getOrElse(2) { 0 },
                key.codes.getOrElse(4) { 0 }, key.codes.getOrElse(6) { 0 },
                listOf(1, 3, 5, 7).map { key.codes.getOrElse(it) { 0 } })
            else -> key.codes.filter { it != 0 }.distinct()
                .let { if (it.isEmpty()) InputAction.Disabled else InputAction.Keys(it) }
        }
        // An action that does not fit its element makes the whole conversion throw.
        require(action.validFor(element))
        element to action
    }
}
