package com.taldevik.launcher

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.system.Os
import android.util.Log
import android.view.SurfaceHolder
import androidx.activity.ComponentActivity
import com.taldevik.launcher.core.Downloader
import com.taldevik.launcher.core.FileUtils
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.glasses.GlassesScreen
import com.taldevik.launcher.glasses.SpatialTracking
import com.taldevik.launcher.gpu.AutoDriverTrial
import com.taldevik.launcher.gpu.Cardboard
import com.taldevik.launcher.gpu.DriverSetupLog
import com.taldevik.launcher.gpu.TurnipDriver
import com.taldevik.launcher.input.VrControllers
import com.taldevik.launcher.runtime.DesktopCatalog
import com.taldevik.launcher.runtime.LinuxRuntimeInstaller
import com.taldevik.launcher.runtime.RuntimeInstallService
import com.taldevik.launcher.session.GameEnvironmentStore
import com.taldevik.launcher.session.LoadingState
import com.taldevik.launcher.session.QuestSteamVrLaunch
import com.taldevik.launcher.session.SessionDisplay
import com.taldevik.launcher.session.SessionEvents
import com.taldevik.launcher.session.SessionFiles
import com.taldevik.launcher.session.SessionPaths
import com.taldevik.launcher.session.SessionPhase
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.SessionService
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.session.xr.XrMenuHost
import com.taldevik.launcher.session.xr.XrPanels
import com.taldevik.launcher.ui.AgentPetHost
import com.taldevik.launcher.ui.BottomGameScreen
import com.taldevik.launcher.wayland.CompositorHost
import com.taldevik.launcher.wayland.HdrSupport
import com.taldevik.launcher.wayland.WaylandCompositor
import java.io.File

class SessionActivity : ComponentActivity(),
    SurfaceHolder.Callback,
    AgentPetHost,
    XrMenuHost {

    /**
     * Bound to the main looper, so the loading UI updates posted through it run on the UI thread.
     */
    val uiHandler: Handler = Handler(Looper.getMainLooper())
    lateinit var loading: LoadingState
    private var bottomGame: BottomGameScreen? = null
    private var ended = false
    private var glassesScreen: GlassesScreen? = null
    private var immersiveFlatSize: Pair<Int, Int>? = null
    private var sessionActivityDisplayId = 0
    private var surfaceH = 0
    private var surfaceW = 0
    private var activeCardboard: Cardboard? = null

    /**
     * Returns null on success, otherwise a message for the user.
     */
    private fun installRuntime(): String? {
        val release = LinuxRuntimeInstaller.fetchRelease()
        // A null release means the catalog could not be read; the failure is recorded with the
        // catalog error before returning.
        if (release == null) {
            SessionEvents.record(
                "runtime.failed",
                mapOf("step" to "catalog", "reason" to LinuxRuntimeInstaller.catalogError()),
            )
            return getString(R.string.session_runtime_catalog_unreachable)
        }
        // Starting the install service is best effort; the install runs either way.
        runCatching {
            RuntimeInstallService.start(this, release)
        }
        val installed = LinuxRuntimeInstaller.install(
            this,
            release,
            progressFor(RUNTIME_LINES, release.size / 1_000_000),
        )
        // The catalog and install steps are recorded separately so each failure carries its own
        // reason.
        if (!installed) {
            SessionEvents.record(
                "runtime.failed",
                mapOf("step" to "install", "reason" to LinuxRuntimeInstaller.installError()),
            )
            return getString(R.string.session_runtime_install_failed)
        }
        // Runs only after a successful install.
        SessionFiles.ensureDirtStandIn(this@SessionActivity)
        return null
    }

    /** Download + install the default desktop. Mirrors installRuntime. */
    private fun installDesktop(): String? {
        // Shows the downloading line before the catalog is read.
        uiHandler.post {
            loading.setPercent(-1)
            loading.say(getString(DESKTOP_LINES.downloading), DESKTOP_LINES.topic, true)
        }
        val entry = DesktopCatalog.desktopEntry(this)
        val cancel = Downloader.Cancellation { SessionState.stopRequested }
        SessionState.installCancellation = cancel
        try {
            val failure = DesktopCatalog.install(
                this, entry, cancel,
                progressFor(DESKTOP_LINES, entry.size / 1_000_000),
            )
            return failure?.let { getString(R.string.session_desktop_install_failed, it) }
        } finally {
            // Clear the shared cancellation only if it is still this one, so a newer install's
            // handle is not dropped.
            if (SessionState.installCancellation === cancel) SessionState.installCancellation = null
        }
    }

    /**
     * Returns the install's own failure text, or null, unlike installDesktop, which wraps the
     * failure in a string resource.
     */
    private fun installProton(): String? {
        uiHandler.post {
            loading.setPercent(-1)
            loading.say(getString(PROTON_LINES.downloading), PROTON_LINES.topic, true)
        }
        val cancel = Downloader.Cancellation { SessionState.stopRequested }
        SessionState.installCancellation = cancel
        try {
            val seed = DesktopCatalog.fetch("https://components.example/steam-seed.json", cancel)
            val entry = seed?.firstOrNull { it.id == "proton-arm64" }
                ?: return if (cancel.asBoolean) "cancelled" else "catalog unreachable"
            return DesktopCatalog.install(
                this, entry, cancel,
                progressFor(PROTON_LINES, entry.size / 1_000_000),
            )
        } finally {
            // Clear the shared cancellation only if it is still this one, so a newer install's
            // handle is not dropped.
            if (SessionState.installCancellation === cancel) SessionState.installCancellation = null
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // Only the output surface drives the compositor.
        if (holder != outputHolder()) return
        // A cancelled or ended session must not start the compositor.
        if (installingRuntime || SessionState.stopRequested || ended) return
        val home = filesDir
        if (!SessionState.running) {
            SessionEvents.transition(SessionPhase.STARTING_COMPOSITOR, "compositor.starting")
        }

        // The XKB keymap the compositor needs.
        val waylandDir = File(home, ".wayland-rt").apply { mkdirs() }
        FileUtils.copyAsset(this, "wayland/keymap.xkb", File(waylandDir, "keymap.xkb"))
        // Publish the VR controller and SteamVR launch files before the guest starts.
        VrControllers.publish(this)
        QuestSteamVrLaunch.publish(this)

        val setup = TurnipDriver(this)
        DriverSetupLog.write(this, "surface.driver-setup")
        // The display choice and driver trial are set only for the first start; an attached host
        // keeps them.
        if (!CompositorHost.isStarted) {
            CompositorHost.displayChoice = SessionPrefs.androidDriver(this)
            AutoDriverTrial.displayStarting(this, SessionPrefs.androidDriver(this))
        }
        // Null when the host is already started, so the driver path and library name passed to
        // startOrAttach are null too.
        val resolved = if (CompositorHost.isStarted) null else setup.install()

        // The output size before this surface, compared against the new one below.
        val previousOutput = SessionState.outputSize
        // The live surface size wins; without one, a running session keeps its
        // output and a new one takes the Glasses or the natural output size.
        val winSize = windowOutputSize(holder.surfaceFrame.width(), holder.surfaceFrame.height())
        // Preference order is the live window size, then the previous output for a running
        // session, then the Glasses size, then the natural output size.
        val output = winSize ?: if (SessionState.running) previousOutput
                     else glassesOutputSize() ?: outputSize()
        SessionState.outputSize = output
        // Read this display's actual rate before the session starts.
        if (!SessionState.running) SessionState.refreshHz = refreshHz(holder)
        // The upscale factor for the HUD: panel pixels per pixel the compositor renders.
        val panel = panelBounds()
        // Longer panel side over longer output side, with the divisor floored at 1 so a zero
        // output cannot divide by zero. A 2400x1080 panel over a 1280x720 output gives 1.875.
        SessionState.upscaleRatio = panel.width().coerceAtLeast(panel.height()).toFloat() /
            maxOf(output.first, output.second).coerceAtLeast(1).toFloat()
        // Publish the game environment off the UI thread.
        Thread({
            // Failures are logged on that thread and never reach the surface setup.
            runCatching { GameEnvironmentStore.publish(this) }.onFailure {
                Log.e("SessionActivity", "Could not update game environment", it)
            }
        }, "game-env-publish").start()
        // Applied before the host starts below, and again once it is bound.
        applyGameAlignment()
        // Only a host that is not yet started gets probed for HDR.
        val hdrProbe = if (CompositorHost.isStarted) null else HdrSupport.probe(this, glassesScreen?.display)
        // Only updated when a probe ran; otherwise the earlier value stays.
        if (hdrProbe != null) SessionState.hdrDisplay = hdrProbe.reason == null
        // Push the effects + current upscaler before the compositor starts.
        val profileId = currentScreenEffectsProfileId()
        val initialUpscaler = SessionPrefs.screenEffectsUpscaler(this, profileId)
        val initialEffects = SessionPrefs.screenEffects(this, profileId)
        WaylandCompositor.nativeSetUpscaler(initialUpscaler)
        WaylandCompositor.nativeSetUpscaleSharpness(SessionPrefs.upscaleSharpness(this))
        initialEffects.push(initialUpscaler)
        // Seed Cardboard from the saved setting.
        val initialCardboard = effectiveCardboard(SessionPrefs.cardboard(this))
        activeCardboard = initialCardboard
        pushCardboard(initialCardboard)
        // Pose files for Cardboard head tracking and spatial tracking.
        WaylandCompositor.nativeSetCardboardPoseFile(
            File(filesDir, ".wayland-rt/taldevik-headpose").path)
        SpatialTracking.attachPublisher(
            File(filesDir, ".wayland-rt/taldevik-spatialpose").path)
        // A new session gets its own compositor log; a recreated surface keeps the old one.
        if (!SessionState.running) {
            val compLog = File(SessionPaths.beginOrCurrent(this), "wayland.log")
            WaylandCompositor.setSessionLogFile(compLog)
            // Also hand the native layer that path directly.
            try { Os.setenv("DD_WAYLAND_LOG", compLog.path, true) }
            catch (e: Exception) { Log.w("SessionActivity", "could not point the compositor's log at $compLog", e) }
        }
        val hdrRequest = hdrPrefMode()
        if (hdrProbe != null) {
            WaylandCompositor.nativeSetHdrDisplay(
                hdrProbe.displayId, hdrProbe.name, hdrProbe.formats,
                hdrProbe.hdr10, hdrProbe.maxLuminance, hdrProbe.maxAverageLuminance,
                hdrProbe.minLuminance, hdrProbe.ratioAvailable,
                hdrProbe.ratio, Build.VERSION.SDK_INT
            )
            // HDR is usable unless something blocks it.
            val hdrCapable = HdrSupport.blocked(this) == null
            // A probe reason means the output is tone-mapped.
            val toneMapActive = hdrCapable && hdrProbe.reason != null
            SessionState.hdrCapable = hdrCapable
            if (hdrCapable) {
                try { Os.setenv("TALDEVIK_WAYLAND_HDR", "1", true) }
                catch (e: Exception) { Log.w("SessionActivity", "TALDEVIK_WAYLAND_HDR", e) }
            }
            // Request mode: 3 tone-mapped, 1 available, 0 unavailable.
            WaylandCompositor.nativeSetHdrRequest(
                if (toneMapActive) 3 else if (hdrCapable) 1 else 0,
                "$hdrRequest session settings",
                hdrCapable,
                false,
            )
            val hdrState = when {
                toneMapActive -> "tone-mapped (${hdrProbe.reason})"
                hdrCapable -> "available"
                else -> "unavailable"
            }
            // An empty format value is logged as SDR.
            val formatNames = hdrProbe.formats.ifEmpty { "SDR" }
            Log.i("SessionActivity", "hdr: $hdrState · display $formatNames")
        }
        // A new session applies the HDR setting and picks the output path;
        // HDR output always goes zero-copy.
        if (!SessionState.running) {
            // HDR is on only when the display is capable and the saved setting asks for it; once
            // on, zero-copy is forced regardless of its own setting.
            val hdrOn = SessionState.hdrCapable &&
                SessionPrefs.hdr(this, hdrRequest)
            SessionState.hdr = hdrOn
            WaylandCompositor.nativeSetHdrOutput(hdrOn)
            WaylandCompositor.nativeSetZeroCopy(hdrOn ||
                (SessionPrefs.zeroCopy(this, hdrRequest) && composedOutputFree()))
            Log.i("SessionActivity", "hdr: ${if (hdrOn) "on" else "off"} for this $hdrRequest session")
        }
        DriverSetupLog.write(this, "compositor.start driver=$resolved")
        CompositorHost.startOrAttach(
            this, holder.surface, waylandDir.path,
            resolved?.let { setup.driverPath(it) }, resolved?.let { setup.libraryName(it) },
            applicationInfo.nativeLibraryDir,
            output.first, output.second, refreshHz(holder), compositorFpsLimit(),
            outputFpsLimit(),
        )
        onOutputAttached(holder)
        // A running session whose output size changed with this surface gets resized.
        if (SessionState.running && output != previousOutput) {
            Log.i(
                "SessionActivity",
                "output resized: ${previousOutput.first}x${previousOutput.second} -> " +
                    "${output.first}x${output.second} on a new surface",
            )
            WaylandCompositor.nativeResizeOutput(output.first, output.second)
        }
        // Recorded only for a new session; a recreated surface attaches silently.
        if (!SessionState.running) {
            SessionEvents.record("compositor.started")
        }

        if (!SessionState.running) {
            SessionEvents.transition(SessionPhase.STARTING_GUEST, "guest.starting")
            // Only a new session starts the guest.
            SessionService.start(
                this,
                intent.getStringExtra("mode") ?: "steam",
                intent.getStringExtra("program"),
                intent.getStringExtra("steamUi"),
                intent.getStringExtra("steamUrl"),
                intent.getStringArrayExtra("programArgs"),
                intent.getStringExtra("gameId"),
                sessionActivityDisplayId,
                intent.getBooleanExtra("com.taldevik.launcher.FRONTEND_STEAM_GAME", false),
            )
            // Record the launched game as played.
            intent.getStringExtra("com.taldevik.launcher.PLAYED_GAME")?.let { Library.recordPlayed(this, it) }
        }
        // Apply frame generation now that the compositor is bound.
        applyFrameGen()
        // Re-apply alignment now that the compositor is bound.
        applyGameAlignment()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        if (holder != outputHolder()) return
        // Only counts as a resize once a size has been recorded; the first call after startup,
        // with surfaceW still 0, just stores the size.
        val changed = surfaceW != 0 && (width != surfaceW || height != surfaceH)
        surfaceW = width; surfaceH = height
        if (changed) {
            // The window just resized: cancel any half-finished gesture, then
            // re-bind the compositor to the new surface.
            cancelTouchGestures()
            Log.i("SessionActivity", "surface resized to ${width}x$height - rebinding the compositor")
            // Frame generation is re-applied inside the callback, once the compositor is bound to
            // the new surface.
            CompositorHost.resize(holder.surface) {
                // Re-apply frame generation for the new surface.
                applyFrameGen(true)
            }
            // Resize the compositor's output to the new window.
            resizeOutputForWindow(width, height)
        }
    }

    /**
     * What the live window's geometry should drive the compositor's output to,
     * or null to leave it untouched. Off while in picture-in-picture, where the
     * tiny window must never become the output.
     */
    private fun windowOutputSize(w: Int, h: Int): Pair<Int, Int>? = when {
        // Immersive mode renders at the flat panel's size, widened for VR when
        // the Steam screen is shown.
        XrPanels.immersiveActive -> {
            // Falls back to the current output when no flat size was saved.
            val base = immersiveFlatSize ?: SessionState.outputSize
            if (steamScreenShown()) vrOutputSize(base) else base
        }
        // Immersive mode is matched before this guard, so it still sets a size when the window is
        // zero-sized or in picture-in-picture.
        w <= 0 || h <= 0 || isInPictureInPictureMode -> null
        // Full-screen game: follow the screen, or take the window's even size
        // for the "screen" resolution; other presets leave the output alone.
        bottomGame != null -> when {
            // Controls below are never wanted here, since the game fills the window.
            SessionState.followScreen ->
                SessionDisplay.followSize(w, h, false, SessionState.followScale)
            // Clearing the low bit rounds each side down to even, so a 1081x2401 window gives
            // 1080x2400.
            resolutionChoice() == "screen" -> (w and 1.inv()) to (h and 1.inv())
            else -> null
        }
        SessionState.followScreen ->
            SessionDisplay.followSize(w, h, controlsBelowWanted(), SessionState.followScale)
        // The Glasses panel keeps its own size, not the window it is shown in.
        glassesScreen != null -> null
        else -> outputSize()
    }

    /** Leave the immersive view, if active, before a dialog opens. */
    private fun leaveImmersiveForDialog() {
        if (XrPanels.immersiveActive) XrPanels.leaveImmersive()
    }

}
