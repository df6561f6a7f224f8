/*
 * Builds the device settings page from three titled groups: home navigation, display and input.
 * Most rows read their values from FrontEndState and hand changes to FrontEndActions. A few rows
 * instead hold a caller-supplied MutableState (hide-from-recents, Steam and Desktop orientation)
 * or the global PageSwipe.on flag, and their handlers update that value and write AppUiPrefs or
 * SessionPrefs themselves. The display section keeps its session rows in a collapsed block whose
 * open flag survives recreation and is forced open when a pending settings jump names one of its
 * rows. Several rows appear only on dual-screen devices or when a parent option allows them.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.core.AppUiPrefs
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import com.taldevik.launcher.session.FullscreenMode
import com.taldevik.launcher.session.SessionPrefs

/** The home-navigation rows of [DeviceSettingsContent]. */
@Composable
internal fun ColumnScope.HomeNavigationContent(
    host: MenuHost,
    frontEndState: FrontEndState,
    actions: FrontEndActions,
    context: Context,
    hideHomeFromRecents: MutableState<Boolean>,
) {
        // The hint switches between the on and off texts to match the current homeScreenEnabled
        // value.
        ToggleRow(
            host, "home-screen",
            stringResource(R.string.setup_home),
            stringResource(
                if (frontEndState.homeScreenEnabled) R.string.setup_home_on else R.string.setup_home_off
            ),
            frontEndState.homeScreenEnabled,
            noticeBelow = true,
            onChange = { actions.onHomeScreen(it) },
        )
        // The default-home, hide-from-recents and home-page rows are shown only while the home
        // screen is enabled. Hiding them does not reset their values here.
        if (frontEndState.homeScreenEnabled) {
            ActionRow(
                stringResource(R.string.setup_default_home),
                frontEndState.defaultHomeLabel ?: stringResource(R.string.setup_choose_home),
                stringResource(R.string.setup_choose),
                actions.onHomeApp,
            )
            // The value comes from the passed-in hideHomeFromRecents state, not from
            // frontEndState. Because of that, the handler must update that state as well as the
            // stored preference.
            ToggleRow(
                host, "hide-home-from-recents",
                stringResource(R.string.setup_hide_home_from_recents),
                stringResource(R.string.setup_hide_home_from_recents_hint),
                hideHomeFromRecents.value,
                onChange = { checked ->
                    hideHomeFromRecentsChanged(context, hideHomeFromRecents, checked)
                },
            )
            // Each (id, resource) pair from AppUiPrefs.homePageOptions becomes (id, resolved
            // label) during composition. The selected id is frontEndState.homePage.
            ChoiceRow(
                host, "home-page",
                stringResource(R.string.setup_home_page),
                stringResource(R.string.setup_home_page_hint),
                com.taldevik.launcher.core.AppUiPrefs.homePageOptions.map { (id, res) -> id to stringResource(res) },
                frontEndState.homePage,
                onChange = actions.onHomePage,
            )
        }
        // This toggle reads PageSwipe.on rather than frontEndState. Its handler therefore sets
        // that flag and separately writes AppUiPrefs, and leaving out either step would leave the
        // two out of step.
        ToggleRow(
            host, "page-swipe",
            stringResource(R.string.setup_page_swipe),
            stringResource(R.string.setup_page_swipe_hint),
            PageSwipe.on,
            noticeBelow = true,
            onChange = {
                PageSwipe.on = it
                com.taldevik.launcher.core.AppUiPrefs.setPageSwipe(context, it)
            },
        )
}

/**
 * Sets the in-memory state first so the toggle shows the new value, then records it through
 * AppUiPrefs.
 */
private fun hideHomeFromRecentsChanged(context: Context, state: MutableState<Boolean>, checked: Boolean) {
    state.value = checked
    AppUiPrefs.setHideHomeFromRecents(context, checked)
}

/**
 * Holds everything the device page needs and renders its groups in a fixed order. The three
 * MutableState fields are owned by the caller and shared with the rows that edit them.
 */
internal class DeviceSettingsContent(
    private val host: MenuHost,
    private val state: FrontEndState,
    private val actions: FrontEndActions,
    private val ctx: Context,
    private val hideHomeFromRecents: MutableState<Boolean>,
    private val steamOrientation: MutableState<Int>,
    private val desktopOrientation: MutableState<Int>,
) {
    @Composable
    operator fun invoke() {
        SettingsGroup(stringResource(R.string.setup_group_home_navigation)) {
            HomeNavigationContent(host, state, actions, ctx, hideHomeFromRecents)
        }

        SettingsGroup(stringResource(R.string.setup_group_display)) {
            DisplaySettingsContent(
                state,
                actions,
                host,
                ctx,
                steamOrientation,
                desktopOrientation,
            )
        }

        SettingsGroup(stringResource(R.string.setup_group_input)) {
            ToggleRow(
                host,
                "controller-haptics",
                stringResource(R.string.setup_controller_haptics),
                stringResource(R.string.setup_controller_haptics_hint),
                state.controllerHaptics,
                focusable = true,
                onChange = { actions.onControllerHaptics(it) },
            )
            // The Android text-field keyboard row exists only on dual-screen devices and passes
            // null as its hint.
            if (state.dualScreenDevice) {
                ToggleRow(
                    host,
                    "android-text-field-keyboard",
                    stringResource(R.string.setup_android_text_field_keyboard),
                    null,
                    state.androidTextFieldKeyboard,
                    focusable = true,
                    onChange = { actions.onAndroidTextFieldKeyboard(it) },
                )
            }
        }
    }
}

// Device settings page: display and per-device behavior

@Composable
internal fun ColumnScope.DisplaySettingsContent(
    state: FrontEndState,
    actions: FrontEndActions,
    host: MenuHost,
    context: Context,
    steamOrientation: MutableState<Int>,
    desktopOrientation: MutableState<Int>,
) {
    // Starts closed. Because of rememberSaveable, an opened block stays open across configuration
    // changes.
    val advancedOpen = rememberSaveable { mutableStateOf(false) }
    // The target is read during composition so that the LaunchedEffect below, keyed on it, runs
    // again whenever the pending jump changes.
    val jumpTarget = SettingsJump.target
    val advancedTitle = stringResource(R.string.setup_session_orientation)
    val motionTitle = stringResource(R.string.setup_session_fullscreen)
    val dualSessionsTitle = stringResource(R.string.setup_dual_screen_sessions)
    // These are the titles of rows inside the collapsed block, matched by exact string against the
    // jump label. For example, a jump labelled with the session orientation title opens the block.
    val advancedTitles = listOf(advancedTitle, motionTitle, dualSessionsTitle)
    // A settings jump to one of the collapsed rows expands the area so its row is reachable.
    LaunchedEffect(jumpTarget) {
        // This only ever opens the block. A target that matches none of the titles leaves
        // advancedOpen unchanged.
        deviceSettingsJump(jumpTarget, advancedTitles) {
            advancedOpen.value = true
        }
    }
    ChoiceRow(
        host,
        "launcher-orientation",
        stringResource(R.string.setup_launcher_orientation),
        null,
        AppUiPrefs.orientationOptions.map { (value, label) -> value to stringResource(label) },
        state.launcherOrientation,
        immediate = true,
        onChange = actions.onLauncherOrientation
    )
    // Built once from every FullscreenMode entry and reused by both the launcher fullscreen row
    // and the session fullscreen row.
    val fullscreenModes = FullscreenMode.entries.map { it to stringResource(it.label) }
    ChoiceRow(
        host,
        "launcher-fullscreen",
        stringResource(R.string.setup_launcher_fullscreen),
        stringResource(R.string.setup_fullscreen_on),
        fullscreenModes,
        state.launcherFullscreenMode,
        immediate = true,
        onChange = actions.onLauncherFullscreenMode
    )
    // Copied into a local so the null check covers the exact value passed to the row. A null mode
    // hides the UBWC choice and its restart prompt.
    val tpUbwcMode = state.tpUbwcMode
    if (tpUbwcMode != null) {
        ChoiceRow(
            host,
            "tp-ubwc",
            stringResource(R.string.gpu_ubwc_title),
            stringResource(R.string.gpu_ubwc_hint),
            listOf(
                "auto" to stringResource(R.string.common_auto),
                "on" to stringResource(R.string.widgets_on),
                "off" to stringResource(R.string.widgets_off),
            ),
            tpUbwcMode,
            onChange = actions.onTpUbwcMode
        )
        // The restart prompt appears only when a restart is required. It is a button calling
        // onRestartApp when the app can restart itself, and otherwise a plain note with the same
        // text.
        if (state.tpUbwcRestartRequired) {
            if (state.canRestartApp) {
                ActionRow(
                    title = stringResource(R.string.gpu_ubwc_restart),
                    hint = null,
                    actionLabel = stringResource(R.string.gpu_restart_now),
                    onClick = actions.onRestartApp
                )
            } else {
                Note(stringResource(R.string.gpu_ubwc_restart))
            }
        }
    }
    // The ids auto, on and off are shared by the launcher dual-screen row and, with swapped added,
    // by the sessions row.
    val dualScreenModes = listOf(
        "auto" to stringResource(R.string.setup_dual_screen_auto),
        "on" to stringResource(R.string.setup_dual_screen_on),
        "off" to stringResource(R.string.setup_dual_screen_off)
    )
    if (state.dualScreenDevice) {
        ChoiceRow(
            host,
            "dual-screen",
            stringResource(R.string.setup_dual_screen_launcher),
            stringResource(R.string.setup_dual_screen_launcher_hint),
            dualScreenModes,
            state.dualScreenMode,
            onChange = actions.onDualScreenMode
        )
    }
    // The button label reads close while the block is open and expand while it is closed. Each
    // click flips advancedOpen.
    ActionRow(
        title = stringResource(R.string.setup_session_display),
        hint = stringResource(R.string.setup_session_display_hint),
        actionLabel = stringResource(
            if (advancedOpen.value) {
                R.string.common_close
            } else {
                R.string.setup_expand_open
            }
        ),
        onClick = { advancedOpen.value = !advancedOpen.value },
        expandable = true
    )
    if (advancedOpen.value) {
        // After onOrientation runs, the Steam and Desktop values are re-read from SessionPrefs.
        // This keeps the two per-session rows showing what is stored after the general change.
        ChoiceRow(
            host,
            "orientation",
            stringResource(R.string.setup_session_orientation),
            stringResource(R.string.setup_session_orientation_hint),
            SessionPrefs.orientationOptions.map { (value, label) ->
                value to stringResource(
                    label
                )
            },
            state.orientation,
            onChange = {
                actions.onOrientation(it)
                steamOrientation.value = SessionPrefs.orientation(context, "steam")
                desktopOrientation.value = SessionPrefs.orientation(context, "desktop")
            }
        )
        // The title is the shared orientation title with a literal (Steam) suffix. A change
        // updates the local state first, so the row redraws, then stores the value under the steam
        // key.
        ChoiceRow(
            host,
            "orientation-steam",
            "${stringResource(R.string.setup_session_orientation)} (Steam)",
            stringResource(R.string.setup_session_orientation_hint),
            SessionPrefs.orientationOptions.map { (value, label) -> value to stringResource(label) },
            steamOrientation.value,
            onChange = {
                steamOrientation.value = it
                SessionPrefs.setOrientation(context, "steam", it)
            }
        )
        // Same pattern as the Steam row, using the desktop key and desktopOrientation.
        ChoiceRow(
            host,
            "orientation-desktop",
            "${stringResource(R.string.setup_session_orientation)} (Desktop)",
            stringResource(R.string.setup_session_orientation_hint),
            SessionPrefs.orientationOptions.map { (value, label) -> value to stringResource(label) },
            desktopOrientation.value,
            onChange = {
                desktopOrientation.value = it
                SessionPrefs.setOrientation(context, "desktop", it)
            }
        )
        // Reuses fullscreenModes and the same hint text as the launcher fullscreen row.
        ChoiceRow(
            host,
            "session-fullscreen",
            stringResource(R.string.setup_session_fullscreen),
            stringResource(R.string.setup_fullscreen_on),
            fullscreenModes,
            state.sessionFullscreenMode,
            onChange = actions.onSessionFullscreenMode
        )
        if (state.dualScreenDevice) {
            // take(2) + swapped + drop(2) inserts swapped between on and off, giving the order
            // auto, on, swapped, off.
            ChoiceRow(
                host,
                "dual-screen-sessions",
                stringResource(R.string.setup_dual_screen_sessions),
                stringResource(R.string.setup_dual_screen_sessions_hint),
                dualScreenModes.take(2) +
                    ("swapped" to stringResource(R.string.setup_dual_screen_swapped)) +
                    dualScreenModes.drop(2),
                state.dualScreenSessions,
                onChange = actions.onDualScreenSessions
            )
            // The controls toggle is hidden only for off. Any other value, including auto and
            // swapped, shows it.
            if (state.dualScreenSessions != "off") {
                ToggleRow(
                    host,
                    "dual-screen-controls",
                    stringResource(R.string.setup_dual_screen_controls),
                    stringResource(R.string.setup_dual_screen_controls_hint),
                    state.dualScreenControls,
                    onChange = { actions.onDualScreenControls(it) }
                )
            }
        }
    }
}

/** Calls [open] when the pending settings jump names one of [titles] (rows of a collapsed block). */
private fun deviceSettingsJump(target: SettingsJump.Target?, titles: List<String>, open: () -> Unit) {
    // A null target, or a label that matches no title exactly, does nothing.
    if (target != null && target.label in titles) open()
}
