/*
 * Renders a frame-generation picker in Compose and reports every choice through onPick as a new
 * FrameGen.Mode; the menu keeps no mode of its own, only the ZeroPacer flag and focus bookkeeping.
 * FrameGenMenu draws one of two layouts. The first is a flat list of preset rows that returns
 * early. The second is a stacked layout of engine choice, multiplier buttons, ZeroPacer toggle,
 * LSFG adaptive targets and a use-general button. When a MenuHost is given, the engine choice
 * moves to SessionFrameGenEngine, which opens an inline list by writing its key into host.open and
 * moves focus one frame later. LSFG choices are gated by lossless.ready, with exceptions for the
 * current selection.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.gpu.FrameGen
import com.taldevik.launcher.gpu.Lossless

/**
 * Frame-generation menu: engine choice, ×2/×3/×4 multipliers, the ZeroPacer
 * toggle, the LSFG adaptive targets and an optional "use general" button.
 * The caller supplies the current [mode] and [lossless] state, the [onPick]
 * that applies a new mode, and an optional [hint] with its [onClear].
 */
@Composable
fun FrameGenMenu(
    mode: FrameGen.Mode,
    lossless: Lossless.State,
    onPick: (FrameGen.Mode) -> Unit,
    hint: String? = null,
    hasGameOverride: Boolean = false,
    onClear: () -> Unit = {},
    modifier: Modifier = Modifier,
    /**
     * Render the whole menu as a flat list of full-width preset rows instead
     * of the usual engine/multiplier split.
     */
    showPresets: Boolean = false,
    /**
     * Stack the engine and multiplier buttons vertically instead of in rows.
     */
    compact: Boolean = false,
    /**
     * Mid-session pane host. When set, the engine is picked from an inline
     * [SessionFrameGenEngine] menu and the buttons get the focus glide.
     */
    host: MenuHost? = null,
) {
    // Shared with SessionFrameGenEngine, which attaches it to the engine chip; the use-general
    // action requests it so keyboard focus can land back on that chip.
    val engineRequester = remember { FocusRequester() }
    // Resolved once so the preset list, the classic layout and the session picker all show the
    // same hint text.
    val lsfgSteam = stringResource(R.string.lsfg_needs_steam)
    // The current engine key; null stands for "off".
    val curEngine = if (mode.engine == "off") null else mode.engine
    val context = LocalContext.current
    // Label of the off mode, used for the Off button and as the "off" entry placed in front of the
    // engines for the session picker.
    val offLabel = FrameGen.label(context, FrameGen.Mode.OFF)
    val selectedBg = MaterialTheme.colorScheme.primary
    val selectedFg = MaterialTheme.colorScheme.primary
    val surfaceBg = MaterialTheme.colorScheme.surface
    val surfaceFg = MaterialTheme.colorScheme.onSurface
    // Seeded from FrameGen.pacerEnabled only on first composition; after that the value is held by
    // remember and changed only by toggleZeroPacer, which stores and flips it together.
    var pacerOn by remember { mutableStateOf(FrameGen.pacerEnabled(context)) }
    // Pairs of engine key and display label; the key is what goes into FrameGen.Mode and is
    // compared with mode.engine, and list order is button order.
    val engineVariants = listOf(
        Pair("lsfg", "LSFG"),
        Pair("ddfg", "DDFG"),
        Pair("zerofg", "ZeroFG"),
    )

    // This branch ends in a return, so none of the engine, multiplier, pacer or target controls
    // below are drawn alongside the presets.
    if (showPresets) {
        // Every preset as one full-width row: Off, then DDFG, ZeroFG and LSFG
        // at ×2..×4, then the LSFG adaptive targets.
        val presetModes = buildList {
            // Off keeps the current multiplier, so choosing it changes only the engine and leaves
            // the stored multiplier intact; the list holds 1 + 9 + ADAPTIVE_TARGETS.size rows.
            add(FrameGen.Mode.OFF.copy(multiplier = mode.multiplier))
            for (m in 2..4) add(FrameGen.Mode("ddfg", m))
            for (m in 2..4) add(FrameGen.Mode("zerofg", m))
            for (m in 2..4) add(FrameGen.Mode("lsfg", m))
            for (target in FrameGen.ADAPTIVE_TARGETS) add(FrameGen.Mode("lsfg", target = target))
        }
        Column(
            modifier = Modifier.fillMaxWidth().padding(start = 10.dp, end = 10.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The caller's modifier is applied only to the row at index 0, not to every row.
            presetModes.forEachIndexed { index, m ->
                val selected = mode == m || (m.engine == "off" && curEngine == null)
                // A row is lit when it equals the current mode as a whole, so engine, multiplier
                // and target must all match; the Off row is lit whenever the engine is off,
                // whatever its multiplier. LSFG rows are disabled while lossless is not ready
                // unless lit, so the active mode stays shown as usable.
                val enabled = !(m.engine == "lsfg" && !lossless.ready && !selected)
                // Touch click and controllerConfirm both call onPick(m), and controllerConfirm
                // gets the same enabled flag as the button.
                OutlinedButton(
                    onClick = { onPick(m) },
                    modifier = (if (index == 0) modifier else Modifier)
                        .fillMaxWidth()
                        .padding(top = if (index == 0) 0.dp else 6.dp)
                        .controllerConfirm(enabled) { onPick(m) },
                    enabled = enabled,
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = if (selected) selectedBg.copy(alpha = 0.16f) else surfaceBg,
                        contentColor = if (selected) selectedFg else surfaceFg,
                    ),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                ) {
                    Text(FrameGen.label(LocalContext.current, m))
                }
            }
            // Shown only when LSFG is the current engine but not ready, the case where one LSFG
            // row is lit while the other LSFG rows are disabled.
            if (curEngine == "lsfg" && !lossless.ready) {
                Text(
                    lsfgSteam,
                    modifier = Modifier.padding(top = 6.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Here the use-general button depends only on hint being non-null, with no host
            // condition; the hint text itself is never displayed, only its presence is checked.
            if (hint != null) {
                OutlinedButton(
                    onClick = onClear,
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp).controllerConfirm { onClear() },
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                ) {
                    // The checkmark is appended when hasGameOverride is false.
                    Text(stringResource(R.string.comp_game_use_general) + if (hasGameOverride) "" else " ✓")
                }
            }
        }
        return
    }

    // Classic layout: engine choice, multipliers, ZeroPacer, LSFG targets, Steam hint and
    // use-general button, top to bottom.
    Column(
        modifier = Modifier.fillMaxWidth().padding(start = 10.dp, end = 10.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Session pane: the engine is a settings row with an inline menu.
        // Otherwise an Off button plus one button per engine.
        if (host != null) {
            // The session list gets an "off" entry in front of the three engines. The caller's
            // modifier and engineRequester are passed on to the chip there, so in this branch no
            // engine button below receives the modifier.
            SessionFrameGenEngine(host, mode, listOf(Pair("off", offLabel)) + engineVariants, lossless.ready, lsfgSteam, modifier, engineRequester, onPick)
        } else {
        // The Off button is lit whenever the current engine is off.
        val manualSelected = curEngine == null
        OutlinedButton(
            onClick = { onPick(FrameGen.Mode.OFF.copy(multiplier = mode.multiplier)) },
            modifier = Modifier.fillMaxWidth().controllerConfirm {
                onPick(FrameGen.Mode.OFF.copy(multiplier = mode.multiplier))
            },
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = if (manualSelected) selectedBg.copy(alpha = 0.16f) else surfaceBg,
                contentColor = if (manualSelected) selectedFg else surfaceFg,
            ),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
        ) {
            Text(offLabel)
        }
        // Compact and row variants hold the same buttons; only the container differs: a column
        // with full-width buttons or a row splitting width with weight(1f).
        if (compact) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Index of the first enabled engine button, which receives the caller's modifier.
                // With lossless not ready and the engine off, "lsfg" at index 0 fails all three
                // tests, so "ddfg" at index 1 gets it; when ready, index 0 does. "ddfg" always
                // passes, so the result is never -1.
                val firstFocusableEngine = engineVariants
                    .indexOfFirst { it.first == curEngine || it.first != "lsfg" || lossless.ready }
                engineVariants.forEachIndexed { index, (engine, label) ->
                    val selected = curEngine == engine
                    // LSFG is disabled only when it is neither selected nor ready; DDFG and ZeroFG
                    // are always enabled.
                    val enabled = !(!selected && engine == "lsfg" && !lossless.ready)
                    // Pressing the lit engine turns frame generation off while keeping the
                    // multiplier. Pressing another engine picks it with the multiplier clamped
                    // into 2..4, so a stored multiplier of 1 becomes 2.
                    OutlinedButton(
                        onClick = {
                            if (selected) onPick(FrameGen.Mode.OFF.copy(multiplier = mode.multiplier))
                            else onPick(FrameGen.Mode(engine, mode.multiplier.coerceIn(2, 4)))
                        },
                        modifier = (if (index == firstFocusableEngine) modifier else Modifier)
                            .fillMaxWidth()
                            .controllerConfirm(enabled) {
                                // Controller confirm repeats the onClick logic, so both must be
                                // changed together.
                                if (selected) onPick(FrameGen.Mode.OFF.copy(multiplier = mode.multiplier))
                                else onPick(FrameGen.Mode(engine, mode.multiplier.coerceIn(2, 4)))
                            },
                        enabled = enabled,
                        colors = ButtonDefaults.outlinedButtonColors(
                            containerColor = if (selected) selectedBg.copy(alpha = 0.16f) else surfaceBg,
                            contentColor = if (selected) selectedFg else surfaceFg,
                        ),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                    ) {
                        Text(label)
                    }
                }
            }
        } else {
            // Row variant: weight(1f) gives each of the three engine buttons an equal share of the
            // width.
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Same first-enabled rule as in the compact column.
                val firstFocusableEngine = engineVariants
                    .indexOfFirst { it.first == curEngine || it.first != "lsfg" || lossless.ready }
                engineVariants.forEachIndexed { index, (engine, label) ->
                    val selected = curEngine == engine
                    val enabled = !(!selected && engine == "lsfg" && !lossless.ready)
                    OutlinedButton(
                        onClick = {
                            if (selected) onPick(FrameGen.Mode.OFF.copy(multiplier = mode.multiplier))
                            else onPick(FrameGen.Mode(engine, mode.multiplier.coerceIn(2, 4)))
                        },
                        modifier = (if (index == firstFocusableEngine) modifier else Modifier)
                            .weight(1f)
                            .controllerConfirm(enabled) {
                                // Same toggle-or-pick logic as onClick above.
                                if (selected) onPick(FrameGen.Mode.OFF.copy(multiplier = mode.multiplier))
                                else onPick(FrameGen.Mode(engine, mode.multiplier.coerceIn(2, 4)))
                            },
                        enabled = enabled,
                        colors = ButtonDefaults.outlinedButtonColors(
                            containerColor = if (selected) selectedBg.copy(alpha = 0.16f) else surfaceBg,
                            contentColor = if (selected) selectedFg else surfaceFg,
                        ),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                    ) {
                        Text(label)
                    }
                }
            }
        }
        } // end classic engine row

        // Multiplier buttons. A button is lit only without an adaptive target,
        // and picking one clears the target.
        val mulEnabled = !(mode.engine == "lsfg" && !lossless.ready)
        // mulEnabled is false only while LSFG is the engine and not ready. With the engine off,
        // these buttons stay enabled, and picking one keeps the engine off while storing the new
        // multiplier, which a later engine pick reuses after clamping.
        if (compact) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                for (m in 2..4) {
                    val selected = mode.multiplier == m && mode.target == 0
                    // Picking a multiplier always sends target = 0, dropping any adaptive target
                    // on the current mode; frameGenFocus adds the focus glide only when a host is
                    // present.
                    OutlinedButton(
                        onClick = { onPick(mode.copy(multiplier = m, target = 0)) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .controllerConfirm(mulEnabled) {
                                onPick(mode.copy(multiplier = m, target = 0))
                            }
                            .frameGenFocus(host),
                        enabled = mulEnabled,
                        colors = ButtonDefaults.outlinedButtonColors(
                            containerColor = if (selected) MaterialTheme.colorScheme.secondary.copy(alpha = 0.18f)
                            else MaterialTheme.colorScheme.surface,
                            contentColor = if (selected) MaterialTheme.colorScheme.secondary
                            else MaterialTheme.colorScheme.onSurface,
                        ),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                    ) {
                        // Labels read "2×", "3×" and "4×".
                        Text("${m}×")
                    }
                }
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (m in 2..4) {
                    val selected = mode.multiplier == m && mode.target == 0
                    // Same pick and selection rules as the compact column.
                    OutlinedButton(
                        onClick = { onPick(mode.copy(multiplier = m, target = 0)) },
                        modifier = Modifier
                            .weight(1f)
                            .controllerConfirm(mulEnabled) {
                                onPick(mode.copy(multiplier = m, target = 0))
                            }
                            .frameGenFocus(host),
                        enabled = mulEnabled,
                        colors = ButtonDefaults.outlinedButtonColors(
                            containerColor = if (selected) MaterialTheme.colorScheme.secondary.copy(alpha = 0.18f)
                            else MaterialTheme.colorScheme.surface,
                            contentColor = if (selected) MaterialTheme.colorScheme.secondary
                            else MaterialTheme.colorScheme.onSurface,
                        ),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                    ) {
                        Text("${m}×")
                    }
                }
            }
        }

        // ZeroPacer toggle, stored through FrameGen.setPacer.
        val toggleZeroPacer = {
            val next = !pacerOn
            FrameGen.setPacer(context, next)
            pacerOn = next
        }
        // The pacer flag never goes through onPick or FrameGen.Mode; it is written by
        // FrameGen.setPacer and the button is shown whatever the engine.
        OutlinedButton(
            onClick = toggleZeroPacer,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
                .controllerConfirm { toggleZeroPacer() }
                .frameGenFocus(host),
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = if (pacerOn) MaterialTheme.colorScheme.primary.copy(alpha = 0.16f)
                else MaterialTheme.colorScheme.surface,
                contentColor = if (pacerOn) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.onSurface,
            ),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
        ) {
            // The checkmark follows the local pacerOn state.
            Text("ZeroPacer" + if (pacerOn) " ✓" else "")
        }

        // LSFG-only adaptive target row.
        if (curEngine == "lsfg") {
            // Unlike the preset list, which always lists targets, this row appears only while LSFG
            // is the current engine.
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each adaptive target becomes an LSFG mode carrying that target.
                FrameGen.ADAPTIVE_TARGETS.forEach { target ->
                    val targetMode = FrameGen.Mode("lsfg", target = target.toInt())
                    // Only the target is compared. A nonzero target lights its button here and
                    // leaves every multiplier button unlit, because those require target 0.
                    val selected = mode.target == targetMode.target
                    // Target buttons are enabled only when lossless is ready, including the lit
                    // one, which differs from the engine buttons' rule.
                    val uiReady = lossless.ready
                    OutlinedButton(
                        onClick = { onPick(targetMode) },
                        modifier = Modifier
                            .weight(1f)
                            .controllerConfirm(uiReady) {
                                onPick(targetMode)
                            }
                            .frameGenFocus(host),
                        enabled = uiReady,
                        colors = ButtonDefaults.outlinedButtonColors(
                            containerColor = if (selected) MaterialTheme.colorScheme.secondary.copy(alpha = 0.18f)
                            else MaterialTheme.colorScheme.surface,
                            contentColor = if (selected) MaterialTheme.colorScheme.secondary
                            else MaterialTheme.colorScheme.onSurface,
                        ),
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp),
                    ) {
                        Text(FrameGen.label(LocalContext.current, targetMode))
                    }
                }
            }
        }

        // In the session pane this hint is shown through the settings row and the list items
        // instead, so it is drawn here only without a host.
        if (host == null && curEngine == "lsfg" && !lossless.ready) {
            Text(
                lsfgSteam,
                modifier = Modifier.padding(top = 6.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Outside the session pane the button appears whenever a hint is given; inside it, only
        // while the game has its own override.
        if (hint != null && (host == null || hasGameOverride)) {
            // Switch back to the general setting. In the session pane a
            // keyboard press hands focus back to the engine chip first.
            val inputMgr = LocalInputModeManager.current
            val useGlobal = {
                if (host != null && inputMgr.inputMode == InputMode.Keyboard) {
                    // In the session pane this button is shown only while hasGameOverride is true,
                    // so focus is sent to the engine chip before onClear runs.
                    engineRequester.requestFocus()
                }
                onClear()
            }
            OutlinedButton(
                onClick = useGlobal,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp)
                    .testTag("framegen-use-global")
                    .controllerConfirm { useGlobal() }
                    .frameGenFocus(host),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            ) {
                // The session pane uses its own label with no checkmark; elsewhere the checkmark
                // is appended when there is no game override.
                Text(
                    if (host != null) stringResource(R.string.frame_gen_use_global)
                    else stringResource(R.string.comp_game_use_general) + if (hasGameOverride) "" else " ✓",
                )
            }
        }
    }
}

/**
 * In the session pane buttons get focusGlide with a fully rounded shape (50 percent corners);
 * otherwise the receiver is returned unchanged.
 */
@Composable
private fun Modifier.frameGenFocus(host: MenuHost?): Modifier =
    if (host != null) focusGlide(RoundedCornerShape(50)) else this

/**
 * Mid-session engine picker: a settings row whose value chip opens an inline
 * list of engines, tracked through [host]'s open menu key.
 */
@Composable
private fun SessionFrameGenEngine(
    host: MenuHost,
    mode: FrameGen.Mode,
    engines: List<Pair<String, String>>,
    ready: Boolean,
    lsfgHint: String,
    modifier: Modifier,
    engineRequester: FocusRequester,
    onPick: (FrameGen.Mode) -> Unit,
) {
    // Used both as the row title and as the chip's accessibility description.
    val engineLabel = stringResource(R.string.frame_gen_engine)
    // Label of the entry whose key matches the engine, or the first entry's label when none
    // matches; from FrameGenMenu that first entry is "off".
    val currentLabel = engines.firstOrNull { it.first == mode.engine }?.second
        ?: engines.first().second
    // The engine list is open while the host's open menu is this row's key.
    val engineOpen = host.open == "frame-generation-engine"
    // Focus moves into the list (and back to the chip when it closes) only
    // when the list was opened from a focused chip or with the keyboard; a
    // mouse/touch open stays focusless.
    val inputMode = LocalInputModeManager.current
    // Updated by onFocusChanged on the chip and read at click time to decide whether the open came
    // from a focused chip.
    var anchorFocused by remember { mutableStateOf(false) }
    // Attached to the list entry for the current engine, or to "off", so focus has a definite
    // landing spot on open.
    val firstEngineRequester = remember { FocusRequester() }
    // Set when the list opens and cleared only after focus has gone back to the chip on close.
    var keyboardOpened by remember { mutableStateOf(false) }
    // Move focus only after the next frame.
    LaunchedEffect(engineOpen) {
        // Returns without moving focus for mouse or touch opens, and when the list closed because
        // another menu took host.open, so focus is not pulled back to this chip. On first
        // composition both flags are false, so nothing happens.
        if (!keyboardOpened || (!engineOpen && host.open != null)) return@LaunchedEffect
        // Opening sends focus into the list; closing sends it back to the chip.
        val target = if (engineOpen) firstEngineRequester else engineRequester
        // Waits one frame so the entries, or the chip, are composed with their requesters attached
        // before requestFocus runs.
        withFrameNanos { }
        target.requestFocus()
        // Cleared only after a close, so the matching close after a keyboard open still restores
        // focus.
        if (!engineOpen) keyboardOpened = false
    }
    // Key of the current engine if listed, else "off"; the entry with this key gets
    // firstEngineRequester.
    val first = engines.firstOrNull { it.first == mode.engine }?.first ?: "off"
    // Clears host.open only while it still holds this row's key, so it never closes another row's
    // menu.
    val closeEngine = {
        if (host.open == "frame-generation-engine") host.open = null
        Unit
    } as () -> Unit
    SettingsRow(
        title = engineLabel,
        hint = if (!ready && mode.engine == "lsfg" && !engineOpen) lsfgHint else null,
    ) {
        // The chip carries the caller's modifier and engineRequester, tying it to the focus return
        // in FrameGenMenu.
        ValueChip(
            text = currentLabel,
            open = engineOpen,
            modifier = modifier
                .focusRequester(engineRequester)
                .onFocusChanged { anchorFocused = it.isFocused }
                .heightIn(min = 48.dp)
                .testTag("setting-frame-generation-engine")
                .semantics {
                    // Screen readers hear the row title as the description and the current engine
                    // as the state.
                    contentDescription = engineLabel
                    stateDescription = currentLabel
                },
            onClick = {
                if (engineOpen) { closeEngine() }
                else {
                    // Decided before host.open is written, so the LaunchedEffect keyed on
                    // engineOpen already sees it when it runs.
                    keyboardOpened =
                        anchorFocused || inputMode.inputMode == InputMode.Keyboard
                    host.open = "frame-generation-engine"
                }
            },
        )
    }
    // The list is composed below the row only while this row's key is in host.open; controllerBack
    // closes it.
    if (engineOpen) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp)
                        .controllerBack(closeEngine),
                ) {
                    engines.forEach { (engine, name) ->
                        val selected = engine == mode.engine
                        // The current engine (or "off") receives focus when
                        // the list opens.
                        val enterStop = engine == first
                        // LSFG stays disabled until it is ready, unless it is
                        // the current engine.
                        val enabled = selected || engine != "lsfg" || ready
                        // The LSFG entry shows the Steam hint whenever lossless is not ready, even
                        // when it is the selected entry.
                        MenuItem(
                            label = name,
                            selected = selected,
                            enabled = enabled,
                            detail = if (engine == "lsfg" && !ready) lsfgHint else null,
                            focusRequester = if (enterStop) firstEngineRequester else null,
                            modifier = Modifier
                                .heightIn(min = 48.dp)
                                .testTag("framegen-engine:$engine"),
                        ) {
                            // Close first, then apply; an already-selected
                            // engine only closes the list.
                            closeEngine()
                            // Off keeps the current multiplier; an engine gets the multiplier
                            // clamped into 2..4, as in the classic buttons.
                            if (!selected) {
                                onPick(
                                    if (engine == "off") FrameGen.Mode.OFF.copy(multiplier = mode.multiplier)
                                    else FrameGen.Mode(engine, mode.multiplier.coerceIn(2, 4)),
                                )
                            }
                        }
                    }
                }
            }
}
