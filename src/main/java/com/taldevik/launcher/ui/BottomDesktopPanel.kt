/*
 * Shows the bottom desktop on a SurfaceView and passes key, touch and trackpad input to
 * BottomDesktop. A size change of the panel runs holdSurfaceSize, which records the area size,
 * lays out the surface and posts syncSurface. syncSurface first asks the holder for the output's
 * buffer size, and once surfaceChanged reports that size it attaches the surface, or resizes it if
 * it is already attached. The attached and surfaceUsed flags and the recorded fullWidth/fullHeight
 * are shared by these steps, surfaceDestroyed and startAgain. A Compose status view covers the
 * surface whenever the desktop is not running and offers a restart.
 */
package com.taldevik.launcher.ui

import android.content.Context
import android.content.res.Configuration
import android.graphics.RectF
import android.os.Build
import android.os.SystemClock
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowInsets
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import com.taldevik.launcher.R
import com.taldevik.launcher.input.GuestKeys
import com.taldevik.launcher.input.InputSpace
import com.taldevik.launcher.input.KeyboardHost
import com.taldevik.launcher.input.PadBridge
import com.taldevik.launcher.input.PointerGestures
import com.taldevik.launcher.input.TouchpadGestures
import com.taldevik.launcher.session.BottomDesktop
import com.taldevik.launcher.session.SessionPrefs

/**
 * Largest rect with width:height = desktopW:desktopH that fits the area.
 * Returns (width, height) in the same unit as the inputs. If the fit is
 * within 4 units of the area on both axes, the full area is returned
 * instead. Degenerate inputs (any non-positive dimension) return the area
 * unchanged.
 */
fun fitDesktop(areaW: Int, areaH: Int, desktopW: Int, desktopH: Int): Pair<Int, Int> {
    // The area is returned as given whenever any of the four sizes is zero or negative.
    if (areaW <= 0 || areaH <= 0 || desktopW <= 0 || desktopH <= 0) return areaW to areaH
    // Compare aspect ratios without dividing: width-limited when
    // areaW*desktopH <= areaH*desktopW. Long math avoids overflow.
    val areaWLong = areaW.toLong()
    val areaHLong = areaH.toLong()
    val desktopWLong = desktopW.toLong()
    val desktopHLong = desktopH.toLong()
    // Example: area 1000x600 and desktop 1920x1080 give 1,080,000 <= 1,152,000, so the fit is
    // width-limited: 1000 wide and 1000*1080/1920 = 562 tall, with the division truncating.
    val widthLimited = areaWLong * desktopHLong <= areaHLong * desktopWLong
    var fitW: Int = if (widthLimited) areaW else (areaHLong * desktopWLong / desktopHLong).toInt()
    var fitH: Int = if (widthLimited) (areaWLong * desktopHLong / desktopWLong).toInt() else areaH
    // snap to the full area when within a few units
    if (areaW - fitW <= 4 && areaH - fitH <= 4) {
        fitW = areaW
        fitH = areaH
    }
    return fitW to fitH
}

/**
 * Panel showing the bottom desktop on a SurfaceView, with a bar, a status
 * view and direct-touch or trackpad input.
 */
class BottomDesktopPanel(
  context: Context, onClose: (() -> Unit)?, onMenu: (() -> Unit)?,
  steamButtons: Pair<() -> Unit, () -> Unit>?, onSwap: (() -> Unit)? = null,
  private val fullResolution: Boolean = false,
  picker: (() -> ScreenPicker)? = null,
) : LinearLayout(context), SurfaceHolder.Callback {
  /**
   * The surface is shifted with translationY while the keyboard is up, and clipping keeps it drawn
   * inside this area.
   */
  private val area = FrameLayout(context).apply { clipChildren = true }
  /**
   * showState copies BottomDesktop.state into this state, which the status composition reads.
   */
  private val state = mutableStateOf(BottomDesktop.state)
  private val status = ComposeView(context).apply {
    setContent { TaldeVikTheme { BottomDesktopStatus(state.value, ::startAgain) } }
  }
  /**
   * Key events from the keyboard host go through sendKey, the same routing as hardware keys; its
   * text goes straight to BottomDesktop.sendText.
   */
  private val keyboardHost = KeyboardHost(context, { sendKey(it) }, BottomDesktop::sendText)
  private lateinit var surfaceView: SurfaceView
  /**
   * Set once syncSurface has attached the current surface. It is cleared by surfaceDestroyed and
   * by startAgain, so the next sync attaches again instead of resizing.
   */
  private var attached = false
  /** Whether the current SurfaceView has been attached to the desktop. */
  private var surfaceUsed = false
  /**
   * Uptime of the last down or up on the surface, used to tell whether a text-input request
   * follows a tap.
   */
  private var lastPressMs = 0L
  /**
   * Area size recorded by holdSurfaceSize. While it is 0, syncSurface does nothing and addSurface
   * uses match-parent sizes.
   */
  private var fullWidth = 0
  private var fullHeight = 0
  /**
   * Read from SessionPrefs at construction; touchMode mirrors it as state for the bar.
   */
  private var directTouch = SessionPrefs.bottomDesktopDirectTouch(context)
  private val touchMode = mutableStateOf(directTouch)

  private val trackpad = TouchpadGestures(
    ViewConfiguration.get(context).scaledTouchSlop, TrackpadInput(),
  ).apply { desktop = true }
  /**
   * Fractional scroll left over between onScroll calls, so slow drags still add up to whole steps.
   */
  private var scrollRestX = 0f
  private var scrollRestY = 0f
  /**
   * Y of the last first-finger down in direct-touch mode, which pan keeps in view.
   */
  private var lastTouchY = 0f
  /**
   * Kept as one instance so removeListener receives the same lambda that addListener got.
   */
  private val stateListener: () -> Unit = { showState() }

  init {
    orientation = VERTICAL
    setBackgroundColor(0xFF000000.toInt())
    isFocusable = true
    isFocusableInTouchMode = true
    addView(bar(onClose, onMenu, steamButtons, onSwap, picker), LayoutParams(-1, -2))
    // Keyboard host, surface and status share the weighted slot.
    area.addView(keyboardHost)
    addSurface()
    area.addView(status, FrameLayout.LayoutParams(-1, -1))
    addView(area, LayoutParams(-1, 0, 1f))
    keyboardHost.onImeChanged = { pan() }
    // At this point the surface has no width, so only the mode state and cursor visibility are
    // set.
    showTouchMode()
  }

  private fun addSurface() {
    surfaceView = SurfaceView(context).apply {
      holder.addCallback(this@BottomDesktopPanel)
      setOnTouchListener { _, event -> onSurfaceTouch(event) }
    }
    // Match-parent until holdSurfaceSize has recorded an area size; a replacement surface reuses
    // the recorded size.
    area.addView(surfaceView, 1, FrameLayout.LayoutParams(
      if (fullWidth > 0) fullWidth else -1,
      if (fullHeight > 0) fullHeight else -1))
  }

  private fun bar(onClose: (() -> Unit)?, onMenu: (() -> Unit)?,
    steamButtons: Pair<() -> Unit, () -> Unit>?, onSwap: (() -> Unit)?,
    picker: (() -> ScreenPicker)?): View =
    bottomScreenBarView(context) {
      // The title's mode name, the first extra's label and its icon are all chosen from touchMode,
      // which showTouchMode updates.
      val modeName = if (touchMode.value) R.string.bottom_desktop_mode_touch
      else R.string.bottom_desktop_mode_trackpad
      BottomBarModel(
        title = context.getString(R.string.bottom_desktop_title, context.getString(modeName)),
        onClose = onClose, onMenu = onMenu,
        onSteam = steamButtons?.first, onQam = steamButtons?.second,
        extras = listOfNotNull(
          BarExtra(context.getString(
            if (touchMode.value) R.string.bottom_desktop_direct_touch
            else R.string.bottom_desktop_trackpad),
            if (touchMode.value) R.drawable.ic_bottom_touch else R.drawable.ic_bottom_mouse,
            onClick = { setDirectTouch(!directTouch) }),
          BarExtra(context.getString(R.string.second_show_keyboard),
            R.drawable.ic_bottom_keyboard, onClick = { keyboardHost.toggle() }),
          onSwap?.let {
            // listOfNotNull drops this entry when no onSwap was given.
            BarExtra(context.getString(R.string.swap_screens), R.drawable.ic_bottom_swap,
              onClick = it)
          }),
        picker = picker?.invoke(),
      )
    }

  private fun setDirectTouch(on: Boolean) {
    // Drop any gesture or touch in progress before switching modes.
    trackpad.cancel()
    // Sends the same touch call that forwardTouch sends for ACTION_CANCEL, so touches in progress
    // on the desktop are dropped.
    BottomDesktop.sendTouch(3, -1, 0, 0)
    directTouch = on
    SessionPrefs.setBottomDesktopDirectTouch(context, on)
    showTouchMode()
  }

  /**
   * The desktop cursor is shown only in trackpad mode. The pointer is re-centred, so a 1280x800
   * surface puts it at (640, 400).
   */
  private fun showTouchMode() {
    touchMode.value = directTouch
    BottomDesktop.showCursor(!directTouch)
    if (!directTouch && surfaceView.width > 0) {
      trackpad.bounds = RectF(0f, 0f, surfaceView.width.toFloat(), surfaceView.height.toFloat())
      trackpad.place(surfaceView.width / 2f, surfaceView.height / 2f)
      movePointer(trackpad.x, trackpad.y)
    }
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    BottomDesktop.addListener(stateListener)
    // Show the software keyboard when a text field asks for it right after
    // a tap, unless a hardware keyboard is present.
    BottomDesktop.setTextInputListener { wanted ->
      val recentPress = SystemClock.uptimeMillis() - lastPressMs < TEXT_FIELD_TAP_MS
      val physical = resources.configuration.hardKeyboardHidden ==
        Configuration.HARDKEYBOARDHIDDEN_NO
      if (wanted && recentPress && !physical && !keyboardHost.shown) keyboardHost.show()
      else if (!wanted && keyboardHost.shown) keyboardHost.hide()
    }
    showState()
    // Posted to run after attaching; the panel takes focus so dispatchKeyEvent receives keys,
    // unless the keyboard host is showing.
    post { if (!keyboardHost.shown) requestFocus() }
  }

  override fun onDetachedFromWindow() {
    BottomDesktop.removeListener(stateListener)
    BottomDesktop.setTextInputListener(null)
    keyboardHost.takeIf { it.shown }?.hide()
    trackpad.cancel()
    // The status ComposeView's composition is released along with the listeners when the panel
    // leaves the window.
    status.disposeComposition()
    super.onDetachedFromWindow()
  }

  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    // Keys are sent to the desktop only while it is running. Controller keys and Back always go on
    // to normal dispatch, as do keys that sendKey does not take.
    if (BottomDesktop.state == BottomDesktop.State.RUNNING && !PadBridge.isControllerKeyEvent(event)
      && event.keyCode != KeyEvent.KEYCODE_BACK && sendKey(event)) return true
    return super.dispatchKeyEvent(event)
  }

  private fun sendKey(event: KeyEvent): Boolean {
    // A repeated down is consumed without being sent, so the desktop only sees the first press of
    // a held key.
    if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount > 0) return true
    // GuestKeys gets the first try. If it does not take the key, a down with a character is sent
    // as text, and anything else returns false.
    if (GuestKeys.send(event) { evdev, down -> BottomDesktop.sendKey(evdev, down) }) return true
    val char = event.unicodeChar
    if (event.action == KeyEvent.ACTION_DOWN && char > 0) {
      // toChars turns a code point outside the basic plane into a surrogate pair, so the text
      // keeps the whole character.
      BottomDesktop.sendText(String(Character.toChars(char)))
      return true
    }
    return false
  }

  internal fun startAgain() {
    // A surface the desktop has used, with the desktop no longer connected, is swapped for a new
    // SurfaceView, whose own callbacks then drive attaching.
    if (surfaceUsed && !BottomDesktop.connected) {
      // A surface the desktop has used is replaced by a fresh SurfaceView.
      attached = false
      surfaceUsed = false
      area.removeView(surfaceView)
      addSurface()
      return
    }
    // Otherwise, clearing attached lets the sync below attach the existing surface again, as long
    // as its frame already has the output size.
    if (!attached) return
    attached = false
    syncSurface(surfaceView.holder)
  }

  private fun showState() {
    state.value = BottomDesktop.state
    // The status view is hidden only while the desktop is running.
    status.visibility = if (state.value == BottomDesktop.State.RUNNING) GONE else VISIBLE
  }


  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    // Posted so the area has its new size from this layout pass when it is read.
    post { holdSurfaceSize() }
  }

  /** Size the surface to the desktop's output for the area, fitted into
   * the area when the output differs from it by more than a pixel. */
  private fun holdSurfaceSize() {
    val w = area.width
    val h = area.height
    if (w <= 0 || h <= 0) return
    // While the keyboard is up, keep the current size unless the area
    // changed width or grew; only pan.
    if (w == fullWidth && h <= fullHeight && keyboardHost.shown) {
      pan()
      return
    }
    fullWidth = w
    fullHeight = h

    val (dw, dh) = BottomDesktop.outputSizeFor(w, h, fullResolution)
    // An output within a pixel of the area is used as is.
    val (sw, sh) = if (w - dw in 0..1 && h - dh in 0..1) dw to dh
    else fitDesktop(w, h, dw, dh)
    surfaceView.layoutParams = if (sw == w && sh == h) {
      FrameLayout.LayoutParams(w, h)
    } else {
      // Centered horizontally by gravity and vertically by the top margin.
      FrameLayout.LayoutParams(sw, sh, Gravity.CENTER_HORIZONTAL).apply {
        topMargin = (h - sh) / 2
      }
    }
    // Sync the holder once the new layout has been applied.
    surfaceView.post { syncSurface(surfaceView.holder) }
    pan()
  }

  /** Pixels of the area covered by the software keyboard, measured only
   * while the area keeps its full height. */
  private fun imeOverlap(): Int {
    // WindowInsets.Type.ime needs API 30; earlier versions report no overlap.
    if (Build.VERSION.SDK_INT < 30) return 0
    // If the area has already shrunk below its recorded height, the keyboard is taken as handled
    // by that resize and no overlap is reported.
    if (area.height < fullHeight) return 0
    val ime = rootWindowInsets?.getInsets(WindowInsets.Type.ime())?.bottom ?: 0
    if (ime <= 0) return 0
    val at = IntArray(2).also { area.getLocationInWindow(it) }
    // Example: area top 100, height 900, root height 1000 and keyboard 400 give 100+900-600 = 400
    // pixels covered, clamped to 0..900.
    return (at[1] + area.height - (rootView.height - ime)).coerceIn(0, area.height)
  }

  /** Slide the surface up while the keyboard is shown, keeping the last
   * touch or the trackpad pointer in view. */
  private fun pan() {
    // Example: fullHeight 900 with an overlap of 400 gives room 500 and cut 400. A focus at 700
    // gives 700-200 = 500, clamped to 400, so translationY is -400; a focus at 100 gives 0.
    val room = area.height - imeOverlap()
    val cut = (fullHeight - room).coerceAtLeast(0)
    val focus = if (directTouch) lastTouchY else trackpad.y
    surfaceView.translationY = if (cut == 0 || !keyboardHost.shown) 0f
    else -(focus - room * 0.4f).coerceIn(0f, cut.toFloat())
  }

  override fun surfaceCreated(holder: SurfaceHolder) = Unit

  override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) =
    syncSurface(holder)

  override fun surfaceDestroyed(holder: SurfaceHolder) {
    // Ignore holders of a replaced SurfaceView.
    if (holder != surfaceView.holder) return
    attached = false
    surfaceUsed = false
    BottomDesktop.detach(holder.surface)
  }

  /**
   * Works in two passes. A frame that differs from the output size gets a size request and
   * returns; the resulting surfaceChanged calls back here, and the matching frame is then attached
   * or resized.
   */
  private fun syncSurface(holder: SurfaceHolder) {
    // Only the current SurfaceView's holder is synced.
    if (holder != surfaceView.holder) return
    if (fullWidth <= 0 || fullHeight <= 0 || !holder.surface.isValid) return
    val (w, h) = BottomDesktop.outputSizeFor(fullWidth, fullHeight, fullResolution)
    if (w <= 0 || h <= 0) return
    if (holder.surfaceFrame.width() != w || holder.surfaceFrame.height() != h) {
      val layout = surfaceView.layoutParams
      // If the layout already has the output size, the holder follows the layout; otherwise the
      // buffer is fixed at the output size and scaled to the view.
      if (layout.width == w && layout.height == h) holder.setSizeFromLayout()
      else holder.setFixedSize(w, h)
      return
    }
    // Resize when already attached, otherwise attach.
    if (attached) BottomDesktop.resize(holder.surface, w, h)
    else {
      attached = true
      surfaceUsed = true
      // A missing display falls back to 60 as the refresh rate. showTouchMode then re-centres the
      // pointer on the newly attached surface.
      BottomDesktop.attach(
        context, holder.surface, w, h, display?.refreshRate ?: 60f)
      showTouchMode()
    }
  }

  private fun onSurfaceTouch(event: MotionEvent): Boolean {
    val width = surfaceView.width
    val height = surfaceView.height
    // Touches are consumed while the surface has no size or the desktop is not running, so nothing
    // is forwarded.
    if (width <= 0 || height <= 0 || BottomDesktop.state != BottomDesktop.State.RUNNING) return true
    if (event.actionMasked == MotionEvent.ACTION_DOWN || event.actionMasked == MotionEvent.ACTION_UP)
      lastPressMs = SystemClock.uptimeMillis()
    if (directTouch) return forwardTouch(event, width, height)
    val bounds = RectF(0f, 0f, width.toFloat(), height.toFloat())
    // Bounds are replaced only when the surface size changed, after which place is called with the
    // pointer's current position.
    if (trackpad.bounds != bounds) {
      trackpad.bounds = bounds; trackpad.place(trackpad.x, trackpad.y)
    }
    return trackpad.onTouch(event)
  }

  private fun forwardTouch(event: MotionEvent, width: Int, height: Int): Boolean {
    // Phases 0, 1 and 2 are down, move and up. Cancel sends its own call, and other actions are
    // consumed without being sent.
    val phase = when (event.actionMasked) {
      MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> 0
      MotionEvent.ACTION_MOVE -> 1
      MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> 2
      MotionEvent.ACTION_CANCEL -> { BottomDesktop.sendTouch(3, -1, 0, 0); return true }
      else -> return true
    }
    // Only the first finger's down updates the pan focus.
    if (event.actionMasked == MotionEvent.ACTION_DOWN) lastTouchY = event.y
    // A move reports every pointer, while a down or up reports only the pointer at actionIndex.
    if (phase == 1) for (index in 0 until event.pointerCount)
      send(1, event.getPointerId(index), event.getX(index), event.getY(index), width, height)
    else {
      val index = event.actionIndex
      send(phase, event.getPointerId(index), event.getX(index), event.getY(index), width, height)
    }
    return true
  }

  private fun send(phase: Int, pointer: Int, x: Float, y: Float, width: Int, height: Int) {
    // View pixels are converted by InputSpace relative to the surface size.
    BottomDesktop.sendTouch(phase, pointer, InputSpace.x(x, width), InputSpace.y(y, height))
  }

  private fun movePointer(x: Float, y: Float) {
    BottomDesktop.sendPointer(
      InputSpace.x(x, surfaceView.width), InputSpace.y(y, surfaceView.height))
  }

  private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

  /**
   * Turns trackpad gestures into desktop pointer moves, button presses, wheel, scroll and key
   * calls.
   */
  private inner class TrackpadInput : PointerGestures.Listener {
    override fun onMove(x: Float, y: Float) = movePointer(x, y)

    override fun onButton(button: Int, pressed: Boolean, x: Float, y: Float) {
      // The pointer is moved first so the button press lands where the gesture happened.
      movePointer(x, y)
      BottomDesktop.sendScene(3, button, if (pressed) 1 else 0)
    }

    override fun onWheel(steps: Int) = BottomDesktop.sendScene(4, steps)

    override fun onScroll(dx: Float, dy: Float) {
      val (width, height) = BottomDesktop.outputSize
      // Example: output 1920x1080 on a 960x540 surface with dy 10 gives 10*1080/540*3 = 60
      // vertical units; dx 0.1 gives 0.6, which stays in scrollRestX until it reaches a whole
      // unit.
      scrollRestX += dx * width / surfaceView.width.coerceAtLeast(1) * AXIS_UNITS_PER_PIXEL
      scrollRestY += dy * height / surfaceView.height.coerceAtLeast(1) * AXIS_UNITS_PER_PIXEL
      val steps = scrollRestX.toInt()
      val clicks = scrollRestY.toInt()
      if (steps == 0 && clicks == 0) return
      scrollRestX -= steps
      scrollRestY -= clicks
      // The vertical count is passed before the horizontal one.
      BottomDesktop.sendScene(12, clicks, steps)
    }

    override fun onScrollEnd() {
      // Leftover fractions are dropped, so the next scroll starts from zero.
      scrollRestX = 0f
      scrollRestY = 0f
      BottomDesktop.sendScene(12, 0, 0)
    }

    override fun onZoom(steps: Int) {
      // The wheel steps are sent between left Ctrl down and up, making them a Ctrl+wheel zoom.
      BottomDesktop.sendKey(KEY_LEFTCTRL, true)
      BottomDesktop.sendScene(4, steps)
      BottomDesktop.sendKey(KEY_LEFTCTRL, false)
    }

    override fun onThreeFingerTap(): Boolean {
      // Posted to toggle the keyboard outside the touch handling in progress.
      post { keyboardHost.toggle() }
      return true
    }

    override fun onLongPress() {
      performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS)
    }
  }

  private companion object {
    const val AXIS_UNITS_PER_PIXEL = 3f
    const val TEXT_FIELD_TAP_MS = 1_000L
    const val KEY_LEFTCTRL = 29
  }
}

/**
 * What the bottom-screen desktop shows while it isn't running: that it starts, has ended or
 * failed, and (once ended or failed) a button that starts it again ([onStartAgain]).
 */
@Composable
internal fun BottomDesktopStatus(state: BottomDesktop.State, onStartAgain: () -> Unit) {
    // Any state not listed below, including RUNNING, shows the desktop-off text; the panel hides
    // this view while the desktop is running.
    val colors = MaterialTheme.colorScheme
    Column(
        Modifier.fillMaxSize().background(colors.background).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            stringResource(
                when (state) {
                    BottomDesktop.State.STARTING -> R.string.session_starting_desktop
                    BottomDesktop.State.ENDED -> R.string.session_ended_desktop
                    BottomDesktop.State.FAILED -> R.string.bottom_desktop_failed
                    else -> R.string.bottom_desktop_off
                },
            ),
            color = colors.onBackground,
            fontSize = 15.sp,
        )
        // Only STARTING shows a spinner. Every other state gets the start-again button, which the
        // panel wires to startAgain.
        if (state == BottomDesktop.State.STARTING) {
            CircularProgressIndicator(Modifier.size(28.dp), strokeWidth = 3.dp)
        } else {
            SecondaryButton(stringResource(R.string.bottom_desktop_start_again), compact = true, onClick = onStartAgain)
        }
    }
}
