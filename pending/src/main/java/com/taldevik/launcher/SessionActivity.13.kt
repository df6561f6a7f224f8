package com.taldevik.launcher

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.SurfaceHolder
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldevik.launcher.core.Downloader
import com.taldevik.launcher.glasses.GlassesScreen
import com.taldevik.launcher.hud.TaldeVikHudConfig
import com.taldevik.launcher.input.DirectTouchHold
import com.taldevik.launcher.input.GestureTouchStreamGate
import com.taldevik.launcher.input.HeldInput
import com.taldevik.launcher.input.PenStream
import com.taldevik.launcher.input.PhysicalShortcutRouter
import com.taldevik.launcher.input.PhysicalShortcuts
import com.taldevik.launcher.input.ScrollTouchGestures
import com.taldevik.launcher.input.TouchpadGestures
import com.taldevik.launcher.input.TwoFingerGestures
import com.taldevik.launcher.runtime.DesktopCatalog
import com.taldevik.launcher.runtime.LinuxRuntimeInstaller
import com.taldevik.launcher.session.LoadingState
import com.taldevik.launcher.session.SessionArtifacts
import com.taldevik.launcher.session.SessionEvents
import com.taldevik.launcher.session.SessionPaths
import com.taldevik.launcher.session.SessionPhase
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.session.xr.XrMenuHost
import com.taldevik.launcher.ui.AgentPetHost
import com.taldevik.launcher.wayland.CompositorHost
import com.taldevik.launcher.wayland.HdrSupport
import com.taldevik.launcher.wayland.WaylandCompositor
import java.io.File

class SessionActivity : ComponentActivity(), SurfaceHolder.Callback, AgentPetHost, XrMenuHost {
  companion object {
    // The one install worker currently allowed to deliver a UI result.
    @Volatile private var activeInstallWorker: Any? = null

    private lateinit var RUNTIME_LINES: PackageLines
    private lateinit var DESKTOP_LINES: PackageLines
    private lateinit var PROTON_LINES: PackageLines
  }

  private var avoidNotch = false
  private lateinit var directTouchHold: DirectTouchHold
  private var glassesScreen: GlassesScreen? = null
  internal lateinit var loading: LoadingState
  private lateinit var scrollTouch: ScrollTouchGestures
  private var steamVrSeenRunning = false
  private lateinit var touchpad: TouchpadGestures
  private lateinit var twoFingerGestures: TwoFingerGestures
  internal val heldButtons = HeldInput()
  private val physicalShortcuts = PhysicalShortcutRouter()
  private var routedTouchMode: String? = null
  private val penStream = PenStream()
  private val gestureTouchStreamGate = GestureTouchStreamGate()
  internal val uiHandler = Handler(Looper.getMainLooper())
  private var localInstalling = false

  private fun readPrefs() {
    val context: Context = this
    pipAutoEnter = SessionPrefs.pipAutoEnter(context)
    unfoldedControls = SessionPrefs.unfoldedControls(context)
    unfoldedControlsWithController = SessionPrefs.unfoldedControlsWithController(context)
    picturePosition = SessionPrefs.picturePosition(context, picturePortrait())
    integerScaling = SessionPrefs.integerScaling(context)
    avoidNotch = SessionPrefs.avoidNotch(context)
    // The notch inset depends on avoidNotch, so it is applied right after that value is read.
    applyNotchInset()
    hudOn = SessionPrefs.hudEnabled(context)
    gpuClockPin = gpuClockHeld()
    blackFrameInsertion = SessionPrefs.blackFrameInsertion(context)
    hdrWanted = SessionPrefs.hdr(context, hdrPrefMode())
    // HDR counts as available only when the probe reports no reason against it.
    hdrAvailable = HdrSupport.probe(context, glassesScreen?.display).reason == null
    hudConfig = TaldeVikHudConfig.load(context)
    hudColor = SessionPrefs.hudColor(context)
    hudOpacity = SessionPrefs.hudOpacity(context)
    upscaler = SessionPrefs.screenEffectsUpscaler(context, screenEffectsProfileIdForTarget(screenEffectsTarget))
    upscaleSharpness = SessionPrefs.upscaleSharpness(context)
    effects = SessionPrefs.screenEffects(context, screenEffectsProfileIdForTarget(screenEffectsTarget))
    applyCardboard(SessionPrefs.cardboard(context))
    // A saved pre-SteamVR cardboard source means the picture was already switched for SteamVR.
    if (SessionPrefs.cardboardSourceBeforeSteamVr(context) >= 0 && !steamVrSwitchedPicture) {
      steamVrSwitchedPicture = true
      steamVrSeenRunning = true
    }
    textureAnisotropy = SessionPrefs.textureAnisotropy(context)
    textureLodBias = SessionPrefs.textureLodBias(context)
    val mode = SessionPrefs.touchMode(context)
    if (touchMode != mode) {
      // Drop every gesture in flight before switching touch modes.
      cancelPen()
      if (::touchpad.isInitialized) touchpad.cancel()
      if (::directTouchHold.isInitialized) directTouchHold.cancel()
      if (::twoFingerGestures.isInitialized) twoFingerGestures.cancel()
      if (::scrollTouch.isInitialized) scrollTouch.cancel()
      // The native touch call and button releases are only sent once the compositor has started.
      if (CompositorHost.isStarted) {
        WaylandCompositor.nativeSendTouch(3, -1, 0, 0)
        // Release BTN_LEFT, BTN_RIGHT and BTN_MIDDLE.
        for (button in listOf(272, 273, 274)) heldButtons.set(1, button, false)
      }
      // The cursor stays visible only in a touchpad mode.
      if (mode == "off" || !usingTouchpad()) cursorVisible = false
    }
    touchMode = mode
    val pen = SessionPrefs.pen(context)
    // A change in pen settings ends any stroke in progress before the new settings apply.
    if (penSettings != pen) cancelPen()
    penSettings = pen
    penStream.sideButton = pen.button
    if (!penSeen && (SessionPrefs.penSeen(context) || PenStream.penConnected())) notePenSeen()
    val effectiveMode = effectiveTouchMode()
    // The gesture gate is compared with the last routed mode, not the raw pref, so it resets only
    // when the effective routing changes.
    if (routedTouchMode != effectiveMode) gestureTouchStreamGate.reset()
    routedTouchMode = effectiveMode
    requestRelativeMouse()
    loadFrameGenFor(frameGenTargetGameId())
    fexPreset = SessionPrefs.fexPreset(context)
    suspendPolicy = SessionPrefs.suspendPolicy(context, SessionState.mode)
    steamDownloadsInBackground = SessionPrefs.steamDownloadsInBackground(context)
    oscMode = SessionPrefs.oscMode(context, SessionState.mode == "steam")
    oscRearButtons = SessionPrefs.oscRearButtons(context)
    oscTrackpads = SessionPrefs.oscTrackpads(context)
    backHold = SessionPrefs.backHold(context)
    dockedMenuController = SessionPrefs.dockedMenuController(context)
    sessionOrientation = SessionPrefs.orientation(context, SessionState.mode)
    dualScreenSessionMode = SessionPrefs.dualScreenSessionMode(context)
    backActionsInverted = SessionPrefs.backActionsInverted(context)
    physicalShortcuts.bindings = PhysicalShortcuts.read(context)
    backDoubleTapMs = SessionPrefs.backDoubleTapMs(context)
    lowLatency = SessionPrefs.lowLatency(context)
    evdevMouseOn = SessionPrefs.evdevMouse(context)
    // Turning evdev mouse off also releases any mouse already taken.
    if (!evdevMouseOn) releaseEvdevMouse()
    directCursorOn = SessionPrefs.directCursor(context)
    padType = SessionPrefs.steamController(context)
  }

  /**
   * True from the moment this activity starts an install, even before the shared state shows a
   * component.
   */
  private val installingRuntime: Boolean
    get() = localInstalling || SessionState.installing != null

  internal var repairOffered by mutableStateOf(false)
    private set

  private fun installThenStart(runtime: Boolean, desktop: Boolean, proton: Boolean = false, resume: Boolean = false) {
    // A pending stop blocks any new worker; the shared install state is left untouched.
    if (SessionState.stopRequested) return
    val worker = Any()
    // Each call mints a fresh token, so an older worker that finishes late can still post its
    // result but no longer clears SessionState.installing.
    activeInstallWorker = worker
    localInstalling = true
    SessionState.installing =
      when {
        runtime -> "runtime"
        resume -> "package"
        desktop -> "desktop"
        else -> "proton"
      }
    SessionEvents.transition(
      SessionPhase.INSTALLING_RUNTIME,
      "${SessionState.installing}.installing",
      mapOf("component" to SessionState.installing),
    )
    // Runtime installs and package resumes share the runtime lines; otherwise the lines follow the
    // desktop flag.
    val lines = if (!runtime && !resume) (if (desktop) DESKTOP_LINES else PROTON_LINES) else RUNTIME_LINES
    loading.say(getString(lines.downloading), lines.topic, determinate = true)
    // Start indeterminate until the first progress report arrives.
    loading.setPercent(-1)
    Thread({
      // Hoisted so each branch's failure reason can reach the single failure branch below.
      var failure: String? = null
      // Which component the failure belongs to.
      var failedKind: String? = null
      if (runtime) {
        failure = installRuntime()
        if (failure == null) SessionEvents.record("runtime.ready") else failedKind = "runtime"
      }
      if (failure == null && resume && !SessionState.stopRequested) {
        // Only the token holder updates the shared component name, so a superseded worker cannot
        // overwrite the label of a newer install.
        if (activeInstallWorker === worker) SessionState.installing = "package"
        SessionEvents.transition(
          SessionPhase.INSTALLING_RUNTIME,
          "package.resuming",
          mapOf("component" to "package"),
        )
        // The resume stops as soon as a session stop is requested.
        val cancellation = Downloader.Cancellation { SessionState.stopRequested }
        SessionState.installCancellation = cancellation
        try {
          // A non-null result is the resume's failure reason, wrapped in the localized message.
          DesktopCatalog.resumeInterrupted(this, cancellation = cancellation, progressListener = progressAsIs())?.let {
            failure = getString(R.string.session_package_resume_failed, it)
          }
        } finally {
          // Clear the shared cancellation only if it is still this one; a newer worker may have
          // installed its own.
          if (SessionState.installCancellation === cancellation) SessionState.installCancellation = null
        }
        if (failure == null) SessionEvents.record("package.ready") else failedKind = "package"
      }
      // After a runtime or package step, skip the desktop install when it is already on disk.
      if (failure == null && desktop && !SessionState.stopRequested &&
        (!(runtime || resume) || !DesktopCatalog.desktopInstalled(this))
      ) {
        if (activeInstallWorker === worker) SessionState.installing = "desktop"
        SessionEvents.transition(
          SessionPhase.INSTALLING_RUNTIME,
          "desktop.installing",
          mapOf("component" to "desktop"),
        )
        failure = installDesktop()
        if (failure == null) SessionEvents.record("desktop.ready") else failedKind = "desktop"
      }
      if (failure == null && proton && !SessionState.stopRequested) {
        if (activeInstallWorker === worker) SessionState.installing = "proton"
        SessionEvents.transition(
          SessionPhase.INSTALLING_RUNTIME,
          "proton.installing",
          mapOf("component" to "proton"),
        )
        // A Proton problem is only a warning: it is recorded as skipped and never sets failure, so
        // the session still starts.
        val warning = installProton()
        if (warning == null) SessionEvents.record("proton.ready") else SessionEvents.record("proton.skipped", mapOf("reason" to warning))
      }
      // Snapshot the results into vals so the posted block reads the final values.
      val failureReason = failure
      val failedComponentKind = failedKind
      uiHandler.post {
        localInstalling = false
        // Only the newest worker resets the shared install state; a stale one just drops its local
        // flag.
        if (activeInstallWorker === worker) {
          activeInstallWorker = null
          SessionState.installing = null
        }
        // A stop request outranks a failure, so a cancelled start finishes the activity instead of
        // showing the ended screen.
        if (SessionState.stopRequested) {
          // Keep the stop request while a newer install worker is still active.
          if (activeInstallWorker == null) SessionState.stopRequested = false
          SessionEvents.transition(SessionPhase.IDLE, "session.cancelled")
          collectStartArtifacts("session start cancelled")
          finish()
        } else if (failureReason != null) {
          // Fail the whole start and land on the Loading screen's ended state.
          val diagnostic =
            when (failedComponentKind) {
              "runtime" -> "RUNTIME_INSTALL_FAILED"
              "package" -> "PACKAGE_RESUME_FAILED"
              else -> "DESKTOP_INSTALL_FAILED"
            }
          SessionEvents.fail(diagnostic, failureReason)
          collectStartArtifacts("session start failed")
          loading.showEnded(failureReason)
          focusEndedScreen()
        } else {
          loading.setPercent(-1)
          // Indeterminate while the session itself starts.
          loading.say(getString(R.string.session_starting_session), LoadingState.Topic.SESSION, determinate = false)
          val holder = outputHolder()
          // Start now if the surface is already up; otherwise surfaceCreated starts it later.
          if (holder.surface?.isValid == true) surfaceCreated(holder)
        }
      }
    }, "runtime-install").start()
  }

  private fun collectStartArtifacts(reason: String) {
    // Nothing to collect without a run directory from SessionPaths; collection runs off the UI thread.
    val runDir = SessionPaths.take() ?: return
    // Collection outlives this method and may outlast finish(), so it uses the application
    // context.
    val appContext = applicationContext
    Thread({
      SessionArtifacts.collect(appContext, runDir, reason)
      // The run directory is released only after its artifacts have been collected.
      SessionPaths.release(appContext, runDir)
    }, "session-failure-artifacts").start()
  }

  /** [mb] is the download size in MB; when it and the percent are known, the downloading line
   *  shows the MB done out of the total. */
  private fun progressFor(
    lines: PackageLines,
    mb: Long,
  ) = object : LinuxRuntimeInstaller.ProgressListener {
    // The step-less form counts as OTHER, which shows the unpacking line.
    override fun onProgress(
      stage: String,
      percent: Int,
    ) = onProgress(LinuxRuntimeInstaller.Step.OTHER, stage, percent)

    override fun onProgress(
      step: LinuxRuntimeInstaller.Step,
      stage: String,
      percent: Int,
    ) {
      // Progress can arrive on the install thread, so the UI update is posted to the main looper.
      uiHandler.post {
        loading.setPercent(percent)
        when (step) {
          LinuxRuntimeInstaller.Step.DOWNLOADING ->
            if (percent >= 0 && mb > 0) {
              // Long arithmetic, truncated. For example, 37% of 850 MB gives 314 MB done.
              val done = percent * mb / 100
              loading.say(getString(lines.downloadingMb, done, mb), lines.topic, true)
            } else {
              loading.say(getString(lines.downloading), lines.topic, true)
            }
          LinuxRuntimeInstaller.Step.VERIFYING ->
            loading.say(getString(lines.checking), lines.topic, lines.checkingReadable)
          else -> loading.say(getString(lines.unpacking), lines.topic, true)
        }
      }
    }
  }

  /** Progress listener that shows the installer's own stage text and percent as they are. */
  private fun progressAsIs(): LinuxRuntimeInstaller.ProgressListener =
    LinuxRuntimeInstaller.ProgressListener { stage, percent ->
      uiHandler.post {
        loading.setPercent(percent)
        loading.say(stage, LoadingState.Topic.RUNTIME, true)
      }
    }

}
