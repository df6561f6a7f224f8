package com.taldevik.launcher.session.xr

import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import com.taldevik.launcher.R
import com.taldevik.launcher.agent.AgentGuest
import com.taldevik.launcher.agent.AgentHost
import com.taldevik.launcher.session.QuestExperimental
import com.taldevik.launcher.ui.AgentPet
import com.taldevik.launcher.ui.PcKeyboard
import com.taldevik.launcher.ui.TypingRequest
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The XR panel system driven from the render thread once per frame: the menu
 * gesture, pointer interaction against the head and both hands, the panels (menu,
 * keyboard, pet head, pet chat), and their open and close animation. Each panel is
 * a compositor layer that mirrors a Compose window.
 */
object XrPanels {

  private const val TAG = "XrPanels"

  /** Whether the experimental panels may open: immersive mode on a supported device. */
  fun gateOpen(model: String, device: String, manufacturer: String, immersive: Boolean): Boolean =
    immersive && QuestExperimental.supported(model, device, manufacturer)

  /** True while immersive mode has panels attached. */
  @Volatile
  var immersiveActive: Boolean = false

  private val main = Handler(Looper.getMainLooper())
  private val lock = Any()

  private val ops = ConcurrentLinkedQueue<() -> Unit>()
  private val panels = ArrayList<Panel>()

  private val gesture = XrGesture()
  private val interaction = XrInteraction()
  private var lastHead = Pose()
  private var lastFrameMs = 0L
  private var burstMs = 0L
  private var burstAt = Vec3.ZERO
  private var lastTick = 0
  private var menuFrom: Vec3? = null

  private val typing = mutableStateOf<TypingRequest?>(null)

  /** An in-game keyboard request from the menu's Keyboard action. */
  private val gameKeyboard = mutableStateOf(false)

  /** The in-game keyboard's layout, set alongside [gameKeyboard]. */
  internal val pcKeyboard = mutableStateOf(false)

  /** The menu host, held weakly. */
  internal var menuHost: WeakReference<XrMenuHost>? = null

  /** Bumped on every attach so a racing menu toggle cannot reach a fresh session. */
  @Volatile
  private var attachment = 0

  private var source: XrLayerSource? = null
  private var host: XrHost? = null
  private var orbImageSent = false
  private var scope: CoroutineScope? = null

  /** Whether the panels draw; their windows pause while false. */
  @Volatile
  private var drawing = false

  fun setMenuHost(menu: XrMenuHost?) {
    menuHost = menu?.let { WeakReference(it) }
    if (immersiveActive) menu?.xrImmersiveChanged(true)
  }

  fun clearMenuHost(menu: XrMenuHost) {
    if (menuHost?.get() === menu) menuHost = null
  }

  /** Wakes the panels and the agent pet for a new immersive session. */
  fun attach(layers: XrLayerSource, state: ByteBuffer, control: ByteBuffer) {
    if (!QuestExperimental.isSupported) return
    synchronized(lock) {
      source = layers
      host = XrHost(state, control)
      orbImageSent = false
    }
    attachment++
    immersiveActive = true
    menuHost?.get()?.xrImmersiveChanged(true)
    // Cancels the collectors of an earlier attach so they do not run twice.
    scope?.cancel()
    val scope = MainScope()
    // Re-announces immersive mode to the menu host whenever the guest focus changes.
    scope.launch {
      snapshotFlow { AgentGuest.focusRevision }.collect {
        menuHost?.get()?.xrImmersiveChanged(true)
      }
    }
    // The pet head follows the agent pet setting and the agent install.
    scope.launch {
      snapshotFlow { AgentPet.enabled && AgentHost.installed }.collect { on ->
        if (on) {
          // While the chat is shown the head stays closed, since the chat takes its place.
          if (!shown(XrPanelKind.PET_CHAT)) open(XrPanelKind.PET_HEAD)
        } else {
          close(XrPanelKind.PET_HEAD)
          close(XrPanelKind.PET_CHAT)
        }
      }
    }
    this.scope = scope
  }

  /**
   * Pauses or resumes the panel windows on the main thread, waiting up to a second
   * for it when called from another thread.
   */
  fun setDrawing(visible: Boolean) {
    val done = CountDownLatch(1)
    val work = Runnable {
      try {
        drawing = visible
        // The window list is copied under lock, and pause runs outside it.
        synchronized(lock) { panels.mapNotNull { it.window } }.forEach { it.pause(!visible) }
      } finally {
        done.countDown()
      }
    }
    // On the main thread this runs at once. If the post fails, nothing waits.
    if (Looper.myLooper() === Looper.getMainLooper()) {
      work.run()
    } else if (main.post(work)) {
      // On timeout this only logs. The windows may still switch later.
      if (!done.await(1, TimeUnit.SECONDS)) {
        Log.w(TAG, "panels did not ${if (visible) "start" else "stop"} drawing within a second")
      }
    }
  }

  /** Tears the panels down and leaves immersive mode. */
  fun detach() {
    if (!immersiveActive) return
    immersiveActive = false
    scope?.cancel()
    scope = null
    // Windows are released outside the lock, on the calling thread.
    val doomed = synchronized(lock) {
      source = null
      host = null
      ops.clear()
      interaction.reset()
      val list = panels.mapNotNull { it.window }
      panels.clear()
      list
    }
    doomed.forEach { it.release() }
    typing.value = null
    gameKeyboard.value = false
    gesture.reset(false)
    menuHost?.get()?.xrSetMenuOpen(false)
    menuHost?.get()?.xrImmersiveChanged(false)
  }

  /** Open the main menu panel. False when there is no immersive session to show it in. */
  fun showMenu(): Boolean {
    if (!immersiveActive) return false
    open(XrPanelKind.MENU, menuFrom)
    // The gesture's spawn point is used for one opening only.
    menuFrom = null
    return true
  }

  fun hideMenu() = close(XrPanelKind.MENU)

  /** Asks the layer source to leave immersive mode. */
  fun leaveImmersive() {
    synchronized(lock) { source }?.leave()
  }

  /** Opens the world keyboard for a text field while immersive. */
  fun startTyping(request: TypingRequest) {
    if (!immersiveActive) return
    typing.value = request
    open(XrPanelKind.KEYBOARD)
  }

  /** No-op for anyone but the asking field, so a late blur cannot close a newer keyboard. */
  fun stopTyping(request: TypingRequest) {
    // Identity check, so an equal but distinct request does not count.
    if (typing.value !== request) return
    typing.value = null
    // An in-game keyboard stays open after the field lets go.
    if (!gameKeyboard.value) close(XrPanelKind.KEYBOARD)
  }

  /** Toggles the in-game keyboard. False with no immersive session to show it in. */
  fun toggleGameKeyboard(pc: Boolean): Boolean {
    if (!immersiveActive) return false
    // Asking for the other layout while open switches layouts instead of hiding.
    if (gameKeyboard.value && pcKeyboard.value == pc && shown(XrPanelKind.KEYBOARD)) {
      hideKeyboard()
    } else {
      showGameKeyboard(pc)
    }
    return true
  }

  /** Opens the in-game keyboard. False with no immersive session to show it in. */
  fun showGameKeyboard(pc: Boolean): Boolean {
    if (!immersiveActive) return false
    gameKeyboard.value = true
    pcKeyboard.value = pc
    open(XrPanelKind.KEYBOARD)
    return true
  }

  internal fun hideKeyboard() {
    typing.value = null
    gameKeyboard.value = false
    close(XrPanelKind.KEYBOARD)
  }

  internal fun shown(kind: XrPanelKind): Boolean =
    synchronized(lock) { panels.any { it.state.kind == kind && it.closingMs == 0L } }

  private fun open(kind: XrPanelKind, from: Vec3? = null) {
    ops.add { create(kind, from) }
  }

  internal fun close(kind: XrPanelKind) {
    ops.add {
      // Closing panels are skipped, so a repeated close does not restart the clock. Releasing the
      // interaction ends any pointer still held on the panel.
      panels.filter { it.state.kind == kind && it.closingMs == 0L }.forEach {
        it.closingMs = SystemClock.uptimeMillis()
        val out = XrInteractionOut()
        interaction.release(it.state, out)
        dispatch(out)
      }
    }
  }

  /** Render thread. The panel window itself is built on the main thread. */
  private fun create(kind: XrPanelKind, from: Vec3?) {
    // After a detach, queued opens do nothing.
    val source = this.source ?: return
    // At most one panel per kind. Opening a kind that is closing reverses the close.
    val existing = panels.firstOrNull { it.state.kind == kind }
    if (existing != null) {
      if (existing.closingMs != 0L) {
        existing.closingMs = 0L
        // Reversing a close: rewind the opening clock so the panel continues from
        // where its scale is instead of jumping.
        val progress = 1f - (1f - existing.state.scale).coerceIn(0f, 1f).pow(1f / 3f)
        existing.openedMs = SystemClock.uptimeMillis() - (progress * OPEN_MS).toLong()
      }
      return
    }
    val placement = XrPlacement.load(source.context, kind, lastHead)
    val state = XrPanelState(kind, placement.pose, placement.width, placement.height)
    state.scale = 0f
    // Born at the chip's spot and swelled from there, so a chat grows out of its pet
    // instead of popping open mid-space.
    state.animationFrom = from ?: placement.pose.position
    val layerId = source.createLayer(state.pixelWidth, state.pixelHeight)
    val surface = if (layerId < 0) null else source.layerSurface(layerId)
    if (surface == null) {
      Log.w(TAG, "no layer for the ${kind.key} panel")
      // A layer without a surface is destroyed, and the menu host is told the menu is not open, so
      // its state matches.
      if (layerId >= 0) source.destroyLayer(layerId)
      if (kind == XrPanelKind.MENU) main.post { menuHost?.get()?.xrSetMenuOpen(false) }
      return
    }
    val panel = Panel(state, contentFor(kind))
    panel.layerId = layerId
    panel.openedMs = SystemClock.uptimeMillis()
    panels.add(panel)
    val context = source.context
    main.post {
      synchronized(lock) {
        // A detach between the render thread's post and this runnable clears panels, so no window
        // is built for a gone panel.
        if (panel !in panels) return@synchronized  // detached mid-open
        runCatching {
          XrPanelWindow(context, surface, state.pixelWidth, state.pixelHeight, !drawing) {
            panel.content(panel.cursorState)
          }
        }.onFailure { error ->
          Log.w(TAG, "could not show the ${kind.key} panel", error)
          panels.remove(panel)
          // The layer is destroyed on the render thread, and only if the session that made it is
          // still attached.
          ops.add { if (this.source === source) source.destroyLayer(layerId) }
          if (kind == XrPanelKind.MENU) menuHost?.get()?.xrSetMenuOpen(false)
        }.onSuccess { panel.window = it }
      }
    }
  }

  private fun contentFor(kind: XrPanelKind): @Composable (State<List<Pair<Float, Float>>>) -> Unit =
    when (kind) {
      XrPanelKind.MENU -> XrPanelMenuContent
      XrPanelKind.PET_HEAD -> XrPanelHeadContent
      XrPanelKind.KEYBOARD -> XrPanelKeyboardContent
      XrPanelKind.PET_CHAT -> XrPanelChatContent
    }

  /** The keyboard panel's content. */
  @Composable
  internal fun KeyboardContent() {
    val field = typing.value
    val menu = if (gameKeyboard.value) menuHost?.get() else null
    val target = when {
      field != null -> XrFieldTarget(field)
      menu != null -> XrGameTarget(menu)
      else -> return
    }
    if (pcKeyboard.value) {
      // One typer per field, so a keyboard left over from one text field never
      // carries a half-typed chord into the next.
      val typer = remember(field) { field?.let { XrPcText(XrFieldTarget(it)) } }
      PcKeyboard(
        { key, isDown -> if (typer != null) typer.key(key, isDown) else menu?.xrSendKey(key, isDown) },
        { pcKeyboard.value = false },
        ::hideKeyboard,
        1f,
        false,
        true,
      )
    } else {
      XrKeyboard(target)
    }
  }

  internal fun collapseChat() {
    close(XrPanelKind.PET_CHAT)
    open(XrPanelKind.PET_HEAD)
  }

  private fun expandChat(from: Vec3) {
    close(XrPanelKind.PET_HEAD)
    open(XrPanelKind.PET_CHAT, from)
  }

  /** Render thread, once per frame. */
  fun frame() {
    val host: XrHost
    val source: XrLayerSource
    synchronized(lock) {
      // Returning from inside the lock skips the frame entirely while detached.
      host = this.host ?: return
      source = this.source ?: return
      val input = host.read()
      lastHead = input.head

      // Queued panel operations run here, between two frames.
      while (true) (ops.poll() ?: break).invoke()

      // Sent once per attach, since attach resets the flag. A failed decode is not retried.
      if (!orbImageSent) {
        orbImageSent = true
        val image = runCatching {
          BitmapFactory.decodeResource(source.context.resources, R.drawable.logo)
        }.getOrNull()
        if (image != null) {
          source.setOrbImage(image)
          image.recycle()
        }
      }

      val now = SystemClock.uptimeMillis()
      val dt = if (lastFrameMs == 0L) 0f
               else ((now - lastFrameMs) / 1000f).coerceIn(0f, 0.1f)
      lastFrameMs = now

      val out = XrControlOut()
      animate(now, source)
      // Closing panels and panels whose window is not built yet take no pointer input.
      val live = panels.filter { it.closingMs == 0L && it.window != null }

      // Without input focus the gesture and any pointer interaction are cancelled.
      if (input.focused) {
        if (gesture.update(input.hands[0], input.hands[1], now)) {
          burstMs = now
          burstAt = gesture.midpoint
          lastTick = 0
          for (hand in 0 until 2) out.haptics[hand] = XrHaptic(60, 0.9f)
          val at = gesture.midpoint
          val session = attachment
          // Compares against attachment so a toggle posted before a detach and a new attach does
          // nothing in the new session.
          main.post { if (immersiveActive && session == attachment) toggleMenu(at) }
        } else if (gesture.phase == XrGesture.Phase.ARMING) {
          // Gives up to four ticks across arming. Each new tick pulses both hands at 0.2 + tick *
          // 0.15: 0.35, 0.5, 0.65, 0.8. A pulse fires only when the tick rises.
          val tick = (gesture.progress * 4).toInt()
          if (tick > lastTick) for (hand in 0 until 2)
            out.haptics[hand] = XrHaptic(18, 0.2f + tick * 0.15f)
          lastTick = tick
        } else lastTick = 0

        val step = interaction.update(input.head, input.hands, live.map { it.state }, dt)
        for (hand in 0 until 2) {
          out.masks[hand] = step.masks[hand]
          out.lasers[hand] = step.lasers[hand]
          // A pointer tick never overrides the stronger gesture haptic set earlier this frame.
          if (step.ticks[hand] && out.haptics[hand] == null) {
            out.haptics[hand] = XrHaptic(12, 0.35f)
          }
        }
        dispatch(step)
      } else {
        gesture.reset(false)
        val step = XrInteractionOut()
        interaction.cancel(step)
        dispatch(step)
      }

      out.orb = orb(now)
      // Layers sort by panel order, with the pet head always on top.
      for ((layer, panel) in panels.withIndex()) {
        // A panel whose window is not built yet gets no layer this frame.
        if (panel.layerId < 0 || panel.window == null) continue
        val state = panel.state
        // There is at most one panel per kind, so the other indices stay at 0 to 3, well under the
        // pet head's 100.
        val order = if (state.kind == XrPanelKind.PET_HEAD) 100 else layer
        out.layers.add(XrLayerOut(panel.layerId, state.shownPose,
                                   state.width * state.scale, state.height * state.scale,
                                   order))
      }
      host.write(out)
    }
  }

  /** The orb shown while the menu gesture arms and when it fires. */
  private fun orb(now: Long): XrControlOut.Orb? {
    if (gesture.phase == XrGesture.Phase.ARMING) {
      return XrControlOut.Orb(gesture.midpoint, 0.02f + gesture.progress * 0.01f,
                               gesture.progress, 0f)
    }
    // Fraction of BURST_MS since the gesture fired. The orb is gone once it reaches 1, and also
    // before any burst.
    val left = (now - burstMs) / BURST_MS
    if (burstMs == 0L || left >= 1f) return null
    // Held at 0.01 or more during a burst, while the arming orb passes 0.
    return XrControlOut.Orb(burstAt, 0.03f, 1f, (left).coerceAtLeast(0.01f))
  }

  /** Eases panels between closed and full size, and retires the ones that are gone. */
  private fun animate(now: Long, source: XrLayerSource) {
    val dead = ArrayList<Panel>()
    for (panel in panels) {
      val state = panel.state
      if (panel.closingMs != 0L) {
        val progress = ((now - panel.closingMs) / CLOSE_MS).coerceIn(0f, 1f)
        // min keeps a close from ever growing a panel that was still opening. With the panel at
        // scale 0.4, progress 0.5 gives 1 - 0.875 = 0.125, and until the curve falls below 0.4 the
        // panel holds at 0.4.
        state.scale = min(state.scale, 1f - easeOut(progress))
        // Shrink in place unless the panel is still growing out of another spot.
        if (state.animationFrom == null) state.animationFrom = state.pose.position
        if (progress >= 1f) dead.add(panel)
      } else if (state.scale < 1f) {
        state.scale = easeOut(((now - panel.openedMs) / OPEN_MS).coerceIn(0f, 1f))
        // Clearing the start point here makes a later close shrink in place instead of back toward
        // it.
        if (state.scale >= 1f) state.animationFrom = null
      }
    }
    for (panel in dead) {
      panels.remove(panel)
      if (panel.layerId >= 0) source.destroyLayer(panel.layerId)
      val window = panel.window
      val context = source.context
      val state = panel.state
      // The head pose is read on the render thread, and the main thread only saves it.
      val head = lastHead
      main.post {
        window?.release()
        XrPlacement.save(context, state.kind, head, state.pose, state.width, state.height)
      }
    }
  }

  private fun dispatch(step: XrInteractionOut) {
    val source = this.source ?: return
    for (panel in panels) {
      val state = step.cursors[panel.state]?.toList() ?: emptyList()
      // Cursors are posted only when they change, not every frame.
      if (state != panel.cursor) {
        panel.cursor = state
        val cursor = panel.cursorState
        val window = panel.window
        main.post { cursor.value = state
                    if (window != null) window.hover(state.firstOrNull()) }
      }
    }
    for (event in step.events) {
      // Events for panels already retired are dropped.
      val panel = panels.firstOrNull { it.state === event.panel } ?: continue
      when (event) {
        is XrPointerEvent.Back -> main.post { back(panel.state.kind) }
        is XrPointerEvent.Click -> {
          val from = panel.state.pose.position
          // The chat grows out of the clicked panel's position.
          main.post { expandChat(from) }
        }
        is XrPointerEvent.Resized -> {
          savePlacement(panel, source)
          resize(panel, source)
        }
        is XrPointerEvent.Moved -> savePlacement(panel, source)
        else -> {
          val window = panel.window
          main.post { window?.pointer(event) }
        }
      }
    }
  }

  private fun savePlacement(panel: Panel, source: XrLayerSource) {
    val state = panel.state
    val kind = state.kind
    // Values are read here on the render thread before the save is posted.
    val head = lastHead
    val pose = state.pose
    val width = state.width
    val height = state.height
    val context = source.context
    main.post { XrPlacement.save(context, kind, head, pose, width, height) }
  }

  /**
   * Moves the panel to a new layer at its new pixel size: the window switches to the
   * new surface on the main thread, then the render thread swaps the layer in and
   * destroys the old one.
   */
  private fun resize(panel: Panel, source: XrLayerSource) {
    val state = panel.state
    val pixelWidth = XrUnits.pixels(state.width)
    val pixelHeight = XrUnits.pixels(state.height)
    // A resize that keeps the pixel size keeps the current layer.
    if (pixelWidth == state.pixelWidth && pixelHeight == state.pixelHeight) return
    val newLayer = source.createLayer(pixelWidth, pixelHeight)
    val surface = if (newLayer < 0) null else source.layerSurface(newLayer)
    if (surface == null) {
      if (newLayer >= 0) source.destroyLayer(newLayer)
      return
    }
    val window = panel.window
    main.post {
      window?.resize(surface, pixelWidth, pixelHeight)
      // The old layer stays in use until the window has moved to the new surface. If the panel was
      // retired meanwhile, the unused new layer is destroyed instead, but only for the same
      // session.
      ops.add {
        if (panels.contains(panel)) {
          val old = panel.layerId
          panel.layerId = newLayer
          state.pixelWidth = pixelWidth
          state.pixelHeight = pixelHeight
          if (old >= 0) source.destroyLayer(old)
        } else if (this.source === source) {
          source.destroyLayer(newLayer)
        }
      }
    }
  }

  /** Main thread; opens or closes the menu through its host. */
  private fun toggleMenu(from: Vec3) {
    val menu = menuHost?.get() ?: return
    // Reads the panel list under lock from the main thread.
    if (shown(XrPanelKind.MENU)) {
      menu.xrSetMenuOpen(false)
    } else {
      menuFrom = from
      menu.xrSetMenuOpen(true)
    }
  }

  /** Main thread; the back action on a panel. */
  private fun back(kind: XrPanelKind) = when (kind) {
    XrPanelKind.MENU -> menuHost?.get()?.xrMenuBack()
    XrPanelKind.KEYBOARD -> hideKeyboard()
    XrPanelKind.PET_CHAT -> collapseChat()
    // The pet head has no back action.
    XrPanelKind.PET_HEAD -> Unit
  }

  private fun easeOut(t: Float): Float = 1f - (1f - t).pow(3)

  /** One panel: its compositor layer, window, cursors and animation state. */
  private class Panel(val state: XrPanelState,
                      val content: @Composable (State<List<Pair<Float, Float>>>) -> Unit) {
    val cursorState = mutableStateOf<List<Pair<Float, Float>>>(emptyList())
    var layerId = -1
    var window: XrPanelWindow? = null
    var openedMs = 0L
    var closingMs = 0L
    var resizing = false
    var cursor: List<Pair<Float, Float>> = emptyList()
  }

  private const val OPEN_MS = 350f
  private const val CLOSE_MS = 250f
  private const val BURST_MS = 400f
}
