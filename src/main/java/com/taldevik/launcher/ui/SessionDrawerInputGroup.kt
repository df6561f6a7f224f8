/*
 * Builds the input settings rows of the in-game drawer as Compose content. Each row reads its
 * current value from DrawerActions and sends user changes back through the matching DrawerActions
 * callback. Each row also registers with DrawerFocus under a string key scoped to the page, except
 * the Steam touch layout row, which passes no modifier. Which rows appear depends on nullable
 * features in DrawerActions, on the active touch layer and on the Steam session flag. The private
 * helper at the end lays out the on-screen keys controls inside the row that the group provides.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.session.SessionPrefs

/**
 * A settings group of the in-game drawer: the controller-button mode,
 * the touch layer + (when active) its gesture settings or long-press
 * hold behaviour, the on-screen keys row, the on-screen-button
 * OSC layer, the controller's vibration and on-screen buttons, the
 * back-button options, the physical-shortcut rows and the unfolded controls.
 */
internal class SessionDrawerInputGroup(
    private val actions: DrawerActions,
    private val host: MenuHost,
    private val focus: DrawerFocus,
    private val page: SessionDrawerPage,
    private val narrow: Boolean,
) {
    /**
     * Rows are emitted top to bottom in source order, and that order is the order the drawer shows
     * them. Every branch reads the current actions values, so a change that recomposes this group
     * re-evaluates which rows exist.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // When padType is null the whole controller-type row is left out. Otherwise each option
        // key is the string that onPadType receives when the user picks that entry.
        actions.padType?.let { pad ->
            ChoiceRow(
                host = host, key = "pad-type",
                title = stringResource(R.string.mode_controller), hint = null,
                options = listOf(
                    "deck" to stringResource(R.string.mode_controller_deck),
                    "steamcontroller" to stringResource(R.string.mode_controller_steam),
                    "dualshock4" to stringResource(R.string.mode_controller_ds4),
                    "dualsense" to stringResource(R.string.mode_controller_dualsense),
                    "xbox360" to stringResource(R.string.mode_controller_x360),
                ),
                selected = pad,
                modifier = focus.track(page, "pad-type"),
                onChange = actions.onPadType,
            )
        }

        // The touch row is always shown. The dependent rows below test actions.touchActive rather
        // than touchMode. For example, with touchMode "auto" and touchActive "direct", the cursor
        // toggle and the long-press choice still appear.
        ChoiceRow(
            host = host, key = "touch",
            title = stringResource(R.string.mode_touch), hint = null,
            options = listOf(
                "auto" to stringResource(R.string.drawer_touch_auto, actions.touchAuto),
                "touchpad" to stringResource(R.string.mode_touch_touchpad),
                "direct" to stringResource(R.string.mode_touch_direct),
                "gestures" to stringResource(R.string.mode_touch_gestures),
                "off" to stringResource(R.string.widgets_off),
            ),
            selected = actions.touchMode,
            modifier = focus.track(page, "touch"),
            onChange = actions.onTouch,
        )
        // Cursor style only applies to the direct touch layer.
        if (actions.touchActive == "direct") {
            // This toggle comes before the long-press choice of the when below, because both need
            // "direct". Any touchActive value other than "gestures" or "direct" adds neither row.
            ToggleRow(
                host = host, key = "direct-cursor",
                label = stringResource(R.string.drawer_direct_cursor), hint = null,
                checked = actions.directCursor,
                modifier = focus.track(page, "direct-cursor"),
                onChange = actions.onDirectCursor)
        }
        // The gestures layer gets its settings editor; the direct layer gets
        // the long-press behaviour.
        when (actions.touchActive) {
            "gestures" -> ActionRow(
                title = stringResource(R.string.gesture_settings), hint = null,
                actionLabel = stringResource(R.string.ctrl_edit),
                onClick = actions.onGestureSettings,
                modifier = focus.track(page, "gesture-settings"))
            "direct" -> ChoiceRow(
                host = host, key = "long-press",
                title = stringResource(R.string.gesture_long_press), hint = null,
                options = listOf(
                    "none" to stringResource(R.string.gesture_hold_left),
                    "click" to stringResource(R.string.gesture_right_click),
                    "hold" to stringResource(R.string.gesture_hold_right)),
                selected = actions.directHoldBehavior,
                modifier = focus.track(page, "long-press"),
                onChange = actions.onDirectHoldBehavior)
        }

        // On-screen keys row, only when the feature is available.
        actions.onScreenKeys?.let {
            // Here onScreenKeys only decides whether the row exists. The helper uses the same
            // callback again as its Edit action.
            SettingsRow(stringResource(R.string.screen_keys), null) {
                // The helper is a RowScope extension, so it can only be called inside the trailing
                // lambda of SettingsRow.
                SessionDrawerScreenKeys(focus, page, actions)
            }
        }

        // The Steam flag is read once here. It drives the OSC options and their selection, the
        // Steam and QAM button toggles, both back-button rows and the unfolded-controls rows.
        val steam = actions.steam
        // Example: in a non-Steam session with oscMode "steam-qam", the list holds auto, always
        // and never, and "auto" is marked. The stored value changes only when the user picks an
        // option, which goes through onOsc.
        ChoiceRow(
            host = host, key = "osc",
            title = stringResource(R.string.mode_osc), hint = null,
            options = buildList {
                add("auto" to stringResource(R.string.common_auto))
                add("always" to stringResource(R.string.common_always))
                // The Steam-only choices are inserted between "always" and "never", so "never"
                // stays last whether or not they are present.
                if (steam) {
                    add("steam-touch" to stringResource(R.string.osc_steam_touch))
                    add("steam-qam" to stringResource(R.string.mode_osc_qam))
                }
                add("never" to stringResource(R.string.common_never))
            },
            // Steam-only choices: a non-Steam session shows a stored
            // "steam-touch" or "steam-qam" as "auto".
            selected = if (steam || (actions.oscMode != "steam-touch" && actions.oscMode != "steam-qam")) actions.oscMode else "auto",
            modifier = focus.track(page, "osc"),
            onChange = actions.onOsc,
        )
        // This row depends only on the callback being non-null. It does not check the steam flag
        // or the current OSC mode.
        actions.onEditSteamTouch?.let { edit ->
            ActionRow(
                title = stringResource(R.string.osc_steam_layout),
                hint = stringResource(R.string.osc_steam_layout_hint),
                actionLabel = stringResource(R.string.ctrl_edit),
                onClick = edit,
            )
        }

        // When controller is null, the rumble toggle and all button toggles are left out. The
        // phone object only supplies checked states, and every change goes through the matching
        // callback on actions.
        actions.controller?.let { phone ->
            ToggleRow(
                host = host, key = "rumble",
                label = stringResource(R.string.ctrl_rumble), hint = null,
                checked = phone.rumble,
                modifier = focus.track(page, "rumble"),
                onChange = actions.onRumble,
            )
            // This visibility flag gates only the button toggles. Rumble above stays visible
            // whenever a controller is present.
            if (actions.onScreenButtonsVisible) {
                // The Steam and QAM button toggles exist only in Steam sessions.
                if (steam) {
                    ToggleRow(
                        host = host, key = "steam-button",
                        label = stringResource(R.string.ctrl_steam_button), hint = null,
                        checked = phone.steamButton,
                        modifier = focus.track(page, "steam-button"),
                        onChange = actions.onSteamButton,
                    )
                    ToggleRow(
                        host = host, key = "qam-button",
                        label = stringResource(R.string.ctrl_qam_button), hint = null,
                        checked = phone.qamButton,
                        modifier = focus.track(page, "qam-button"),
                        onChange = actions.onQamButton,
                    )
                }
                // The keyboard button toggle is shown in any session, as long as a controller is
                // present and on-screen buttons are visible.
                ToggleRow(
                    host = host, key = "keyboard-button",
                    label = stringResource(R.string.ctrl_keyboard_button), hint = null,
                    checked = phone.keyboardButton,
                    modifier = focus.track(page, "keyboard-button"),
                    onChange = actions.onKeyboardButton,
                )
            }
        }

        // Back-button menu/QAM order; Steam only.
        if (steam) {
            // The options are keyed by Boolean to match backActionsInverted. False means menu then
            // QAM, and true means QAM then menu.
            ChoiceRow(
                host = host, key = "back-actions",
                title = stringResource(R.string.mode_back), hint = null,
                options = listOf(
                    false to stringResource(SessionPrefs.BACK_MENU_THEN_QAM),
                    true to stringResource(SessionPrefs.BACK_QAM_THEN_MENU),
                ),
                selected = actions.backActionsInverted,
                modifier = focus.track(page, "back-actions"),
                onChange = actions.onBackActionsInverted,
            )
        }
        // Back-button double-tap window; Steam only.
        if (steam) {
            // Each entry in BACK_DOUBLE_TAP_MS_OPTIONS is both the option key passed to
            // onBackDoubleTapMs and the argument formatted into its label.
            ChoiceRow(
                host = host, key = "back-double-tap",
                title = stringResource(R.string.back_double_tap_window), hint = null,
                options = SessionPrefs.BACK_DOUBLE_TAP_MS_OPTIONS.map {
                    // The value is passed as a format argument of back_tap_ms, so the label shows
                    // the same number that is stored.
                    it to stringResource(R.string.back_tap_ms, it)
                },
                selected = actions.backDoubleTapMs,
                modifier = focus.track(page, "back-double-tap"),
                onChange = actions.onBackDoubleTapMs,
            )
        }

        // Physical-button shortcut rows; each row tracks focus under its action's name.
        PhysicalShortcutRows(
            modifierFor = { action -> focus.track(page, "physical-shortcut-${action.name}") },
        )

        // Both unfolded-controls rows exist only in Steam sessions.
        if (steam) {
            // A null unfoldedControls hides the main toggle. Otherwise its Boolean is the checked
            // state.
            actions.unfoldedControls?.let { unfolded ->
                ToggleRow(
                    host = host, key = "unfolded-controls",
                    label = stringResource(R.string.unfolded_controls),
                    hint = stringResource(R.string.unfolded_controls_hint),
                    checked = unfolded,
                    modifier = focus.track(page, "unfolded-controls"),
                    onChange = actions.onUnfoldedControls,
                )
            }
            // The comparison with true treats both null and false as off. The follow-up toggle
            // therefore appears only once the main toggle is on.
            if (actions.unfoldedControls == true) {
                ToggleRow(
                    host = host, key = "unfolded-controls-with-controller",
                    label = stringResource(R.string.unfolded_controls_with_controller),
                    hint = stringResource(R.string.unfolded_controls_with_controller_hint),
                    checked = actions.unfoldedControlsWithController,
                    modifier = focus.track(page, "unfolded-controls-with-controller"),
                    onChange = actions.onUnfoldedControlsWithController,
                )
            }
        }
    }
}

/**
 * The on-screen keys controls of the drawer: show or hide the keys, edit them and open the saved
 * layouts, each tracked under [page].
 */
@Composable
private fun RowScope.SessionDrawerScreenKeys(focus: DrawerFocus, page: SessionDrawerPage, actions: DrawerActions) {
    // The first positional argument is the checked state, taken from screenKeysShown. Flipping it
    // calls onScreenKeysShown.
    ToggleSwitch(
        actions.screenKeysShown,
        label = stringResource(R.string.screen_keys),
        modifier = focus.track(page, "screen-keys-shown"),
        onToggle = actions.onScreenKeysShown,
    )
    // The caller only invokes this helper when onScreenKeys is non-null. The let is still needed
    // to get a non-null callback to pass as onClick.
    actions.onScreenKeys?.let { edit ->
        SecondaryButton(stringResource(R.string.ctrl_edit), compact = true, modifier = focus.track(page, "screen-keys-edit"), onClick = edit)
    }
    // The layouts button depends only on its own callback. It can appear or stay hidden regardless
    // of the Edit button.
    actions.onScreenLayouts?.let { layouts ->
        SecondaryButton(stringResource(R.string.screen_layouts), compact = true, modifier = focus.track(page, "screen-keys-layouts"), onClick = layouts)
    }
}
