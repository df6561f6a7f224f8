package com.taldevik.launcher

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.PixelCopy
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.ComposeView
import com.taldevik.launcher.hud.TaldeVikHudHost
import com.taldevik.launcher.input.BackTaps
import com.taldevik.launcher.input.DirectTouchHold
import com.taldevik.launcher.input.HeldInput
import com.taldevik.launcher.input.OnScreenControls
import com.taldevik.launcher.input.PadMotion
import com.taldevik.launcher.input.ScrollTouchGestures
import com.taldevik.launcher.input.TouchpadGestures
import com.taldevik.launcher.input.TwoFingerGestures
import com.taldevik.launcher.session.SessionEvents
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.SessionService
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.session.xr.XrMenuHost
import com.taldevik.launcher.ui.AgentPetHost
import com.taldevik.launcher.ui.PausedFrame
import com.taldevik.launcher.wayland.CompositorHost
import com.taldevik.launcher.wayland.WaylandCompositor
import java.util.concurrent.atomic.AtomicBoolean

class SessionActivity : ComponentActivity(), SurfaceHolder.Callback, AgentPetHost,
  XrMenuHost {

  private lateinit var sessionRoot: FrameLayout
  internal lateinit var surfaceView: SurfaceView
  internal lateinit var sessionOverlay: ComposeView
  private var bottomInputControls: OnScreenControls? = null
  private var composedHolds = 0
  private var pauseCaptures = 0
  internal var pausedFrameWanted = false
  private var surfaceW = 0

  internal val uiHandler = Handler(Looper.getMainLooper())
  private lateinit var touchpad: TouchpadGestures
  private lateinit var directTouchHold: DirectTouchHold
  private lateinit var twoFingerGestures: TwoFingerGestures
  private lateinit var scrollTouch: ScrollTouchGestures
  internal val heldKeys = HeldInput { k, d -> WaylandCompositor.nativeSendKey(k, d) }
  internal val heldButtons = HeldInput { b, d -> WaylandCompositor.nativeSendButton(b, d) }
  private val guestKeysDown = mutableSetOf<Int>()

  private val orderedImeKeySender: (Int, Boolean) -> Unit = { key, down ->
    WaylandCompositor.nativeSendKeyOrdered(key, down)
  }

  private var padMotion: PadMotion? = null
  internal var onScreenControls: OnScreenControls? = null
  internal lateinit var hud: TaldeVikHudHost
  private var started = false
  private var maskedRegion: android.graphics.RectF? = null
  private var maskDim = false
  private var mirrorMask: View? = null
  private val maskLayout = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
    placeMirrorMask()
  }

  private inner class BackTapsLongPress : LongClickHost {
    override val eventUiEnabled: Boolean
      get() = !pipUi && !isFinishing && !isDestroyed
    override val editingOnScreenControls: Boolean get() = false
    override fun haptic() {
      this@SessionActivity.haptic()
    }
    override fun onControlLongClick(command: Int) {
      this@SessionActivity.onControlLongClick(command)
    }
  }

  internal val backTaps = BackTaps(uiHandler, BackTapsLongPress()) { disable ->
    heldKeys.set(2, KeyEvent.KEYCODE_BACK, false)
    heldKeys.set(1, KeyEvent.KEYCODE_ESCAPE, true)
    uiHandler.post { heldKeys.set(1, KeyEvent.KEYCODE_ESCAPE, false) }
    if (disable) {
      disableBackTaps()
    }
  }

  companion object

  private fun releaseHeldGuestInput() {
    releaseHeldPointerInput()
    releaseHeldKeys()
  }

  private fun sendGuestKey(
    key: Int,
    down: Boolean,
    owner: Int = 1,
    orderedImeKey: Boolean = false
  ) {
    // In PiP nothing new presses the guest; releases still pass so held keys can come up.
    if (down && pipUi) return
    // Under lxqt, KEY_RIGHTCTRL (97) goes to the guest as KEY_LEFTCTRL (29).
    val mappedKey = if (key == 97 && SessionState.mode == "lxqt") 29 else key
    if (owner == 1) {
      // Track the user's keys that are down so they can be released later.
      if (down) guestKeysDown.add(mappedKey) else guestKeysDown.remove(mappedKey)
    }
    // The ordered sender is used only for IME keys; other keys pass null.
    heldKeys.set(owner, mappedKey, down, if (orderedImeKey) orderedImeKeySender else null)
  }

  private fun capturePausedFrameSkipped(
    manual: Boolean,
    onDone: () -> Unit,
    reason: String
  ) {
    // Skip events are recorded only for manual captures.
    if (manual) SessionEvents.record("pause.frame_skipped", mapOf("reason" to reason))
    onDone()
  }

  private fun capturePausedFrame(manual: Boolean = false, onDone: () -> Unit = {}) {
    // No pause frame while not running, in PiP, or while the game is shown on another output.
    if (!SessionState.running || pipUi || isInPictureInPictureMode || glassesOutputActive || bottomOutputActive) {
      capturePausedFrameSkipped(
        manual,
        onDone,
        "state running=${SessionState.running} pip=$pipUi glasses=$glassesOutputActive bottom=$bottomOutputActive"
      )
      return
    }
    // Suspended with a frame already captured: nothing to do.
    if (SessionState.suspended && pausedFrame != null) return
    // With the suspend policy "never", only a manual pause captures.
    if ((suspendPolicy == "never" && !manual && !SessionState.manualPause) || !::surfaceView.isInitialized) {
      capturePausedFrameSkipped(manual, onDone, "policy")
      return
    }
    val view = surfaceView
    val surface: Surface? = view.holder.surface
    if (surface == null || !surface.isValid) {
      capturePausedFrameSkipped(manual, onDone, "surface invalid")
      return
    }
    val w = view.width
    val h = view.height
    if (w <= 0 || h <= 0) {
      capturePausedFrameSkipped(manual, onDone, "size ${w}x$h")
      return
    }
    // Cap the bitmap's long edge at 1920 px.
    val scale = minOf(1f, 1920f / maxOf(w, h))
    val bw = (w * scale).toInt()
    val bh = (h * scale).toInt()
    val bmp = try {
      // Each side is kept at 1 px or more, so a very thin surface cannot round a side down to 0.
      Bitmap.createBitmap(maxOf(1, bw), maxOf(1, bh), Bitmap.Config.ARGB_8888)
    } catch (_: OutOfMemoryError) {
      // a failed allocation only skips the pause frame
      capturePausedFrameSkipped(manual, onDone, "oom")
      return
    }
    // Where the surface sits within the overlay that draws the paused frame.
    val loc = IntArray(2)
    view.getLocationInWindow(loc)
    val overlayLoc = IntArray(2)
    sessionOverlay.getLocationInWindow(overlayLoc)
    // The rectangle is in overlay coordinates: a surface at window x 120 with the overlay at
    // window x 20 starts at x 100 and spans the surface's full width and height.
    val area = android.graphics.Rect(loc[0] - overlayLoc[0], loc[1] - overlayLoc[1], loc[0] - overlayLoc[0] + w, loc[1] - overlayLoc[1] + h)
    val started = SystemClock.elapsedRealtime()
    withPictureFrame { pictureReleased ->
      try {
        // The callback is delivered through uiHandler, so it runs on the main thread; the picture
        // frame is released first, then onDone.
        PixelCopy.request(view, bmp, { result ->
        pictureReleased()
        onDone()
        if (manual) {
          SessionEvents.record(
            "pause.frame_copy",
            mapOf(
              "result" to result, "ms" to SystemClock.elapsedRealtime() - started,
              "zeroCopy" to SessionPrefs.zeroCopy(this, SessionState.mode),
              "size" to "${w}x$h",
              "lit" to (result == PixelCopy.SUCCESS && bitmapHasPicture(bmp))
            )
          )
        }
        // On success the bitmap passes to PausedFrame and is kept; on failure, or once the
        // activity is destroyed, it is recycled here.
        if (result == PixelCopy.SUCCESS && !isDestroyed) {
          pausedFrame = PausedFrame(bmp.asImageBitmap(), area)
          pausedFrameWanted = false
        } else bmp.recycle()
        }, uiHandler)
      } catch (_: IllegalArgumentException) {
        // PixelCopy rejected the surface or the bitmap.
        pictureReleased()
        bmp.recycle()
        capturePausedFrameSkipped(manual, onDone, "copy rejected")
      }
    }
  }

  internal fun pauseNow() {
    if (!SessionState.running || SessionState.suspended) return
    pauseAnimated = true
    if (!dockedTouchOnly) drawerOpen = false
    // Drop the old frame before a new one is captured.
    pausedFrame = null
    // With zero-copy on, turn it off while the pause frame is copied and hand it
    // back once the copy is done, or after 1.2 s at the latest.
    if (zeroCopyActive()) {
      WaylandCompositor.nativeSetZeroCopy(false)
      // pauseCaptures keeps composedOutputFree() false until this capture ends, so a hold released
      // meanwhile cannot turn zero-copy back on in the middle of the copy.
      val captureReleased = AtomicBoolean(false)
      pauseCaptures++
      val releaseCapture = {
        // runs once, whichever call comes first
        if (captureReleased.compareAndSet(false, true)) {
          pauseCaptures--
          if (!isDestroyed && zeroCopyActive()) {
            // Zero-copy returns only if no composed-output hold and no other pause capture is
            // still pending.
            WaylandCompositor.nativeSetZeroCopy(composedOutputFree())
          }
        }
      }
      // The capture starts 150 ms after zero-copy is turned off; the timer below is the fallback
      // release if the capture never calls back.
      uiHandler.postDelayed({ capturePausedFrame(manual = true, releaseCapture) }, 150L)
      uiHandler.postDelayed(releaseCapture, 1_200L)
    } else capturePausedFrame(manual = true)
    SessionService.pause(this)
  }

  private fun composedOutputFree(): Boolean = composedHolds == 0 && pauseCaptures == 0

  internal fun maskGameRegion(region: android.graphics.RectF?, dim: Boolean) {
    maskedRegion = region
    maskDim = dim
    // The mask view sits just above the game surface.
    if (region != null && mirrorMask == null && ::sessionRoot.isInitialized && ::surfaceView.isInitialized) {
      val mask = View(this)
      mask.isClickable = false
      mask.isFocusable = false
      mask.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
      // Index + 1 places the mask directly above the surface in drawing order, over the game but
      // under later siblings.
      sessionRoot.addView(
        mask,
        sessionRoot.indexOfChild(surfaceView) + 1,
        FrameLayout.LayoutParams(0, 0)
      )
      // The mask view is created only once; after that, surface layout changes re-place it through
      // maskLayout, and later calls only update the region and dim.
      surfaceView.addOnLayoutChangeListener(maskLayout)
      mirrorMask = mask
    }
    placeMirrorMask()
  }

  /** Cover the masked fraction of the game surface with black, or a dim veil;
   *  hidden while the glasses or bottom output is active, or before the surface
   *  has a width. */
  private fun placeMirrorMask() {
    val mask = mirrorMask ?: return
    val region = maskedRegion
    if (region == null || glassesOutputActive || bottomOutputActive) {
      mask.visibility = View.GONE
      return
    }
    val surface = surfaceView
    val surfaceWidth = surface.width
    if (surfaceWidth <= 0) {
      mask.visibility = View.GONE
      return
    }
    // The dim veil is black at alpha 0xB3, about 70 % opaque; otherwise the region is fully black.
    mask.setBackgroundColor(if (maskDim) 0xB3000000.toInt() else 0xFF000000.toInt())
    val root = sessionRoot
    val surfaceHeight = surface.height
    val width = surfaceWidth.toFloat()
    val height = surfaceHeight.toFloat()
    val lp =
      FrameLayout.LayoutParams((width * (region.right - region.left)).toInt(), (height * (region.bottom - region.top)).toInt(), android.view.Gravity.START or android.view.Gravity.TOP)
    // Margins are measured inside the root's padding, so it is subtracted from the surface's
    // position.
    lp.leftMargin = surface.left - root.paddingLeft + (width * region.left).toInt()
    lp.topMargin = surface.top - root.paddingTop + (height * region.top).toInt()
    mask.layoutParams = lp
    mask.visibility = View.VISIBLE
  }

  internal fun holdComposedOutput(hold: Boolean) {
    val wasHeld = composedHolds > 0
    // The count never drops below zero, so an extra release without a matching hold does nothing
    // instead of leaving a negative count that would need a later hold just to reach zero.
    composedHolds = (composedHolds + if (hold) 1 else -1).coerceAtLeast(0)
    val held = composedHolds > 0
    // Native calls happen only when the count moves between zero and non-zero; nested holds and
    // releases in between change nothing natively.
    if (held == wasHeld) return
    // Mirror capture runs while anyone holds the composed output; zero-copy only
    // while nobody needs it.
    WaylandCompositor.nativeSetMirrorCapture(held)
    if (zeroCopyActive()) {
      WaylandCompositor.nativeSetZeroCopy(composedOutputFree())
    }
  }

  /** Zero-copy output: compositor up, no HDR, and enabled for the current mode. */
  private fun zeroCopyActive(): Boolean =
    CompositorHost.isStarted &&
      !SessionState.hdr &&
      SessionPrefs.zeroCopy(this, SessionState.mode)

  /** Samples an 8x8 grid; the bitmap has a picture if at least 3 samples are
   *  brighter than near black. */
  private fun bitmapHasPicture(bmp: Bitmap): Boolean {
    val w = bmp.width
    val h = bmp.height
    if (w <= 0 || h <= 0) return false
    var lit = 0
    repeat(64) { i ->
      val x = w * (1 + i % 8) / 9
      val y = h * (1 + i / 8) / 9
      val c = bmp.getPixel(x, y)
      // A sample counts as lit when red + green + blue exceeds 24 out of 765.
      if (android.graphics.Color.red(c) + android.graphics.Color.green(c) + android.graphics.Color.blue(c) > 24) lit++
    }
    return lit >= 3
  }

  /** Asks for the pause image: keeps an existing one, otherwise marks it wanted
   *  and captures one now if the activity is resumed and the surface is laid out. */
  internal fun requestPausedFrame() {
    if (pausedFrame != null) return
    pausedFrameWanted = true
    if (resumed && surfaceW > 0) capturePausedFrame()
  }

  /** The game's on-screen rectangle for the picture-in-picture window:
   *  surfaceView's visible box, fit to the guest's output aspect. Empty until
   *  the surface has been laid out. */
  internal fun pipBounds(): android.graphics.Rect {
    val box = android.graphics.Rect()
    if (::surfaceView.isInitialized && surfaceView.getGlobalVisibleRect(box)) {
      // fit inside the box at the guest's output aspect
      val (gw, gh) = SessionState.outputSize
      if (gw > 0 && gh > 0) {
        // Fit example: a 1000x1000 box with a 1920x1080 output gives s ≈ 0.52, a 1000x562 picture
        // and a vertical inset of 219 on each side.
        val s = minOf(box.width().toFloat() / gw, box.height().toFloat() / gh)
        val fw = (gw * s).toInt()
        val fh = (gh * s).toInt()
        box.inset((box.width() - fw) / 2, (box.height() - fh) / 2)
      }
    }
    return box
  }

  /** Switches the session UI into or out of picture-in-picture. */
  internal fun showPipUi(show: Boolean) {
    pipUi = show
    updateKeyboardRoute()
    if (!show) retryFieldKeyboard(hasWindowFocus())
    if (show) {
      if (::hud.isInitialized) hud.setHidden(true)
      drawerOpen = false
      pcKeyboardOpen = false
      achievementsOpen = false
      // PiP takes no input: release everything held and cancel every gesture.
      backTaps.cancel()
      releaseDrawerDirection()
      onScreenControls?.releaseAll()
      bottomInputControls?.releaseAll()
      releasePads()
      touchpad.cancel()
      scrollTouch.cancel()
      directTouchHold.cancel()
      twoFingerGestures.cancel()
      cancelPen()
      // The set is copied first because sendGuestKey removes each released key from guestKeysDown.
      for (key in guestKeysDown.toList()) sendGuestKey(key, false)
      heldKeys.clear()
      heldButtons.clear()
      hidePrimaryKeyboard()
      sessionClipboard.stop()
      sessionTextInput.stop()
      padMotion?.stop()
      cursorVisible = false
      closeSecondScreen(reset = false)
      onScreenControls?.visibility = View.GONE
      window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      // Lift any touch and release the mouse buttons on the guest.
      if (CompositorHost.isStarted) {
        WaylandCompositor.nativeSendTouch(3, -1, 0, 0)
        // 0x110 to 0x112 are the Linux input codes BTN_LEFT, BTN_RIGHT and BTN_MIDDLE.
        for (left in listOf(0x110, 0x111, 0x112)) {
          heldButtons.set(1, left, false)
        }
        applyGameAlignment()
      }
    } else {
      // A finishing or destroyed activity gets no screen-on flag and no restart of input services.
      if (!isFinishing && !isDestroyed) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        updateOnScreenControls()
        // Restart what was stopped above, only while resumed.
        if (resumed) {
          sessionClipboard.start()
          sessionTextInput.start()
          updatePadMotion()
        }
        if (started) {
          settleDualScreenControls()
          refreshSecondScreenDisplays()
        }
        if (CompositorHost.isStarted) applyFrameGen()
      }
    }
  }

}
