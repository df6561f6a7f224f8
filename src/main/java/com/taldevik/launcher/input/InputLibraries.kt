/*
 * Stores the input library (profiles, layouts, bindings and selections) as one JSON string under a
 * single key in the "input-profiles" shared preferences, and upgrades older saved forms when they
 * are loaded. read decodes the stored string. When nothing is stored or the string fails to
 * decode, it builds a library from the legacy game and desktop settings instead. It then runs
 * version-gated upgrade steps in a fixed order and writes the result back. update applies a
 * caller's change to what read returns, validates it and saves it, keeping the previous string
 * under a backup key when that string could not be decoded or had a redesign version. encode and
 * decode are the JSON round trip; decode limits every array and map and returns null on any
 * failure, and read and update are synchronized on this object so each load-change-save runs under
 * one lock.
 */
package com.taldevik.launcher.input

import android.content.Context
import android.content.SharedPreferences
import android.hardware.display.DisplayManager
import android.util.DisplayMetrics
import android.util.Log
import com.taldevik.launcher.session.SessionPrefs
import java.util.UUID
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

object InputLibraries {
    /**
     * encode always writes this value. read runs the steps gated on lower versions until the
     * stored data carries it.
     */
    private const val VERSION = 14
    /**
     * These versions are higher than VERSION. decode accepts them only when it is given a context,
     * and rebuilds their gamepads. read and update keep the raw string under REDESIGN_BACKUP
     * before they replace it.
     */
    private val redesignVersions = 15..16
    private const val KEY = "library"
    private const val REDESIGN_BACKUP = "library-before-controller-revert"
    /**
     * update appends a name-based UUID of the undecodable raw string, so the same string always
     * maps to the same recovery key. hasLibraryRecovery looks for any key that has this prefix.
     */
    private const val RECOVERY = "library-recovery."
    const val DECK = "builtin.deck"
    const val TRACKPAD = "builtin.trackpad"
    const val OVERLAY = "builtin.overlay"
    /**
     * The element with this id receives the keyboard command in upgraded and restored gamepads.
     */
    private const val KEYBOARD = "builtin:keyboard"
    private const val KIT_DPAD = ""

    private fun prefs(context: Context) =
        context.getSharedPreferences("input-profiles", Context.MODE_PRIVATE)

    /**
     * Callers get a usable library even when the stored string is unreadable. In that case the
     * string is left in place rather than overwritten here.
     */
    @Synchronized
    fun read(context: Context): InputLibrary {
        val prefs = prefs(context)
        val raw = prefs.getString(KEY, null)
        // The context is passed so that decode can accept and restore redesign versions.
        val saved = raw?.let { decode(it, context) }
        // The string exists but does not decode. read returns a library rebuilt from the legacy
        // settings without writing anything, so the undecodable string survives until update moves
        // it to a recovery key.
        if (raw != null && saved == null)
            return scopeLayouts(upgradeStockLayouts(upgradeOverlay(context, migrate(context))))
        // When nothing is stored, the same legacy build is used. The version of 0 below then makes
        // every gated step run on it, and the write near the end persists it.
        var stored = saved ?: scopeLayouts(upgradeStockLayouts(upgradeOverlay(context, migrate(context))))
        // This is safe to parse here because any raw string that reached this line decoded
        // successfully above.
        val version = raw?.let { JSONObject(it).getInt("version") } ?: 0
        // A redesign version was decoded and restored. It is committed at once, in one commit with
        // the raw string under REDESIGN_BACKUP. If the encoded size is over the limit or the
        // commit fails, the restored library is returned unsaved, and the remaining steps are
        // skipped.
        if (version in redesignVersions && raw != null) {
            val backed = encode(stored)
            if (backed.length > 2_000_000) return stored
            if (!commitWithBackup(prefs, raw, REDESIGN_BACKUP, backed)) {
                Log.e("InputLibraries", "Could not save the restored input library")
                return stored
            }
        }
        // The steps below apply in the order listed, not in version order: the version-11 tint
        // reset runs before the version-10 restyle. A library saved at version 4 passes through
        // every step.
        if (version < 5)
            stored = scopeLayouts(upgradeStockLayouts(upgradeOverlay(context, stored)))
        if (version < 11) stored = neutralStockLayouts(stored)
        if (version < 10) stored = restyleGamepads(context, stored)
        if (version < 12) stored = barStockLayouts(stored)
        // Each step returns a new library, so stored always holds the result of every step that
        // has run so far.
        if (version < 13) stored = LegacyScreenKeyMigration.pin(stored)
        if (version < 14) stored = deckGamepadSurfaces(context, stored)
        // The screen-key import runs for old versions or whenever no legacy backup has been
        // recorded. A null snapshot means there is nothing to import.
        if (version < 6 || !prefs.contains("legacy-screen-keys-backup")) {
            LegacyScreenKeyMigration.snapshot(context)?.let { legacy ->
                val result = runCatching { LegacyScreenKeyMigration.migrate(context, stored, legacy) }
                result.onSuccess { migrated ->
                    val shown = mergeScreenKeys(migrated, legacy)
                    val next = shown ?: migrated
                    val encoded = encode(next)
                    require(encoded.length <= 2_000_000)
                    // The library, the legacy backup and, when the merge succeeded, the merged
                    // flag go into one commit. This keeps them consistent with each other.
                    val edit = prefs.edit()
                        .putString(KEY, encoded)
                        .putString("legacy-screen-keys-backup", legacy)
                    if (shown != null) edit.putBoolean("legacy-screen-keys-merged", true)
                    // If the commit fails, nothing is cleaned and the import is attempted again on
                    // the next read.
                    if (!edit.commit()) return stored
                    // The legacy keys are removed only after the backup has been committed.
                    LegacyScreenKeyMigration.clean(context)
                    return next
                }.onFailure {
                    Log.e("InputLibraries", "Could not migrate screen keys; keeping the original settings", it)
                    return stored
                }
            }
        }
        // This retries the merge for a backup recorded by an earlier read whose merge failed. On
        // success the library and the flag are committed together.
        prefs.getString("legacy-screen-keys-backup", null)?.let { legacy ->
            if (!prefs.contains("legacy-screen-keys-merged")) {
                mergeScreenKeys(stored, legacy)?.let { shown ->
                    val encoded = encode(shown)
                    if (encoded.length <= 2_000_000 && prefs.edit()
                            .putString(KEY, encoded)
                            .putBoolean("legacy-screen-keys-merged", true)
                            .commit()) stored = shown
                }
            }
        }
        // This persists a freshly built library or one upgraded from below version 14. Redesign
        // versions were already committed above. write uses apply, so this save is asynchronous.
        if (raw == null || version < 14) write(context, stored)
        // The legacy keys are cleaned on every read while a backup exists. The backup keeps the
        // imported data even after the legacy keys are gone.
        if (prefs.contains("legacy-screen-keys-backup")) LegacyScreenKeyMigration.clean(context)
        return stored
    }

    /**
     * Returns null after logging on any failure. Callers treat null as "keep the unmerged
     * library".
     */
    private fun mergeScreenKeys(library: InputLibrary, legacy: String): InputLibrary? =
        runCatching { LegacyScreenKeyMigration.merge(library, legacy) }.onFailure {
            Log.e("InputLibraries", "Could not show the imported screen keys with the gamepad", it)
        }.getOrNull()

    /**
     * This is true while a legacy snapshot exists and no backup has been recorded, which is the
     * situation in which read starts the import.
     */
    fun hasPendingScreenKeyMigration(context: Context): Boolean =
        !prefs(context).contains("legacy-screen-keys-backup") &&
            LegacyScreenKeyMigration.snapshot(context) != null

    fun hasLibraryRecovery(context: Context): Boolean =
        prefs(context).all.keys.any { it.startsWith(RECOVERY) }

    /**
     * Precondition: the change lambda must return a library that passes validate. Otherwise
     * validate's failure propagates, as do the size and commit failures below.
     */
    @Synchronized
    fun update(context: Context, change: (InputLibrary) -> InputLibrary): InputLibrary {
        val prefs = prefs(context)
        val raw = prefs.getString(KEY, null)
        // Recovery mode means the stored string exists but does not decode. It will be kept under
        // a recovery key rather than simply overwritten.
        val recovery = raw != null && decode(raw, context) == null
        if (recovery) raw?.let {
            // If the version can be read and is newer than VERSION, editing is refused. An
            // unreadable version is allowed to proceed into recovery.
            val source = runCatching { JSONObject(it).getInt("version") }.getOrNull()
            require(source == null || source <= VERSION) {
                "The saved input library cannot be edited by this version."
            }
        }
        // read may itself commit or write before change runs. That is why the stored string is
        // read again below.
        val changed = change(read(context)).validate()
        // Example: raw at version 15 decodes, and read commits the restored copy, so the stored
        // string no longer equals raw and a plain write follows. If read's commit failed, the
        // string is still raw and REDESIGN_BACKUP is used.
        val backup = when {
            // recovery is only true when raw is non-null.
            recovery -> RECOVERY + UUID.nameUUIDFromBytes(raw!!.toByteArray())
            raw != null && prefs.getString(KEY, null) == raw &&
                JSONObject(raw).getInt("version") in redesignVersions -> REDESIGN_BACKUP
            else -> null
        }
        if (backup == null) write(context, changed) else {
            val encoded = encode(changed)
            require(encoded.length <= 2_000_000) { "The input library is too large to save." }
            // A failed commit throws here. The setters below turn that into a false result through
            // runCatching.
            check(commitWithBackup(prefs, requireNotNull(raw), backup, encoded)) {
                "Could not save the input library and its recovery copy."
            }
        }
        return changed
    }

    /**
     * Writes the raw string to the backup key and the new string to KEY in one commit. If the
     * commit fails, it puts back both the raw string and the earlier backup value, and returns
     * false.
     */
    private fun commitWithBackup(
        prefs: SharedPreferences,
        raw: String,
        backupKey: String,
        encoded: String,
    ): Boolean {
        val previous = prefs.getString(backupKey, null)
        if (prefs.edit().putString(backupKey, raw).putString(KEY, encoded).commit()) return true
        // A null earlier backup makes putString remove the backup key, returning it to its prior
        // absent state.
        prefs.edit().putString(KEY, raw).putString(backupKey, previous).apply()
        return false
    }

    /**
     * Validates and checks the size, then saves with apply. The write is asynchronous and reports
     * no failure. An oversized library throws before anything is written.
     */
    private fun write(context: Context, library: InputLibrary) {
        val encoded = encode(library.validate())
        require(encoded.length <= 2_000_000) { "The input library is too large to save." }
        prefs(context).edit().putString(KEY, encoded).apply()
    }

    /** Converts the legacy game and desktop profiles into a library. */
    private fun migrate(context: Context): InputLibrary {
        // Starts from the overlay layout plus the stock layouts and their presets. Each legacy
        // role then adds one profile whose id is the role name.
        val profiles = mutableListOf<SavedInputProfile>()
        val startLayouts = InputStockLayouts.layouts()
        val layouts = (listOf(
            SavedInputLayout(OVERLAY, "Built-in gamepad", template = InputLayoutTemplate.OVERLAY),
        ) + startLayouts).toMutableList()
        val bindings = InputStockLayouts.presets(startLayouts).toMutableList()
        listOf("game", "desktop").forEach { role ->
            val old = InputProfiles.readLegacy(context, role)
            val roleName = if (role == "game") "Game" else "Desktop"
            // A role counts as custom when it has a legacy surface layout or when its secondary
            // bindings differ from the role defaults.
            val customLayout = InputSurfaceLayout.hasLegacy(context, role) ||
                old.bindings[InputRole.SECONDARY] != InputProfile.defaults(role).bindings[InputRole.SECONDARY]
            val layout = if (customLayout) SavedInputLayout(
                "$role.layout",
                "$roleName touch",
                InputSurfaceLayout.readLegacy(context, role),
            ).also { layouts.add(it) } else startLayouts.first {
                // Without a custom layout, desktop uses the stock TRACKPAD layout and game uses
                // DECK. first throws if the stock set lacks that layout.
                it.id == if (role == "desktop") TRACKPAD else DECK
            }
            // For a stock layout, the secondary part reuses the stock preset for that layout.
            // Every other part gets new bindings, for example "game.primary" on OVERLAY,
            // "game.secondary" on the role's layout and "game.physical" with no layout. Only
            // physical bindings carry key bindings.
            val parts = InputRole.entries.associateWith { part ->
                if (part == InputRole.SECONDARY && !customLayout) {
                    val preset = bindings.first { it.layoutId == layout.id }
                    InputPart(preset.id, layout.id)
                } else {
                    val savedBindings = SavedInputBindings(
                        id = "$role.${part.name.lowercase()}",
                        name = "$roleName / ${part.name.lowercase()}",
                        physical = part == InputRole.PHYSICAL,
                        layoutId = if (part == InputRole.SECONDARY) layout.id else null,
                        controls = old.bindings[part].orEmpty(),
                        keys = if (part == InputRole.PHYSICAL) old.keys else emptyList(),
                    )
                    bindings.add(savedBindings)
                    InputPart(savedBindings.id,
                              when (part) {
                                  InputRole.PRIMARY -> OVERLAY
                                  InputRole.SECONDARY -> layout.id
                                  InputRole.PHYSICAL -> null
                              },
                    )
                }
            }
            profiles.add(SavedInputProfile(role, roleName, role, parts))
        }
        // The old selection is kept only if it is "auto" or names a migrated profile ("game" or
        // "desktop"). Otherwise it falls back to "auto".
        val savedSelection = prefs(context).getString("selected", "auto")
        val selected = savedSelection?.takeIf {
            it == "auto" || profiles.any { profile -> profile.id == it }
        } ?: "auto"
        return InputLibrary(profiles, layouts, bindings, selected).validate()
    }

    /** Changes a saved controller's default free capture without moving the surface. */
    fun setAdaptiveSticks(context: Context, layoutId: String, on: Boolean): Boolean {
        // Only an editable layout with the given id changes. Its stick elements in both
        // orientations get floating and adaptiveCapture set to the flag, and hideWhenIdle copied
        // from hideStickAtRest.
        val saved = runCatching {
            update(context) { current ->
                fun List<InputSurfaceElement>.use() = map {
                    if (it.kind == InputElementKind.STICK) it.copy(
                        floating = on,
                        hideWhenIdle = it.hideStickAtRest,
                        adaptiveCapture = on,
                    ) else it
                }
                current.copy(layouts = current.layouts.map { layout ->
                    if (layout.id == layoutId && layout.editable) layout.copy(
                        elements = layout.elements.use(),
                        rotated = layout.rotated.use(),
                    ) else layout
                })
            }
        }.isSuccess
        // The controller preference follows only a successful save. An unknown or non-editable id
        // still saves the unchanged library and returns true.
        if (saved) ControllerPrefs.setAdaptiveSticks(context, on)
        return saved
    }

    fun setQuickButton(
        context: Context,
        layoutId: String,
        button: InputCommand,
        shown: Boolean,
    ): Boolean {
        // Any exception from update, such as an oversized library or a failed commit, yields
        // false.
        val saved = runCatching {
            // If no editable layout matches, the library is returned unchanged. It is still saved.
            update(context) { current ->
                val layout = current.layouts.firstOrNull { it.id == layoutId && it.editable }
                    ?: return@update current
                current.withLayout(layout.withQuickButton(button, shown))
            }
        }.isSuccess
        return saved
    }

    /** Finds the default element positions and aspect for a layout's origin. */
    fun defaultPositions(
        context: Context,
        library: InputLibrary,
        layout: SavedInputLayout,
    ): Pair<List<InputSurfaceElement>, Float>? {
        // Positions are looked up in this order: a stock layout with the origin (or the layout's
        // own id), then a gamepad generated for the overlay or a migrated size, then another
        // library layout with that id.
        val source = layout.origin ?: layout.id
        InputStockLayouts.layouts().firstOrNull { it.id == source }?.let {
            return it.elements to it.aspect
        }
        if (source == OVERLAY || source.startsWith("migrated.layout.")) {
            // The overlay is sized to the display's real pixels. A migrated layout's size is
            // parsed from its id.
            val (displayContext, metrics) = primaryDisplay(context)
            val dimensions = if (source == OVERLAY) {
                listOf(metrics.widthPixels, metrics.heightPixels)
            } else source.removePrefix("migrated.layout.")
                .split(*charArrayOf())
                .mapNotNull(String::toIntOrNull)
            // Anything other than exactly two positive numbers gives null instead of a gamepad.
            val (width, height) = dimensions.takeIf {
                it.size == 2 && it.all { value -> value > 0 }
            } ?: return null
            // The aspect is width over height. For example, 1920 by 1080 gives about 1.78.
            return LegacyGamepadLayout(displayContext, width, height).elements() to
                (width / height.toFloat())
        }
        // The layout's own entry is excluded, so a layout never gets back its own current
        // positions as defaults.
        library.layouts.firstOrNull { it.id == source && it.id != layout.id }
            ?.let { return it.elements to it.aspect }
        return null
    }

    /** Returns a context and the real metrics of the default display. */
    internal fun primaryDisplay(context: Context): Pair<Context, DisplayMetrics> {
        // Display 0 is the default display. Without a DisplayManager or that display, the given
        // context and its resource metrics are used instead.
        val display = context.getSystemService(DisplayManager::class.java)?.getDisplay(0)
        val displayContext = display?.let(context::createDisplayContext) ?: context
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        display?.getRealMetrics(metrics) ?: metrics.setTo(context.resources.displayMetrics)
        return displayContext to metrics
    }

    /** Restyles the overlay and migrated gamepads for their display dimensions. */
    private fun restyleGamepads(context: Context, library: InputLibrary): InputLibrary {
        // Returns early so that the display is not queried when no overlay or migrated gamepad
        // exists.
        val supported = library.layouts.any {
            it.id == OVERLAY || it.id.startsWith("migrated.layout.")
        }
        if (!supported) return library
        val (displayContext, metrics) = primaryDisplay(context)
        return library.copy(
            layouts = library.layouts.map { layout ->
                val dimensions = when {
                    layout.id == OVERLAY -> listOf(metrics.widthPixels, metrics.heightPixels)
                    layout.id.startsWith("migrated.layout.") -> layout.id
                        .removePrefix("migrated.layout.")
                        .split(*charArrayOf())
                        .mapNotNull(String::toIntOrNull)
                    else -> return@map layout
                }
                // Layouts whose dimensions do not parse to two positive numbers are kept
                // unchanged.
                val (width, height) = dimensions.takeIf {
                    it.size == 2 && it.all { value -> value > 0 }
                } ?: return@map layout
                // The layout keeps its elements, passed through restyle for a gamepad of that
                // size. They are not replaced with newly generated ones.
                layout.copy(elements = LegacyGamepadLayout(
                    displayContext, width, height,
                ).restyle(layout.elements))
            },
        )
    }

    /** Turns overlay layouts into custom gamepad layouts. */
    private fun upgradeOverlay(context: Context, library: InputLibrary): InputLibrary {
        // There is nothing to convert when no layout uses the overlay template.
        if (library.layouts.none { it.template == InputLayoutTemplate.OVERLAY })
            return library
        val (displayContext, metrics) = primaryDisplay(context)
        val settings = ControllerPrefs.read(context)
        // Dimensions are raised to at least 1, so a zero-sized metric cannot produce a zero width,
        // a zero height or a division by zero in the aspect.
        val elements = LegacyGamepadLayout(
            displayContext, metrics.widthPixels.coerceAtLeast(1),
            metrics.heightPixels.coerceAtLeast(1),
        ).elements()
        // The tint and opacity come from the legacy controller settings. They are shared by every
        // converted layout and by the per-size gamepads below.
        val style = InputSurfaceStyle(settings.tint, settings.opacity)
        val migratedLayouts = library.layouts
            .filter { it.template == InputLayoutTemplate.OVERLAY }
            .associate { layout ->
                layout.id to layout.copy(
                    name = "Gamepad",
                    elements = elements,
                    template = InputLayoutTemplate.CUSTOM,
                    style = style,
                    aspect = (metrics.widthPixels.coerceAtLeast(1).toFloat() /
                        metrics.heightPixels.coerceAtLeast(1)).coerceIn(.05f, 20f),
                )
            }
        var migratedLibrary = library.copy(
            layouts = library.layouts.map { layout -> migratedLayouts[layout.id] ?: layout },
        )
        // Maps each (bindings id, layout id) pair to the id of its copy, so profile parts that
        // share a pair also share one copied preset.
        val presetIds = mutableMapOf<Pair<String, String>, String>()
        library.profiles.forEach { profile ->
            val parts = profile.parts.mapValues { (_, part) ->
                val layout = migratedLayouts[part.layout] ?: return@mapValues part
                val ownerKey = part.bindings to layout.id
                val preset = presetIds.getOrPut(ownerKey) {
                    // The copy adds the keyboard command for the keyboard element. Unless stick
                    // clicks are enabled, it also disables the click of every clickable element,
                    // while keeping the source's own clicks.
                    val source = library.preset(part.bindings)
                    // The id is computed against the library as it is being rebuilt, so copies
                    // made earlier in this loop are avoided.
                    val id = migrationBindingId(migratedLibrary, source.id, layout.id)
                    val keyboard = elements.filter { it.id == KEYBOARD }.associate {
                        it.id to InputAction.Command(InputCommand.KEYBOARD)
                    }
                    val clicks = if (settings.stickClick) source.clicks else {
                        source.clicks + elements.filter { it.hasClick }.associate {
                            it.id to InputAction.Disabled
                        }
                    }
                    migratedLibrary = migratedLibrary.withPreset(source.copy(
                        id = id,
                        layoutId = layout.id,
                        elements = source.elements + keyboard,
                        clicks = clicks,
                    ))
                    id
                }
                part.copy(bindings = preset)
            }
            migratedLibrary = migratedLibrary.withProfile(profile.copy(parts = parts))
        }
        // Original bindings that a converted part used are dropped, but only if nothing refers to
        // them any more.
        val retiredBindings = presetIds.keys.map { it.first }.toSet()
        migratedLibrary = migratedLibrary.copy(
            bindings = migratedLibrary.bindings.filter {
                it.id !in retiredBindings || migratedLibrary.usersOfBindings(it.id).isNotEmpty()
            },
        )
        // Each legacy per-size layout that differs from the current display becomes its own gamepad.
        ControllerPrefs.prefs(context).all.keys
            .filter { it.startsWith("layout.") }
            .sorted()
            .forEach { key ->
                val dimensions = key.removePrefix("layout.").split(*charArrayOf()).mapNotNull { it.toIntOrNull() }
                val (width, height) = dimensions.takeIf {
                    it.size == 2 && it.all { value -> value > 0 }
                } ?: return@forEach
                // Stops adding at 128 layouts. It also skips the size that matches the current
                // display, because the converted overlay already covers that size.
                if (migratedLibrary.layouts.size >= 128 || width == metrics.widthPixels && height == metrics.heightPixels)
                    return@forEach
                val id = "migrated.$key"
                // A gamepad already migrated for this key is not added again, which keeps the step
                // repeatable.
                if (migratedLibrary.layouts.any { it.id == id }) return@forEach
                migratedLibrary = migratedLibrary.withLayout(SavedInputLayout(
                    id,
                    "Gamepad ${dimensions[0]}${dimensions[1]}",
                    LegacyGamepadLayout(displayContext, dimensions[0], dimensions[1]).elements(),
                    style = style,
                    aspect = (dimensions[0] / dimensions[1].toFloat()).coerceIn(.05f, 20f),
                ))
            }
        // The result is validated once, after all conversions and additions.
        return migratedLibrary.validate()
    }

    /** Clears the old default tint from the stock deck and trackpad layouts. */
    private fun neutralStockLayouts(library: InputLibrary): InputLibrary =
        library.copy(
            layouts = library.layouts.map { layout ->
                if (
                    (layout.id == DECK || layout.id == TRACKPAD) &&
                    layout.style.tint == 0xFF1A9FFF.toInt()
                ) layout.copy(style = layout.style.copy(tint = null))
                else layout
            },
        )

    /** Replaces deck and trackpad template layouts with the stock arrangement and moves their bindings onto copies. */
    private fun upgradeStockLayouts(library: InputLibrary): InputLibrary {
        // Each deck or trackpad template layout is replaced by the stock arrangement of its kind.
        // It keeps its own id and name.
        val starter = InputStockLayouts.layouts()
        val stockIds = library.layouts.filter {
            it.template == InputLayoutTemplate.DECK || it.template == InputLayoutTemplate.TRACKPAD
        }.associate { layout ->
            layout.id to starter.first {
                it.id == if (layout.template == InputLayoutTemplate.DECK) DECK else TRACKPAD
            }.copy(id = layout.id, name = layout.name)
        }
        var current = library.copy(layouts = library.layouts.map { stockIds[it.id] ?: it })
        // Keyed by (bindings id, layout id), as in upgradeOverlay, so each pair is copied only
        // once.
        val presetIds = mutableMapOf<Pair<String, String>, String>()
        library.profiles.forEach { profile ->
            val parts = profile.parts.mapValues { (_, part) ->
                val layout = stockIds[part.layout] ?: return@mapValues part
                val bindingKey = part.bindings to layout.id
                val binding = presetIds.getOrPut(bindingKey) {
                    val source = library.preset(part.bindings)
                    val id = migrationBindingId(current, source.id, layout.id)
                    // The template is read from the original library, because the replacement
                    // layout in current carries the stock copy.
                    val stockTemplate = if (library.layouts.first { it.id == layout.id }.template ==
                        InputLayoutTemplate.TRACKPAD) TRACKPAD else DECK
                    val stockLayout = layout.copy(id = stockTemplate)
                    // The stock actions and clicks come first and the source entries override
                    // them, so user bindings win where both define an element.
                    current = current.withPreset(source.copy(
                        id = id,
                        layoutId = layout.id,
                        elements = InputStockLayouts.actions(stockLayout) + source.elements,
                        clicks = InputStockLayouts.clicks(stockLayout) + source.clicks,
                    ))
                    id
                }
                part.copy(bindings = binding)
            }
            current = current.withProfile(profile.copy(parts = parts))
        }
        val retired = presetIds.keys.map { it.first }.toSet()
        // Unused original bindings are dropped, and any stock layouts or presets still missing are
        // added.
        return addStockLayouts(current.copy(bindings = current.bindings.filter {
            it.id !in retired || current.usersOfBindings(it.id).isNotEmpty()
        }))
    }

    /**
     * Adds only the stock layouts and presets whose ids are absent. Existing entries with those
     * ids, including edited ones, are left untouched.
     */
    private fun addStockLayouts(library: InputLibrary): InputLibrary {
        val layouts = InputStockLayouts.layouts()
        val withLayouts = layouts.fold(library) { current, stock ->
            if (current.layouts.any { it.id == stock.id }) current else current.withLayout(stock)
        }
        return InputStockLayouts.presets(layouts).fold(withLayouts) { current, stock ->
            if (current.bindings.any { it.id == stock.id }) current else current.withPreset(stock)
        }.validate()
    }

    /** Replaces stock deck and trackpad layouts whose command bars are unchanged with the current stock elements. */
    private fun barStockLayouts(library: InputLibrary): InputLibrary {
        // Only the DECK and TRACKPAD stock layouts are candidates.
        val revised = InputStockLayouts.layouts().filter { it.id == DECK || it.id == TRACKPAD }
        var updated = library
        revised.forEach { revision ->
            val layout = updated.layouts.firstOrNull { it.id == revision.id } ?: return@forEach
            // Command bars are the elements whose ids start with "command:". The rest are compared
            // with the stock controls.
            val bars = layout.elements.filter { it.id.startsWith("command:") }
            val controls = layout.elements.filterNot { it.id.startsWith("command:") }
            // Layouts with no bars, or with any bar that is not an A-control button, are treated
            // as customised and left alone.
            if (bars.isEmpty() || bars.any {
                    it.control != InputControl.A || it.kind != InputElementKind.BUTTON
                }
            ) return@forEach
            // Only proceed when every other control still matches the stock one apart from its vertical placement.
            if (controls.size != revision.elements.size || !controls.all { control ->
                    revision.elements.any {
                        // A saved control matches when it equals the stock one once its y and
                        // height are taken over, and its bottom edge is within .001 of the stock
                        // bottom. For example, stock y .7 and height .3 match saved y .75 and
                        // height .25, because both end at 1.0.
                        it.id == control.id && it.copy(y = control.y, height = control.height) == control &&
                            abs((it.y + it.height) - (control.y + control.height)) < .001f
                    }
                }
            ) return@forEach
            // The stock elements, bars included, replace the layout's elements. The layout's other
            // fields are kept.
            updated = updated.withLayout(layout.copy(elements = revision.elements))
        }
        return addStockLayouts(updated)
    }

    /** Applies the deck's gamepad surface preferences to an unchanged stock gamepad layout. */
    private fun deckGamepadSurfaces(context: Context, library: InputLibrary): InputLibrary {
        // Each flag is set only by its specific stored choice. When neither is set, the library is
        // returned as it is.
        val secondary = SessionPrefs.gamepadSurface(context, false) == "trackpad"
        val primary = SessionPrefs.gamepadSurface(context, true) == "stick"
        if (!secondary && !primary) return library
        val layout = library.layouts.firstOrNull { it.id == DeckPanel.GAMEPAD.layout } ?: return library
        // Only a gamepad layout whose elements still equal the default stock set is changed, so
        // edited layouts keep their elements.
        if (layout.elements != InputStockLayouts.gamepad(false, false)) return library
        return library.withLayout(layout.copy(
            elements = InputStockLayouts.gamepad(secondary, primary),
        )).validate()
    }

    private fun migrationBindingId(
        library: InputLibrary,
        sourceId: String,
        layoutId: String,
    ): String {
        // A name-based UUID of the JSON array of the source and layout ids. The same pair always
        // gives the same base id.
        val stable = "migrated.bindings." + UUID.nameUUIDFromBytes(JSONArray(
            listOf(sourceId, layoutId),
        ).toString().toByteArray())
        var id = stable
        var suffix = 0
        // On a clash it appends .1, .2 and so on until the id is unused.
        while (library.bindings.any { it.id == id }) {
            suffix += 1
            id = "$stable.$suffix"
        }
        return id
    }

    /** Derives each layout's displays from the bindings currently attached to it. */
    private fun scopeLayouts(library: InputLibrary): InputLibrary =
        library.copy(
            layouts = library.layouts.map { layout ->
                val fromSessions = library.profiles.flatMap { profile ->
                    profile.parts.filterValues { it.layout == layout.id }.keys
                }
                // Selections count through their preset's layoutId, because a selection names
                // bindings rather than a layout.
                val fromControls = library.selections.values.flatMap { selection ->
                    selection.parts.filterValues { library.preset(it).layoutId == layout.id }.keys
                }
                val parts = fromSessions + fromControls
                // Example: a layout used as PRIMARY by one profile and as SECONDARY by a selection
                // becomes BOTH. An unused overlay or migrated gamepad becomes MAIN, and any other
                // unused layout becomes SECONDARY.
                val screen = when {
                    InputRole.PRIMARY in parts && InputRole.SECONDARY in parts -> InputLayoutScreen.BOTH
                    InputRole.PRIMARY in parts -> InputLayoutScreen.MAIN
                    InputRole.SECONDARY in parts -> InputLayoutScreen.SECONDARY
                    layout.id == OVERLAY || layout.id.startsWith("migrated.layout.") -> InputLayoutScreen.MAIN
                    else -> InputLayoutScreen.SECONDARY
                }
                layout.copy(screen = screen)
            },
        )

    /**
     * Writes every element field. decodeElements reads the optional ones with matching defaults.
     */
    private fun encodeElements(elements: List<InputSurfaceElement>) = JSONArray().apply {
        elements.forEach { element ->
            put(JSONObject()
                .put("", element.id)
                .put("kind", element.kind.name)
                .put("control", element.control.id)
                .put("name", element.name)
                .put("", element.x.toDouble())
                .put("", element.y.toDouble())
                .put("width", element.width.toDouble())
                .put("height", element.height.toDouble())
                .put("floating", element.floating)
                .put("hideWhenIdle", element.hideWhenIdle)
                .put("mouseGestures", element.mouseGestures)
                .put("toggle", element.toggle)
                .put("icon", element.icon)
                .put("image", element.image)
                .put("elementOpacity", element.opacity.toDouble())
                .put("buttonShape", element.buttonShape.name)
                .put("showLabel", element.showLabel)
                .put("alwaysShown", element.alwaysShown)
                .put("adaptiveCapture", element.adaptiveCapture)
            )
        }
    }

    /**
     * At most 64 elements. A missing optional field falls back to its default, and an unknown
     * control id or enum name throws, which makes decode fail.
     */
    private fun decodeElements(array: JSONArray): List<InputSurfaceElement> =
        objects(array, 64).map { element ->
            InputSurfaceElement(
                control = requireNotNull(InputControl.fromId(element.getString("control"))),
                x = element.getDouble("").toFloat(),
                y = element.getDouble("").toFloat(),
                width = element.getDouble("width").toFloat(),
                height = element.getDouble("height").toFloat(),
                id = element.getString(""),
                kind = InputElementKind.valueOf(element.getString("kind")),
                name = element.getString("name"),
                floating = element.optBoolean("floating", true),
                hideWhenIdle = element.optBoolean("hideWhenIdle", false),
                mouseGestures = element.optBoolean("mouseGestures", false),
                toggle = element.optBoolean("toggle", false),
                icon = element.optInt("icon", 0),
                image = element.optString("image", ""),
                opacity = element.optDouble("elementOpacity", 1.0).toFloat(),
                buttonShape = InputButtonShape.valueOf(element.optString(
                    "buttonShape", InputButtonShape.ROUNDED.name,
                )),
                showLabel = element.optBoolean("showLabel", true),
                alwaysShown = element.optBoolean("alwaysShown", false),
                adaptiveCapture = if (element.isNull("adaptiveCapture")) null else
                    element.optBoolean("adaptiveCapture", false),
            )
        }

    /**
     * The output is always stamped with the current VERSION, whatever version the library was read
     * from.
     */
    internal fun encode(library: InputLibrary): String {
        val layouts = JSONArray().also { array ->
            library.layouts.forEach { layout ->
                array.put(JSONObject()
                    .put("", layout.id)
                    .put("name", layout.name)
                    .put("template", layout.template.name)
                    .put("elements", encodeElements(layout.elements))
                    .apply {
                        // The rotated fields are written only when rotated elements exist. decode
                        // then falls back to no rotated elements, an aspect of 0 and the main
                        // scale.
                        if (layout.rotated.isNotEmpty()) {
                            put("rotated", encodeElements(layout.rotated))
                                .put("rotatedAspect", layout.rotatedAspect.toDouble())
                                .put("rotatedScale", layout.rotatedScale.toDouble())
                        }
                    }
                    .put("tint", layout.style.tint ?: JSONObject.NULL)
                    .put("opacity", layout.style.opacity)
                    .put("screen", layout.screen.name)
                    .put("aspect", layout.aspect.toDouble())
                    .put("scale", layout.scale.toDouble())
                    .put("hidden", JSONArray(layout.style.hidden.map(InputCommand::name).sorted()))
                    .put("origin", layout.origin ?: JSONObject.NULL)
                )
            }
        }
        val bindings = JSONArray().also { array ->
            library.bindings.forEach { bindings ->
                array.put(JSONObject()
                    .put("", bindings.id)
                    .put("name", bindings.name)
                    .put("physical", bindings.physical)
                    .put("layout", bindings.layoutId)
                    .put("controls", JSONObject().apply {
                        // Controls are keyed by control id. decode maps those ids back through
                        // InputControl.fromId.
                        bindings.controls.forEach { (control, action) ->
                            put(control.id, InputProfiles.encode(action))
                        }
                    })
                    .put("elements", JSONObject().apply {
                        bindings.elements.forEach { (element, action) ->
                            put(element, InputProfiles.encode(action))
                        }
                    })
                    .put("keys", JSONArray().apply {
                        bindings.keys.forEach { binding ->
                            put(JSONObject()
                                .put("device", binding.key.device)
                                .put("name", binding.key.name)
                                .put("keyCode", binding.key.keyCode)
                                .put("scanCode", binding.key.scanCode)
                                .put("action", InputProfiles.encode(binding.action))
                            )
                        }
                    })
                    .put("clicks", JSONObject().apply {
                        bindings.clicks.forEach { (element, action) ->
                            put(element, InputProfiles.encode(action))
                        }
                    })
                )
            }
        }
        val profiles = JSONArray().also { array ->
            library.profiles.forEach { profile ->
                array.put(JSONObject()
                    .put("", profile.id)
                    .put("name", profile.name)
                    .put("base", profile.base)
                    .put("parts", JSONObject().apply {
                        profile.parts.forEach { (role, part) ->
                            put(role.name, JSONObject()
                                .put("bindings", part.bindings)
                                .put("layout", part.layout))
                        }
                    })
                )
            }
        }
        val selections = JSONObject().also { root ->
            library.selections.forEach { (slot, selection) ->
                root.put(slot, JSONObject()
                    .put("profile", selection.profile)
                    .put("parts", JSONObject().apply {
                        selection.parts.forEach { (role, binding) -> put(role.name, binding) }
                    })
                    .put("profileSelected", selection.profileSelected))
            }
        }
        // The profiles and bindings are stored as arrays. The selections object is keyed by slot.
        return JSONObject()
            .put("selections", selections)
            .put("version", VERSION)
            .put("selected", library.selected)
            .put("steam", library.steam)
            .put("desktop", library.desktop)
            .put("profiles", profiles)
            .put("layouts", layouts)
            .put("bindings", bindings)
            .toString()
    }

    /**
     * Every failure, including each require and each parse error, ends as null through
     * runCatching. Callers cannot tell an oversized string from a malformed one.
     */
    internal fun decode(raw: String, context: Context? = null): InputLibrary? = runCatching {
        require(raw.length <= 2_000_000)
        val root = JSONObject(raw)
        val version = root.getInt("version")
        // Redesign versions are accepted only with a context. Without one, only versions 2 to 14
        // decode.
        val restoreSwapped = context != null && version in redesignVersions
        // Redesign versions are only accepted when a context is available to restore them.
        require(version in 2 until 15 || restoreSwapped)
        val generated = mutableSetOf<String>()
        val layouts = objects(root.getJSONArray("layouts"), 256).map { layout ->
            val elements = decodeElements(layout.getJSONArray("elements"))
            val id = layout.getString("")
            val origin = optionalString(layout, "origin")
            // A layout is marked for regeneration only in a redesign restore, when it is the
            // overlay or derives from it, is not flagged kitless, and has none of the legacy, kit
            // or keyboard element ids.
            if (restoreSwapped && !layout.optBoolean("kitless") &&
                (id == OVERLAY || origin == OVERLAY) &&
                elements.none { it.id.startsWith("legacy:") || it.id == KIT_DPAD || it.id == KEYBOARD })
                generated.add(id)
            // In a restore, each element is passed through bounded. Otherwise the elements are
            // used as decoded.
            val rawElements = layout.getString("name").let { name ->
                name to if (restoreSwapped) elements.map(InputSurfaceElement::bounded) else elements
            }
            SavedInputLayout(
                id = id,
                name = rawElements.first,
                elements = rawElements.second,
                template = InputLayoutTemplate.valueOf(layout.getString("template")),
                style = InputSurfaceStyle(
                    tint = if (!layout.has("tint")) 0xFF1A9FFF.toInt() else
                        if (layout.isNull("tint")) null else layout.getInt("tint"),
                    opacity = layout.optInt("opacity", 100),
                    hidden = layout.optJSONArray("hidden")?.let { array ->
                        (0 until array.length()).map { InputCommand.valueOf(array.getString(it)) }.toSet()
                    } ?: emptySet(),
                ),
                screen = InputLayoutScreen.valueOf(layout.optString("screen", InputLayoutScreen.BOTH.name)),
                aspect = layout.optDouble("aspect", 0.0).toFloat(),
                scale = layout.optDouble("scale", 1.0).toFloat(),
                rotated = layout.optJSONArray("rotated")?.let(::decodeElements).orEmpty(),
                rotatedAspect = layout.optDouble("rotatedAspect", 0.0).toFloat(),
                rotatedScale = layout.optDouble(
                    "rotatedScale", layout.optDouble("scale", 1.0),
                ).toFloat(),
                origin = origin,
            )
        }
        // Limits are 512 bindings, 28 controls, 64 element actions, 64 keys and 64 clicks. An
        // action that decodes to null fails the whole decode.
        val bindings = objects(root.getJSONArray("bindings"), 512).map { bindings ->
            val controls = bindings.getJSONObject("controls").actions(28).mapKeys { (id, _) ->
                requireNotNull(InputControl.fromId(id))
            }
            val keys = objects(bindings.getJSONArray("keys"), 64).map { binding ->
                PhysicalInputBinding(
                    PhysicalInputKey(
                        device = binding.getString("device"),
                        name = binding.getString("name"),
                        keyCode = binding.getInt("keyCode"),
                        scanCode = binding.getInt("scanCode"),
                    ),
                    requireNotNull(InputProfiles.decode(binding.getJSONObject("action"))),
                )
            }
            SavedInputBindings(
                id = bindings.getString(""),
                name = bindings.getString("name"),
                physical = bindings.getBoolean("physical"),
                layoutId = optionalString(bindings, "layout"),
                controls = controls,
                elements = bindings.getJSONObject("elements").actions(64),
                keys = keys,
                clicks = bindings.optJSONObject("clicks")?.actions(64).orEmpty(),
            )
        }
        // Every profile must list a part for every role. A missing role object throws.
        val profiles = objects(root.getJSONArray("profiles"), 64).map { profile ->
            val sourceParts = profile.getJSONObject("parts")
            SavedInputProfile(
                id = profile.getString(""),
                name = profile.getString("name"),
                base = profile.getString("base"),
                parts = InputRole.entries.associateWith { role ->
                    val part = sourceParts.getJSONObject(role.name)
                    InputPart(part.getString("bindings"), optionalString(part, "layout"))
                },
            )
        }
        // At most two selection slots, each with at most one part per role. profileSelected
        // defaults to true when the profile is not "auto" or no parts are chosen.
        val selections = root.optJSONObject("selections")?.let { saved ->
            require(saved.length() <= 2)
            saved.keys().asSequence().associateWith { key ->
                val selection = saved.getJSONObject(key)
                val parts = selection.getJSONObject("parts")
                require(parts.length() <= InputRole.entries.size)
                val selectedProfile = selection.getString("profile")
                InputSelection(
                    profile = selectedProfile,
                    parts = parts.keys().asSequence().associate { role ->
                        InputRole.valueOf(role) to parts.getString(role)
                    },
                    profileSelected = selection.optBoolean(
                        "profileSelected",
                        selectedProfile != "auto" || parts.length() == 0,
                    ),
                )
            }
        }.orEmpty()
        var library = InputLibrary(
            profiles = profiles,
            layouts = layouts,
            bindings = bindings,
            selected = root.getString("selected"),
            steam = root.getString("steam"),
            desktop = root.getString("desktop"),
            selections = selections,
        )
        // The restore runs before validate, so the rebuilt gamepads must pass validation too.
        if (restoreSwapped) library = restoreGamepads(requireNotNull(context), library, generated)
        library.validate()
    }.getOrNull()

    /** Rebuilds the generated gamepads from the legacy layout and drops bindings their elements no longer accept. */
    private fun restoreGamepads(
        context: Context,
        library: InputLibrary,
        generated: Set<String>,
    ): InputLibrary {
        // The height comes from the display. The width comes from the saved aspect times that
        // height; for example, aspect 2.0 and height 1080 give a width of 2160. Without a positive
        // aspect, the display width is used.
        val (displayContext, metrics) = primaryDisplay(context)
        val minimumHeight = metrics.heightPixels.coerceAtLeast(1)
        val layouts = library.layouts.map { layout ->
            if (layout.id !in generated) return@map layout
            val width = if (layout.aspect > 0f)
                (layout.aspect * minimumHeight).toInt().coerceAtLeast(1)
            else metrics.widthPixels.coerceAtLeast(1)
            // Legacy elements go before the saved ones, up to 64 elements in total.
            val old = LegacyGamepadLayout(
                displayContext, width, minimumHeight, scale = layout.scale,
            ).elements().take(64 - layout.elements.size)
            layout.copy(
                elements = old + layout.elements,
                aspect = (width.toFloat() / minimumHeight).coerceIn(.05f, 20f),
            )
        }
        val validLayouts = layouts.associateBy(SavedInputLayout::id)
        // Bindings whose layout is not in the library are kept unchanged.
        val bindings = library.bindings.map { saved ->
            val layout = validLayouts[saved.layoutId] ?: return@map saved
            val ids = layout.elements.associateBy(InputSurfaceElement::id)
            // The keyboard and kit elements get default actions. Saved actions for the same ids
            // override these defaults.
            val defaults = layout.elements.mapNotNull { element ->
                when (element.id) {
                    KEYBOARD -> element.id to InputAction.Command(InputCommand.KEYBOARD)
                    KIT_DPAD -> element.id to InputAction.Native()
                    else -> null
                }
            }.toMap()
            // Keep only element bindings and clicks that still fit their element.
            val shapeBound = saved.elements.filter { (id, action) ->
                ids[id]?.let { element -> action.validFor(element) } == true
            }
            // A click survives only if its element exists, has a click and the action is valid as
            // a click.
            val clicks = saved.clicks.filter { (id, action) ->
                ids[id]?.let { it.hasClick && action.validForClick() } == true
            }
            saved.copy(elements = defaults + shapeBound, clicks = clicks)
        }
        return library.copy(layouts = layouts, bindings = bindings)
    }

    /**
     * Throws when the array has more entries than allowed. getJSONObject also throws on entries
     * that are not objects.
     */
    private fun objects(array: JSONArray, maximum: Int): List<JSONObject> {
        require(array.length() <= maximum)
        return (0 until array.length()).map(array::getJSONObject)
    }

    /**
     * Each key maps to an action decoded from its nested object. A map that is too large or an
     * undecodable action throws.
     */
    private fun JSONObject.actions(maximum: Int): Map<String, InputAction> {
        require(length() <= maximum)
        return keys().asSequence().associateWith { key ->
            requireNotNull(InputProfiles.decode(getJSONObject(key)))
        }
    }

    /**
     * Both a missing key and JSON null give null, which matches how encode writes absent values.
     */
    private fun optionalString(obj: JSONObject, name: String) =
        if (obj.isNull(name)) null else obj.getString(name)
}
