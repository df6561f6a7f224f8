/*
 * Renders the body of one session drawer page, choosing its rows from the SessionDrawerPage value
 * and from feature flags on DrawerActions and MenuHost. Rows read their current values from host
 * or actions and write changes back through host setters, host.setPref with a PREF_ key, or
 * actions.onSetGameSetting for per-game values. Per-game writes copy actions.gameSettings with one
 * field changed, so the other fields are passed on as they were. Each focusable row takes its
 * modifier or focus key from focus.track with the page and a short string key, and the expand and
 * app-choice states are MutableState objects owned by the caller.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ExitToApp
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.taldevik.launcher.HomeApp
import com.taldevik.launcher.R
import com.taldevik.launcher.glasses.GlassesSettings
import com.taldevik.launcher.glasses.GlassesState
import com.taldevik.launcher.gpu.SteamVr

/**
 * Composable for the content of one drawer page; page picks the branch, narrow picks between two
 * gamepad reset actions, glassesTab picks between the controller and glasses groups, and the three
 * MutableState parameters are read and written here but held by the caller.
 */
@Composable
internal fun SessionDrawerPageContent(
    page: SessionDrawerPage,
    host: MenuHost,
    actions: DrawerActions,
    focus: DrawerFocus,
    advancedEffectsExpanded: MutableState<Boolean>,
    glassesTab: String,
    glasses: GlassesState,
    glassesSettings: GlassesSettings,
    colors: ColorScheme,
    narrow: Boolean,
    androidAppsExpanded: MutableState<Boolean>,
    appToChooseDisplay: MutableState<HomeApp.LaunchableApp?>,
) {
    when (page) {
        SessionDrawerPage.SESSION -> {
            // The Android apps group appears only when actions.isHomeApp is true; its rows get
            // their focus keys through a lambda that tags each key with this page.
            if (actions.isHomeApp) {
                SettingsGroup(stringResource(R.string.drawer_android_apps)) {
                    AndroidAppsDrawerGroup(actions, colors, { focus.track(page, it) }, host, androidAppsExpanded, appToChooseDisplay)
                }
            }
            SettingsGroup(stringResource(R.string.drawer_session_behavior)) {
                ToggleRow(stringResource(R.string.drawer_restore_windows), stringResource(R.string.drawer_restore_windows_sub), host.restoreWindows, { host.toggleRestore(it) }, modifier = focus.track(page, "restore"))
                if (actions.isHomeApp) {
                    // The X11-first and force-snap rows need both isHomeApp and steam, while
                    // multi-monitor and force-landscape need only isHomeApp.
                    if (actions.steam) {
                        ToggleRow(stringResource(R.string.drawer_x11_first), stringResource(R.string.drawer_x11_first_sub), host.x11FirstState, { host.setPref(PREF_X11_FIRST, it) }, modifier = focus.track(page, "x11"))
                        ToggleRow(stringResource(R.string.drawer_force_snap), stringResource(R.string.drawer_force_snap_sub), host.forceSnapState, { host.setPref(PREF_FORCE_SNAP, it) }, modifier = focus.track(page, "snap"))
                    }
                    ToggleRow(stringResource(R.string.drawer_multi_monitor), stringResource(R.string.drawer_multi_monitor_sub), host.multiMonitorState, { host.setPref(PREF_MULTI_MONITOR, it) }, modifier = focus.track(page, "monitor"))
                    ToggleRow(stringResource(R.string.drawer_force_landscape), stringResource(R.string.drawer_force_landscape_sub), host.forceLandscapeState, { host.setPref(PREF_FORCE_LANDSCAPE, it) }, modifier = focus.track(page, "landscape"))
                }
                ToggleRow(stringResource(R.string.drawer_audio_boost), stringResource(R.string.drawer_audio_boost_sub), host.audioBoostState, { host.setPref(PREF_AUDIO_BOOST, it) }, modifier = focus.track(page, "audio"))
                ToggleRow(stringResource(R.string.drawer_keep_screen_on), stringResource(R.string.drawer_keep_screen_on_sub), host.keepScreenOnState, { host.setPref(PREF_KEEP_SCREEN_ON, it) }, modifier = focus.track(page, "screenon"))
                ToggleRow(stringResource(R.string.drawer_always_show_fps), stringResource(R.string.drawer_always_show_fps_sub), host.showFpsState, { host.toggleFps(it) }, modifier = focus.track(page, "fps"))
                // The null-safe test lets the zinkEnabled read run only when components is
                // non-null and gl4esEnabled is true, so the startup row needs both flags.
                if (actions.components?.gl4esEnabled == true && actions.components.zinkEnabled) {
                    ToggleRow(stringResource(R.string.drawer_startup_gsi),
                        stringResource(R.string.drawer_startup_gsi_sub), host.startupGsiState,
                        { host.setPref(PREF_STARTUP_GSI, it) }, modifier = focus.track(page, "gsi"))
                }
            }
            SettingsGroup(stringResource(R.string.drawer_support)) {
                // The install and export labels are passed as title and subtitle of one NavRow,
                // and a press calls host.installExportBtn.
                NavRow(stringResource(R.string.drawer_install_btn), stringResource(R.string.drawer_export_btn), { host.installExportBtn() }, focusKey = focus.track(page, "btnpkg"))
                ActionButton(stringResource(R.string.drawer_export_log), stringResource(R.string.drawer_export_log_btn), { host.exportLogDump() }, focusKey = focus.track(page, "log"))
            }
            if (actions.pipSupported) {
                SettingsGroup(stringResource(R.string.pip_title)) {
                    // These two picture-in-picture rows are built without a focus key, unlike the
                    // other rows on this page.
                    ToggleRow(stringResource(R.string.pip_auto), stringResource(R.string.pip_auto_sub), host.autoPip, { host.toggleAutoPip(it) })
                    NavRow(stringResource(R.string.pip_now), stringResource(R.string.pip_now_sub), { host.launchPip() })
                }
            }
            Column(modifier = Modifier.fillMaxWidth().padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The background button is added only when this is not the home app; the Column is
                // still laid out with its top padding when the button is absent.
                if (!actions.isHomeApp) {
                    DrawerActionButton(
                        title = stringResource(R.string.drawer_background),
                        icon = Icons.AutoMirrored.Outlined.ExitToApp,
                        modifier = focus.track(page, "background"),
                        onClick = {
                            host.open = null
                            actions.onBackground()
                        }
                    )
                }
            }
        }
        SessionDrawerPage.DISPLAY -> {
            SettingsGroup(stringResource(R.string.drawer_page_display)) {
                // A refresh rate of zero or below falls back to 60.0; a reading of 119.88 shows as
                // "119 Hz" and passes 119 to adjustRefreshRate, since toInt truncates.
                val refreshRate = actions.stats.refreshRateHz.takeIf { it > 0.0 } ?: 60.0
                ActionButton("${refreshRate.toInt()} Hz", stringResource(R.string.drawer_refresh_now), { host.adjustRefreshRate(refreshRate.toInt()) }, focusKey = focus.track(page, "hz"))
                // ValueRow is called as title, subtitle, current state, option labels, current
                // label, a step callback and a save callback; here the four fixed labels name the
                // FPS cap choices.
                ValueRow(stringResource(R.string.drawer_fps_cap), stringResource(R.string.drawer_fps_cap_sub), host.fpsCapState, listOf("Native", "Off", "30", "60"), host.fpsCapLabelState, { host.adjustFpsCap(it) }, { host.saveFpsCap() }, focusKey = focus.track(page, "cap"))
                NavRow(stringResource(R.string.drawer_apply_default), stringResource(R.string.drawer_apply_default_sub), { host.applyDefault() }, focusKey = focus.track(page, "default"))
            }
            SettingsGroup(stringResource(R.string.display_image_scaling)) {
                ToggleRow(stringResource(R.string.display_use_gpu_scaling), stringResource(R.string.display_use_gpu_scaling_sub), host.useGpuScaling, { host.setUseGpuScaling(it) }, modifier = focus.track(page, "usegpu"))
                // The GPU shader scaling row is built only while host.useGpuScaling is true, so
                // turning that toggle off takes the row out of the page.
                if (host.useGpuScaling) {
                    ToggleRow(stringResource(R.string.display_gpu_scaling), stringResource(R.string.display_gpu_scaling_sub), host.gpuScaling, { host.setPref(PREF_GPU_SHADER_SCALING, it) }, modifier = focus.track(page, "gpuscale"))
                }
                if (actions.zinkEnabled) {
                    // The scaling algorithm row is shown only when actions.zinkEnabled is true and
                    // offers the two labels "nearest" and "bilinear".
                    ValueRow(stringResource(R.string.display_scaling_algo), stringResource(R.string.display_scaling_algo_sub), host.scalingAlgo, listOf("nearest", "bilinear"), host.scalingAlgoLabel, { host.adjustScalingAlgo(it) }, { host.saveScalingAlgo() }, focusKey = focus.track(page, "scalealgo"))
                }
                if (actions.gl4esEnabled) {
                    // The sharpening labels are "0" through "5", six entries, shown only when
                    // actions.gl4esEnabled is true.
                    ValueRow(stringResource(R.string.display_fsr_sharpening), stringResource(R.string.display_fsr_sharpening_sub), host.fsrSharpness, (0..5).map { "$it" }, host.fsrSharpnessLabel, { host.adjustFsrSharpness(it) }, { host.saveFsrSharpness() }, focusKey = focus.track(page, "fsr"))
                }
            }
        }
        SessionDrawerPage.EFFECTS -> {
            // The advanced section flag is passed as its current value and flipped by the lambda,
            // so the expanded state stays with the caller's MutableState.
            ScreenEffectsGroup(host, actions, advancedEffectsExpanded.value, { advancedEffectsExpanded.value = !advancedEffectsExpanded.value }, { focus.track(page, it) })
        }
        SessionDrawerPage.VR -> {
            SteamVrGroup(actions, { focus.track(page, it) })
            // The Cardboard group is left out whenever actions.glassesOutput is true, while the
            // SteamVR group is always shown on this page.
            if (!actions.glassesOutput) CardboardGroup(host, actions, { focus.track(page, it) })
        }
        SessionDrawerPage.GLASSES -> {
            // Only the exact tab string "controllers" shows the controller groups; any other value
            // goes to the glasses groups and is passed on as activeTab.
            if (glassesTab == "controllers") {
                VrControllerGroups(host, { focus.track(page, it) })
            } else {
                val recentered = actions.onGlassesRecenter
                // actions.glassesOutput is forwarded unchanged as the outputDisabled argument, and
                // vrRunning is true only for SteamVr.Status.RUNNING.
                val outputDisabled = actions.glassesOutput
                val vrRunning = actions.steamVr == SteamVr.Status.RUNNING
                GlassesGroups(host, glasses, glassesSettings, { focus.track(page, it) }, recentered, outputDisabled = outputDisabled, vrRunning = vrRunning, activeTab = glassesTab) { GlassesDepthControls(actions) }
            }
        }
        SessionDrawerPage.CONTROLLER -> {
            SettingsGroup(stringResource(R.string.drawer_page_controller)) {
                ToggleRow(stringResource(R.string.drawer_virtual_gamepad), stringResource(R.string.drawer_virtual_gamepad_sub), host.touchControlsState, { host.toggleTouchControls(it) }, modifier = focus.track(page, "touch"))
                // The edit, reset and opacity rows exist only while host.isTouchVisible is true.
                if (host.isTouchVisible) {
                    // The edit row has a single empty label; any nonzero step and the save
                    // callback both call setGamePadEditLayout(true), so a zero step does nothing.
                    ValueRow(stringResource(R.string.drawer_virtual_gamepad_adjust), stringResource(R.string.drawer_virtual_gamepad_adjust_sub), host.editLayoutState, listOf(""), stringResource(R.string.top_btn_edit_controls), { if (it != 0) host.setGamePadEditLayout(true) }, { host.setGamePadEditLayout(true) }, focusKey = focus.track(page, "editlayout"))
                    // Both reset buttons share the focus key "reset", so the key stays the same
                    // whether the narrow or wide action is shown.
                    if (narrow) {
                        ActionButton(stringResource(R.string.top_btn_reset_menu), stringResource(R.string.drawer_reset_menu_sub), { host.resetGamePadThenPush() }, focusKey = focus.track(page, "reset"))
                    } else {
                        ActionButton(stringResource(R.string.reset_menu), stringResource(R.string.drawer_reset_menu_sub), { host.resetGamePad() }, focusKey = focus.track(page, "reset"))
                    }
                    ValueRow(stringResource(R.string.drawer_pad_opacity_title), stringResource(R.string.drawer_pad_opacity_sub),
                        host.padOpacityState,
                        IntRange(host.padOpacityFloor, 100).map { "${it}%" },
                        host.padOpacityLabelState,
                        { host.adjustPadOpacity(it) }, { host.savePadOpacity() },
                        focusKey = focus.track(page, "padopacity"))
                }
            }
            SettingsGroup(stringResource(R.string.drawer_latency)) {
                // The raw mouse row passes setCapturedPointerRaw as a function reference, and the
                // next two rows call setPref directly rather than through host.
                ToggleRow(stringResource(R.string.drawer_mouse_raw), stringResource(R.string.drawer_mouse_raw_sub), host.latencyRawMouse, ::setCapturedPointerRaw, modifier = focus.track(page, "rawmouse"))
                ToggleRow(stringResource(R.string.drawer_gamepad_low_latency), stringResource(R.string.drawer_gamepad_low_latency_sub), host.latencyLowLatencyGamepad, { setPref(PREF_GAMEPAD_LOW_LATENCY, it) }, modifier = focus.track(page, "gamepadlowlat"))
                ToggleRow(stringResource(R.string.drawer_mouse_focus_emulation), stringResource(R.string.drawer_mouse_focus_emulation_sub), host.latencyMouseFocusEmulation, { setPref(PREF_MOUSE_FOCUS_EMULATION, it) }, modifier = focus.track(page, "mousefocusemu"))
            }
            SettingsGroup(stringResource(R.string.drawer_keyboard)) {
                // Focus is requested for this button's own key before the keyboard utility runs
                // with the "kb" and "ctrl+h_backspace" arguments.
                ActionButton(stringResource(R.string.drawer_ch_preset), stringResource(R.string.drawer_ch_preset_sub), { focus.request(page, "ch_preset"); host.runUtilityOnXsession("kb", "ctrl+h_backspace") }, focusKey = focus.track(page, "ch_preset"))
                val cmdMode = host.commandModifierMode
                val cmdLabels = listOf(
                    stringResource(R.string.command_mod_super),
                    stringResource(R.string.command_mod_super_alt),
                    stringResource(R.string.command_mod_alt),
                )
                // The subtitle follows the stored mode; "alt" and "super_alt" have their own text,
                // and any other value gets the super text, matching the index fallback below.
                val cmdSub = when (cmdMode) {
                    "alt" -> stringResource(R.string.drawer_command_modifier_sub_alt)
                    "super_alt" -> stringResource(R.string.drawer_command_modifier_sub_super_alt)
                    else -> stringResource(R.string.drawer_command_modifier_sub_super)
                }
                // The stored mode maps to its position in cmdLabels; any other mode reads as
                // super (index 0), which keeps both the selected index and the lookup in range.
                val cmdIndex = when (cmdMode) { "super_alt" -> 1; "alt" -> 2; else -> 0 }
                // The current label is looked up from cmdLabels with the same index, so label and
                // selection always agree.
                ValueRow(stringResource(R.string.drawer_command_modifier), cmdSub, cmdIndex, cmdLabels, cmdLabels[cmdIndex], { host.adjustCommandModifierMode(it) }, { host.saveCommandModifierMode() }, focusKey = focus.track(page, "command_mod"))
            }
        }
        SessionDrawerPage.GAMES -> {
            // The selected game profile group and the game settings group both need actions.steam
            // or actions.direct; the note and texture filtering group are always shown.
            if (actions.steam || actions.direct) SelectedGameProfileGroup(host, actions, { focus.track(page, it) })
            Text(
                stringResource(R.string.fex_next_launch),
                color = colors.onSurfaceVariant,
                fontSize = 12.sp,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp)
            )
            TextureFilteringGroup(host, actions, { focus.track(page, it) })
            if (actions.steam || actions.direct) SettingsGroup(stringResource(R.string.game_settings_title)) {
                // The toggle reads on only for VULKAN_CLASSIC; turning it on stores VULKAN_CLASSIC
                // and off stores DEFAULT, so any other renderer mode reads as off and becomes
                // DEFAULT when toggled off.
                val vulkanHeld = actions.gameSettings.renderer == RendererMode.VULKAN_CLASSIC
                ToggleRow(
                    stringResource(R.string.game_renderer),
                    if (vulkanHeld) stringResource(R.string.game_renderer_vulkan_sub) else stringResource(R.string.game_renderer_sub),
                    vulkanHeld,
                    { held ->
                        actions.onSetGameSetting(actions.gameKey, actions.gameSettings.copy(renderer = if (held) RendererMode.VULKAN_CLASSIC else RendererMode.DEFAULT))
                    },
                    modifier = focus.track(page, "renderer")
                )
                // Compatibility mode also sets latencyPrefs.autoGlMinGlVersion to the same value,
                // copying the nested latencyPrefs so its other fields are kept.
                ToggleRow(
                    stringResource(R.string.game_compat),
                    stringResource(R.string.game_compat_sub),
                    actions.gameSettings.compatMode,
                    { on ->
                        actions.onSetGameSetting(actions.gameKey, actions.gameSettings.copy(compatMode = on, latencyPrefs = actions.gameSettings.latencyPrefs.copy(autoGlMinGlVersion = on)))
                    },
                    modifier = focus.track(page, "compat")
                )
                val cpuTuningOptions = listOf(CPU_TUNING_NONE, CPU_TUNING_MOST_CORES, CPU_TUNING_BIG_CORES)
                val cpuTuningLabels = listOf(
                    stringResource(R.string.game_cpu_set_tuning_none),
                    stringResource(R.string.game_cpu_set_tuning_most_cores),
                    stringResource(R.string.game_cpu_set_tuning_big_cores),
                )
                // A stored tuning value not in cpuTuningOptions reads as index 0, so the row shows
                // the "none" label instead of failing the lookup.
                ValueRow(
                    stringResource(R.string.game_cpu_set_tuning),
                    stringResource(R.string.game_cpu_set_tuning_sub),
                    cpuTuningOptions.indexOf(actions.gameSettings.cpuSetTuning).coerceAtLeast(0),
                    cpuTuningLabels,
                    cpuTuningLabels[cpuTuningOptions.indexOf(actions.gameSettings.cpuSetTuning).coerceAtLeast(0)],
                    { step ->
                        val pos = cpuTuningOptions.indexOf(actions.gameSettings.cpuSetTuning).coerceAtLeast(0).coerceIn(0, cpuTuningOptions.size - 1)
                        // Positive steps move forward and zero or negative steps move back, with
                        // floorMod wrapping; from index 0 a back step gives floorMod(-1, 3) = 2,
                        // the big-cores option, and from 2 a forward step returns to 0.
                        val next = cpuTuningOptions[Math.floorMod(pos + if (step > 0) 1 else -1, cpuTuningOptions.size)]
                        // The new value is written at once through onSetGameSetting, which is why
                        // this row's save callback is empty.
                        actions.onSetGameSetting(actions.gameKey, actions.gameSettings.copy(cpuSetTuning = next))
                    },
                    { },
                    focusKey = focus.track(page, "cpuTuning")
                )
                // The long subtitle is a literal string rather than a string resource; the toggle
                // writes softwareSmoothMotion for this game alone.
                ToggleRow(
                    "Software Smooth-motion",
                    "CPU fallback of the Vulkan Smooth-motion stage for this game: optical-flow guided frame " +
                        "doubling/tripling, or cross-fade (Blend) at 60Hz+ on lower refresh. Uses more CPU than " +
                        "GPU Interpolation — try it only if that unavailable, or for reprojection (WarpFrame).",
                    actions.gameSettings.softwareSmoothMotion,
                    { on ->
                        actions.onSetGameSetting(actions.gameKey, actions.gameSettings.copy(softwareSmoothMotion = on))
                    },
                    modifier = focus.track(page, "softwareSmoothRow")
                )
                // Shown only while software smooth-motion is on.
                if (actions.gameSettings.softwareSmoothMotion) ValueRow(
                    "CPU Warp Frame (fallback)",
                    "Reproject the current frame to fill a dropped frame only when a frame is late — smoother, " +
                        "not lower-latency, and needs head/depth motion vectors (most games don't send them, so it " +
                        "often falls back to no-op foveation). Combine with Software Smooth-motion.",
                    (0..2).toList(),
                    listOf("Off", "2x (to 90)", "3x (to 120)"),
                    when (actions.gameSettings.warpFrameMultiplier) { 2 -> "2x (to 90)"; 3 -> "3x (to 120)"; else -> "Off" },
                    { step ->
                        val idx = when (actions.gameSettings.warpFrameMultiplier) { 2 -> 1; 3 -> 2; else -> 0 }
                        // The stored multiplier maps to an index (2 to 1, 3 to 2, anything else to
                        // 0), steps around three positions with wraparound, then maps back; from
                        // multiplier 3 a forward step gives index 0 and stores 0.
                        val next = if (step > 0) if (idx >= 2) 0 else idx + 1 else if (idx <= 0) 2 else idx - 1
                        // Index 1 stores multiplier 2 and index 2 stores 3; index 0 stores 0,
                        // which the label shows as "Off".
                        actions.onSetGameSetting(actions.gameKey, actions.gameSettings.copy(warpFrameMultiplier = when (next) { 1 -> 2; 2 -> 3; else -> 0 }))
                    },
                    { },
                    focusKey = focus.track(page, "warpFrameRow")
                )
                // Shown only while software smooth-motion is on.
                if (actions.gameSettings.softwareSmoothMotion) ValueRow(
                    stringResource(R.string.game_target_game_hz),
                    stringResource(R.string.game_target_game_hz_sub),
                    listOf(0, 60, 72, 90, 120, 144),
                    listOf(stringResource(R.string.game_smooth_target_auto), "60 Hz", "72 Hz", "90 Hz", "120 Hz", "144 Hz"),
                    when (val v = actions.gameSettings.targetGameHz) { 0 -> stringResource(R.string.game_smooth_target_auto); else -> "$v Hz" },
                    { step ->
                        val options = listOf(0, 60, 72, 90, 120, 144)
                        // A stored rate missing from the option list reads as index 0, the auto
                        // choice.
                        val idx = options.indexOf(actions.gameSettings.targetGameHz).coerceAtLeast(0)
                        // A back step adds size - 1 so the modulo never sees a negative number;
                        // from auto (index 0) a back step gives (0 + 5) % 6 = 5, which is 144, and
                        // a forward step from 144 wraps to auto.
                        val next = options[(idx + if (step > 0) 1 else options.size - 1) % options.size]
                        actions.onSetGameSetting(actions.gameKey, actions.gameSettings.copy(targetGameHz = next))
                    },
                    { },
                    focusKey = focus.track(page, "targetGameHzRow")
                )
                // Resetting the profile calls onRemoveGameApp with the current game key instead of
                // writing default settings.
                ActionButton(
                    stringResource(R.string.drawer_reset_profile),
                    stringResource(R.string.drawer_reset_profile_sub),
                    { actions.onRemoveGameApp(actions.gameKey) },
                    focusKey = focus.track(page, "reset_profile")
                )
            }
            ComponentsDrawerPage(host, actions, { focus.track(page, it) })
            // When actions.components is null, orEmpty passes an empty package list, so the
            // downloads group still renders.
            ComponentDownloadsDrawerGroup(host, actions.componentCatalog, actions.componentCatalogAt, actions.componentCatalogChecking, actions.components?.packages.orEmpty(), actions.componentDownloads, actions.onComponentCatalogRefresh, actions.onComponentDownload, { focus.track(page, it) })
        }
        SessionDrawerPage.HUD -> {
            // The HUD page is wholly delegated, with keys tagged by this page like the other
            // delegated groups.
            TaldeVikHudSettings(host, actions, { focus.track(page, it) })
        }
        SessionDrawerPage.SECOND_SCREEN -> {
            // The second screen page is wholly delegated to SecondScreenGroup with the same host,
            // actions and page-tagged focus keys.
            SecondScreenGroup(host, actions, { focus.track(page, it) })
        }
    }
}
