/*
 * Keeps saved input profiles, layouts and bindings presets as an immutable library whose edits
 * return a new copy. Each profile maps every role to a part naming a preset and a layout. Per-mode
 * selections can override the active profile and single parts. The compile methods resolve all of
 * this into one InputProfile, and validate checks the whole reference graph, throwing on the first
 * broken rule.
 */
package com.taldevik.launcher.input

import java.util.UUID

/**
 * Trims first, then throws IllegalArgumentException when the result is empty or over 80
 * characters, e.g. "  Deck " becomes "Deck".
 */
fun inputName(value: String): String = value.trim().also { require(it.isNotEmpty() && it.length <= 80) }

fun newInputId(): String = UUID.randomUUID().toString()

/**
 * Legacy elements are checked against their stored control. Otherwise a Native action must fit the
 * element's kind: a DPAD takes only the passthrough without target, and any other kind rejects a
 * null target.
 */
fun InputAction.validFor(element: InputSurfaceElement): Boolean = when (this) {
    is InputAction.Native -> when {
        element.id.startsWith("legacy:") -> validFor(element.control)
        element.kind == InputElementKind.DPAD -> target == null
        target == null -> false
        element.kind == InputElementKind.TRACKPAD -> target.isTrackpad
        element.kind == InputElementKind.STICK -> target == InputControl.LS || target == InputControl.RS
        element.kind == InputElementKind.TRIGGER -> target == InputControl.LT || target == InputControl.RT
        else -> target.dimensions == 1 && target != InputControl.LT && target != InputControl.RT
    }
    else -> validFor(element.control)
}

/**
 * selected is the profile choice for a mode with no entry in selections; steam and desktop are
 * what "auto" resolves to in game and desktop mode.
 */
data class InputLibrary(
    val profiles: List<SavedInputProfile>,
    val layouts: List<SavedInputLayout>,
    val bindings: List<SavedInputBindings>,
    val selected: String = "auto",
    val steam: String = "game",
    val desktop: String = "desktop",
    val selections: Map<String, InputSelection> = emptyMap(),
) {
    /**
     * profile and preset throw NoSuchElementException for an unknown id, whereas layout returns
     * null when the profile, its part or the layout is missing.
     */
    fun profile(id: String) = profiles.first { it.id == id }
    fun preset(id: String) = bindings.first { it.id == id }
    fun layout(profile: String, role: InputRole): SavedInputLayout? =
        profiles.firstOrNull { it.id == profile }?.parts?.get(role)?.layout
            ?.let { id -> layouts.firstOrNull { it.id == id } }
    private fun mode(isDesktop: Boolean) = if (isDesktop) "desktop" else "game"
    /**
     * A mode without its own entry falls back to an InputSelection built from selected.
     */
    fun selection(isDesktop: Boolean) = selections[mode(isDesktop)] ?: InputSelection(selected)
    fun activeId(isDesktop: Boolean): String {
        val value = selection(isDesktop).profile
        return if (value == "auto") if (isDesktop) this.desktop else steam else value
    }
    fun selectProfile(isDesktop: Boolean, id: String) =
        copy(selections = selections + (mode(isDesktop) to InputSelection(id, emptyMap(), true)))
    fun selectPart(isDesktop: Boolean, role: InputRole, bindingsId: String): InputLibrary {
        val current = selection(isDesktop)
        return copy(selections = selections + (
            mode(isDesktop) to current.copy(parts = current.parts + (role to bindingsId))
        ))
    }
    /**
     * An override from selectPart wins and brings the layout linked to that preset; an override id
     * with no matching preset throws.
     */
    fun activePart(isDesktop: Boolean, role: InputRole): InputPart {
        val selected = selection(isDesktop).parts[role]?.let(::preset)
        if (selected != null) return InputPart(selected.id, selected.layoutId)
        return profile(activeId(isDesktop)).parts.getValue(role)
    }
    fun activeLayout(isDesktop: Boolean, role: InputRole): SavedInputLayout? =
        activePart(isDesktop, role).layout?.let { id -> layouts.first { it.id == id } }
    /**
     * A panel id naming an existing preset replaces the secondary part; a null or unknown id falls
     * back to the active secondary part.
     */
    fun panelPart(isDesktop: Boolean, panel: String?): InputPart {
        val saved = panel?.let { value -> bindings.firstOrNull { it.id == value } }
        return saved?.let { InputPart(it.id, it.layoutId) }
            ?: activePart(isDesktop, InputRole.SECONDARY)
    }
    fun panelLayout(isDesktop: Boolean, panel: String?): SavedInputLayout? =
        panelPart(isDesktop, panel).layout?.let { layoutId -> layouts.firstOrNull { it.id == layoutId } }
    fun compileActive(isDesktop: Boolean, panel: String? = null): InputProfile {
        val id = activeId(isDesktop)
        val parts = InputRole.entries.associateWith { role ->
            val part = if (role == InputRole.SECONDARY) panelPart(isDesktop, panel)
            else activePart(isDesktop, role)
            preset(part.bindings)
        }
        return compileParts(id, parts)
    }
    /**
     * Resolves the same parts as compileActive but swaps each saved preset for a stock one, and
     * takes the id of the base profile's defaults.
     */
    fun compileStock(isDesktop: Boolean, panel: String? = null): InputProfile {
        val base = InputProfile.defaults(profile(activeId(isDesktop)).base)
        val presets = InputStockLayouts.presets(InputStockLayouts.layouts())
        return compileParts(base.id, InputRole.entries.associateWith { role ->
            val part = if (role == InputRole.SECONDARY) panelPart(isDesktop, panel)
            else activePart(isDesktop, role)
            // Derived layouts fall back to the stock layout they were copied from.
            val key = layouts.firstOrNull { it.id == part.layout }?.origin ?: part.layout
            // Example: a part whose layout is a copy with origin "deck" matches the stock preset
            // whose layoutId is "deck"; with no match, a preset with the base's stock controls for
            // the role is built.
            presets.firstOrNull { it.id == part.bindings || (key != null && it.layoutId == key) }
                ?: SavedInputBindings(
                    part.bindings,
                    "",
                    role == InputRole.PHYSICAL,
                    part.layout,
                    base.bindings[role].orEmpty(),
                )
        })
    }

    /**
     * Freezes the mode's effective parts, overrides included, into a new profile, gives each role
     * its own preset copy and editable layout copy, then selects it, clearing the overrides.
     */
    fun saveSelection(isDesktop: Boolean, name: String, id: String = newInputId()): InputLibrary {
        val current = profile(activeId(isDesktop))
        val duplicate = current.copy(id, inputName(name), current.base, InputRole.entries.associateWith {
            activePart(isDesktop, it)
        })
        // usePart reads the new profile as its own source, so copies are made from the parts just
        // stored.
        return InputRole.entries.fold(withProfile(duplicate)) { result, role ->
            result.usePart(id, role, id, false)
        }.selectProfile(isDesktop, id)
    }

    fun compile(id: String): InputProfile {
        val saved = profile(id)
        return compileParts(id, InputRole.entries.associateWith { preset(saved.binding(it)) })
    }

    /**
     * Per-role maps that are empty are dropped; physical keys come only from the PHYSICAL preset,
     * which every caller supplies by mapping all of InputRole.entries.
     */
    private fun compileParts(
        id: String,
        parts: Map<InputRole, SavedInputBindings>,
    ): InputProfile {
        val controls = parts.mapValues { it.value.controls }.filterValues { it.isNotEmpty() }
        val physical = parts.getValue(InputRole.PHYSICAL)
        val elements = parts.mapValues { it.value.elements }.filterValues { it.isNotEmpty() }
        val clicks = parts.mapValues { it.value.clicks }.filterValues { it.isNotEmpty() }
        return InputProfile(id, controls, physical.keys, elements, clicks)
    }

    fun usersOfBindings(id: String) = profiles.filter { p -> p.parts.values.any { it.bindings == id } }
    fun selectedBindings(id: String) = selections.values.any { id in it.parts.values }
    fun usersOfLayout(id: String) = profiles.filter { p -> p.parts.values.any { it.layout == id } }
    /**
     * Both replace any entry with the same id and append the value, so a replaced entry moves to
     * the end of its list.
     */
    fun withProfile(value: SavedInputProfile) = copy(profiles = profiles.filter { it.id != value.id } + value)
    fun withPreset(value: SavedInputBindings) = copy(bindings = bindings.filter { it.id != value.id } + value)
    /**
     * Storing a layout prunes every preset linked to it: element actions on missing elements or
     * invalid for them are dropped, as are clicks on elements without a click or with unfit
     * actions; control bindings stay.
     */
    fun withLayout(value: SavedInputLayout): InputLibrary {
        val retained = layouts.filter { it.id != value.id } + value
        val presets = bindings.map { saved ->
            if (saved.layoutId != value.id) return@map saved
            saved.copy(
                elements = saved.elements.filter { (id, action) ->
                    value.elements.any { it.id == id && action.validFor(it) }
                },
                clicks = saved.clicks.filter { (id, action) ->
                    value.elements.any {
                        it.id == id && it.hasClick && action.validForClick()
                    }
                },
            )
        }
        return copy(layouts = retained, bindings = presets)
    }

    fun duplicateProfile(
        id: String,
        name: String,
        newId: String = newInputId(),
        sharePhysical: Boolean = false,
    ): InputLibrary {
        // Checked before adding, so at most 64 profiles remain afterwards, matching validate.
        require(profiles.size < 64)
        // The copy starts with the source's parts; usePart then replaces each role with its own
        // copies, or with the source's physical part when sharePhysical is set.
        var result = withProfile(profile(id).copy(newId, inputName(name)))
        for (role in InputRole.entries) {
            result = result.usePart(
                newId,
                role,
                id,
                sharePhysical && role == InputRole.PHYSICAL,
            )
        }
        return result
    }

    /**
     * A shared part reuses the source's preset and layout ids. Otherwise the preset is always
     * copied, the layout only when editable. Example: profile "Racing" and role SECONDARY give
     * copies named "Racing / secondary".
     */
    fun usePart(profileId: String, role: InputRole, sourceId: String, shared: Boolean): InputLibrary {
        val saved = profile(profileId)
        val sourcePart = profile(sourceId).parts.getValue(role)
        if (shared) return withProfile(saved.copy(parts = saved.parts + (role to sourcePart)))
        val sourceLayout = layout(sourceId, role)
        val label = "${saved.name} / ${role.name.lowercase()}".take(80)
        val duplicate = sourceLayout?.takeIf { it.editable }?.derived(newInputId(), label)
        val preset = preset(sourcePart.bindings).copy(
            id = newInputId(),
            name = label,
            layoutId = duplicate?.id ?: preset(sourcePart.bindings).layoutId,
        )
        // The layout copy is stored before the preset, so withLayout's pruning runs before the new
        // preset exists and leaves its actions as copied.
        return (if (duplicate == null) this else withLayout(duplicate)).withPreset(preset).withProfile(
            saved.copy(parts = saved.parts + (role to
                InputPart(preset.id, duplicate?.id ?: sourcePart.layout)))
        )
    }

    fun useLayout(
        profileId: String,
        role: InputRole,
        layoutId: String,
        shared: Boolean,
    ): InputLibrary {
        val source = layouts.first { it.id == layoutId }
        require(source.supports(role))
        val saved = profile(profileId)
        val layout = if (shared || !source.editable) source else source.derived(
            newInputId(),
            "${saved.name} / ${source.name}".take(80),
        )
        val current = preset(saved.binding(role))
        // Keeps the current preset if it fits, else borrows the first compatible one, else starts
        // a new one with every element disabled for an editable layout or the base's stock
        // controls for a fixed one; the replaced preset stays in the library.
        val linked = if (current.compatible(source)) current else {
            bindings.firstOrNull { it.compatible(source) }
                ?: SavedInputBindings(
                    newInputId(),
                    saved.name,
                    false,
                    controls = if (source.editable) emptyMap()
                    else InputProfile.defaults(saved.base).bindings[role].orEmpty(),
                    elements = if (source.editable) source.elements.associate { it.id to InputAction.Disabled }
                    else emptyMap(),
                )
        }
        val activePreset = linked.copy(
            id = newInputId(),
            name = "${saved.name} / ${role.name.lowercase()}".take(80),
            layoutId = if (layout.editable) layout.id else null,
        )
        return withLayout(layout).withPreset(activePreset).withProfile(
            saved.copy(parts = saved.parts + (role to
                InputPart(activePreset.id, layout.id)))
        )
    }

    fun copyBindings(
        id: String,
        name: String,
        profileId: String? = null,
        role: InputRole? = null,
        newId: String = newInputId(),
    ): InputLibrary {
        require(bindings.size < 512)
        var result = withPreset(preset(id).copy(newId, inputName(name)))
        if (profileId != null && role != null) result = result.chooseBindings(profileId, role, newId)
        return result
    }

    fun chooseBindings(profileId: String, role: InputRole, id: String): InputLibrary {
        val saved = profile(profileId)
        // Only the bindings id changes and the part keeps its layout, so the preset must fit that
        // layout, a null one included.
        require(preset(id).compatible(layout(profileId, role)))
        return withProfile(saved.copy(parts = saved.parts + (
            role to saved.parts.getValue(role).copy(bindings = id)
        )))
    }

    /**
     * Unlike useLayout, nothing is copied: the layout is shared as is, and the chosen preset may
     * be one other profiles already use.
     */
    fun chooseLayout(profileId: String, role: InputRole, id: String): InputLibrary {
        val layout = layouts.first { it.id == id }
        require(layout.supports(role))
        val saved = profile(profileId)
        val current = preset(saved.binding(role))
        // Prefers the current preset when compatible, then the first compatible preset, then a new
        // preset named after the layout.
        val linked = bindings.firstOrNull { it.id == current.id && it.compatible(layout) }
            ?: bindings.firstOrNull { it.compatible(layout) }
            ?: SavedInputBindings(
                newInputId(),
                layout.name,
                false,
                if (layout.editable) layout.id else null,
            )
        return withPreset(linked).withProfile(saved.copy(parts = saved.parts + (
            role to InputPart(linked.id, id)
        )))
    }

    fun copyLayout(id: String, name: String, newId: String = newInputId()): InputLibrary {
        val source = layouts.first { it.id == id }
        require(source.editable)
        return withLayout(source.derived(newId, inputName(name)))
    }

    fun removeProfile(id: String): InputLibrary {
        // The two base profiles can never be removed, so each reference cleared below has a
        // profile to fall back to.
        require(id != "game" && id != "desktop")
        // Presets and layouts the removed profile used stay in the library.
        return copy(
            profiles = profiles.filter { it.id != id },
            selected = if (selected == id) "auto" else selected,
            steam = if (steam == id) "game" else steam,
            desktop = if (desktop == id) "desktop" else desktop,
            selections = selections.mapValues { (_, value) ->
                if (value.profile == id) value.copy(profile = "auto") else value
            },
        )
    }

    fun removeLayout(id: String): InputLibrary {
        // A layout can go only when no profile part names it and no preset linked to it is an
        // override in any mode; its linked presets go with it.
        require(usersOfLayout(id).isEmpty() && bindings.none {
            it.layoutId == id && selectedBindings(it.id)
        })
        require(layouts.first { it.id == id }.editable)
        return copy(
            layouts = layouts.filter { it.id != id },
            bindings = bindings.filter { it.layoutId != id },
        )
    }

    fun removeBindings(id: String): InputLibrary {
        // A preset can go only when no profile part or selection override refers to it.
        require(usersOfBindings(id).isEmpty() && !selectedBindings(id))
        return copy(bindings = bindings.filter { it.id != id })
    }

    /**
     * Rebuilds each part's preset from the base profile's stock controls and the stock element
     * actions of the part's layout, keeping the layout.
     */
    fun resetProfile(id: String): InputLibrary {
        val source = profile(id)
        val stock = InputProfile.defaults(source.base)
        var result = this
        val parts = source.parts.mapValues { (role, part) ->
            val current = preset(part.bindings)
            // Bindings used only by this profile are reset in place; shared ones get a fresh copy.
            val exclusive = usersOfBindings(part.bindings).all { it.id == id }
            val reusable = if (exclusive) current.id else newInputId()
            val name = if (exclusive) current.name
            else "${source.name} / ${role.name.lowercase()}".take(80)
            val layout = part.layout?.takeIf { layout(id, role)?.editable == true }
            val value = SavedInputBindings(
                reusable,
                name,
                role == InputRole.PHYSICAL,
                layout,
                stock.bindings[role].orEmpty(),
                layout(id, role)?.let(InputStockLayouts::actions).orEmpty() +
                    layout(id, role)?.elements
                        ?.filter { it.id == "builtin:keyboard" }
                        ?.associate { it.id to InputAction.Command(InputCommand.KEYBOARD) }
                        .orEmpty(),
            )
            // Lookups read the unmodified library, so presets written for earlier roles do not
            // change the exclusive check of later ones.
            result = result.withPreset(value)
            part.copy(bindings = value.id)
        }
        return result.withProfile(source.copy(parts = parts))
    }

    /**
     * Returns this for chaining; broken rules throw IllegalArgumentException, and unknown layout
     * or preset ids throw NoSuchElementException.
     */
    fun validate(): InputLibrary {
        fun ids(values: List<String>) {
            require(values.all { it.isNotBlank() && it.length <= 128 })
            require(values.distinct().size == values.size)
        }
        require(profiles.size in 2..64 && layouts.size in 3..256 && bindings.size in 1..512)
        ids(profiles.map { it.id })
        ids(layouts.map { it.id })
        ids(bindings.map { it.id })
        require(profiles.any { it.id == "game" } && profiles.any { it.id == "desktop" })
        require(selected == "auto" || profiles.any { it.id == selected })
        require(profiles.any { it.id == steam } && profiles.any { it.id == desktop })
        layouts.forEach { layout ->
            require(layout.style.opacity in 1..100)
            require(layout.style.hidden.all { it in QUICK_BUTTONS })
            // An aspect of 0 skips the range check; any other value must be finite and within 0.05
            // to 20.
            if (layout.aspect != 0f) {
                require(layout.aspect.isFinite() && layout.aspect in 0.05f..20f)
            }
            if (layout.rotated.isNotEmpty()) {
                require(layout.rotatedAspect.isFinite() && layout.rotatedAspect in 0.05f..20f)
                require(layout.rotatedScale.isFinite() && layout.rotatedScale in 0.5f..2f)
            }
            require(layout.rotated.size <= 64)
            require(
                layout.rotated.all {
                    it.x.isFinite() &&
                        it.y.isFinite() &&
                        it.width.isFinite() &&
                        it.height.isFinite()
                },
            )
            require(layout.scale.isFinite() && layout.scale in 0.5f..2f)
            inputName(layout.name)
            require(layout.elements.size <= 64)
            ids(layout.elements.map { it.id })
            layout.elements.forEach { element ->
                inputName(element.name)
                require(element.icon == 0 || InputButtonIcons.has(element.icon))
                // Only letters, digits, dot, underscore and dash fit, so no path separator, and
                // the bare . and .. names are refused.
                if (element.image.isNotEmpty()) require(
                    element.image.matches(Regex("[A-Za-z0-9_.-]{1,128}")) &&
                        element.image != "." && element.image != ".."
                )
                require(element.opacity.isFinite() && element.opacity in 0.01f..1f)
                require(
                    !element.toggle ||
                        element.kind == InputElementKind.BUTTON ||
                        element.kind == InputElementKind.TRIGGER
                )
                require(
                    element.x.isFinite() && element.y.isFinite() &&
                        element.width.isFinite() && element.height.isFinite()
                )
                require(element == element.bounded())
                // Legacy elements must be named legacy:<control id> with the kind from derives;
                // any other element stores its kind's control, e.g. LS for both STICK and DPAD.
                require(
                    if (element.id.startsWith("legacy:")) {
                        element.id == "legacy:${element.control.id}" &&
                            element.kind == InputElementKind.from(element.control)
                    } else element.control == element.kind.control
                )
            }
        }
        bindings.forEach { saved ->
            inputName(saved.name)
            require(saved.controls.all { (control, action) -> action.validFor(control) })
            require(saved.elements.size <= 64 && saved.keys.size <= 64 && saved.clicks.size <= 64)
            require(
                saved.keys.map { Triple(it.key.device, it.key.keyCode, it.key.scanCode) }
                    .distinct().size == saved.keys.size
            )
            // Physical presets hold keys but no layout, elements or clicks; other presets hold no
            // keys.
            require(saved.physical || saved.keys.isEmpty())
            val layout = saved.layoutId?.let { id -> layouts.first { it.id == id } }
            require(!saved.physical || (
                layout == null && saved.elements.isEmpty() && saved.clicks.isEmpty()
            ))
            // Element actions need a layout containing each element; with no layout the lookup is
            // null and fails.
            saved.elements.forEach { (id, action) ->
                val element = layout?.elements?.firstOrNull { it.id == id }
                require(element != null && action.validFor(element))
            }
            saved.clicks.forEach { (id, action) ->
                require(
                    layout?.elements?.any { it.id == id && it.hasClick } == true &&
                        action.validForClick()
                )
            }
            saved.keys.forEach {
                // Key actions must be valid on a button and, if Native, be the passthrough without
                // target.
                require(
                    it.key.device.isNotBlank() && it.key.keyCode >= 0 && it.key.scanCode >= 0 &&
                        it.action.validFor(InputControl.A) &&
                        !(it.action is InputAction.Native && it.action.target != null)
                )
            }
        }
        require(selections.keys.all { it == "game" || it == "desktop" })
        selections.values.forEach { selection ->
            require(selection.profile == "auto" || profiles.any { it.id == selection.profile })
            selection.parts.forEach { (role, id) ->
                val preset = preset(id)
                // An override's physical flag must match its role, and its linked layout must fit
                // it and support the role.
                require(preset.physical == (role == InputRole.PHYSICAL))
                val layout = preset.layoutId?.let { value -> layouts.first { it.id == value } }
                require(preset.compatible(layout) && (layout == null || layout.supports(role)))
            }
        }
        profiles.forEach { profile ->
            inputName(profile.name)
            require(profile.base == "game" || profile.base == "desktop")
            // Every role needs a part; the PHYSICAL part has no layout and each other part needs
            // one that supports its role.
            require(profile.parts.keys == InputRole.entries.toSet())
            profile.parts.forEach { (role, part) ->
                val layout = part.layout?.let { id -> layouts.first { it.id == id } }
                require(
                    if (role == InputRole.PHYSICAL) layout == null
                    else layout != null && layout.supports(role)
                )
                require(preset(part.bindings).compatible(layout))
            }
        }
        return this
    }
}
