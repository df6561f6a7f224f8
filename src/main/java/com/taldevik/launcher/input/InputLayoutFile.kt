/*
 * Converts between the app's saved input layouts and a JSON layout file format, in both
 * directions. export turns a SavedInputLayout and its SavedInputBindings into file text, and
 * exportKeys does the same for a list of LegacyScreenKey values. parse reads file text back into
 * LegacyScreenKey values, and import runs parse, passes the keys to
 * LegacyScreenKeyMigration.convert, and wraps the result in a new layout and binding set. Key
 * codes cross the file as names through NAMES and its inverse CODES. Element sizes cross it as a
 * scale relative to one hundredth of the screen width, so both ends need the same width for sizes
 * to come back unchanged.
 */
package com.taldevik.launcher.input

import android.content.Context
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

object InputLayoutFile {
    /**
     * Maps each key code to the name written in the file; codes missing here cannot be exported.
     * Each name appears once, so the reverse map CODES loses nothing.
     */
    private val NAMES: Map<Int, String> = mapOf(
        103 to "KEY_UP",
        106 to "KEY_RIGHT",
        108 to "KEY_DOWN",
        105 to "KEY_LEFT",
        28 to "KEY_ENTER",
        1 to "KEY_ESC",
        14 to "KEY_BKSP",
        111 to "KEY_DEL",
        15 to "KEY_TAB",
        57 to "KEY_SPACE",
        29 to "KEY_CTRL_L",
        97 to "KEY_CTRL_R",
        110 to "KEY_INSERT",
        42 to "KEY_SHIFT_L",
        54 to "KEY_SHIFT_R",
        56 to "KEY_ALT_L",
        100 to "KEY_ALT_R",
        102 to "KEY_HOME",
        107 to "KEY_END",
        99 to "KEY_PRTSCN",
        104 to "KEY_PG_UP",
        109 to "KEY_PG_DOWN",
        58 to "KEY_CAPS_LOCK",
        69 to "KEY_NUM_LOCK",
        41 to "KEY_GRAVE",
        12 to "KEY_MINUS",
        11 to "KEY_0",
        2 to "KEY_1",
        3 to "KEY_2",
        4 to "KEY_3",
        5 to "KEY_4",
        6 to "KEY_5",
        7 to "KEY_6",
        8 to "KEY_7",
        9 to "KEY_8",
        10 to "KEY_9",
        30 to "KEY_A",
        48 to "KEY_B",
        46 to "KEY_C",
        32 to "KEY_D",
        18 to "KEY_E",
        33 to "KEY_F",
        34 to "KEY_G",
        35 to "KEY_H",
        23 to "KEY_I",
        36 to "KEY_J",
        37 to "KEY_K",
        38 to "KEY_L",
        50 to "KEY_M",
        49 to "KEY_N",
        24 to "KEY_O",
        25 to "KEY_P",
        16 to "KEY_Q",
        19 to "KEY_R",
        31 to "KEY_S",
        20 to "KEY_T",
        22 to "KEY_U",
        47 to "KEY_V",
        17 to "KEY_W",
        45 to "KEY_X",
        21 to "KEY_Y",
        44 to "KEY_Z",
        26 to "KEY_BRACKET_LEFT",
        27 to "KEY_BRACKET_RIGHT",
        43 to "KEY_BACKSLASH",
        53 to "KEY_SLASH",
        39 to "KEY_SEMICOLON",
        51 to "KEY_COMMA",
        52 to "KEY_PERIOD",
        40 to "KEY_APOSTROPHE",
        59 to "KEY_F1",
        60 to "KEY_F2",
        61 to "KEY_F3",
        62 to "KEY_F4",
        63 to "KEY_F5",
        64 to "KEY_F6",
        65 to "KEY_F7",
        66 to "KEY_F8",
        67 to "KEY_F9",
        68 to "KEY_F10",
        87 to "KEY_F11",
        88 to "KEY_F12",
        79 to "KEY_KP_1",
        80 to "KEY_KP_2",
        81 to "KEY_KP_3",
        75 to "KEY_KP_4",
        76 to "KEY_KP_5",
        77 to "KEY_KP_6",
        71 to "KEY_KP_7",
        72 to "KEY_KP_8",
        73 to "KEY_KP_9",
        82 to "KEY_KP_0",
    )
    /**
     * Reverse lookup used by parse; a name not in the table gives null there and is read as code
     * 0.
     */
    private val CODES: Map<String, Int> = NAMES.entries.associate { (code, name) -> name to code }

    /** File name derived from the layout name, with unsafe characters replaced by underscores. */
    fun fileName(layout: SavedInputLayout): String {
        // Disallowed characters are replaced before trimming, so "A/B" gives "A_B.icp". An empty
        // name, or one of only spaces, trims to empty and falls back to "taldevik-layout.icp".
        val stem = layout.name.replace(Regex("[^A-Za-z0-9 _.-]"), "_")
            .trim()
            .ifEmpty { "taldevik-layout" }
        return "$stem.icp"
    }

    /** Serialize a layout to the JSON layout file format, or null when no element has an exportable binding. */
    fun export(
        layout: SavedInputLayout,
        bindings: SavedInputBindings?,
        width: Int,
        height: Int,
    ): String? {
        // One hundredth of the screen width in pixels, with the width floored at 1 so a zero or
        // negative width cannot divide by zero. Every exported scale is a pixel length in these
        // units divided by a per-shape base.
        val widthPercent = width.coerceAtLeast(1) / 100f
        val elements = JSONArray()
        layout.elements.forEach { element ->
            val action = bindings?.action(element) ?: InputAction.Disabled
            // Directional elements export only a Directions action, and other elements only a Keys
            // action. Any other pairing skips the element, including the Disabled default used
            // when bindings is null or has no entry.
            val directional = element.kind == InputElementKind.DPAD ||
                element.kind == InputElementKind.STICK
            val codes = if (directional && action is InputAction.Directions) {
                listOf(action.up, action.right, action.down, action.left)
            } else if (!directional && action is InputAction.Keys) {
                action.codes
            } else return@forEach

            // For buttons, codes with no known name are simply dropped, so the list can be shorter
            // than the action's codes.
            val bindingNames = JSONArray()
            codes.forEach { code ->
                NAMES[code]?.let(bindingNames::put)
                    // Keep the four directional slots in place with a blank
                    // name for codes that have no known key name.
                    ?: if (directional) bindingNames.put("") else Unit
            }
            // An element whose names are all blank is left out, such as a button whose every code
            // is missing from NAMES.
            if ((0 until bindingNames.length()).none { bindingNames.getString(it).isNotEmpty() }) return@forEach

            val shape = when {
                directional -> "ROUND_RECT"
                element.buttonShape == InputButtonShape.CIRCLE -> "CIRCLE"
                element.buttonShape == InputButtonShape.RECTANGLE -> "RECT"
                else -> "ROUND_RECT"
            }
            // element.height times the screen height gives pixels. Example on a 2400 by 1080
            // screen with height 0.1: 108 pixels over widthPercent 24 gives scale 1.125 for a
            // rounded or square button, 0.75 for a circle and about 0.739 for a pad or stick.
            val wirePixels = element.height * height
            val scale = if (directional) wirePixels * 2.3f / (14f * widthPercent) else {
                val base = if (shape == "CIRCLE") 6f else 4f
                wirePixels / (base * widthPercent)
            }
            // x and y are written as the element's centre, in the unit coordinates that parse
            // later clamps to 0..1.
            elements.put(
                JSONObject()
                    .put("type", when (element.kind) {
                        InputElementKind.DPAD -> "D_PAD"
                        InputElementKind.STICK -> "STICK"
                        else -> "BUTTON"
                    })
                    .put("shape", shape)
                    .put("customColor", 0)
                    .put("bindings", bindingNames)
                    .put("scale", scale)
                    .put("x", element.x + element.width / 2f)
                    .put("y", element.y + element.height / 2f)
                    .put("toggleSwitch", element.toggle)
                    .put("swipeable", false)
                    // Elements showing an icon or image export no text; the
                    // icon id is always 0.
                    .put("text", if (element.icon != 0 || element.image.isNotEmpty()) "" else element.name)
                    .put("iconId", 0)
                    // Opacity is only written for non-opaque elements.
                    .apply { if (element.opacity < 1f) put("opacity", element.opacity) },
            )
        }
        // A file with no usable element is not produced; the caller gets null instead of an empty
        // element list.
        if (elements.length() == 0) return null
        return JSONObject()
            .put("id", 0)
            .put("name", layout.name)
            .put("cursorSpeed", 1.5)
            .put("elements", elements)
            .toString()
    }

    /**
     * Builds a new layout and matching bindings from file text. It returns null when parse finds
     * no key, the text is not a usable JSON object, or the migration throws or returns null. The
     * layout takes id, which the bindings point back to, while the bindings get their own fresh
     * id.
     */
    fun `import`(
        context: Context,
        raw: String,
        fallbackName: String,
        screen: InputLayoutScreen,
        style: InputSurfaceStyle,
        width: Int,
        height: Int,
        density: Float,
        id: String = newInputId(),
    ): Pair<SavedInputLayout, SavedInputBindings>? {
        val keys = parse(raw, width, density)?.takeIf { it.isNotEmpty() } ?: return null
        val migrated = runCatching {
            LegacyScreenKeyMigration.convert(context, keys, width, height, density)
        }.getOrNull() ?: return null
        // The name is read from the text a second time. A blank name falls back to fallbackName,
        // and both are cut to 80 characters.
        val root = runCatching { JSONObject(raw).optString("name") }.getOrNull().orEmpty()
            .trim()
            .take(80)
            .ifEmpty { fallbackName.trim().take(80) }
        val elements = migrated.map { it.first }
        // aspect is width over height, each floored at 1, then clamped to 0.05..20; 2400 by 1080
        // gives about 2.22.
        val layout = SavedInputLayout(
            id = id,
            name = root,
            elements = elements,
            aspect = (width.coerceAtLeast(1).toFloat() / height.coerceAtLeast(1))
                .coerceIn(0.05f, 20f),
            style = style,
            screen = screen,
        )
        // Each migrated pair links an element id to its action; if two pairs share an id, the
        // later pair wins.
        val bindings = SavedInputBindings(
            newInputId(),
            root,
            false,
            id,
            elements = migrated.associate { (element, action) -> element.id to action },
        )
        return layout to bindings
    }

    fun parse(raw: String, width: Int, density: Float): List<LegacyScreenKey>? {
        // Returns null only when the text is not a JSON object or has no elements array. Unusable
        // items are skipped, so an empty list is possible.
        val root = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        val source = root.optJSONArray("elements") ?: return null
        val scale = width.coerceAtLeast(1) / 100f
        val output = ArrayList<LegacyScreenKey>()
        for (i in 0 until source.length()) {
            val item = source.optJSONObject(i) ?: continue
            // Unknown types are skipped; a missing type counts as BUTTON.
            if (item.optString("type", "BUTTON").let { it != "BUTTON" && it != "D_PAD" && it != "STICK" }) continue
            val array = item.optJSONArray("bindings") ?: continue
            // Names absent from CODES, including the blanks that export writes for directional
            // slots, become code 0, so each slot keeps its position.
            val codes = (0 until array.length()).map { CODES[array.optString(it)] ?: 0 }
            val type = item.optString("type", "BUTTON")
            val normalized = when {
                // Buttons keep up to eight distinct nonzero codes.
                type == "BUTTON" -> codes.filter { it != 0 }.distinct().take(8)
                // A stick with up to four bindings spreads them over the eight
                // direction slots, leaving the diagonals empty.
                type == "STICK" && codes.size <= 4 -> listOf(
                    codes.getOrElse(0) { 0 }, 0,
                    codes.getOrElse(1) { 0 }, 0,
                    codes.getOrElse(2) { 0 }, 0,
                    codes.getOrElse(3) { 0 }, 0,
                )
                else -> codes.take(if (type == "STICK") 8 else 4)
            }
            // A D_PAD keeps only its first four codes, and an item left with only zeros is dropped
            // here.
            if (normalized.none { it != 0 }) continue
            // Codes 0 to 3 describe button shapes, while 5 and 6 mark a pad and a stick;
            // exportKeys maps the same numbers back.
            val styleCode = when {
                type == "D_PAD" -> 5
                type == "STICK" -> 6
                else -> when (item.optString("shape")) {
                    "SQUARE" -> 1
                    "CIRCLE" -> 2
                    "RECT" -> 3
                    else -> 0
                }
            }
            // A missing, non-finite, zero or negative scale is read as 1.
            val legacyScale = item.optDouble("scale", 1.0).toFloat()
                .let { if (!it.isFinite() || it <= 0f) 1f else it }
            // Inverse of the export scale: pixel length divided by
            // (percent width * 4/6/14), with directional elements carrying an
            // additional 2.3 factor.
            val step = if (type == "BUTTON") (if (styleCode == 2) 6f else 4f) * scale * legacyScale
            else 14f * scale * legacyScale / 2.3f
            // size is the pixel step divided by density. Example: width 2400, scale 1.125 and a
            // round button give 4 * 24 * 1.125 = 108 pixels, which becomes 54 at density 2. Any
            // result is clamped to 24..140.
            output += LegacyScreenKey(
                codes = normalized,
                x = item.optDouble("x", 0.5).toFloat().finiteUnit(),
                y = item.optDouble("y", 0.5).toFloat().finiteUnit(),
                size = (step / density).roundToInt().coerceIn(24, 140).toFloat(),
                text = item.optString("text").trim().take(24),
                opacity = item.optDouble("opacity", 1.0).toFloat()
                    .let { if (it.isFinite()) it.coerceIn(0.2f, 1f) else 1f },
                shape = styleCode,
                toggle = item.optBoolean("toggleSwitch"),
            )
            // At most 64 keys are imported.
            if (output.size == 64) return output
        }
        return output
    }

    /** Screen keys in the layout file format [parse] reads, scaled against [width]. */
    fun exportKeys(keys: List<LegacyScreenKey>, width: Int, density: Float): String {
        // Uses the same widthPercent floor as export.
        val widthPercent = width.coerceAtLeast(1) / 100f
        val elements = JSONArray()
        keys.forEach { key ->
            val type = when (key.shape) {
                5 -> "D_PAD"
                6 -> "STICK"
                else -> "BUTTON"
            }
            // Pads and sticks (5 and 6) are written as ROUND_RECT, and parse ignores the shape for
            // them. Any other unknown shape code is also written as ROUND_RECT and reads back as
            // 0.
            val shape = when (key.shape) {
                1 -> "SQUARE"
                2 -> "CIRCLE"
                3 -> "RECT"
                else -> "ROUND_RECT"
            }
            val bindings = JSONArray()
            // Every code keeps its slot. Unknown codes become blank names, which parse turns back
            // into 0 and then drops for buttons.
            key.codes.forEach { code -> bindings.put(NAMES[code] ?: "") }
            // The inverse of the scale parse() reads.
            val pixels = key.size * density
            // Example: size 54 at density 2 is 108 pixels. At width 2400 a round or square button
            // gets 108 / (4 * 24) = 1.125, which parse turns back into 54.
            val scale = if (type == "BUTTON") pixels / ((if (key.shape == 2) 6f else 4f) * widthPercent)
            else pixels * 2.3f / (14f * widthPercent)
            elements.put(
                JSONObject()
                    .put("type", type)
                    .put("shape", shape)
                    .put("bindings", bindings)
                    .put("scale", scale.toDouble())
                    .put("x", key.x.toDouble())
                    .put("y", key.y.toDouble())
                    .put("toggleSwitch", key.toggle)
                    .put("text", key.text)
                    .put("opacity", key.opacity.toDouble()),
            )
        }
        // Unlike export, the root has no name or cursorSpeed, and opacity is written for every
        // key. Importing this text therefore takes the layout name from fallbackName.
        return JSONObject().put("id", 0).put("elements", elements).toString()
    }

    /**
     * Keeps a coordinate within 0..1 and moves a NaN or infinite one to the centre, 0.5.
     */
    private fun Float.finiteUnit(): Float =
        if (isFinite()) coerceIn(0f, 1f) else 0.5f

}
