/*
 * Turns one on-screen element's touches into pad or deck input. With a router, it sends them
 * through router channels; without one, it writes straight to the pad stick or deck. update drives
 * the main channel, click drives a separate click channel under its own owner, and the gesture
 * methods feed pointer, wheel and extra mouse-button channels. Four flags record which outputs
 * were last written, so the next call can clear them, and releaseNative drops them. After close,
 * every public method returns early.
 */
package com.taldevik.launcher.input

class InputSurfaceSource(
  private val pad: PadBridge,
  private val role: InputRole,
  val element: InputSurfaceElement,
) {
  private val router = pad.inputRouter
  /**
   * Null when there is no router, and then update targets element.control directly.
   */
  private val route = router?.channel(role, element.control, element = element)
  private val deck = DeckControls.source(role, true)
  /**
   * A separate deck source lets click output be held and released apart from the main update
   * output.
   */
  private val clickDeck = DeckControls.source(role, true)
  /**
   * Owner key for the pad touches that click writes. update writes under this instead, so
   * releaseTouch can free each one separately.
   */
  private val clickOwner = Any()
  /**
   * Built only for clickable elements under a router. Without a router, click maps LS and RS to L3
   * and R3 itself.
   */
  private val clickRoute = if (element.hasClick && router != null) {
    router.channel(role, InputControl.A, element = element, elementClick = true)
  } else {
    null
  }
  private val gestureWheel = if (element.mouseGestures && router != null) {
    router.channel(role, InputControl.RIGHT_PAD, InputAction.Scroll())
  } else {
    null
  }
  private val gestureRight = if (element.mouseGestures && router != null) {
    router.channel(role, InputControl.A, InputAction.MouseButton(273))
  } else {
    null
  }
  private val gestureMiddle = if (element.mouseGestures && router != null) {
    router.channel(role, InputControl.A, InputAction.MouseButton(274))
  } else {
    null
  }
  private var nativePad = false
  private var nativeDeck = false
  private var clickPad = false
  private var clickDeckActive = false
  private var closed = false
  var latched = false
    private set
  private var fingerDown = false
  private var latchBlocked = false
  var onStateChanged: () -> Unit = {}
  /**
   * Runs before a profile change. It drops held output and the latch, and toggle elements also
   * release the route so no latched value carries over.
   */
  private val snapshot: () -> Unit = {
    releaseNative()
    resetLatch()
    if (element.toggle) route?.release()
  }

  init {
    router?.beforeProfileChange(snapshot)
  }

  /**
   * True only when the element allows gestures and the routed action is a pointer.
   */
  val mouseGestures: Boolean
    get() = element.mouseGestures && route?.action is InputAction.Pointer
  val directions: InputAction.Directions?
    get() = route?.action as? InputAction.Directions

  fun gestureContact(touching: Boolean) {
    if (!closed) route?.update(0f, 0f, touching)
  }

  fun pointerDelta(dx: Float, dy: Float) {
    if (closed) return
    val timing = InputTiming.begin()
    route?.pointerDelta(dx, dy)
    InputTiming.end(timing)
  }

  fun gestureWheel(steps: Int) {
    if (!closed && route?.acceptsPointerGesture() == true) gestureWheel?.wheelSteps(steps)
  }

  fun gestureButton(code: Int, down: Boolean) {
    // Only presses are refused when the route stops accepting gestures. Releases still pass, so a
    // held button can always be let go.
    if (closed || down && route?.acceptsPointerGesture() != true) return
    // Mouse button codes: 272 left, 273 right, 274 middle.
    when (code) {
      272 -> click(down)
      273 -> gestureRight?.update(if (down) 1f else 0f)
      274 -> gestureMiddle?.update(if (down) 1f else 0f)
    }
  }

  private fun resetLatch() {
    latched = false
    // A finger that is still down after a reset cannot flip the latch until it is lifted.
    latchBlocked = fingerDown
    onStateChanged()
  }

  fun update(x: Float, y: Float = 0f, touching: Boolean = false) {
    if (closed) return
    val timing = InputTiming.begin()
    // Toggle example: x=1 flips latched to true and gives 1. A second x=1 keeps 1, x=0 keeps 1,
    // and the next x=1 flips to false and gives 0.
    val value = if (!element.toggle || route?.action is InputAction.Command) x
    else if (route?.action is InputAction.Disabled) x
    else {
      // Each new press flips the latch; after a reset with the finger still
      // down, the latch stays blocked until the finger is lifted.
      val down = x > 0.5f
      if (!down) latchBlocked = false
      if (down && !fingerDown && !latchBlocked) latched = !latched
      fingerDown = down
      if (latched) 1f else 0f
    }
    // With a router, the routed control may be null, and then nothing new is written.
    val routedControl = if (router == null) element.control else route?.update(value, y, touching)
    val routePad = routedControl?.isPad == true
    val routeDeck = routedControl != null && !routedControl.isPad
    // When the pad was written last time but not now, the block still runs, so clear() wipes the
    // old state.
    if (routePad || nativePad) writePad(this, routedControl) {
      clear()
      if (routePad) {
        // A DPAD converts both axes to four buttons at the ±0.5 threshold.
        if (element.kind == InputElementKind.DPAD) {
          up = y < -0.5f
          down = y > 0.5f
          left = value < -0.5f
          right = value > 0.5f
        } else add(routedControl, value, y)
      }
    }
    // A null control here only clears deck output left from the previous call.
    if (routeDeck || nativeDeck) deck.native(
      routedControl.takeIf { routeDeck },
      value,
      y,
      touching,
    )
    nativePad = routePad
    nativeDeck = routeDeck
    if (element.toggle) onStateChanged()
    InputTiming.end(timing)
  }

  fun cancel() {
    if (closed) return
    // Command actions are released before the zero update clears the outputs.
    if (route?.action is InputAction.Command) route?.release()
    update(0f)
  }

  fun click(down: Boolean) {
    if (closed) return
    val timing = InputTiming.begin()
    val routedControl =
      if (router == null) {
        when (element.control) {
          InputControl.LS -> InputControl.L3
          InputControl.RS -> InputControl.R3
          else -> null
        }
      } else clickRoute?.update(if (down) 1f else 0f)
    val routePad = routedControl?.isPad == true
    val routeDeck = routedControl != null && !routedControl.isPad
    if (routePad || clickPad) writePad(
      clickOwner,
      routedControl,
    ) {
      clear()
      // Only a press adds the button. A release runs clear() alone.
      if (routePad && down) add(routedControl, 1f)
    }
    if (routeDeck || clickDeckActive) clickDeck.native(
      if (routeDeck) routedControl else null,
      if (down) 1f else 0f,
      0f,
      false,
    )
    clickPad = routePad
    clickDeckActive = routeDeck
    InputTiming.end(timing)
  }

  // Without a router, touches go straight to the stick matching the target control (1 = LS, 2 = RS, 0 = none).
  private fun writePad(owner: Any, target: InputControl?, mutation: PadState.() -> Unit) {
    // The owner is this for update and clickOwner for click, so their touches stay separate.
    if (router != null) {
      pad.applyRoutedTouch(owner, role) { state -> mutation(state) }
    } else {
      val stick = when (target) {
        InputControl.LS -> 1
        InputControl.RS -> 2
        else -> 0
      }
      pad.applyTouch(owner, role, stick) { state -> mutation(state) }
    }
  }

  /**
   * Frees only the outputs marked as held, then clears every flag so the next update does not
   * clear them again.
   */
  private fun releaseNative() {
    if (nativePad) pad.releaseTouch(this)
    if (nativeDeck) deck.release()
    if (clickPad) pad.releaseTouch(clickOwner)
    if (clickDeckActive) clickDeck.release()
    clickPad = false
    clickDeckActive = false
    nativePad = false
    nativeDeck = false
  }

  fun close() {
    if (closed) return
    closed = true
    // Unregisters the snapshot first, so a later profile change no longer calls into a closed
    // source.
    router?.removeSnapshot(snapshot)
    releaseNative()
    resetLatch()
    route?.close()
    clickRoute?.close()
    gestureWheel?.close()
    gestureRight?.close()
    gestureMiddle?.close()
    deck.close()
    clickDeck.close()
  }

  /**
   * Unlike close, this leaves the source and its channels usable afterwards.
   */
  fun release() {
    if (closed) return
    releaseNative()
    resetLatch()
    route?.release()
    clickRoute?.release()
    gestureWheel?.release()
    gestureRight?.release()
    gestureMiddle?.release()
  }
}
