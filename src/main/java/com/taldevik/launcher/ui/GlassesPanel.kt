/*
 * Builds the Compose settings UI for the connected glasses, plus the on-screen shortcut and
 * recenter buttons. State comes from the `Glasses`, `VrControllers`, `HandTracking` and
 * `SpatialTracking` flows, read through `collectAsState`, so every emission recomposes the
 * affected rows. Each row's callback writes back through a setter on the same object, and the new
 * value then returns through the flow. `GlassesGroups` first derives how the picture is currently
 * shown (flat, virtual screen or stereo). It then uses those flags and the selected tab id from
 * `glassesTabs` to decide which groups appear. The overlay buttons share `padButtonColors`, so
 * both are tinted and react to presses the same way.
 */
package com.taldevik.launcher.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.glasses.Glasses
import com.taldevik.launcher.glasses.GlassesDisplayModes
import com.taldevik.launcher.glasses.GlassesCalibration
import com.taldevik.launcher.glasses.GlassesDisplayProfile
import com.taldevik.launcher.glasses.GlassesRendering
import com.taldevik.launcher.glasses.GlassesSettings
import com.taldevik.launcher.glasses.GlassesState
import com.taldevik.launcher.glasses.SpatialMeasurements
import com.taldevik.launcher.glasses.SpatialTracking
import com.taldevik.launcher.glasses.SpatialTrackingStatus
import com.taldevik.launcher.handtracking.HandTracking
import com.taldevik.launcher.input.VrControllers
import com.taldevik.launcher.session.SessionPrefs
import kotlin.math.round

/** The glasses state and settings, observed live. */
@Composable
fun rememberGlasses(): Pair<GlassesState, GlassesSettings> {
  // `collectAsState` with no initial value needs a StateFlow and starts from its current value, so
  // the first frame already has real data.
  val g by Glasses.state.collectAsState()
  // Read separately from the state, so a settings change alone also recomposes the caller.
  val settings by Glasses.settings.collectAsState()
  return g to settings
}

/** Stroke icon of a pair of glasses. */
val GlassesIcon: ImageVector by lazy {
  // Built once, on first access, and shared by every use; the 24×24 viewport matches the 24dp
  // default size, so one path unit is one dp at that size.
  ImageVector.Builder(name = "Glasses", defaultWidth = 24.dp, defaultHeight = 24.dp,
    viewportWidth = 24f, viewportHeight = 24f).addPath(
    pathData = PathBuilder().apply {
      // A single bar across the top at y = 10, used as the frame's brow.
      moveTo(2.5f, 10f); lineTo(21.5f, 10f)
      // The two lenses are one continuous stroke, running down the left lens, over the bridge,
      // which peaks at y = 11.6 between x 11.2 and 12.8, and up the right lens.
      moveTo(3.2f, 10f); lineTo(3.8f, 15.2f); quadTo(4f, 17f, 6f, 17f); lineTo(8.6f, 17f)
      quadTo(10.2f, 17f, 10.6f, 15.4f); lineTo(11.2f, 12.6f); quadTo(12f, 11.6f, 12.8f, 12.6f)
      lineTo(13.4f, 15.4f); quadTo(13.8f, 17f, 15.4f, 17f); lineTo(18f, 17f)
      quadTo(20f, 17f, 20.2f, 15.2f); lineTo(20.8f, 10f)
      // Two short strokes rise outward from the bar's ends as the temple arms.
      moveTo(2.5f, 10f); lineTo(1.8f, 7.6f)
      moveTo(21.5f, 10f); lineTo(22.2f, 7.6f)
    }.nodes,
    stroke = SolidColor(Color.Black), strokeLineWidth = 1.8f, strokeLineCap = StrokeCap.Round,
    strokeLineJoin = StrokeJoin.Round).build()
}

/**
 * Whether the glasses shortcut is shown. The value is read from the "session" preferences and
 * updated whenever that key changes.
 */
@Composable
fun rememberShowGlassesShortcut(): Boolean {
  val context = LocalContext.current
  // Keyed on the context, so a new Context starts a fresh state seeded from `SessionPrefs` rather
  // than keeping a stale value.
  val shown = remember(context) { mutableStateOf(SessionPrefs.showGlassesShortcut(context)) }
  // Keyed on the same context, so the listener is swapped whenever the state above is recreated,
  // and removed when this composable leaves.
  DisposableEffect(context) {
    val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)
    // Only this key triggers a re-read, and the new value is taken from `SessionPrefs`, not from
    // the prefs object the listener receives.
    val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
      if (key == "showGlassesShortcut") shown.value = SessionPrefs.showGlassesShortcut(context)
    }
    // SharedPreferences keeps only weak references to its listeners; the `onDispose` lambda
    // references this one, which keeps it reachable for as long as the effect lives.
    prefs.registerOnSharedPreferenceChangeListener(listener)
    onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
  }
  // Reading `.value` here subscribes the caller, so a preference change made anywhere recomposes
  // it.
  return shown.value
}

/** VR controller emulation settings. */
@Composable
fun VrControllerGroups(host: MenuHost, track: (String) -> Modifier = { Modifier }) {
  val context = LocalContext.current
  // Runs once each time this enters composition; until `load` updates the flow, the rows show
  // whatever `settings` already holds.
  LaunchedEffect(Unit) { VrControllers.load(context) }
  val c by VrControllers.settings.collectAsState()
  // The choice list follows the enum's declaration order.
  val emulate = VrControllers.Emulate.entries
  SettingsGroup(stringResource(R.string.vr_controllers_group), id = "vr-controllers") {
    ChoiceRow(host, "vr-emulate",
      stringResource(R.string.vr_controllers_emulate),
      stringResource(R.string.vr_controllers_emulate_hint),
      emulate.map {
        // `when` is an expression here, so it must cover every entry; a new `Emulate` value will
        // not compile until it gets a label.
        it to stringResource(when (it) {
          VrControllers.Emulate.OFF -> R.string.vr_controllers_off
          VrControllers.Emulate.INDEX -> R.string.vr_controllers_index
          VrControllers.Emulate.TOUCH -> R.string.vr_controllers_touch
          VrControllers.Emulate.VIVE -> R.string.vr_controllers_vive
        })
      },
      c.emulate, modifier = track("vr-emulate")) { VrControllers.setEmulate(context, it) }
    // Stick mapping only matters when something is emulated; `false` maps sticks to the game and
    // `true` to the hands.
    if (c.emulate != VrControllers.Emulate.OFF) ChoiceRow(host, "vr-sticks",
      stringResource(R.string.vr_controllers_sticks),
      stringResource(R.string.vr_controllers_sticks_hint),
      listOf(false to stringResource(R.string.vr_controllers_sticks_game),
        true to stringResource(R.string.vr_controllers_sticks_hands)),
      c.sticksMoveHands, modifier = track("vr-sticks")) { VrControllers.setSticksMoveHands(context, it) }
    // Read-only help text: OFF and VIVE have their own descriptions, and every other mode (INDEX,
    // TOUCH) shares the stick one. `maxLines` is raised to 6 to fit it.
    SettingsRow(stringResource(R.string.vr_controllers_buttons),
      stringResource(when (c.emulate) {
        VrControllers.Emulate.OFF -> R.string.vr_controllers_buttons_off
        VrControllers.Emulate.VIVE -> R.string.vr_controllers_buttons_vive
        else -> R.string.vr_controllers_buttons_stick
      }), maxLines = 6, trailing = { Icon(GlassesIcon, null, Modifier.size(20.dp)) })
  }
}

/** Tabs of the glasses panel as id to title, depending on what the glasses support. */
@Composable
fun glassesTabs(g: GlassesState): List<Pair<String, String>> = buildList {
  // Display is always the first tab, and tabs appear in the order they are added. The ids are the
  // `tab` values `GlassesGroups` checks.
  add("display" to stringResource(R.string.glasses_display))
  // The VR tab needs only a display, while tracking and hardware need control of the glasses.
  if (g.canControl || g.hasDisplay) add("vr" to stringResource(R.string.glasses_vr))
  if (g.canControl) {
    add("tracking" to stringResource(R.string.glasses_tracking))
    if (g.hardwareControls) add("hardware" to stringResource(R.string.glasses_hardware))
  }
}

/** Settings groups for the glasses, optionally limited to one tab. */
@Composable
fun GlassesGroups(host: MenuHost, g: GlassesState, s: GlassesSettings,
                   track: (String) -> Modifier = { Modifier },
                   onRecenter: (() -> Unit)? = null, inSession: Boolean = true,
                   usesGlassesArg: Boolean = inSession, steamVrRunning: Boolean = false,
                   tab: String? = null, steamVr: @Composable () -> Unit = {}) {
  // A null tab means every group is shown at once, in a single list.
  val showDisplay = tab == null || tab == "display"
  val showVr = tab == null || tab == "vr"
  val showTracking = tab == null || tab == "tracking"
  val showGlassesShortcut = rememberShowGlassesShortcut()
  // The picture mode depends on the stored choice, whether the glasses are in side-by-side mode,
  // and whether SteamVR is running. Every flag below is derived from it.
  val picture = GlassesRendering.picture(s, g.sbs, steamVrRunning)
  val usesGlasses = GlassesRendering.usesGlasses(g, usesGlassesArg, steamVrRunning)
  // Spatial tracking counts only when the glasses report it connected and the user has positional
  // tracking on.
  val spatial = g.spatialConnected && s.positionalTracking
  // With spatial tracking driving the SteamVR view, head tracking is forced on; the head-tracking
  // toggle then shows as on and is disabled.
  val spatialViewTracking = spatial && usesGlasses && steamVrRunning
  // Flat and duplicated pictures both show the plain screen, without a tracked virtual screen.
  val flatScreen = picture == GlassesRendering.Picture.FLAT || picture == GlassesRendering.Picture.DUPLICATED
  // Screen size and distance sliders apply only while the glasses show the virtual screen.
  val screenAdjustments = usesGlasses && picture == GlassesRendering.Picture.VIRTUAL_SCREEN
  val vrEye = usesGlasses && picture == GlassesRendering.Picture.STEREO
  // A tracked screen outside a session: glasses usable, game sent to them, and 3DoF screen on.
  val osScreen = !inSession && g.usable && s.gameOnGlasses && s.screen3dof
  // Recenter is offered only while head tracking is on and a tracked screen, or the
  // direct view under SteamVR, is shown.
  val showRecenter = onRecenter != null && s.headTracking &&
      (screenAdjustments || osScreen || (vrEye && steamVrRunning))
  // No tab check here, so when the conditions hold this quick action group heads every tab.
  if (g.canControl && onRecenter != null && showRecenter) {
    SettingsGroup(stringResource(R.string.glasses_quick_actions), primary = true, id = "vr-glasses-quick") {
      // The hint only applies to the tracked screens.
      ActionRow(stringResource(R.string.glasses_recenter),
        if (screenAdjustments || osScreen) stringResource(R.string.glasses_recenter_screen_hint) else null,
        stringResource(R.string.cardboard_recenter_button), onRecenter)
    }
  }
  // Connection and output state of the glasses, then the game and shortcut toggles.
  if (showDisplay) SettingsGroup(g.model, id = "vr-glasses") {
  // The experimental notice's text depends on whether the glasses support display mode control.
  if (g.experimental) SettingsRow(stringResource(R.string.glasses_control),
    stringResource(if (g.supportsDisplayModeControl) R.string.glasses_xreal_experimental
      else R.string.glasses_pro2_experimental), trailing = { Icon(GlassesIcon, null, Modifier.size(20.dp)) })
  // Output summary with the refresh rate rounded to whole hertz; for example, 59.94 is shown as
  // 60. It is null without a display, which hides the output rows below.
  val info = if (g.hasDisplay) stringResource(R.string.glasses_status,
    g.width, g.height, round(g.hz.toDouble()).toInt(),
    stringResource(if (g.sbs) R.string.glasses_mode_3d else R.string.glasses_mode_2d)) else null
  // Only the first matching status is shown, checked in order: no signal, not controllable,
  // permission being asked, not connected, then connected.
  if (g.noSignal) SettingsRow(stringResource(R.string.glasses_output),
    stringResource(R.string.glasses_no_signal), trailing = { Icon(GlassesIcon, null, Modifier.size(20.dp)) })
  else if (!g.controllable) {
    if (info != null) SettingsRow(stringResource(R.string.glasses_output), info,
      trailing = { Icon(GlassesIcon, null, Modifier.size(20.dp)) })
    // A concrete control error from the glasses takes the place of the generic message.
    SettingsRow(stringResource(R.string.glasses_control),
      g.controlError ?: stringResource(R.string.glasses_no_control),
      trailing = { Icon(GlassesIcon, null, Modifier.size(20.dp)) })
  } else if (g.permission == Glasses.Permission.ASKING) {
    SettingsRow(stringResource(R.string.glasses_control), stringResource(R.string.glasses_asking),
      trailing = { Icon(GlassesIcon, null, Modifier.size(20.dp)) })
  } else if (!g.connected) {
    // Offers to request control; the text says whether permission was denied before, unless a
    // control error is known.
    ActionRow(stringResource(R.string.glasses_control),
      g.controlError ?: stringResource(if (g.permission == Glasses.Permission.DENIED) R.string.glasses_denied
        else R.string.glasses_allow_hint),
      stringResource(R.string.glasses_allow), { Glasses.requestControl() })
  } else {
    if (info != null) SettingsRow(stringResource(R.string.glasses_output), info,
      trailing = { Icon(GlassesIcon, null, Modifier.size(20.dp)) })
  }
  // The game toggle is always shown in the display group, whatever the connection state.
  ToggleRow(host, "glasses-game",
    stringResource(R.string.glasses_game_on),
    stringResource(R.string.glasses_game_on_hint),
    s.gameOnGlasses, modifier = track("glasses-game")) { Glasses.setGameOnGlasses(it) }
  // The shortcut toggle is offered only inside a session; its state comes from
  // `rememberShowGlassesShortcut`, so a change here updates it through the preference listener.
  if (inSession) {
    val context = LocalContext.current
    ToggleRow(host, "glasses-shortcut",
      stringResource(R.string.glasses_show_shortcut),
      stringResource(R.string.glasses_show_shortcut_hint),
      showGlassesShortcut, modifier = track("glasses-shortcut")) {
      SessionPrefs.setShowGlassesShortcut(context, it)
    }
  }
  }
  // After a failed switch to 3D, a retry is offered in place of the toggle.
  if (showDisplay && g.canControl && g.supportsDisplayModeControl &&
    (inSession || g.sbs || g.sbsSupport == -1))
    // Shown in a session, or while already in 3D, or after a failed switch (`sbsSupport == -1`).
    // Outside a session in 2D with no failure the group is hidden.
    SettingsGroup(stringResource(R.string.glasses_display_mode), id = "vr-glasses-mode") {
      // A retry always asks for 3D, since this branch only runs after 3D failed and the glasses
      // are still in 2D.
      if (g.sbsSupport == -1 && !g.sbs) ActionRow(stringResource(R.string.glasses_3d),
        stringResource(R.string.glasses_3d_failed),
        stringResource(R.string.stores_dl_retry), { Glasses.set3d(true) })
      else ToggleRow(host, "glasses-3d",
        stringResource(R.string.glasses_3d),
        stringResource(R.string.glasses_3d_hint),
        g.sbs, modifier = track("glasses-3d")) { Glasses.set3d(it) }
    }
  // In a session only the current profile is offered; otherwise both 2D and 3D.
  if (showDisplay && g.canControl && g.supportsDisplayModeControl) {
    // In a session only the profile matching the current mode is listed. Outside one, both
    // profiles are listed in order: 2D first, then 3D.
    val profiles = if (inSession) listOf(GlassesDisplayModes.profile(g.sbs, false))
    else listOf(GlassesDisplayProfile.TWO_D, GlassesDisplayProfile.THREE_D)
    profiles.forEach { profile ->
      val title = stringResource(if (profile == GlassesDisplayProfile.TWO_D) R.string.glasses_output_2d
        else R.string.glasses_output_3d)
      // The group id comes from the enum name in lower case; for example, `TWO_D` gives
      // "vr-glasses-output-two_d".
      SettingsGroup(title, id = "vr-glasses-output-${profile.name.lowercase()}") {
        GlassesResolutionRow(host, g, s, profile, track)
        // The refresh rate appears only under the profile matching the current mode, so outside a
        // session only one of the two groups gets it.
        if ((profile == GlassesDisplayProfile.THREE_D) == g.sbs) GlassesRefreshRow(host, g, s, track)
      }
    }
  }
  // How the picture is shown: auto, as a screen, or side by side.
  if (showDisplay && (g.canControl || g.hasDisplay)) SettingsGroup(stringResource(R.string.glasses_picture_group), id = "vr-glasses-picture") {
    // Values stored in `picture3d`: 0 is auto, 1 is the virtual screen, and 2 is side by side.
    ChoiceRow(host, "glasses-picture",
      stringResource(R.string.glasses_picture),
      stringResource(R.string.glasses_picture_hint),
      listOf(0 to stringResource(R.string.glasses_picture_auto),
        1 to stringResource(R.string.glasses_picture_screen),
        2 to stringResource(R.string.glasses_picture_sbs)),
      s.picture3d, modifier = track("glasses-picture")) { Glasses.setPicture3d(it) }
    // The label reads 6DoF when spatial positional tracking is active; the stored setting is the
    // same `screen3dof` flag either way.
    if (g.canControl && g.supportsScreen3dof) ToggleRow(host, "glasses-3dof",
      stringResource(if (g.spatialConnected && s.positionalTracking) R.string.glasses_6dof
        else R.string.glasses_3dof),
      stringResource(R.string.glasses_3dof_hint),
      s.screen3dof, modifier = track("glasses-3dof")) { Glasses.set3dof(it) }
    // Explain why the virtual screen is not in use, or offer to switch to it.
    if (!inSession) SettingsRow(stringResource(R.string.glasses_picture_screen),
      stringResource(R.string.glasses_screen_app_wide), trailing = { Icon(GlassesIcon, null, Modifier.size(20.dp)) })
    else if (!usesGlasses) SettingsRow(stringResource(R.string.glasses_picture_screen),
      stringResource(R.string.glasses_screen_no_output), trailing = { Icon(GlassesIcon, null, Modifier.size(20.dp)) })
    else if (flatScreen) ActionRow(stringResource(R.string.glasses_picture_screen),
      stringResource(R.string.glasses_screen_flat_hint),
      stringResource(R.string.glasses_screen_use), { Glasses.setPicture3d(1) })
    else if (vrEye) SettingsRow(stringResource(R.string.glasses_picture_screen),
      stringResource(if (steamVrRunning) R.string.glasses_screen_direct_hint else R.string.glasses_screen_sbs_hint),
      trailing = { Icon(GlassesIcon, null, Modifier.size(20.dp)) })
    // Outside a session the sliders show for any choice except side by side, so the screen can be
    // set up before a game starts.
    if (screenAdjustments || (!inSession && s.picture3d != 2)) {
      // Stored in tenths and passed divided by 10 to the formatter, so 25 is formatted from 2.5;
      // the range allows 0.5 to 6.0.
      SliderRow(stringResource(R.string.glasses_screen_size), null,
        s.screenWidthDm, 5..60, step = 1,
        format = { SpatialMeasurements.distance(it / 10f) },
        modifier = track("glasses-width")) { Glasses.setScreenWidthDm(it) }
      // Same tenths scale as the size, from 0.5 up to 10.0.
      SliderRow(stringResource(R.string.glasses_screen_distance), null,
        s.screenDistanceDm, 5..100, step = 1,
        format = { SpatialMeasurements.distance(it / 10f) },
        modifier = track("glasses-distance")) { Glasses.setScreenDistanceDm(it) }
    }
  }
  // The caller's SteamVR content comes first in this group, before the glasses' own VR settings.
  if (showVr && (g.canControl || g.hasDisplay)) SettingsGroup(stringResource(R.string.cardboard_steamvr), id = "vr-glasses-steamvr") {
    steamVr()
    if (g.supportsDisplayModeControl) ToggleRow(host, "glasses-auto3d",
      stringResource(R.string.glasses_auto3d),
      stringResource(R.string.glasses_auto3d_hint),
      s.auto3d, modifier = track("glasses-auto3d")) { Glasses.setAuto3d(it) }
    // Resolution of the VR profile; its refresh rate only while SteamVR runs in a tab.
    if (g.canControl && g.supportsDisplayModeControl) {
      GlassesResolutionRow(host, g, s, GlassesDisplayProfile.VR, track)
      // The VR refresh rate shows only while SteamVR runs and a single tab is shown, not in the
      // full list.
      if (steamVrRunning && tab != null) GlassesRefreshRow(host, g, s, track)
    }
    // Field of view in whole degrees, from 24 to 90.
    SliderRow(stringResource(R.string.glasses_vr_fov),
      stringResource(R.string.glasses_vr_fov_hint),
      s.vrFovDeg, 24..90, step = 1, format = { "$it°" },
      modifier = track("glasses-vr-fov")) { Glasses.setVrFovDeg(it) }
  }
  if (showTracking && g.canControl) {
    SettingsGroup(stringResource(R.string.glasses_head_tracking), id = "vr-glasses-tracking") {
      // Pick the hint for the tracking that is actually in effect.
      val tracking = when {
        inSession && !usesGlasses -> R.string.glasses_screen_no_output
        spatialViewTracking -> R.string.glasses_head_tracking_spatial_vr_hint
        spatial -> R.string.glasses_head_tracking_spatial_hint
        inSession && flatScreen -> R.string.glasses_tracking_flat_hint
        inSession && vrEye && !steamVrRunning -> R.string.glasses_tracking_sbs_hint
        else -> R.string.glasses_head_tracking_hint
      }
      // While spatial view tracking forces tracking, the toggle reads on and is disabled, so the
      // stored `headTracking` value is left untouched.
      ToggleRow(host, "glasses-tracking",
        stringResource(R.string.glasses_head_tracking),
        stringResource(tracking),
        checked = s.headTracking || spatialViewTracking, enabled = !spatialViewTracking, modifier = track("glasses-tracking")) { Glasses.setHeadTracking(it) }
    }
    // Collected only while this tab's content is composed, so calibration updates recompose only
    // when it is visible.
    val calibration by Glasses.calibration.collectAsState()
    if (calibration.supported) SettingsGroup(stringResource(R.string.glasses_calibration), id = "vr-glasses-calibration") {
      // The extra recenter calls the panel's `onRecenter` when one was given and does nothing
      // otherwise.
      GlassesCalibrationControls(calibration,
        recenter = { Glasses.recenter() },
        calibrate = { Glasses.calibrate() },
        reset = { Glasses.resetCalibration() },
        auxiliaryRecenter = { onRecenter?.invoke() })
    }
  }
  // Hardware controls need a selected hardware tab, or no tab, as well as glasses that report
  // hardware controls.
  if ((tab == null || tab == "hardware") && g.canControl && g.hardwareControls)
    SettingsGroup(stringResource(R.string.glasses_hardware), id = "vr-glasses-hardware") {
      GlassesHardwareContent(g, host, track)
    }
  // Hand tracking settings are loaded once for the camera tracking group below.
  val context = LocalContext.current
  // Collected outside the tab check below, so hand settings are observed and loaded on every tab,
  // even when the camera group is hidden.
  val hand by HandTracking.settings.collectAsState()
  // Loads the hand settings once when this enters composition; the camera group below appears only
  // after they report usable.
  LaunchedEffect(Unit) { HandTracking.load(context) }
  // Both the experimental spatial group and the camera group belong to the tracking tab and need
  // control of the glasses.
  if ((tab == null || tab == "tracking") && g.canControl) {
  if (g.spatialConnected) SettingsGroup(stringResource(R.string.glasses_experimental), id = "vr-glasses-experimental") {
    val status by SpatialTracking.status.collectAsState()
    ToggleRow(host, "glasses-position",
      stringResource(R.string.glasses_position),
      stringResource(R.string.glasses_position_hint),
      s.positionalTracking, modifier = track("glasses-position")) { Glasses.setPositionalTracking(it) }
    // Every row below needs positional tracking on; with it off, only the position and Joy-Con
    // toggles remain.
    if (s.positionalTracking) {
      SettingsRow(stringResource(R.string.glasses_tracking_status),
        status.message, trailing = { Icon(GlassesIcon, null, Modifier.size(20.dp)) })
      // Eye height in centimetres from 50 to 250, formatted by `SpatialMeasurements.height`.
      SliderRow(stringResource(R.string.glasses_eye_height), null,
        s.eyeHeightCm, 50..250, step = 1,
        format = SpatialMeasurements::height,
        modifier = track("glasses-eye-height")) { Glasses.setEyeHeight(it) }
      ActionRow(stringResource(R.string.glasses_floor), null, stringResource(R.string.glasses_floor_set),
        { Glasses.setFloor() })
      HandCalibrationStatus(status)
      ActionRow(stringResource(R.string.glasses_spatial_setup),
        stringResource(R.string.glasses_spatial_setup_hint),
        stringResource(R.string.glasses_spatial_open), {
        // An explicit intent started with the composition's context opens the spatial tracking
        // screen.
        context.startActivity(Intent(context,
          SpatialTrackingActivity::class.java))
      })
      ToggleRow(host, "glasses-hands",
        stringResource(R.string.glasses_hands),
        stringResource(R.string.glasses_hands_hint),
        s.handControllers, modifier = track("glasses-hands")) {
        Glasses.setHandControllers(it)
      }
      // Steadier aiming only applies to hand controllers, so it is hidden while they are off.
      if (s.handControllers) ToggleRow(host, "glasses-steady-hand-aim",
        stringResource(R.string.glasses_steady_hand_aim),
        stringResource(R.string.glasses_steady_hand_aim_hint),
        s.steadyHandAim, modifier = track("glasses-steady-hand-aim")) {
        Glasses.setSteadyHandAim(it)
      }
    }
    // The Joy-Con toggle stays visible but disabled until positional tracking is on, and its hint
    // says why.
    ToggleRow(host, "glasses-joycons",
      stringResource(R.string.glasses_joycons),
      stringResource(if (s.positionalTracking)
        R.string.glasses_joycons_hint else R.string.glasses_joycons_requires_position),
      s.joyConTracking, enabled = s.positionalTracking,
      modifier = track("glasses-joycons")) { Glasses.setJoyConTracking(it) }
  }
  // Hand tracking from the phone camera, when it is available.
  if (hand.usable) SettingsGroup(stringResource(R.string.phone_camera_tracking_group), id = "vr-hand-camera") {
    // The camera group asks for camera permission itself, so it appears only when hand tracking
    // reports the camera usable.
    HandCameraContent(host, track, inSession)
  }
  }
}

/** Resolution choice for one display profile; an unknown stored choice shows as automatic. */
@Composable
private fun GlassesResolutionRow(host: MenuHost, g: GlassesState, s: GlassesSettings,
                                 profile: GlassesDisplayProfile, track: (String) -> Modifier) {
  // Exhaustive over the three profiles, so a new profile needs its own title before this compiles.
  val title = when (profile) {
    GlassesDisplayProfile.TWO_D -> R.string.glasses_resolution_2d
    GlassesDisplayProfile.THREE_D -> R.string.glasses_resolution_3d
    GlassesDisplayProfile.VR -> R.string.glasses_resolution_vr
  }
  // The empty choice reads "inherit" for the VR profile and "auto" for the others.
  val auto = stringResource(if (profile == GlassesDisplayProfile.VR) R.string.glasses_resolution_inherit
    else R.string.glasses_resolution_auto)
  // The empty key always comes first as the automatic choice, followed by each resolution the
  // glasses report, in their order.
  val options = listOf("" to auto) + g.resolutions.map { it.key to "${it.width} × ${it.height}" }
  val choice = GlassesDisplayModes.choice(s, profile)
  val id = "glasses-resolution-${profile.name.lowercase()}"
  // A stored key missing from the offered list, such as a resolution these glasses do not report,
  // shows as the empty automatic choice. The row is disabled while a 3D switch is in progress.
  ChoiceRow(host, id,
    stringResource(title),
    stringResource(R.string.glasses_resolution_hint),
    options, choice.takeIf { c -> options.any { it.first == c } } ?: "",
    enabled = !g.switching3d, modifier = track(id)) { Glasses.setResolution(profile, it) }
}

/** Refresh rate choice; a single available rate is shown as plain text. */
@Composable
private fun GlassesRefreshRow(host: MenuHost, g: GlassesState, s: GlassesSettings,
                              track: (String) -> Modifier) {
  // Each rate is both the stored value and, with " Hz" added, its label.
  val rates = GlassesRendering.refreshRates(s, g).map { it to "$it Hz" }
  // The 30 Hz hint appears only when the glasses support it and the game is not sent to them.
  val hint = if (g.supports30Hz && !s.gameOnGlasses) stringResource(R.string.glasses_refresh_30_hint) else null
  val title = stringResource(if (g.sbs) R.string.glasses_3d_refresh else R.string.glasses_refresh)
  // A picker appears only when there is something to choose; a single rate is shown as text.
  if (rates.size > 1) {
    val id = if (g.sbs) "glasses-3d-hz" else "glasses-hz"
    ChoiceRow(host, id, title, hint, rates, GlassesRendering.outputHz(s, g),
      enabled = !g.switching3d, modifier = track(id)) {
      // In 3D the side-by-side rate is stored, and in 2D the normal rate, matching the id chosen
      // above.
      if (g.sbs) Glasses.setSbsHz(it) else Glasses.setRefreshHz(it)
    }
  } else {
    // Expects exactly one rate here, since `single()` throws on an empty list. When the 30 Hz hint
    // exists, it replaces the rate text.
    SettingsRow(title, hint ?: "${rates.single().first} Hz",
      trailing = { Icon(GlassesIcon, null, Modifier.size(20.dp)) })
  }
}

/** Background and foreground colours of the pad-style buttons, brighter while pressed. */
private fun padButtonColors(tint: Int, opacity: Int, pressed: Boolean): Pair<Color, Color> {
  // The tint is an ARGB int; only its colour channels are used below, and its own alpha is
  // dropped.
  val base = Color(tint)
  // Opacity is a percentage clamped to 0..100; for example, 150 becomes 1.0 and 40 becomes 0.4.
  val alpha = opacity.coerceIn(0, 100) / 100f
  val fillAlpha = if (pressed) 230 else 150
  val rippleAlpha = if (pressed) 0.70f else 0.25f
  // Moves each channel of the given colour toward white by `amount`; for example, red 0.2 at
  // amount 0.25 becomes 0.2 + 0.8 × 0.25 = 0.4.
  fun Color.over(base: Color, amount: Float) = Color(
    red = base.red + (1f - base.red) * amount,
    green = base.green + (1f - base.green) * amount,
    blue = base.blue + (1f - base.blue) * amount,
    alpha = amount)
  // The background is the tint darkened to 12% at a fixed alpha of 190/255, unaffected by opacity
  // or press. The foreground's alpha is replaced by fillAlpha × opacity / 255, giving 150/255 ≈
  // 0.59 at rest and 230/255 ≈ 0.90 pressed at full opacity.
  return Color(base.red * 0.12f, base.green * 0.12f, base.blue * 0.12f, 190f / 255f) to
    base.over(base, rippleAlpha).copy(alpha = (fillAlpha * alpha) / 255f)
}

/** Round glasses shortcut near the bottom edge, placed by slot (negative: right of the centre). */
@Composable
fun GlassesCornerButton(slot: Int, tint: Int, opacity: Int, onClick: () -> Unit) {
  val density = LocalDensity.current
  BoxWithConstraints(Modifier
    .fillMaxSize()
    .windowInsetsPadding(WindowInsets.displayCutout)) {
    // The offset subtracts half of this 36dp size, so `x` and the bottom inset place the button's
    // centre.
    val size = 36.dp
    // Negative slots sit 56dp right of the centre; others step 56dp from a 34dp start, so slot 2
    // is centred at 146dp.
    val x = if (slot < 0) maxWidth / 2 + 56.dp else 34.dp + 56.dp * slot
    // Negative slots sit 44dp above the bottom and the others 34dp, measured to the centre.
    val bottomInset = if (slot < 0) 44.dp else 34.dp
    // The interaction source is passed to `clickable` so its pressed state drives the colours.
    // Because `indication` is null, that colour change is the only press feedback.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val (background, foreground) = padButtonColors(tint, opacity, pressed)
    Box(
      Modifier
        .offset { IntOffset(with(density) { (x - 18.dp).roundToPx() },
            with(density) { (maxHeight - bottomInset - 18.dp).roundToPx() }) }
        .size(size)
        .clip(CircleShape)
        .background(background)
        .border(1.5.dp, foreground, CircleShape)
        .focusGlide(CircleShape)
        .clickable(interactionSource = interaction, indication = null,
          role = Role.Button, onClick = onClick)
        .testTag("glasses-button"),
      contentAlignment = Alignment.Center) {
        // The content description names the button for accessibility, and the icon is drawn in the
        // foreground colour.
        Icon(GlassesIcon, stringResource(R.string.glasses_open), Modifier.size(22.dp), foreground)
      }
  }
}

/** Recenter button at the top, with an optional second button for recentering the Joy-Cons. */
@Composable
fun GlassesRecenterButton(tint: Int, opacity: Int, onRecenterJoyCons: (() -> Unit)? = null,
  onClick: () -> Unit) {
  // Fills the screen and places its row at the top centre, 12dp below any display cutout.
  Box(
    Modifier
      .fillMaxSize()
      .windowInsetsPadding(WindowInsets.displayCutout)
      .padding(top = 12.dp),
    contentAlignment = Alignment.TopCenter) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      GlassesRecenterAction(stringResource(R.string.glasses_recenter_button), "glasses-recenter",
        tint, opacity, onClick)
      // The Joy-Con button appears only when a callback is given, 8dp after the main one.
      onRecenterJoyCons?.let { GlassesRecenterAction(stringResource(R.string.glasses_recenter_joycons_button),
        "glasses-recenter-joycons", tint, opacity, it) }
    }
  }
}

/**
 * Pill-shaped button sharing the corner button's colours and press feedback; its width follows the
 * text plus 18dp padding on each side.
 */
@Composable
private fun GlassesRecenterAction(title: String, tag: String, tint: Int, opacity: Int, onClick: () -> Unit) {
  val interaction = remember { MutableInteractionSource() }
  val pressed by interaction.collectIsPressedAsState()
  val (background, foreground) = padButtonColors(tint, opacity, pressed)
  // 50 means 50 percent of the height, so the ends are full semicircles.
  val shape = RoundedCornerShape(50)
  Box(Modifier
    .height(36.dp)
    .clip(shape)
    .background(background)
    .border(1.5.dp, foreground, shape)
    .focusGlide(shape)
    .clickable(interactionSource = interaction, indication = null,
      role = Role.Button, onClick = onClick)
    .padding(horizontal = 18.dp)
    .testTag(tag),
    contentAlignment = Alignment.Center) {
      Text(title, color = foreground, fontSize = 14.sp)
    }
}

/** Head-tracking calibration: its state, start, reset and recenter. */
@Composable
private fun GlassesCalibrationControls(
  calibration: GlassesCalibration,
  recenter: () -> Unit,
  calibrate: () -> Unit,
  reset: () -> Unit,
  auxiliaryRecenter: () -> Unit,
) {
  // Progress is scaled by 100 and rounded, so 0.427 shows as "43%". The running state takes
  // precedence over the calibrated one.
  val state = when {
    calibration.running -> stringResource(R.string.glasses_calibration_collecting) +
      " ${round(calibration.progress * 100f).toInt()}%"
    calibration.calibrated -> stringResource(R.string.glasses_calibration_done)
    else -> stringResource(R.string.glasses_calibration_hint)
  }
  SettingsRow(stringResource(R.string.glasses_calibration), state,
    trailing = { Icon(GlassesIcon, null, Modifier.size(20.dp)) })
  // Starting is disabled while a calibration is collecting, so two runs cannot overlap.
  ActionRow(stringResource(R.string.glasses_calibration_start),
    stringResource(R.string.glasses_calibration_instructions),
    stringResource(R.string.glasses_calibration_open), calibrate, enabled = !calibration.running)
  // Recentering also recenters whatever else follows the head, such as the screen.
  ActionRow(stringResource(R.string.glasses_recenter), null,
    stringResource(R.string.glasses_recenter_button), { recenter(); auxiliaryRecenter() })
  // A reset is offered only once a calibration exists.
  if (calibration.calibrated) ActionRow(stringResource(R.string.glasses_calibration_reset),
    stringResource(R.string.glasses_calibration_reset_hint),
    stringResource(R.string.glasses_calibration_reset_button), reset)
}

/** Hardware controls of the glasses: the brightness of their display. */
@Composable
private fun GlassesHardwareContent(g: GlassesState, host: MenuHost, track: (String) -> Modifier) {
  // The `brightnessMax > 0` guard also keeps the percentage from dividing by zero. Integer
  // division rounds down, so 3 of 7 shows as 42%.
  if (g.brightnessMax > 0) SliderRow(stringResource(R.string.glasses_brightness), null,
    g.brightness, 0..g.brightnessMax, step = 1,
    format = { "${it * 100 / g.brightnessMax}%" },
    modifier = track("glasses-brightness")) { Glasses.setBrightness(it) }
}

/** Whether the hand controllers can be used yet: they need the spatial tracking to run. */
@Composable
private fun HandCalibrationStatus(status: SpatialTrackingStatus) {
  // Hand controllers are reported verified only while spatial tracking is tracking; otherwise
  // calibration is shown as required.
  if (status.tracking) SettingsRow(stringResource(R.string.glasses_hands_group),
    stringResource(R.string.glasses_hands_calibration_verified),
    trailing = { Icon(GlassesIcon, null, Modifier.size(20.dp)) })
  else SettingsRow(stringResource(R.string.glasses_hands_calibration_required),
    stringResource(R.string.glasses_hands_calibration_required_hint),
    trailing = { Icon(GlassesIcon, null, Modifier.size(20.dp)) })
}

/** Hand tracking through the phone's camera: on/off, and which camera when there are several. */
@Composable
private fun HandCameraContent(host: MenuHost, track: (String) -> Modifier, inSession: Boolean) {
  val context = LocalContext.current
  // Collected here as well, so the launcher callback and the rows read the same current values.
  val hand by HandTracking.settings.collectAsState()
  // The camera permission's answer stores the choice: granted turns tracking on, refused off.
  val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
    HandTracking.refreshPermission(context)
    // The permission state is refreshed first, so `allow` and later rows see the new grant;
    // `allow` keeps the currently chosen side, which may be null.
    if (granted) HandTracking.allow(context, hand.side) else HandTracking.decline(context)
  }
  // This group shows only with glasses under control: asked once, unprompted.
  LaunchedEffect(hand.asked, hand.usable) {
    // Re-checked whenever the asked flag or usability changes; `shouldAsk` decides whether to
    // prompt.
    if (HandTracking.shouldAsk(hand, headset = true)) ask.launch(Manifest.permission.CAMERA)
  }
  // In a session the row carries an extra hint; outside one it has none.
  ToggleRow(host, "hand-camera",
    stringResource(R.string.phone_camera_tracking_setting),
    if (inSession) stringResource(R.string.glasses_screen_next_session) else null,
    hand.enabled, modifier = track("hand-camera")) {
    // Turning on without permission only launches the request, and the grant callback enables
    // tracking through `allow`. Turning off, or on with permission, stores the value directly.
    if (it && !hand.permitted) ask.launch(Manifest.permission.CAMERA) else HandTracking.setEnabled(context, it)
  }
  // Sides are listed sorted, with the first letter capitalised for display (for example, "back"
  // shows as "Back"). With no stored side, the first sorted side is shown as selected.
  if (hand.enabled && hand.sides.size > 1) ChoiceRow(host, "hand-camera-side",
    stringResource(R.string.cardboard_source), null,
    hand.sides.sorted().map { it to it.replaceFirstChar { c -> c.uppercase() } },
    hand.side ?: hand.sides.sorted().first(),
    modifier = track("hand-camera-side")) { HandTracking.setSide(context, it) }
}
